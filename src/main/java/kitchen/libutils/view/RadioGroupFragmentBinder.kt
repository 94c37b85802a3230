/*
 * Shows, in one container, the fragment that matches the checked button of a RadioGroup. Each
 * fragment is built once and kept added but hidden while another is shown. onCheckedChanged hides
 * the container's fragments and every cached one. It then adds the chosen fragment if needed,
 * tagged with its button id, and shows it. Subclasses supply instanceFragment, and bindFragment
 * attaches the binder and checks a starting button.
 */
package kitchen.libutils.view

import android.util.SparseArray
import android.widget.CompoundButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

abstract class RadioGroupFragmentBinder protected constructor(private val fragmentManager: FragmentManager?, private val containId: Int) : RadioGroup.OnCheckedChangeListener {

    private val fragments = SparseArray<Fragment>()

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        val rb = group.findViewById<CompoundButton>(checkedId)
        if (!rb.isChecked) return
        if (fragmentManager == null) return
        val transaction = fragmentManager.beginTransaction()
        //hide the current showing
        if (fragmentManager.fragments != null) {
            for (frag in fragmentManager.fragments) {
                // This also hides fragments the cache does not hold, such as ones the manager
                // restored into this container.
                if (frag != null && frag.id == containId) {
                    transaction.hide(frag)
                }
            }
        }

        for (i in 0 until fragments.size()) {
            transaction.hide(fragments.valueAt(i))
        }

        val fragment = getFragment(checkedId)
        //show the selected item fragment
        if (!fragment.isAdded) {
            // Add the fragment to the container, tagged with its checked id
            transaction.add(containId, fragment, checkedId.toString() + "")
        }

        transaction.show(fragment).commit()
        onChecked(checkedId, fragment)
    }

    fun getFragment(checkedId: Int): Fragment {
        var fragment = fragments.get(checkedId)
        // A fragment missing from the cache but found under its id tag is reused without being put
        // into the cache. Only fragments built by instanceFragment are cached.
        if (fragment == null) {
            fragment = fragmentManager!!.findFragmentByTag(checkedId.toString() + "")
        }
        if (fragment == null) {
            fragment = instanceFragment(checkedId)
            fragments.put(checkedId, fragment)
        }
        return fragment
    }

    abstract fun instanceFragment(checkedId: Int): Fragment

    fun onChecked(checkedId: Int, fragment: Fragment) {}

    fun hasFragment(checkedId: Int): Boolean {
        var fragment = fragments.get(checkedId)
        if (fragment == null) {
            fragment = fragmentManager!!.findFragmentByTag(checkedId.toString() + "")
        }
        return fragment != null
    }

    /**
     * Only fragments held in the cache are removed from the manager. The next check of such an id
     * builds a new fragment through instanceFragment.
     */
    fun removeFragment(vararg checkedIds: Int) {
        val fragmentTransaction = fragmentManager!!.beginTransaction()
        for (checkedId in checkedIds) {
            val fragment = fragments.get(checkedId)
            fragments.remove(checkedId)
            if (fragment != null) {
                fragmentTransaction.remove(fragment)
            }
        }
        try {
            fragmentTransaction.commit()
        } catch (e: Exception) {
            //commit any state change should be only in onResume() or before onPaused.
            //so some case which do not get correct sceen will cause exception
        }

    }

    companion object {

        /**
         * By default the group's first child is checked. An id of zero or below, as with an empty
         * group, checks nothing. The listener is set first so that checking the button already
         * runs onCheckedChanged.
         */
        fun bindFragment(radioGroup: RadioGroup, binder: RadioGroupFragmentBinder, checkedId: Int = if (radioGroup.childCount > 0) radioGroup.getChildAt(0).id else 0) {
            radioGroup.setOnCheckedChangeListener(binder)
            if (checkedId > 0) {
                try {
                    val rb = radioGroup.findViewById<CompoundButton>(checkedId)
                    rb.isChecked = true
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }
}
