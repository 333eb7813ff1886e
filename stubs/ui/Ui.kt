// Stand-in for the WebRTC plugin's main-thread result wrapper.
package ui

import channel.ChannelResult

class MainThreadResult(val result: ChannelResult)
