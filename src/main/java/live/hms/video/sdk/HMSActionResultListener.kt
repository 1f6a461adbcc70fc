/*
 * Outcome callback for an action: success, or the HMSException it failed with.
 */
package live.hms.video.sdk

import live.hms.video.error.HMSException

interface HMSActionResultListener {
    fun onSuccess()

    fun onError(error: HMSException)
}
