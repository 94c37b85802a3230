package kitchen.a.model

import java.io.Serializable

/**
 * A page to open (url, id) and what the page tells about itself through the bridge (the "contents" of
 * its messages: title, description, share url, posters, type, where it was opened from).
 */
class WebViewModel : Serializable {
    var id: Int = 0
    var url: String = ""
    var title: String? = null
    var description: String? = null
    var shareUrl: String? = null
    var tinyPoster: String? = null
    var poster: String? = null
    var type: String? = null
    var from: String = ""
}
