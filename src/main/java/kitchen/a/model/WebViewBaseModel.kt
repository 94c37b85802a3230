package kitchen.a.model

import java.io.Serializable

/**
 * A bridge message from a page: {"contents": {...}}.
 */
class WebViewBaseModel : Serializable {
    var contents: WebViewModel? = null
}
