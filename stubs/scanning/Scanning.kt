// Stand-in for the audio switch library's device scanner (the device is not here).
package scanning

import android.media.AudioManager
import android.os.Handler

import logging.SwitchLogger

class DeviceScanner(val audioManager: AudioManager, val handler: Handler, val logger: SwitchLogger)
