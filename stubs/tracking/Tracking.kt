// Stand-in for the player engine's media period queue tracker.
package tracking

import player.PlayerEngine

import source.PeriodId

class QueueTracker {
  var queue: List<PeriodId> = emptyList()
  var playingPeriod: PeriodId? = null
  var readingPeriod: PeriodId? = null
  var currentPeriod: PeriodId? = null
  val period: Any? = null
  var timelines: Map<PeriodId, List<Any>> = emptyMap()

  /** Keeps the timeline for each tracked period that it holds. */
  fun updateTimelines(timeline: List<Any>) {
    timelines = (queue + listOfNotNull(playingPeriod, readingPeriod, currentPeriod))
      .filter { it.uid in timeline }
      .associateWith { timeline }
  }

  companion object {
    /** The queued period that the player is in now. */
    fun findCurrentPeriod(player: Any, queue: List<PeriodId>, playingPeriod: PeriodId?, period: Any?) =
      queue.firstOrNull { it.uid == (player as PlayerEngine).currentPeriodUid }
  }
}
