// Stand-in for the coroutine launcher and the scope and dispatcher values it takes: it runs the block at once.
package m4

object B_2 {
  fun d(scope: Any?, context: Any?, block: Runnable, start: Int) = block.run()
}

object y_2 {
  fun a(context: Any?): Any? = context
}

object U_2 {
  val a = Any()
}
