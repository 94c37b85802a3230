package kitchen.a.basemodel

import java.io.Serializable

/**
 * Base of the models handed between screens in Intents and Bundles.
 */
open class BaseModel : Serializable
