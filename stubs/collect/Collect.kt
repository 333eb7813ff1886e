// Stand-in for the player engine's immutable list and its builder.
package collect

import java.util.Collections

import source.PeriodId

class ListBuilder(vararg val periods: PeriodId) {
  fun build(): List<PeriodId> = periods.toList()
}

object FrozenList {
  fun <T> copyOf(items: List<T>): List<T> = Collections.unmodifiableList(ArrayList(items))
}
