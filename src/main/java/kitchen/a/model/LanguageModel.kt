package kitchen.a.model

/**
 * A language choice: its LanguageCodes type, its shown name and whether it is selected.
 */
class LanguageModel(var languageType: Int, var name: String, private var select: Boolean) {
    fun isSelect(): Boolean = select

    fun setSelect(select: Boolean) {
        this.select = select
    }
}
