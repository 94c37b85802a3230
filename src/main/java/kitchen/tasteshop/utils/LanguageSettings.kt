package kitchen.tasteshop.utils

import java.util.Locale
import kitchen.a.tasteshop.base.AKApplication

/**
 * The chosen language type, kept in the app preferences under AKConfig.LANGUAGE.
 */
class LanguageSettings private constructor() {

    fun getLanguageType(): Int = AKApplication.getAppPreferences().getInt(AKConfig.LANGUAGE, LanguageCodes.SYSTEM)

    fun setLanguageType(type: Int) {
        AKApplication.getAppPreferences().edit().putInt(AKConfig.LANGUAGE, type).commit()
    }

    /** The language in use: the chosen one, or for the system setting the device's (Chinese or English). */
    val language: Int
        get() {
            val type = getLanguageType()
            if (type != LanguageCodes.SYSTEM) return type
            return if (Locale.getDefault().language == Locale.CHINESE.language) LanguageCodes.SIMPLIFIED_CHINESE else LanguageCodes.ENGLISH
        }

    companion object {
        private val instance = LanguageSettings()
        fun getInstance(): LanguageSettings = instance
    }
}
