/*
 * Builds HMSException values for track failures. The capture device error prefixes the device name
 * and is always terminal; the generic one is terminal by default.
 */
package live.hms.video.error

object ErrorFactory {
    enum class Action { TRACK }

    object TracksErrors {
        fun GenericTrack(action: Action, description: String, isTerminal: Boolean = true) =
            HMSException(action, description, isTerminal)

        fun CantAccessCaptureDevice(action: Action, deviceName: String, description: String) =
            HMSException(action, "Cannot access capture device $deviceName: $description", true)
    }
}
