// Stand-in for the Flutter engine, under this app's name: it holds the channels' messenger.
package N3

import platform.Messenger

class EngineExecutor(val t: Messenger)

class c_2 {
  val c = EngineExecutor(Messenger())
}
