// Stand-in for the Flutter embedding's Result type under the name the save and recording code use.
package reply

typealias ReplyCallback = channel.ChannelResult
