package live.hms.video.sdk.models.role

/**
 * A smaller priority number is the more important role.
 */
data class HMSRole(val name: String, val priority: Int)
