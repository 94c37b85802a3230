/*
 * Shows the home search list and routes taps on its rows. onViewCreated sets up homeAdapter and
 * the listeners, then calls search(""). Each search clears the list, shows progress, and asks the
 * controller for either the hot searches or keyword results. It then rebuilds typed
 * SearchViewModel rows from the untyped response. A tapped tip writes its text into the box and
 * searches again. A tapped result goes through open(), which pushes a web detail fragment.
 * homeAdapter is the shared state and must be set before search runs.
 */
package kitchen.recipe.tasteshop.akfragment

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.disposables.Disposable
import kitchen.a.api.Api
import kitchen.a.api.NetResponse
import kitchen.a.core.ControllerCallbackListener
import kitchen.a.model.SearchModel
import kitchen.a.model.WebViewModel
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.adapter.HomeAdapter
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.base.BaseAdapter
import kitchen.a.viewmodel.SearchViewModel
import kitchen.app.tasteshop.manager.SkipUIManager
import kitchen.libutils.toast.ToastHelper
import java.net.URLEncoder

/**
 * First tab: the hot searches, or the results of a search, as HomeAdapter rows; a tapped hot search
 * runs that search, a tapped result opens its detail page. The scan entry asks for the camera, then
 * opens the scan screen.
 */
class HomeFragment : AKFragment() {
    /**
     * Assigned in onViewCreated, before the first search call; calling search before the view
     * exists throws UninitializedPropertyAccessException.
     */
    lateinit var homeAdapter: HomeAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initImmersionBarAlpha()
        val etSearch = view.findViewById<EditText>(R.id.et_search)
        val rvSearch = view.findViewById<RecyclerView>(R.id.rv_search)
        homeAdapter = HomeAdapter(akActivity)
        rvSearch.layoutManager = LinearLayoutManager(akActivity)
        rvSearch.adapter = homeAdapter
        // A retry reads the box again, so it repeats the current keyword, or the hot searches when
        // the box is empty.
        homeAdapter.setReloadCallback(object : BaseAdapter.ReloadCallback {
            override fun onReload() = search(etSearch.text.toString().trim())
        })
        homeAdapter.setOnItemChildClickListener { adapter, _, position ->
            val item = adapter.data[position] as SearchViewModel
            // Heading and tip rows are built with null content, so ids fall back to 0 there.
            val content = item.content
            // SEARCH_HEAD matches no branch, so tapping the heading does nothing.
            when (item.itemType) {
                SearchViewModel.SEARCH_TIP -> {
                    etSearch.setText(item.title)
                    // A null title becomes "", which loads the hot searches.
                    search(item.title ?: "")
                }
                // For example, a recipe with id 12 opens Api.MOBILE + "recipe/12".
                SearchViewModel.RECIPE -> open(RecipeDetailFragment::class.java, "recipe/", content?.id ?: 0)
                SearchViewModel.CHEF -> open(ChefDetailFragment::class.java, "chef/", content?.id ?: 0)
                SearchViewModel.ARTICLES -> open(DetailFragment::class.java, "article/", content?.id ?: 0)
            }
        }
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search(etSearch.text.toString().trim())
            // Consumes only the search action; every other editor action falls through to default
            // handling.
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
        view.findViewById<View>(R.id.tv_search).setOnClickListener { search(etSearch.text.toString().trim()) }
        view.findViewById<View>(R.id.iv_scan).setOnClickListener {
            // The subscriber receives true only when the camera permission is granted.
            RxPermissions(akActivity).request(Manifest.permission.CAMERA).subscribe {
                if (it) SkipUIManager.SkipCaptureActivity(akActivity)
                else ToastHelper.showToast(akActivity, getString(R.string.permission_msg))
            }
        }
        search("")
    }

    /** An empty keyword shows the hot searches. */
    fun search(keyword: String) {
        // Clearing the list first keeps the previous search's rows from showing while the new
        // request runs.
        homeAdapter.setNewData(arrayListOf())
        homeAdapter.onAdapterProgress(akActivity)
        val listener = object : ControllerCallbackListener<NetResponse<*>>() {
            override fun onSubscribe(d: Disposable) {}
            override fun onSuccess(data: NetResponse<*>) {
                val rows = ArrayList<SearchViewModel>()
                // data.data is untyped, so it is re-serialized to JSON and parsed into the shape
                // each branch expects.
                val json = Gson().toJson(data.data)
                if (keyword.isEmpty()) {
                    // A null body gives an empty list; the heading row is still added, so this
                    // path never reaches the empty state.
                    val hot: List<String> = Gson().fromJson(json, object : TypeToken<List<String>>() {}.type) ?: listOf()
                    rows.add(SearchViewModel(SearchViewModel.SEARCH_HEAD, getString(R.string.fragment_home_hot_search), null))
                    hot.forEach { rows.add(SearchViewModel(SearchViewModel.SEARCH_TIP, it, null)) }
                } else {
                    val result = Gson().fromJson(json, SearchModel::class.java)
                    // Rows come in a fixed order: recipes, then chefs, then articles; a null
                    // section adds nothing.
                    result?.recipes?.forEach { rows.add(SearchViewModel(SearchViewModel.RECIPE, it.title, it)) }
                    result?.chefs?.forEach { rows.add(SearchViewModel(SearchViewModel.CHEF, it.name, it)) }
                    result?.articles?.forEach { rows.add(SearchViewModel(SearchViewModel.ARTICLES, it.title, it)) }
                }
                // The empty view is shown only when a keyword search returns no results at all.
                if (rows.isEmpty()) homeAdapter.onAdapterEmpty(akActivity)
                homeAdapter.setNewData(rows)
            }

            override fun onFailure(strCode: String, msg: String) {
                // The error state's reload callback retries through search.
                homeAdapter.onAdapterNetError(akActivity)
            }
        }
        // The keyword is URL-encoded as UTF-8 (e.g. "apple pie" becomes "apple+pie"), and page 1
        // is requested.
        if (keyword.isEmpty()) AKApplication.holder.controller.getHotSearch(this, listener)
        else AKApplication.holder.controller.searchV2(URLEncoder.encode(keyword, "UTF-8"), 1, null, this, listener)
    }

    /** Opens a result's web page (Api.MOBILE + path + id) over this tab, without the bottom bar. */
    fun open(c: Class<out Fragment>, path: String, id: Int) {
        val webViewModel = WebViewModel()
        webViewModel.id = id
        webViewModel.url = Api.MOBILE + path + id
        // If createFragment returns null, the !! throws NullPointerException.
        addFragment(createFragment(c, webViewModel)!!)
    }

    override fun onBackPressed(): Boolean {
        return false
    }
}
