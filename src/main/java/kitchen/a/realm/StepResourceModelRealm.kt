package kitchen.a.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.io.Serializable

/**
 * A stored step resource (its URL) and its selected state.
 */
@RealmClass
open class StepResourceModelRealm : RealmObject(), Serializable {
    @PrimaryKey
    var url: String? = null
    private var selected: Int = 0

    fun getSelected(): Int = selected

    fun setSelected(selected: Int) {
        this.selected = selected
    }
}
