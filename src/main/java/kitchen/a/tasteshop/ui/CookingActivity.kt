/*
 * Runs a guided cooking session for one recipe: a list of steps, each with a video or image and an
 * optional voice clip. In debug-unconnected mode the user moves through the steps with the up and
 * down buttons. Otherwise the steps follow values the oven reports through notifyBle, which reads
 * the service's ProtocolParser and maps a reported prompt to a list position through
 * stepModel.resourcesMap. Both paths share the fields pos, playerNum, netUrl and videoUrl,
 * reselect and centre the row, queue handler message 9 to restart the player and play the step's
 * voice. AKHandler runs work posted from player callbacks, the frame-grab thread and the close
 * button, and finishCooking ends the session.
 */
package kitchen.a.tasteshop.ui

import android.content.DialogInterface
import android.content.res.AssetFileDescriptor
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.jzvd.JZVideoPlayer
import cn.jzvd.JZVideoPlayerStandard
import com.danikula.videocache.HttpProxyCacheServer
import com.umeng.analytics.MobclickAgent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kitchen.a.api.NetResponse
import kitchen.a.core.ControllerCallbackListener
import kitchen.a.model.CookingStepModel
import kitchen.a.model.StepModel
import kitchen.a.model.StepResources
import kitchen.a.realm.CookingLogCacheRealm
import kitchen.a.realm.DeviceModelRealm
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.adapter.CookingAdapter
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.base.BaseActivity
import kitchen.a.tasteshop.bluetooth.ProtocolParser
import kitchen.store.tasteshop.dialog.CookingTipDialog
import kitchen.store.tasteshop.dialog.PauseVideoDialog
import kitchen.store.tasteshop.dialog.ProgressDialog
import kitchen.tasteshop.service.AkBleService
import kitchen.tasteshop.utils.AKConfig
import kitchen.tasteshop.utils.AkGlide
import kitchen.tasteshop.utils.AudioPlayer
import kitchen.tasteshop.utils.DensityUtils
import kitchen.tasteshop.utils.JCVideoPlayerAK
import kitchen.tasteshop.utils.LanguageCodes
import kitchen.tasteshop.utils.LanguageSettings
import kitchen.tasteshop.utils.RealmOperationHelper
import kitchen.tasteshop.utils.StringUtils
import kitchen.a.viewmodel.AKStatus

/**
 * Acts as the service's ServiceCallback: onCreate binds it with bindActivity, and notifyBle is the
 * entry point for oven updates.
 */
class CookingActivity : BaseActivity(), AkBleService.ServiceCallback {

    /**
     * Each view is looked up on first access, so none may be used before setContentView in
     * onCreate, or the !! throws.
     */
    val jc_video: JCVideoPlayerAK by lazy { findViewById<JCVideoPlayerAK>(R.id.jc_video)!! }
    val btn_cooking_up: Button by lazy { findViewById<Button>(R.id.btn_cooking_up)!! }
    val btn_cooking_down: Button by lazy { findViewById<Button>(R.id.btn_cooking_down)!! }
    val btn_cooking_sure: Button by lazy { findViewById<Button>(R.id.btn_cooking_sure)!! }
    val ll_cooking_btn: LinearLayout by lazy { findViewById<LinearLayout>(R.id.ll_cooking_btn)!! }
    val v_div: View by lazy { findViewById<View>(R.id.v_div)!! }
    val iv_cooking_img: ImageView by lazy { findViewById<ImageView>(R.id.iv_cooking_img)!! }
    val iv_close: ImageView by lazy { findViewById<ImageView>(R.id.iv_close)!! }
    val recyclerview: RecyclerView by lazy { findViewById<RecyclerView>(R.id.recyclerview)!! }

