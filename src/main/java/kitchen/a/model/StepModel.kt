package kitchen.a.model

import kitchen.a.basemodel.BaseModel

/**
 * A downloaded recipe: id, name, whether it has an oven program (hasBin; bin is its bytes as comma-separated
 * numbers), its steps and its voice-only prompts.
 */
class StepModel : BaseModel() {
    var id: Int = 0
    var name: String? = null
    var hasBin: Boolean = false
    var bin: String = ""
    var resources: ArrayList<StepResources> = ArrayList()
    var voice_only: ArrayList<StepResources> = ArrayList()

    /** Prompt number -> position of its step in the cooking list (which starts with one empty row). */
    val resourcesMap: HashMap<Int, Int>
        get() = HashMap(resources.withIndex().associate { it.value.prompt to it.index + 1 })

    /** Prompt number -> index in voice_only. */
    val voiceOnlyMap: HashMap<Int, Int>
        get() = HashMap(voice_only.withIndex().associate { it.value.prompt to it.index })
}
