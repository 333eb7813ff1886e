// Stand-in for the player engine (a media player: it keeps its timeline and current period).
package player

import tracking.QueueTracker

class PlayerEngine(val timeline: List<Any>, val currentPeriodUid: Any?) {
  fun currentTimeline() = timeline
}

class QueueCollector(val queueTracker: QueueTracker, val player: Any?)

class PeriodQueue(val collector: QueueCollector)
