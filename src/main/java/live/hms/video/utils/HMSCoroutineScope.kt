package live.hms.video.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The library-wide scope for work that outlives a single caller; one failing child does not
 * cancel the others.
 */
object HMSCoroutineScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default)