    var akBleService: AkBleService? = null
    lateinit var stepModel: StepModel
    var linearLayoutManager: LinearLayoutManager? = null
    var cookingAdapter: CookingAdapter? = null
    /**
     * Gap in pixels that the decoration in initView puts above every row except position 0.
     */
    val itemDecoration: Int = DensityUtils.dp2px(30.0f)
    /**
     * height is the screen height less 330 dp, set in initView, and scrollToStep centres rows
     * within it. disposable holds the current polling subscription from checkConnection.
     */
    private var height: Int = 0; var disposable: Disposable? = null
    /**
     * Rows for the adapter: one empty placeholder at each end with the recipe's resources between,
     * so resource i sits at position i + 1.
     */
    internal lateinit var cookingStepModels: MutableList<CookingStepModel>
    private var isknowPause: Boolean = false
    internal var akDialog: ProgressDialog.Builder? = null
    /**
     * Adapter position of the highlighted row. It starts at 0, the leading placeholder. updateStep
     * moves it by one and notifyBle sets it from stepModel.resourcesMap.
     */
    internal var pos = 0
    /**
     * Last value read at key -126. A prompt is handled only when a positive value differs from
     * this one.
     */
    internal var rspPrompt = 0
    /**
     * cmdTimer keeps the first positive key-40 value after each prompt change, which resets it to
     * 0. cmdTimerLo keeps the latest value, and playAudioFile compares the two.
     */
    internal var cmdTimer = 0
    internal var cmdTimerLo = 0
    /**
     * Last key-45 value. The confirm button uses it to pick its dialog image.
     */
    internal var cmdMode = 0
    /**
     * Set to the current time each time message 9 restarts the player.
     */
    private var runTimer: Long = 0
    /**
     * Becomes true on the first notifyBle whose key-45 value is 128 or more. Only after that can a
     * lower value end the session.
     */
    private var isCooking: Boolean = false
    internal var isCookingFinish = false
    /**
     * Written by the frame-grab thread and read on the main thread when message 6 arrives.
     */
    internal var bitmap: Bitmap? = null
    /**
     * Raw video URL of the current step; videoUrl holds its proxy form.
     */
    var netUrl: String? = null

    /**
     * Built once by initThread and reused by every startThread call.
     */
    internal lateinit var runnable: Runnable

    // Grabs a preview frame of the current step video and hands it to the handler
    private fun initThread() {
        // The frame is grabbed on a background thread, since setDataSource on a URI can block on
        // I/O. The frame is taken at 1,000,000 µs (one second), at the nearest sync frame. Each
        // grab has its own retriever, so grabs started close together don't release each other's.
        runnable = Runnable {
            val retriever = MediaMetadataRetriever()
            try {
                val uri = Uri.parse(videoUrl)
                retriever.setDataSource(this@CookingActivity, uri)
                bitmap = retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } finally {
                retriever.release()
            }
            // Message 6 is sent whether or not the grab succeeded; after a failure, bitmap keeps
            // its earlier value.
            akHandler.sendEmptyMessage(6)
        }
    }

    private fun startThread() {
        // Each call starts a new thread. initThread must have run first, because runnable is
        // lateinit.
        Thread(runnable).start()
    }

    /**
     * Set by the scroll and touch listeners in initView to decide whether, and how soon, the list
     * snaps back to pos after the user scrolls.
     */
    private var mShouldScroll: Boolean = false
    private var isFingerUp: Boolean = false
    /**
     * Descriptor of the last countdown clip opened by playAudioFile.
     */
    internal lateinit var afd: AssetFileDescriptor
    internal lateinit var assetManager: AssetManager
    /**
     * Caching proxy that rewrites step video and voice URLs; getProxyUrl fetches it again when it
     * is null.
     */
    var proxy: HttpProxyCacheServer? = null


