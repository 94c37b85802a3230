package kitchen.a.model

/**
 * One row of the cooking list: a step's resources, whether it is the current step, and whether it is an
 * empty spacer row.
 */
class CookingStepModel(private var selected: Boolean, var stepResources: StepResources) {
    var isEmpty: Boolean = false

    fun isSelected(): Boolean = selected

    fun setSelected(selected: Boolean) {
        this.selected = selected
    }
}
