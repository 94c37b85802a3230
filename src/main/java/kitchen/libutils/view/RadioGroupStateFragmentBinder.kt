/*
 * Shows the fragment bound to the checked RadioGroup button by replacing whatever the container
 * holds, so one fragment stays in it at a time. Each id's fragment is built once by the subclass's
 * instanceFragment and cached, so picking an id again reattaches that same instance.
 */
package kitchen.libutils.view

import android.util.SparseArray
import android.widget.CompoundButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

abstract class RadioGroupStateFragmentBinder protected constructor(private val fragmentManager: FragmentManager?, private val containId: Int) : RadioGroup.OnCheckedChangeListener {

    private val bindedFragments = SparseArray<Fragment>()

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        val rb = group.findViewById<CompoundButton>(checkedId)
        if (!rb.isChecked) return
        if (fragmentManager == null) return
        val transaction = fragmentManager.beginTransaction()

        val fragment = getFragment(checkedId)

        // replace removes the fragment shown before, unlike the hide and show approach, so its
        // view is rebuilt when it is picked again.
        transaction.replace(containId, fragment).commit()
        onChecked(checkedId, fragment)
    }

    private fun getFragment(checkedId: Int): Fragment {
        var fragment = bindedFragments.get(checkedId)

        if (fragment == null) {
            fragment = instanceFragment(checkedId)
            bindedFragments.put(checkedId, fragment)
        }
        return fragment
    }

    abstract fun instanceFragment(checkedId: Int): Fragment

    fun onChecked(checkedId: Int, fragment: Fragment) {}
}
