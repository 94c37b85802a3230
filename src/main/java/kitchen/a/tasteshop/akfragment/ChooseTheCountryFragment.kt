/*
 * Shows a country picker built from the list of region groups passed in the fragment's arguments.
 * The groups are flattened into one country list, and a map records the list index where each
 * group starts together with its grouping label. That map drives both the floating header
 * decoration on the RecyclerView and the letters on the IndexBar. Touching a letter shows a
 * centred popup with that letter and scrolls to the first group carrying it. Tapping a child view
 * in a row puts that CountryModel into the activity-scoped BindVM's countryViewModel and calls
 * backStack().
 */
package kitchen.a.tasteshop.akfragment

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import kitchen.libutils.view.TopBarContain
import kitchen.a.model.CountryModel
import kitchen.a.model.RegionModel
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.adapter.ChooseTheCountryAdapter
import kitchen.a.tasteshop.base.AKApplication
import kitchen.tasteshop.utils.AKConfig
import kitchen.tasteshop.utils.FloatingBarItemDecoration
import kitchen.tasteshop.utils.IndexBar
import kitchen.a.viewmodel.BindVM
import kitchen.recipe.tasteshop.akfragment.AKFragment

class ChooseTheCountryFragment : AKFragment() {
    /**
     * Groups read from the arguments under AKConfig.DATA_LIST, each with a grouping label and its
     * own list of regions.
     */
    var regionModels : ArrayList<RegionModel>? = null

    var chooseTheCountryAdapter : ChooseTheCountryAdapter? = null

    private var mLayoutManager : LinearLayoutManager? = null

    /**
     * Maps the flattened list index of each group's first country to the group's label, kept in
     * insertion order.
     */
    private var mHeaderList : LinkedHashMap<Int, String>? = null
    private var mLetterHintDialog : PopupWindow? = null
    private var mLetterHintView : View? = null

    /**
     * Running start index of the current group while the header map is being built.
     */
    var pos = 0

    /**
     * The flattened country list; this same instance is given to the adapter, so it is cleared and
     * refilled in place.
     */
    var countryModelArrayList : ArrayList<CountryModel> = arrayListOf()

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? {

        val layoutView = inflater.inflate(R.layout.fragment_choose_the_country, container, false)
        val topBar = TopBarContain(akActivity).setTitle(getString(R.string.fragment_choose_the_country_title))
            .setLeftIcon(R.mipmap.icon_titlebar_back, View.OnClickListener {
                backStack()
            })
            .setActivity(akActivity).setImmersive(true)

        return topBar.wrap(layoutView)
    }

    override fun onViewCreated(view : View, savedInstanceState : Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mImmersionBar!!.fitsSystemWindows(true).statusBarDarkFont(true).statusBarColor(R.color.ak_color_ff).navigationBarColor(R.color.ak_color_1a).init()

        regionModels = arguments?.getSerializable(AKConfig.DATA_LIST) as ArrayList<RegionModel>
        if (mHeaderList == null) {
            mHeaderList = LinkedHashMap<Int, String>()
        }

        // Each group's header sits at the index of its first country in the flattened list; both are
        // made anew for each view, as the fields outlive a view destroyed and made again.
        pos = 0
        countryModelArrayList.clear()
        regionModels?.let { regionModels ->
            mHeaderList?.let { headerList ->
                if (regionModels.isNotEmpty()) {
                    // The start index of a group is the sum of the sizes of all earlier groups, so
                    // groups of 3, 2 and 4 countries get headers at 0, 3 and 5.
                    for (i in 0 until regionModels.size) {
                        if (i > 0) {
                            pos += regionModels.get(i - 1).region.size
                        }
                        headerList.put(pos, regionModels.get(i).grouping!!)
                        for (region in regionModels.get(i).region) {
                            countryModelArrayList.add(CountryModel(region.cn, region.code, region.en, region.tel))
                        }
                    }
                }
            }
        }


        mLayoutManager = LinearLayoutManager(akActivity)

        val rv_country = requireView().findViewById<RecyclerView>(R.id.rv_country)
        rv_country.layoutManager = mLayoutManager
        mHeaderList?.let { headerList ->
            rv_country.addItemDecoration(FloatingBarItemDecoration(akActivity, headerList))
        }
        // Rows are bound from countryModelArrayList, so the row positions match the header map's
        // keys.
        chooseTheCountryAdapter = ChooseTheCountryAdapter(countryModelArrayList)
        rv_country.adapter = chooseTheCountryAdapter
        val ib_country_sidebar = requireView().findViewById<IndexBar>(R.id.ib_country_sidebar)
        mHeaderList?.let { headerList ->
            ib_country_sidebar.setNavigators(ArrayList(headerList.values))
        }
        ib_country_sidebar.setOnTouchingLetterChangedListener(object : IndexBar.OnTouchingLetterChangeListener {
            override fun onTouchingLetterChanged(s : String) {
                showLetterHintDialog(s)
                mHeaderList?.let { headerList ->
                    for (position in headerList.keys) {
                        if (headerList[position] == s) {
                            // An offset of 0 puts the group's first country at the top of the
                            // list.
                            mLayoutManager!!.scrollToPositionWithOffset(position, 0)
                            break
                        }
                    }
                }
            }

            override fun onTouchingStart(s : String) {
                showLetterHintDialog(s)
            }

            override fun onTouchingEnd(s : String) {
                hideLetterHintDialog()
            }
        })
        // ViewModelProviders.of(akActivity) returns the activity's instance, so other fragments of
        // the same activity share this BindVM and can read the chosen country.
        AKApplication.holder.setBindVM(ViewModelProviders.of(akActivity).get(BindVM::class.java))
        // Touch事件
        rv_country.addOnItemTouchListener(object : OnItemChildClickListener() {
            override fun onSimpleItemChildClick(adapter : BaseQuickAdapter<*, *>, view : View, position : Int) {
                val countryViewModel = AKApplication.holder.getBindVM().countryViewModel
                // The row at this position in the adapter's data is the chosen country.
                countryViewModel.value = adapter.data[position] as CountryModel
                backStack()
            }
        })
    }

    /**
     * The popup and its view are inflated on first use and then reused, with only the text
     * changing on each call.
     */
    private fun showLetterHintDialog(letter : String) {
        if (mLetterHintDialog == null) {
            mLetterHintView = layoutInflater.inflate(R.layout.dialog_letter_hint, null)
            mLetterHintDialog = PopupWindow(mLetterHintView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
            mLetterHintDialog!!.setOutsideTouchable(true)
        }
        (mLetterHintView?.findViewById(R.id.dialog_letter_hint_textview) as TextView).text = letter
        // Showing is posted to the decor view's queue, so it runs after the current touch callback
        // returns.
        akActivity.window.decorView.post {
            run {
                mLetterHintDialog!!.showAtLocation(akActivity.window.decorView.findViewById<View>(android.R.id.content), Gravity.CENTER, 0, 0)
            }
        }
    }

    private fun hideLetterHintDialog() {
        // Does nothing if the popup was never created, which happens when no touch has started.
        if (mLetterHintDialog != null) {
            mLetterHintDialog?.dismiss()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onBackPressed() : Boolean {
        return false
    }
}
