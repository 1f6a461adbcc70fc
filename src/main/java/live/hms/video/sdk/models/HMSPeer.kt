/*
 * A room peer, with its id, name and role.
 */
package live.hms.video.sdk.models

import live.hms.video.sdk.models.role.HMSRole

data class HMSPeer(val peerID: String, val name: String, val hmsRole: HMSRole)
