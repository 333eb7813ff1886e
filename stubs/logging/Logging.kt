// Stand-in for the audio switch library's logger.
package logging

class SwitchLogger(val enabled: Boolean)
