package kitchen.tasteshop.utils

/**
 * The language types the app can be set to.
 */
object LanguageCodes {
    const val SYSTEM = 0
    const val SIMPLIFIED_CHINESE = 1
    const val ENGLISH = 2

    fun getSystemCode(): Int = SYSTEM
    fun getSimplifiedChineseCode(): Int = SIMPLIFIED_CHINESE
    fun getEnglishCode(): Int = ENGLISH
}