    override fun onCreate(savedInstanceState: Bundle?) {

        // The screen stays on for the whole session; finishCooking clears the flag.
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cooking)
        isknowPause = AKApplication.isFlagSet(AKConfig.KNOW_PAUSE)
        isSystemMute = AKApplication.isFlagSet(AKConfig.IS_SYSTEM_MUTE)
        isReadingCooking = AKApplication.isFlagSet(AKConfig.READING_COOKING)
        akPauseDialog = PauseVideoDialog.Builder(this)
        // The recipe must arrive as a Serializable StepModel extra; the cast throws if the extra
        // is missing or of another type.
        stepModel = intent.getSerializableExtra(AKConfig.BASE_MODEL) as StepModel
        isDebugUnConnect = intent.getBooleanExtra(AKConfig.IS_DEBUG_UNCONNECT, false)
        akBleService = AKApplication.getService()
        // Outside debug mode the stop command and connection check wait until the pause notice has
        // been acknowledged once. After that the saved flag lets later sessions run them at once.
        if (!isDebugUnConnect) {
            addCookedRecord()
            if (isknowPause) {
                sendStopCommand()
                checkConnection()
            } else {
                // The flag is set before sending, so this dialog appears only until the first
                // acknowledgement.
                akPauseDialog?.setClickListener(DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    AKApplication.setFlag(AKConfig.KNOW_PAUSE)
                    sendStopCommand()
                    checkConnection()
                })?.create()?.show()
            }
        }
        // Built before the status observer below, which may show it.
        akDialog = ProgressDialog.Builder(this)
        initView()


        // The recipe name followed by the current time in milliseconds names both the cooking log
        // and the cached log record.
        nameStr = stepModel.name + System.currentTimeMillis()
        akBleService?.startCookingLog(this, nameStr, isDebugUnConnect)
        // The oven's notifications come to notifyBle from here on.
        akBleService?.bindActivity(this)

        AudioPlayer.setVideoPlayer(jc_video)
        if (!isDebugUnConnect) {
            // The record is saved here with finished false. notifyBle saves it again with finished
            // true when the final prompt arrives.
            cookingLogCache = CookingLogCacheRealm()
            cookingLogCache.oven_no = if (AKApplication.serialNum.isNullOrEmpty()) {
                ""
            } else {
                AKApplication.serialNum
            }
            cookingLogCache.recipe_id = stepModel.id.toString()
            cookingLogCache.finished = isCookingFinish
            cookingLogCache.fileName = nameStr
            RealmOperationHelper.getInstance(AKApplication.getRealm()).addOrUpdate(cookingLogCache)
        }
        proxy = AKApplication.getProxy(applicationContext)
        // Sets a 4:3 width-to-height ratio for the player.
        jc_video.heightRatio = 3
        jc_video.widthRatio = 4
        jc_video.performClick()
        // Must run before any message 9, which calls startThread.
        initThread()

        assetManager = assets

        // Recipes with hasBin show step videos; the others show a cached step image.
        if (stepModel.hasBin) {
            jc_video.visibility = View.VISIBLE
            iv_cooking_img.visibility = View.GONE
        } else {
            jc_video.visibility = View.GONE
            iv_cooking_img.visibility = View.VISIBLE
        }

        // With no oven to report prompts, updateStep(true) selects the first real step, position
        // 1, straight away.
        if (isDebugUnConnect) {
            btn_cooking_sure.visibility = View.GONE
            ll_cooking_btn.visibility = View.VISIBLE
            updateStep(true)
        } else {
            val device = DeviceModelRealm()
            device.name = akBleService?.bleDevice?.name
            device.deviceName = akBleService?.bleDevice?.name
            device.address = akBleService?.bleDevice?.macAddress
            if (!TextUtils.isEmpty(AKApplication.serialNum)) {
                device.serial_num = AKApplication.serialNum
            }
            if (!TextUtils.isEmpty(AKApplication.hardwareNum)) {
                device.hardware_num = AKApplication.hardwareNum
            }
            if (!TextUtils.isEmpty(AKApplication.softwareNum)) {
                device.software_num = AKApplication.softwareNum
            }

            // Outside debug mode only the confirm button shows. It stays disabled until notifyBle
            // lights it.
            btn_cooking_sure.visibility = View.VISIBLE
            ll_cooking_btn.visibility = View.GONE
        }

        btn_cooking_down.setOnClickListener {
            // The last real step is at size - 2, so pressing down there finishes the session. With
            // three resources, size is 5: from pos 1 or 2 it advances, and at pos 3 it shows the
            // finish text and calls finishCooking one second later.
            if (pos < cookingAdapter?.data!!.size - 2) {
                updateStep(true)
            } else {
                setBtnLight()
                btn_cooking_up.visibility = View.GONE
                v_div.visibility = View.GONE
                btn_cooking_down.text = getString(R.string.activity_cooking_btn6)
                isCookingFinish = true
                Observable.timer(1, TimeUnit.SECONDS)
                        .compose(this.bindToLifecycle())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { finishCooking() }
            }
        }
        btn_cooking_up.setOnClickListener {
            // Position 1 is the first real step, so up does nothing there.
            if (pos > 1) {
                updateStep(false)
            }
        }
        iv_close.setOnClickListener {
            // Message 3 opens the finish-or-continue dialog instead of closing straight away.
            akHandler.sendEmptyMessage(3)
        }
        btn_cooking_sure.setOnClickListener {
            // A cmdMode of 197 shows a fixed pause message. Any other value shows the button's
            // current text, with its own image for 201.
            akCookingTipDialog = when (cmdMode) {
                197 -> CookingTipDialog.Builder(this).setImageResource(R.mipmap.icon_pause).setMessage(getString(R.string.activity_cooking_btn11)).create(true)
                201 -> CookingTipDialog.Builder(this).setImageResource(R.mipmap.icon_cooking_tip2).setMessage(btn_cooking_sure.text.toString()).create(true)
                else -> CookingTipDialog.Builder(this).setImageResource(R.mipmap.icon_cooking_tip1).setMessage(btn_cooking_sure.text.toString()).create(true)
            }
            akCookingTipDialog.show()
            // The tip closes itself after two seconds.
            Observable.timer(2, TimeUnit.SECONDS)
                    .compose(this.bindToLifecycle())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { akCookingTipDialog.dismiss() }
        }


        //连接状态
        AKApplication.holder.getBindVM().akStatus.observe(this, Observer<AKStatus> { status ->
            if (isDebugUnConnect)
                // Connection changes are ignored in debug mode.
                return@Observer
            if (status?.status == AKStatus.CONNECT_SUCCESS) {/*激活成功*/
                akDialog?.dismiss()
            } else if (status?.status == AKStatus.CONNECT_FAILURE) {/*激活失败*/
                // Returns early if the dialog is already showing, so repeated failures don't stack
                // dialogs.
                if (akDialog?.dialog != null) {
                    if (akDialog!!.isShowing()) return@Observer
                }
                akDialog!!.setContentType(ProgressDialog.TYPE_CIRCULAR).setTitle(R.string.ak_dialog_msg6)
                        .setLeftButton(null, null)
                        .setRightButton(null, null)
                        .create(false).show()
            }
        })
    }

    private var akPauseDialog: PauseVideoDialog.Builder? = null
    internal lateinit var akCookingTipDialog: CookingTipDialog
    var isSystemMute: Boolean = false
    var isReadingCooking: Boolean = false
    var isCookingMute: Boolean = false
    internal lateinit var cookingLogCache: CookingLogCacheRealm
    internal var isDebugUnConnect: Boolean = false
    /**
     * Chooses between two paths by the software number. If it is empty or below
     * AKConfig.MIN_SOFTWARE_VERSION, a single 500 ms timer checks key 45 once. Otherwise it writes
     * {45, -63} and polls every 500 ms until key 45 reads 193, then sends stop once.
     */
    private fun checkConnection() {
        if (AKApplication.softwareNum.isNullOrEmpty() || Integer.parseInt(AKApplication.softwareNum) < AKConfig.MIN_SOFTWARE_VERSION) {
            disposable = Observable.timer(500, TimeUnit.MILLISECONDS)
                    .compose(this.bindToLifecycle())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        // The timer emits once, so a value of 128 or more means no stop is resent.
                        if (akBleService?.protocolParser?.getValue(45)!! < 128) {
                            sendStopCommand()
                            disposable?.dispose()
                            disposable = null
                        }
                    }
        } else {
            akBleService?.write(byteArrayOf(45, -63))
            disposable = Observable.interval(500, TimeUnit.MILLISECONDS)
                    .compose(this.bindToLifecycle())
                    .filter {
                        return@filter when {
                            // Once isCookingMute is set, no later tick passes the filter.
                            isCookingMute -> false
                            akBleService?.protocolParser?.getValue(45)!! == 193 -> {
                                true
                            }
                            else -> false
                        }
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        sendStopCommand()
                        // Also blocks any tick already on its way before the dispose below takes
                        // effect.
                        isCookingMute = true
                        disposable?.dispose()
                        disposable = null
                    }
        }
    }

    /**
     * Moves the highlight one row in the given direction and refreshes the media for the new row.
     * Callers keep pos on real steps: down stops before size - 2 and up stops at 1.
     */
    private fun updateStep(isDown: Boolean) {
        cookingAdapter?.data!![pos].setSelected(false)
        if (isDown) {
            pos++
        } else {
            pos--
        }
        // The up button is greyed at the first real step and restored on reaching the second.
        if (pos == 1) {
            btn_cooking_up.setTextColor(ContextCompat.getColor(this, R.color.ak_color_d0))
        } else if (pos == 2) {
            btn_cooking_up.setTextColor(ContextCompat.getColor(this, R.color.ak_color_1a))
        }
        cookingAdapter?.data!![pos].setSelected(true)
        cookingAdapter?.notifyDataSetChanged()
        recyclerview.postDelayed({
            scrollToStep(pos)
        }, 20)
        // With playerNum at 0, the player's next type-6 callback (message 2) reloads the video
        // from netUrl.
        playerNum = 0
        netUrl = cookingAdapter?.data!![pos].stepResources.video
        // An empty step video leaves videoUrl at the previous value. Message 9 then plays the
        // default clip, because netUrl has no ".mp4".
        if (!netUrl.isNullOrEmpty()) {
            videoUrl = getProxyUrl(netUrl)
        }
        if (!stepModel.hasBin) {
            // The cached image path uses only the last "/" segment of the image URL. An image of
            // "a/b/c.jpg" with id 12 gives getRootPath() + "video-cache/12/c.jpg".
            val split = cookingAdapter?.data!![pos].stepResources.image.split("/")
            val imgUrl = (AKApplication.getRootPath() + "video-cache/" + stepModel.id
                    + "/" + split[split.size - 1])
            AkGlide.loadImage(this, imgUrl, iv_cooking_img)
        }
        // One second later, message 9 restarts the player with this step's media.
        akHandler.sendEmptyMessageDelayed(9, 1000)
        voiceStr = cookingAdapter?.data!![pos].stepResources.voice
        // On this path the voice plays whenever isReadingCooking is false; isSystemMute is not
        // consulted, unlike in notifyBle.
        if (!isReadingCooking) {
            if (!voiceStr.isNullOrEmpty()) {
                val isCached = proxy?.isCached(voiceStr)
                AudioPlayer.playVoice(isCached!!, getProxyUrl(voiceStr), this)
            }
        }
    }

    /**
     * Builds the step list and its snap-back scrolling, and registers the player's static
     * user-action listener. The confirm button starts disabled, showing the waiting text.
     */
    private fun initView() {
        btn_cooking_sure.isEnabled = false
        btn_cooking_sure.setBackgroundColor(ContextCompat.getColor(this, R.color.ak_color_1a))
        btn_cooking_sure.setTextColor(ContextCompat.getColor(this, R.color.ak_color_ff))
        btn_cooking_sure.text = getString(R.string.activity_cooking_btn7)
        linearLayoutManager = LinearLayoutManager(this)
        recyclerview.layoutManager = linearLayoutManager
        cookingAdapter = CookingAdapter(this)
        cookingStepModels = ArrayList()
        // The same placeholder object is added at both ends, marked with isEmpty.
        val model = CookingStepModel(false, StepResources())
        model.isEmpty = true
        cookingStepModels.add(model)
        for (resource in stepModel.resources) {
            val cookingStepModel = CookingStepModel(false, resource)
            cookingStepModels.add(cookingStepModel)
        }
        cookingStepModels.add(model)
        cookingAdapter?.setNewData(cookingStepModels)
        recyclerview.adapter = cookingAdapter
        recyclerview.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                if (parent.getChildAdapterPosition(view) != 0) {
                    outRect.top = itemDecoration
                }
            }
        })
        // One scroll to pos runs after 1 ms and another to row 1 after 20 ms, once the list has
        // children to measure.
        recyclerview.postDelayed({
            scrollToStep(pos)
        }, 1)

        // When scrolling stops, the list snaps back to pos unless a new drag or fling starts
        // first. After a finger lift it waits one second; otherwise it snaps at once. The two
        // placeholder positions are never snapped to.
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        mShouldScroll = true
                        recyclerView.postDelayed({
                            isFingerUp = false
                            // mShouldScroll is read again when the delayed check runs, so
                            // scrolling that started during the wait cancels the snap.
                            if (mShouldScroll && pos > 0 && pos < cookingAdapter?.data!!.size - 1) {
                                scrollToStep(pos)
                            }
                        }, if (isFingerUp) 1000 else 0)
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING -> mShouldScroll = false
                    RecyclerView.SCROLL_STATE_SETTLING -> mShouldScroll = false

                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }
        })
        // Only records the finger state. Returning false leaves the touch for the RecyclerView to
        // handle.
        recyclerview.setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> isFingerUp = false
                MotionEvent.ACTION_UP -> isFingerUp = true
            }
            false
        }
        height = DensityUtils.screenHeight - DensityUtils.dp2px(330f)
        recyclerview.postDelayed({
            scrollToStep(1)
        }, 20)
        // The listener is static on JZVideoPlayer. Type 6 posts message 2 to step playerNum, and
        // type 1 shows the error view and releases every player.
        JZVideoPlayer.setJzUserAction { type, _, _, _ ->
            when (type) {
                6 -> {
                    akHandler.sendEmptyMessage(2)
                }
                1 -> {
                    jc_video.changeUiToError()
                    JCVideoPlayerAK.releaseAllVideos()
                }
                else -> {
                }
            }
        }


    }

    //cooking 完成 发送给服务器
    private fun addCookedRecord() {
        // Runs once per session outside debug mode and reports this recipe id through the
        // controller; success and failure are both ignored.
        val controller = AKApplication.controller
        controller.addRecipeCooked(stepModel.id, this, object : ControllerCallbackListener<NetResponse<*>>() {
            override fun onSubscribe(d: Disposable) {
            }

            override fun onSuccess(data: NetResponse<*>) {
            }

            override fun onFailure(strCode: String, msg: String) {
            }
        })
    }

    //滚动到 index 部位
    private fun scrollToStep(index: Int) {
        // Centres the row at index within height when it is on screen, scrolling by its top minus
        // half the space around it. With height 1000, a row top of 700 and a row height of 200, it
        // scrolls by 700 - 400 = 300. Rows off screen are only brought into view by
        // smoothScrollToPosition, without centring.
        val firstPosition = recyclerview.getChildLayoutPosition(recyclerview.getChildAt(0))
        val lastPosition = recyclerview.getChildLayoutPosition(recyclerview.getChildAt(recyclerview.childCount - 1))
        if (index < firstPosition) {
            recyclerview.smoothScrollToPosition(index)
        } else if (index <= lastPosition) {
            val childIndex = index - firstPosition
            // Guards against a child index that falls outside the laid-out children.
            if (childIndex >= 0 && childIndex < recyclerview.childCount) {
                val view = recyclerview.getChildAt(childIndex)
                val viewTop = view.top
                val viewHeight = view.height
                recyclerview.smoothScrollBy(0, viewTop - (height - viewHeight) / 2)
            }
        } else {
            recyclerview.smoothScrollToPosition(index)
        }
    }

    /**
     * Writes {45, 192}. The value 192 is above Byte.MAX_VALUE, so toByte wraps it to -64.
     */
    fun sendStopCommand() {
        akBleService?.write(byteArrayOf(45, 192.toByte()))
    }

    /**
     * Returns "" for null or empty input without calling the proxy. Otherwise it returns the
     * proxy's rewritten URL.
     */
    fun getProxyUrl(url: String?): String {
        if (TextUtils.isEmpty(url)) {
            return ""
        }
        if (proxy == null) {
            proxy = AKApplication.getProxy(applicationContext)
        }
        return proxy?.getProxyUrl(url)!!
    }

    var voiceStr: String? = null
    /**
     * Rebinds this activity, then does all reading and UI work on the main thread. A key-45 value
     * below 128 after cooking has started ends the session. Otherwise it handles a new prompt at
     * key -126, a new timer value at key 40, and finally relabels the confirm button from key 45.
     */
    override fun notifyBle() {
        akBleService?.bindActivity(this)
        this.runOnUiThread {
            // Values below 128 that arrive before cooking has started are ignored.
            if (akBleService!!.protocolParser.getValue(45) < 128) {
                if (!isCooking)
                    return@runOnUiThread

                setBtnLight()
                btn_cooking_sure.text = this.getString(R.string.activity_cooking_btn6)
                // Writes the same closing byte as finishCooking: 0 for an empty or older software
                // number, -126 otherwise. finishCooking writes it again one second later.
                akBleService?.write(byteArrayOf(45,
                        if (AKApplication.softwareNum.isNullOrEmpty() || Integer.parseInt(AKApplication.softwareNum) < AKConfig.MIN_SOFTWARE_VERSION) 0.toByte() else (-126).toByte()))
                Observable.timer(1, TimeUnit.SECONDS)
                        .compose(this.bindToLifecycle())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { finishCooking() }
                return@runOnUiThread
            }
            isCooking = true
            if (akBleService!!.protocolParser.getValue(-126) > 0 && rspPrompt != akBleService!!.protocolParser.getValue(-126)) {
                rspPrompt = akBleService!!.protocolParser.getValue(-126)
                // A prompt equal to size - 3 marks the recipe finished. With three resources, size
                // is 5, so prompt 2 is final.
                if (rspPrompt == cookingAdapter!!.data.size - 3) {
                    MobclickAgent.onEvent(this, AKConfig.COOKING_FINISH)
                    isCookingFinish = true
                    cookingLogCache.finished = isCookingFinish
                    RealmOperationHelper.getInstance(AKApplication.getRealm()).addOrUpdate(cookingLogCache)
                }
                // Resetting cmdTimer lets the next key-40 value become this prompt's starting
                // countdown.
                cmdTimer = 0
                // Moves the highlight only when the mapped position differs from pos. Unmapped
                // prompts fall through to the voice-only map.
                if (stepModel.resourcesMap.containsKey(rspPrompt) && pos != stepModel.resourcesMap[rspPrompt]) {
                    cookingAdapter!!.data[pos].setSelected(false)
                    pos = stepModel.resourcesMap[rspPrompt]!!
                    cookingAdapter!!.data[pos].setSelected(true)
                    cookingAdapter?.notifyDataSetChanged()
                    recyclerview.postDelayed({
                        scrollToStep(pos)
                    }, 20)
                    playerNum = 0
                    netUrl = cookingAdapter!!.data[pos].stepResources.video
                    videoUrl = getProxyUrl(netUrl)
                    akHandler.sendEmptyMessageDelayed(9, 1000)
                    voiceStr = cookingAdapter!!.data[pos].stepResources.voice
                    // The voice plays unless both isReadingCooking and isSystemMute are true,
                    // which is the same test as the voice-only branch below.
                    if (!(isReadingCooking && isSystemMute)) {
                        if (!voiceStr.isNullOrEmpty()) {
                            val isCached = proxy!!.isCached(voiceStr)
                            AudioPlayer.playVoice(isCached, getProxyUrl(voiceStr), this)
                        }
                    }
                } else if (stepModel.voiceOnlyMap?.isNotEmpty()!! && stepModel.voiceOnlyMap.containsKey(rspPrompt)) {
                    // voiceOnlyMap gives an index into voice_only for prompts that have a voice
                    // but no row of their own.
                    voiceStr = stepModel.voice_only[stepModel.voiceOnlyMap[rspPrompt]!!].voice
                    if (!isReadingCooking || !isSystemMute) {
                        if (!voiceStr.isNullOrEmpty()) {
                            val isCached = proxy!!.isCached(voiceStr)
                            AudioPlayer.playVoice(isCached, getProxyUrl(voiceStr), this)
                        }
                    }
                }
            }
            if (akBleService!!.protocolParser.getValue(40) > 0 && cmdTimerLo != akBleService!!.protocolParser.getValue(40)) {
                cmdTimerLo = akBleService!!.protocolParser.getValue(40)
                // cmdTimer keeps the first value for this prompt, so playAudioFile can tell a long
                // countdown from a short one.
                if (cmdTimer < 1) {
                    cmdTimer = cmdTimerLo
                }
                btn_cooking_sure.isEnabled = false
                btn_cooking_sure.setBackgroundColor(ContextCompat.getColor(this, R.color.ak_color_1a))
                btn_cooking_sure.setTextColor(ContextCompat.getColor(this, R.color.ak_color_ff))
                // While a countdown runs, the button is disabled and shows the remaining time.
                btn_cooking_sure.text = StringUtils.formatTime(cmdTimerLo, ":", "")
                playAudioFile(cmdTimerLo)
            }
            cmdMode = akBleService!!.protocolParser.getValue(45)
            // Values not listed here leave the button's text and state unchanged.
            when (cmdMode) {
                197 -> {
                    setBtnLight()
                    btn_cooking_sure.text = this.getString(R.string.activity_cooking_btn10)
                }
                201 -> {
                    setBtnLight()
                    btn_cooking_sure.text = this.getString(R.string.activity_cooking_btn)
                }
                203 -> {
                    setBtnLight()
                    btn_cooking_sure.text = this.getString(R.string.activity_cooking_btn9)
                }
                204 -> {
                    setBtnLight()
                    btn_cooking_sure.text = this.getString(R.string.activity_cooking_btn4)
                }
                206 -> {
                    setBtnLight()
                    btn_cooking_sure.text = this.getString(R.string.activity_cooking_btn3)
                }
                207 -> {
                    setBtnLight()
                    btn_cooking_sure.text = this.getString(R.string.activity_cooking_btn5)
                }
            }
        }
    }

    /**
     * Starts at 3, so message 2 does nothing until a step change sets it to 0.
     */
    internal var playerNum = 3
    internal lateinit var videoUrl: String

    /**
     * Plays bundled clips for the last seconds of a countdown. If the prompt's countdown began at
     * 60 or more, seconds 10 to 1 are played; if it began between 11 and 59, seconds 5 to 1; below
     * 11, none. With cmdTimer 45 and time 4 it opens "4.mp3", or "10_en/4.mp3" when
     * language.language is the same object as LanguageCodes.ENGLISH.
     */
    private fun playAudioFile(time: Int) {
        if (!AKApplication.isVoiceEnabled()) {
            return
        }
        val language = LanguageSettings.getInstance()
        if (cmdTimer >= 60 && time <= 10 && time >= 1) {
            try {
                afd = assetManager.openFd(if (language.language !== LanguageCodes.ENGLISH) (time.toString() + ".mp3") else ("10_en/" + time + ".mp3"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            AudioPlayer.playAsset(afd.fileDescriptor, afd, this)
        }
        if (cmdTimer in 11..59 && time <= 5 && time >= 1) {
            try {
                afd = assetManager.openFd(if (language.language !== LanguageCodes.ENGLISH) (time.toString() + ".mp3") else ("10_en/" + time + ".mp3"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            AudioPlayer.playAsset(afd.fileDescriptor, afd, this)
        }

    }

    /**
     * Enables and highlights the confirm button. The disabled look is set in initView and while a
     * countdown is shown.
     */
    private fun setBtnLight() {
        btn_cooking_sure.isEnabled = true
        btn_cooking_sure.setBackgroundColor(ContextCompat.getColor(this, R.color.ak_color_ffe))
        btn_cooking_sure.setTextColor(ContextCompat.getColor(this, R.color.ak_color_1a))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Queued messages are dropped, so none runs against a destroyed activity, and the player's
        // static listener no longer holds it.
        akHandler.removeCallbacksAndMessages(null)
        JZVideoPlayer.setJzUserAction(null)
    }

    /**
     * Every player is released when the activity pauses. Message 9 sets one up again on the next
     * step change.
     */
    override fun onPause() {
        super.onPause()
        JZVideoPlayerStandard.releaseAllVideos()
    }

    /**
     * Reached from the down button, the exit dialog, message 4 and notifyBle. Outside debug mode
     * it writes the closing byte and marks the oven stopped. It then clears the keep-screen-on
     * flag and the service callback and stops any voice before closing.
     */
    fun finishCooking() {
        if (!isDebugUnConnect) {
            akBleService?.write(byteArrayOf(45,
                    if (AKApplication.softwareNum.isNullOrEmpty() || Integer.parseInt(AKApplication.softwareNum) < AKConfig.MIN_SOFTWARE_VERSION) 0.toByte() else (-126).toByte()))
            AKApplication.setOvenStopped(true)
        }
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        akBleService?.serviceCallback = null
        if (AudioPlayer.mediaPlayer != null) {
            AudioPlayer.stop()
            AudioPlayer.mediaPlayer = null
        }
        // A fresh ProtocolParser keeps the next session from reading this session's values.
        akBleService?.protocolParser = ProtocolParser()
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Build.VERSION.SDK is the API level as a string. Above 5, a first back press (not a
        // repeat) is routed to onBackPressed.
        if (Integer.parseInt(Build.VERSION.SDK) > 5 && keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {
        // Does not call super, so back opens the finish-or-continue dialog instead of closing.
        akHandler.sendEmptyMessage(3)
    }

    /**
     * Created when the activity is constructed on the main thread, so Handler() uses the main
     * looper.
     */
    var akHandler = AKHandler(this)

    /**
     * Holds the activity weakly, so queued messages don't keep it alive, and messages that arrive
     * after it is gone are dropped. Messages: 2 steps the player, 3 asks to finish, 4 finishes, 6
     * sets the thumbnail, 7 hides the progress dialog, 8 shows the connection dialog, 9 restarts
     * the player.
     */
    class AKHandler(activity: CookingActivity) : Handler() {
        private val mActivity: WeakReference<CookingActivity> = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            val activity = mActivity.get()
            if (activity == null) {
                return
            }
            if (msg.what == 2) {
                // After a step change the player is re-prepared at most twice: first from a fresh
                // proxy URL, then once more with repeat turned off. Later callbacks are ignored.
                when (activity.playerNum) {
                    0 -> {
                        activity.videoUrl = activity.getProxyUrl(activity.netUrl)
                        activity.jc_video.onStatePreparingChangingUrl(0, 0)
                        activity.playerNum++
                    }
                    1 -> {
                        activity.jc_video.onStatePreparingChangingUrl(0, 0)
                        activity.playerNum++
                        activity.jc_video.setRepeat(false)
                    }
                    else -> {
                    }
                }
            } else if (msg.what == 3) {
                // The left button ends the session; the right one only dismisses, and cooking goes
                // on.
                activity.akDialog!!.setContentType(ProgressDialog.TYPE_DEFAULT).setTitle(R.string.ak_dialog_cooking_msg1)
                        .setLeftButton(activity.getString(R.string.ak_dialog_btn_text_cooking_finish), object : DialogInterface.OnClickListener {
                            override fun onClick(p0: DialogInterface?, p1: Int) {
                                activity.finishCooking()
                            }
                        })
                        .setRightButton(activity.getString(R.string.ak_dialog_btn_text_cooking), object : DialogInterface.OnClickListener {
                            override fun onClick(p0: DialogInterface?, p1: Int) {
                                p0?.dismiss()
                            }

                        })
                        .create(true).show()
            } else if (msg.what == 4) {
                activity.finishCooking()
            } else if (msg.what == 6) {
                activity.jc_video.thumbImageView.setImageBitmap(activity.bitmap)
            } else if (msg.what == 7) {
                activity.akDialog?.dismiss()
            } else if (msg.what == 8) {
                // Skips the dialog when one is already showing, so repeats don't stack.
                if (activity.akDialog?.dialog != null) {
                    if (activity.akDialog!!.isShowing()) return

                }
                activity.akDialog!!.setContentType(ProgressDialog.TYPE_CIRCULAR).setTitle(R.string.ak_dialog_msg6)
                        .setLeftButton(null, null)
                        .setRightButton(null, null)
                        .create(false).show()
            } else if (msg.what == 9) {
                activity.runTimer = System.currentTimeMillis()
                JCVideoPlayerAK.releaseAllVideos()
                // Only a netUrl containing ".mp4" plays the step video and starts the frame grab.
                // Anything else falls back to the default clip under getRootPath().
                if ((!TextUtils.isEmpty(activity.netUrl)) && activity.netUrl?.contains(".mp4")!!) {
                    activity.startThread()
                    activity.jc_video.setRepeat(true)
                    activity.jc_video.setUp(activity.videoUrl, JZVideoPlayer.SCREEN_WINDOW_NORMAL, "")
                    // Index 1 of dataSourceObjects is false for a step video and true for the
                    // default clip.
                    activity.jc_video.dataSourceObjects[1] = false
                    activity.jc_video.startVideo()
                } else {
                    activity.jc_video.setUp(AKApplication.getRootPath() + "step/step_default1.mp4", JZVideoPlayer.SCREEN_WINDOW_NORMAL, "")
                    activity.jc_video.dataSourceObjects[1] = true
                    activity.jc_video.startVideo()
                }
            }
        }
    }

    /**
     * Set in onCreate before startCookingLog and the log record use it.
     */
    internal lateinit var nameStr: String
}
