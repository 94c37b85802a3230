package kitchen.recipe.tasteshop.akfragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.umeng.analytics.MobclickAgent
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.umeng.socialize.shareboard.ShareBoardConfig
import io.reactivex.disposables.Disposable
import kitchen.a.api.NetResponse
import kitchen.a.core.ControllerCallbackListener
import kitchen.a.model.StepModel
import kitchen.a.model.WebViewBaseModel
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.a.ShareListener
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.bluetooth.FirmwareRowEncoder
import kitchen.a.tasteshop.drekkar.EventBus
import kitchen.a.tasteshop.utils.DownLoadMediaUtils
import kitchen.a.viewmodel.DownLoadViewModel
import kitchen.app.tasteshop.manager.SkipUIManager
import kitchen.libutils.toast.ToastHelper
import kitchen.tasteshop.utils.AKConfig

/**
 * The recipe page. Besides the common messages it shares the page (showShare) and cooks the recipe
 * (startCooking): the recipe is downloaded (steps, program, media), the program rows go to the oven
 * and the cooking screen opens; without an oven (or with IS_DEBUG_UNCONNECT set) it opens unconnected.
 */
class RecipeDetailFragment : RecipeListFragment() {
    var mShareAction: ShareAction? = null
    val shareBoardConfig = ShareBoardConfig().setIndicatorVisibility(false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val shareListener = ShareListener(akActivity)
        mShareAction = ShareAction(akActivity)
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.QQ)
                .setShareboardclickCallback { _, shareMedia ->
                    val web = UMWeb(webViewModel.shareUrl)
                    web.setTitle(webViewModel.title)
                    web.setDescription(webViewModel.description)
                    web.setThumb(UMImage(akActivity, webViewModel.tinyPoster))
                    ShareAction(akActivity).withMedia(web).setPlatform(shareMedia).setCallback(shareListener).share()
                }
        registerMessages(drekkarBus!!)
    }

    /** The page's own messages, beside the common ones that MoreFragment registers. */
    fun registerMessages(bus: EventBus) {
        bus.register("showShare") { _, value ->
            val contents = Gson().fromJson<WebViewBaseModel>(value.toString(), WebViewBaseModelTypeToken().type).contents
            MobclickAgent.onEvent(akActivity, "v2_share_recipe")
            webViewModel.description = contents?.description
            webViewModel.title = contents?.title
            webViewModel.shareUrl = contents?.url
            webViewModel.tinyPoster = contents?.tinyPoster
            mShareAction?.open(shareBoardConfig)
        }
        bus.register("startCooking") { _, _ -> download() }
    }

    /** Without a connected oven (or with IS_DEBUG_UNCONNECT set) the recipe is cooked by hand. */
    fun isDebugUnconnect(): Boolean = AKApplication.holder.isFlagSet(AKConfig.IS_DEBUG_UNCONNECT) || AKApplication.holder.getService()?.connection == null

    /** Downloads the recipe (steps and program), then its media; cooks once all media is there. */
    fun download() {
        AKApplication.holder.controller.download(webViewModel.id, this, object : ControllerCallbackListener<NetResponse<*>>() {
            override fun onSubscribe(d: Disposable) {}
            override fun onSuccess(data: NetResponse<*>) {
                val stepModel = Gson().fromJson(Gson().toJson(data.data), StepModel::class.java)
                val media = ArrayList<String>()
                for (resource in stepModel.resources + stepModel.voice_only) {
                    listOfNotNull(resource.video, resource.image, resource.voice).filterTo(media) { it.isNotEmpty() }
                }
                val downLoad = MutableLiveData<DownLoadViewModel>()
                downLoad.observe(viewLifecycleOwner, Observer {
                    when (it.status) {
                        DownLoadViewModel.DOWNLOAD_MEDIA_COMPLATED -> cook(stepModel)
                        DownLoadViewModel.DOWNLOAD_MEDIA_ERROR -> ToastHelper.showToast(akActivity, getString(R.string.net_error))
                    }
                })
                DownLoadMediaUtils.downloadMedia(stepModel.id, media, downLoad)
            }

            override fun onFailure(strCode: String, msg: String) {
                ToastHelper.showToast(akActivity, msg)
            }
        })
    }

    /** Sends the recipe's program rows to the oven (rows 1..rowCount, the last ends it) and opens the cooking screen. */
    fun cook(stepModel: StepModel) {
        val service = AKApplication.holder.getService()
        if (stepModel.hasBin && !isDebugUnconnect() && service != null) {
            FirmwareRowEncoder.loadBin(stepModel)
            for (row in 1..FirmwareRowEncoder.rowCount) service.write(FirmwareRowEncoder.getRow(row)!!)
        }
        // A recipe without a program (has_bin false) is stepped by hand, oven or not.
        SkipUIManager.SkipCookingActivity(akActivity, stepModel, isDebugUnconnect() || !stepModel.hasBin)
    }
}
