// Stand-in for the coroutine main dispatcher value.
package r4

object p_2 {
  val a = Any()
}
