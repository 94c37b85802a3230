/*
 * Shows three language choices (system, simplified Chinese, English), marks the one held in
 * LanguageSettings and saves a new choice when the top bar's right text is tapped. onCreateView
 * wraps the layout in a top bar. The bar's right-text handler reads languageModels. onViewCreated
 * rebuilds that list, gives it to the adapter and adds a row click listener that keeps a single
 * row selected. Saving stores the selected type, signals the service, reconnects and resets a
 * stored BLE device when there is one, leaves this fragment and opens the main activity.
 */
package kitchen.a.tasteshop.akfragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import kitchen.a.model.LanguageModel
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.adapter.LanguageAdapter
import kitchen.a.tasteshop.base.AKApplication
import kitchen.app.tasteshop.manager.SkipUIManager
import kitchen.recipe.tasteshop.akfragment.AKFragment
import kitchen.libutils.view.TopBarContain
import kitchen.tasteshop.utils.LanguageCodes
import kitchen.tasteshop.utils.LanguageSettings

class LanguageFragment : AKFragment() {
    /**
     * The adapter, the row click listener and the save handler all use this one list, where
     * position 0 is system, 1 is simplified Chinese and 2 is English.
     */
    var languageModels: ArrayList<LanguageModel> = ArrayList()
    lateinit var languageAdapter: LanguageAdapter
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var view = inflater.inflate(R.layout.fragment_language, container, false)
        // The view that wrap returns becomes the fragment's view, not the inflated layout itself.
        return TopBarContain(akActivity)
            .setLeftIcon(R.mipmap.icon_titlebar_back, object : View.OnClickListener {
                override fun onClick(v: View) {
                    backStack()
                }
            })
            .setRightText(getString(R.string.toolbar_language_right_title), object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Each selected row writes its type. The click listener leaves at most one row
                    // selected. With no row selected, the stored type stays as it was.
                    for (languageModel in languageModels) {
                        if (languageModel.isSelect())
                            LanguageSettings.getInstance().setLanguageType(languageModel.languageType)
                    }
                    // Each getService() call is made again. A null service skips both the emit and
                    // the reconnect block.
                    AKApplication.holder.getService()?.connectSubject?.onNext(true)
                    if (AKApplication.holder.getService()?.bleDevice != null) {
                        // The stored device is connected again before reset is called on the
                        // service.
                        AKApplication.holder.getService()?.connect(
                            AKApplication.holder.getService()?.bleDevice!!
                        )
                        AKApplication.holder.getService()?.reset()
                    }
                    // This fragment is popped before the main activity is opened.
                    backStack()
                    SkipUIManager.SkipMainActivity(akActivity)
                }
            })
            .setTitle(getString(R.string.toolbar_language_title))
            .setActivity(akActivity)
            .setImmersive(true)
            .wrap(view)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initImmersionBarAlpha()

        // The rows are made anew for each view: the list outlives a view destroyed and made again.
        languageModels.clear()
        languageModels.add(
            LanguageModel(
                LanguageCodes.getSystemCode(),
                getString(R.string.setting_language_system),
                false
            )
        )
        languageModels.add(
            LanguageModel(
                LanguageCodes.getSimplifiedChineseCode(),
                getString(R.string.setting_simplified_chinese), false
            )
        )
        languageModels.add(
            LanguageModel(
                LanguageCodes.getEnglishCode(),
                getString(R.string.setting_language_english), false
            )
        )
        // A stored type that matches none of the three codes leaves every row unselected, so
        // saving changes nothing.
        val type: Int = LanguageSettings.getInstance().getLanguageType()
        if (type == LanguageCodes.getSystemCode()) {
            languageModels.get(0).setSelect(true)
        } else if (type == LanguageCodes.getSimplifiedChineseCode()) {
            languageModels.get(1).setSelect(true)
        } else if (type == LanguageCodes.getEnglishCode()) {
            languageModels.get(2).setSelect(true)
        }

        requireView().findViewById<RecyclerView>(R.id.rv_language)
            .setLayoutManager(LinearLayoutManager(akActivity))
        // The adapter gets this same list, so setSelect changes show once notifyDataSetChanged
        // runs.
        languageAdapter = LanguageAdapter(akActivity, languageModels)
        requireView().findViewById<RecyclerView>(R.id.rv_language).setAdapter(languageAdapter)
        requireView().findViewById<RecyclerView>(R.id.rv_language)
            .addOnItemTouchListener(object : OnItemClickListener() {
                override fun onSimpleItemClick(
                    adapter: BaseQuickAdapter<*, *>,
                    view: View, position: Int
                ) {
                    // Clearing every row and then selecting the tapped one keeps exactly one row
                    // selected. For example, tapping position 2 leaves only English selected.
                    // Nothing is stored until the right text is tapped.
                    for (languageModel in languageModels) {
                        languageModel.setSelect(false)
                    }
                    languageModels.get(position).setSelect(true)
                    languageAdapter.notifyDataSetChanged()
                }
            })
    }

    override fun onBackPressed(): Boolean {
        return false
    }
}
