package kitchen.a.model

import java.io.Serializable

/**
 * The media of one cooking step (or of one voice-only prompt): video, image and voice URLs, and the
 * oven's prompt number that starts it.
 */
class StepResources : Serializable {
    var prompt: Int = 0
    var video: String? = null
    var image: String = ""
    var voice: String? = null
}
