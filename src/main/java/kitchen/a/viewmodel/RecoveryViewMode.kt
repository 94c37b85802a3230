package kitchen.a.viewmodel

/**
 * Whether the oven is still running a recipe program (IS_RECOVERY) and that program's recipe id.
 */
class RecoveryViewMode(var status: Int, var progID: Int) {
    companion object {
        const val NO_RECOVERY = 0
        const val IS_RECOVERY = 1
    }
}
