// Stand-in for the audio library's registry of audio tracks and their shared release executor.
package audiotrack

import java.util.concurrent.ExecutorService

object AudioDeviceRegistry {
  val lock = Any()
  var refCount = 0
  var executor: ExecutorService? = null
}
