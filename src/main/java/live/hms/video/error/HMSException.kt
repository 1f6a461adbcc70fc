/*
 * An exception carrying its action and description, whose terminal flag can still be changed after
 * it is built.
 */
package live.hms.video.error

class HMSException(
    val action: ErrorFactory.Action,
    val description: String,
    isTerminal: Boolean,
) : Exception(description) {
    private var terminal = isTerminal

    val isTerminal: Boolean
        get() = terminal

    fun setTerminal(isTerminal: Boolean) {
        terminal = isTerminal
    }
}
