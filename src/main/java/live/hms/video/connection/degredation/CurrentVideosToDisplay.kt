package live.hms.video.connection.degredation

// Housekeeping class to track if the current amount of videos on screen if the max amount allowed.
data class CurrentVideosToDisplay(val maxVideosToDisplay: Int, val numVideosToDisplay: Int)
