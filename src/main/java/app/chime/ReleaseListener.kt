package app.chime

/** Told that an audio track was released. */
fun interface ReleaseListener {
  fun onAudioTrackReleased()
}
