package app.chime

import reply.ReplyCallback

// Answers [reply] with success; [kind]: 0 saved, 1 recording stopped, 2 prewarmed, 3 continuing
// without prewarm.
class SuccessReply(val reply: ReplyCallback, val kind: Int) : Runnable {
  override fun run() {
    reply.success(
      when (kind) {
        2 -> true
        3 -> false
        else -> null
      },
    )
  }
}

// Answers [reply] with [error]; [kind]: 0 save, 1 stop recording.
class ErrorReply(val reply: ReplyCallback, val error: Throwable, val kind: Int) : Runnable {
  override fun run() {
    reply.error(if (kind == 0) "save_failed" else "stop_recording_failed", error.message, null)
  }
}
