// Stand-in for the WebRTC plugin's audio focus listener (c_2) and device listener (b), by kind.
package com.cloudwebrtc.webrtc.audio

class c_2(val kind: Int)

class b(val kind: Int)
