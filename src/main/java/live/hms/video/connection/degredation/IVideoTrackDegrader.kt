/*
 * Contract for setting an allowed video count and reading the total count of videos.
 */
package live.hms.video.connection.degredation

interface IVideoTrackDegrader {
    suspend fun setVideoCount(allowedCount: Int)

    suspend fun getTotalVideos(): Int
}
