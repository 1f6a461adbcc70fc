/*
 * Answers whether a feature is in the set given at construction.
 */
package live.hms.video.sdk.featureflags

class FeatureFlags(private val enabledFeatures: Set<Features>) {
    fun isFeatureEnabled(feature: Features) = feature in enabledFeatures
}
