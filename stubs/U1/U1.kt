// Stand-in for the meeting SDK's console logger.
package U1

import android.util.Log

class a_2(val level: Int) {
  fun q(tag: String, message: String) = Log.d(tag, message)
  fun j(tag: String, message: String) = Log.w(tag, message)
}
