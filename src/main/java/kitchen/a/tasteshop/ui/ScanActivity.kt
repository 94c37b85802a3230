/*
 * Runs a camera screen that reads QR codes and barcodes, either live through the ZXingView
 * delegate or from a gallery picture decoded on a worker thread, and sends the text and its kind
 * to the scan API. The type in the API reply picks the outcome. Recipe, package and web page
 * results go back to the caller through setResult with FROM_SOURCE and FROM_SOURCE_DATA extras,
 * and the screen finishes. Recharge and kitchenware results become messages to AKHandler, which
 * opens a voucher or ware dialog on the main thread. scanModel and scanText keep the last reply
 * and the last sent text for the handler and the dialog listeners, which either finish the screen
 * or call resumeScan.
 */
package kitchen.a.tasteshop.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Vibrator
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import io.reactivex.disposables.Disposable
import kitchen.a.api.Api
import kitchen.a.api.NetResponse
import kitchen.a.core.ControllerCallbackListener
import kitchen.libutils.toast.ToastHelper
import kitchen.a.model.ScanModel
import kitchen.a.model.VoucherModel
import kitchen.a.model.WebViewModel
import kitchen.a.realm.DeviceModelRealm
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.akzxing.QRCodeView
import kitchen.a.tasteshop.akzxing.ZXingBitmaps
import kitchen.a.tasteshop.akzxing.ZXingFormats
import kitchen.a.tasteshop.akzxing.ZXingView
import kitchen.a.tasteshop.akzxing.dialog.CaptureDialog
import kitchen.a.tasteshop.akzxing.dialog.RechargeDialog
import kitchen.a.tasteshop.akzxing.dialog.RecipeDialog
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.base.BaseActivity
import kitchen.store.tasteshop.dialog.WareDialog
import kitchen.tasteshop.utils.AKConfig
import kitchen.tasteshop.utils.FileUtils
import kitchen.tasteshop.utils.RealmOperationHelper
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.regex.Pattern

/**
 * Implements QRCodeDelegate so that the ZXingView reports live decodes to onScanQRCodeSuccess and
 * camera failures to onScanQRCodeOpenCameraError.
 */
class ScanActivity : BaseActivity(), QRCodeView.QRCodeDelegate {

    private val tag = ScanActivity::class.java.simpleName
    /**
     * from source
     */
    companion object {
        /**
         * key
         */
        val FROM_SOURCE = "FROM_SOURCE"
        /**
         * value
         */
        val SKIP_RECIPE = "SKIP_RECIPE"
        /**
         * Set under FROM_SOURCE when a view result with a matching URL is returned. Recipe and
         * package results use SKIP_RECIPE instead.
         */
        val SKIP_WEBVIEW = "SKIP_WEBVIEW"
        /**
         * key
         */
        val FROM_SOURCE_DATA = "FROM_SOURCE_DATA"
    }

    /**
     * REQUEST CODE
     */
    private val photoRequestGallery = 0x66
    /**
     * These ints are the Message.what codes that AKHandler.handleMessage compares against. Each
     * must differ from the others so that a message reaches exactly one branch.
     */
    private val typeDevice = 1013
    private val rechargeFailure = 1012
    private val rechargeSuccess = 1010
    private val typeRecharge = 1011
    private val netScanType = 1008
    private val scanTypeImg = 1009

    /**
     * Set by switchVisibility: it is false while a result dialog hides the controls. onResume
     * reads it to start or stop decoding, so coming back to the screen does not decode underneath
     * an open dialog.
     */
    var isScan: Boolean = true
    /**
     * A fresh instance is made in onCreate. WareAddListener fills in its fields and saves it.
     */
    internal var wareDevice: DeviceModelRealm = DeviceModelRealm()
    /**
     * Filled in onCreate from Realm, ordered by connTime with the newest first.
     */
    internal var bluetoothLeDevices: ArrayList<DeviceModelRealm> = ArrayList()

    /**
     * These builders are created once in onCreate. AKHandler and the recharge runnables reuse the
     * same builder for every dialog of that kind.
     */
    lateinit var akRechargeDialog: RechargeDialog.Builder
    lateinit var akCaptureDialog: CaptureDialog.Builder
    lateinit var akWareDialog: WareDialog.Builder

    /**
     * Nullable, but set to false in onCreate. The torch button casts it to Boolean and flips it on
     * each click.
     */
    private var isTorchOn: Boolean? = null
    /**
     * SCAN CONTENT
     */
    internal var scanModel: ScanModel? = null

    /**
     * Read only in onCreate, to take the display size.
     */
    internal var windowManager: WindowManager? = null
    internal var screenHeight: Int = 0
    internal var screenWidth: Int = 0

    private var qrCodeView: QRCodeView? = null
    /**
     * File path of the picture picked from the gallery. It is written in onActivityResult and read
     * by the decoding thread.
     */
    internal var path: String? = null
    /**
     * Written by the decoding thread for a gallery picture, then sent to the handler as the
     * message object.
     */
    internal var result: Result? = null
    /** The text last sent to the scan API; a recharge result redeems it as the voucher code. */
    internal var scanText: String? = null

    /**
     * Handler() binds to the looper of the thread that creates the activity, the main thread. The
     * decoding thread and the API callbacks post here so that toasts, dialogs and scanApi run on
     * the UI thread.
     */
    private val mHandler = AKHandler(this)

    /**
     * Any format listed in ZXingFormats.barcodeFormats is sent to the API as "barcode". Every
     * other format is sent as "qr_code".
     */
    fun codeType(barcodeFormat: BarcodeFormat): String {
        return if (ZXingFormats.barcodeFormats.contains(barcodeFormat)) "barcode" else "qr_code"
    }

    /**
     *
     * @param isEnable boolean
     * @throws NullPointerException
     */
    fun isLightEnable(isEnable: Boolean?) {
        // A null argument throws KotlinNullPointerException. The torch click handler catches it
        // and prints the stack trace.
        if (isEnable == null) {
            throw KotlinNullPointerException()
        }
        // true opens the flashlight and false closes it. If qrCodeView is null, nothing happens.
        if (isEnable) {
            qrCodeView?.openFlashlight()
        } else {
            qrCodeView?.closeFlashlight()
        }
    }

    private fun vibrate() {
        // Buzzes for 200 ms on each live decode. Vibrator.vibrate needs the VIBRATE permission.
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(200)
    }

    /**
     *
     * @param voucher String
     */
    private fun redeemVoucher(voucher: String) {
        // Both outcomes are turned into handler messages (rechargeSuccess or rechargeFailure), so
        // the result dialog is built on the main thread. voucher comes from scanText, which
        // VoucherListener passes in.
        AKApplication.controller.getWalletRedeem(voucher, this, object : ControllerCallbackListener<NetResponse<*>>() {

            override fun onSubscribe(d: Disposable) {
            }

            override fun onSuccess(data: NetResponse<*>) {
                val message = Message.obtain()
                message.what = rechargeSuccess
                mHandler.sendMessage(message)
            }

            override fun onFailure(errorEvent: String, message: String) {
                val message1 = Message.obtain()
                message1.what = rechargeFailure
                mHandler.sendMessage(message1)
            }

        })
    }

    /**
     *
     * @param type String
     * @param contentStr String
     */
    fun scanApi(type: String, contentStr: String) {
        // Stored before the request so that a later recharge reply can redeem this same text as
        // the voucher.
        scanText = contentStr
        // type is "barcode" or "qr_code" from codeType. In every case except finishing the screen,
        // the reply decides whether decoding restarts, because onScanQRCodeSuccess stopped it.
        AKApplication.controller.scan(type, contentStr, this, object : ControllerCallbackListener<NetResponse<*>>() {
            override fun onSubscribe(d: Disposable) {
            }

            override fun onSuccess(data: NetResponse<*>) {
                // If there is no model or it has no content, the response is ignored and scanning
                // resumes, as it does for a type this screen does not know.
                scanModel = data.data as ScanModel?

                val model = scanModel?.content
                // The reply type is compared against the AKConfig constants below. A type that
                // matches none of them ends in the final else.
                val type = scanModel?.type
                if (scanModel == null || model == null) {
                    qrCodeView?.startScan()
                    return
                }
                // Package reply: the controls are hidden and a recipe dialog is shown. Its left
                // button hands the recipe page back to the caller, and its right button shows the
                // controls and decodes again.
                if (type == AKConfig.PACKAGE) {
                    switchVisibility(View.GONE)
                    /**
                     * RecipeDialog
                     */
                    RecipeDialog.Builder(this@ScanActivity).setImageUrl(model.cover)
                            .setUserName(model.name)
                            .setRecipeName(model.title)
                            .setLeftListener(DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                                // The screen's own launch intent is reused as the result data, so
                                // its existing extras go back to the caller together with the new
                                // ones.
                                val intent = intent
                                intent.putExtra(FROM_SOURCE, SKIP_RECIPE)
                                val webViewModel = WebViewModel()
                                // Example: content id 42 gives Api.MOBILE followed by recipe/42.
                                webViewModel.url = "${Api.MOBILE}recipe/${model.id}"
                                webViewModel.id = model.id
                                intent.putExtra(FROM_SOURCE_DATA, webViewModel)
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            })
                            .setRightListener(DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                                switchVisibility(View.VISIBLE)
                                qrCodeView?.startScan()
                            })
                            .create()
                            .show()
                } else if (type == AKConfig.RECHARGE) {
                    // Recharge reply: the handler builds the voucher dialog from
                    // scanModel.content, which this callback has just stored.
                    val message = Message.obtain()
                    message.what = typeRecharge
                    mHandler.sendMessage(message)
                } else if (type == AKConfig.VIEW) {
                    // A null url is checked as empty text. That fails the scheme test and falls
                    // through to the else branch.
                    if (isHttpUrl(model.url ?: "")) {
                        val intent = intent
                        intent.putExtra(FROM_SOURCE, SKIP_WEBVIEW)
                        val webViewModel = WebViewModel()
                        val url = model.url
                        // A URL that matched cannot be null or empty, so this branch yields
                        // model.url itself.
                        webViewModel.url = if (url == null || url.isEmpty()) {
                            ""
                        } else {
                            url
                        }
                        intent.putExtra(FROM_SOURCE_DATA, webViewModel)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    } else {
                        // View content that is not a URL: decoding restarts and the raw scanned
                        // text is shown as a toast.
                        qrCodeView?.startScan()
                        // 这里需要一个Dialog
                        Toast.makeText(this@ScanActivity, contentStr, Toast.LENGTH_SHORT).show()
                        switchVisibility(View.VISIBLE)
                    }
                } else if (type == AKConfig.RECIPE) {
                    // Recipe reply: the same result as the package dialog's left button, but
                    // without asking first.
                    val intent = intent
                    intent.putExtra(FROM_SOURCE, SKIP_RECIPE)
                    val webViewModel = WebViewModel()
                    webViewModel.url = "${Api.MOBILE}recipe/${model.id}"
                    webViewModel.id = model.id
                    intent.putExtra(FROM_SOURCE_DATA, webViewModel)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } else if (type == AKConfig.DEVICE_TYPE_WARE) {
                    // Kitchenware reply: the handler shows the ware dialog, whose left button
                    // saves the device.
                    val message = Message.obtain()
                    message.what = typeDevice
                    mHandler.sendMessage(message)
                } else {
                    // Any other type only restarts decoding. The controls keep whatever visibility
                    // they had.
                    qrCodeView?.startScan()
                }
            }

            // On failure the scanned text, not the error message, is shown. Decoding and the
            // controls come back.
            override fun onFailure(errorEvent: String, message: String) {
                qrCodeView?.startScan()
                switchVisibility(View.VISIBLE)
                Toast.makeText(this@ScanActivity, contentStr, Toast.LENGTH_SHORT).show()
            }

        })
    }

    /**
     *
     * @param visibility Int
     */
    fun switchVisibility(visibility: Int) {
        // Only View.VISIBLE gives true. Both GONE and INVISIBLE count as not scanning.
        isScan = visibility == View.VISIBLE
        // Both views are looked up on every call, so activity_scan must contain these ids.
        val imageView = findViewById<ImageView>(R.id.switch_selected_image)
        imageView.visibility = visibility
        val switchLight = findViewById<ImageView>(R.id.switch_light)
        switchLight.visibility = visibility
    }

    /** Shows the controls again and resumes decoding (a result dialog was declined). */
    private fun resumeScan() {
        // Shared by WareCancelListener, VoucherCancelListener and RechargeFailedRunnable, and the
        // same as the recipe dialog's right button.
        switchVisibility(View.VISIBLE)
        qrCodeView?.startScan()
    }

    /**
     *
     * @param url String
     * @return Boolean
     */
    fun isHttpUrl(url: String): Boolean {
        val regular = "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]".trim { it <= ' ' }
        val pattern = Pattern.compile(regular)
        // The input is trimmed of leading and trailing whitespace and control characters, and
        // matches() must cover the whole remaining text.
        val matcher = pattern.matcher(url.trim { it <= ' ' })
        return matcher.matches()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)

        // Keeps the display on while this screen is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_scan)


        // All dialog builders are created here, before any scan result can arrive.
        akWareDialog = WareDialog.Builder(this@ScanActivity)


        windowManager = getWindowManager()
        val display = windowManager?.defaultDisplay
        // Display size in pixels. screenHeight is the height limit used by getDecodeAbleBitmap.
        screenHeight = display!!.height
        screenWidth = display.width
        wareDevice = DeviceModelRealm()
        // Stored devices ordered by connTime, newest first. connTime is the field WareAddListener
        // stamps when it saves a ware.
        bluetoothLeDevices = RealmOperationHelper.getInstance(AKApplication.holder.getRealm()).queryAllByDescending(DeviceModelRealm::class.java, "connTime") as ArrayList<DeviceModelRealm> ?: ArrayList()
        /**
         * 这里需要建立一个充值的Dialog
         */
        akRechargeDialog = RechargeDialog.Builder(this@ScanActivity)
        akCaptureDialog = CaptureDialog.Builder(this@ScanActivity)
        // The torch is taken to be off when the screen opens. The first click turns it on.
        isTorchOn = false
        // The layout's ZXingView becomes qrCodeView. setDelegate routes its results to this
        // activity.
        qrCodeView = findViewById<ZXingView>(R.id.zxingview)
        qrCodeView?.setDelegate(this)
        val close = findViewById<ImageView>(R.id.iv_close)
        close.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                finish()
            }
        })

        val switchLight = findViewById<ImageView>(R.id.switch_light)
        switchLight.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                try {
                    // Any exception from the cast or the flashlight call is caught and printed, so
                    // a click never crashes the screen.
                    val isON = isTorchOn as Boolean
                    isTorchOn = !isON
                    isLightEnable(isTorchOn)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
        val switchSelectedImage = findViewById<ImageView>(R.id.switch_selected_image)
        switchSelectedImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens the system image picker on external images. The chosen item comes back to
                // onActivityResult under photoRequestGallery.
                val picture = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(picture, photoRequestGallery)
            }
        })
    }


    /**
     *
     * @param picturePath
     * @return
     */
    fun getDecodeAbleBitmap(picturePath: String?): Bitmap? {
        val options = BitmapFactory.Options()
        // This first pass only fills outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(picturePath, options)
        options.inJustDecodeBounds = false
        val w = options.outWidth
        val h = options.outHeight
        //next,we need to calculate the ratio
        var sampleSize = 1
        // Only portrait images taller than the screen are downsampled, by outHeight / screenHeight
        // with integer division. For example, 4000 px tall with screenHeight 1920 gives 2.
        // BitmapFactory rounds inSampleSize down to a power of two, so 3 acts as 2. Landscape and
        // square pictures decode at full size.
        if (w < h && h > screenHeight) {
            sampleSize = (options.outHeight / screenHeight)
        }
        // Keeps the sample size at least 1.
        if (sampleSize <= 0) {
            sampleSize = 1
        }
        options.inSampleSize = sampleSize
        // The second pass decodes the pixels. BitmapFactory returns null if the file cannot be
        // decoded.
        return BitmapFactory.decodeFile(picturePath, options)
    }

    /**
     *
     * @param srcPath String
     * @return Bitmap
     */
    private fun compress(srcPath: String?): Bitmap? {
        // Aims at a height of about 200 px: the sample is outHeight / 200, truncated. Example:
        // 1000 px tall gives 5, which BitmapFactory rounds down to 4, so the decoded height is 250
        // px.
        val h: Float = 200F
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true//只读边,不读内容
        try {
            BitmapFactory.decodeFile(srcPath, options)

            // A picture under 200 px tall, or an unreadable file whose outHeight is -1, gives 0
            // here, so the sample becomes 1.
            val xSampleSize = (options.outHeight / h).toInt()
            val sampleSize: Int
            if (xSampleSize > 0) {
                sampleSize = xSampleSize
            } else {
                sampleSize = 1
            }
            options.inSampleSize = sampleSize
            options.inJustDecodeBounds = false
            return BitmapFactory.decodeFile(srcPath, options)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     *
     * @param requestCode Int
     * @param resultCode Int
     * @param data Intent?
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Redraws the scan frame after returning from any started activity, whatever the request
        // code.
        qrCodeView?.showScanRect()
        when (requestCode) {
            photoRequestGallery -> {
                // A cancelled pick or missing data leaves the screen as it is, with no message.
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        return
                    }
                    val projection = arrayOf(MediaStore.Images.Media.DATA)
                    // Looks up the file path behind the picked content URI. If the column is null,
                    // FileUtils resolves the path from the URI instead.
                    val cursor = this@ScanActivity.contentResolver.query(data.data, projection, null, null, null)
                    if (cursor.moveToFirst()) {
                        val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                        this@ScanActivity.path = cursor.getString(columnIndex)
                        if (this@ScanActivity.path == null) {
                            this@ScanActivity.path = FileUtils.getPathFromUri(applicationContext, data.data)
                        }
                    }
                    cursor.close()
                    // Without a path there is nothing to decode, so no toast and no API call
                    // follow.
                    if (TextUtils.isEmpty(this@ScanActivity.path)) {
                        return
                    }

                    // Decoding runs off the main thread. Its outcome is posted to mHandler, so the
                    // toast or scanApi runs on the UI thread.
                    Thread {
                        val bitmap = getDecodeAbleBitmap(this@ScanActivity.path)
                        this@ScanActivity.result = ZXingBitmaps.decode(bitmap)
                        if (this@ScanActivity.result == null) {
                            // retry with a downsampled copy of the picture
                            val decodeFile = compress(this@ScanActivity.path)
                            this@ScanActivity.result = ZXingBitmaps.decode(decodeFile)
                        }
                        try {
                            // Waits 300 ms before reporting the outcome.
                            Thread.sleep(300)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                        // Neither attempt found a code, so the handler shows the "no code" toast.
                        if (this@ScanActivity.result == null) {
                            val message = Message.obtain()
                            message.what = netScanType
                            mHandler.sendMessage(message)
                            return@Thread
                        }
                        val message = Message.obtain()
                        message.what = scanTypeImg
                        // The handler casts obj back to Result and sends it down the same path as
                        // a live decode.
                        message.obj = this@ScanActivity.result
                        mHandler.sendMessage(message)
                    }.start()
                }
            }
        }
    }

    /**
     * The implementation
     */
    override fun onScanQRCodeSuccess(result: Result) {
        // Decoding stops here so that no second result fires while the API request is pending.
        // scanApi and the dialogs restart it.
        vibrate()
        qrCodeView?.stopScan()
        val format = result.barcodeFormat
        scanApi(codeType(format), result.text.toString())
    }

    /**
     * The implementation
     */
    override fun onScanQRCodeOpenCameraError() {
        // The camera could not be opened. The user is only told through a toast.
        ToastHelper.showToast(this@ScanActivity, getString(R.string.activity_scan_camera_error))
    }

    override fun onStart() {
        super.onStart()
        // The camera is opened each time the screen becomes visible and released in onStop, so it
        // is held only between the two.
        qrCodeView?.startCamera()
        qrCodeView?.showScanRect()
        qrCodeView?.startScanDelay(3000)
    }

    override fun onResume() {
        super.onResume()
        // Decoding restarts only if no result dialog has hidden the controls.
        if (isScan) {
            qrCodeView?.startScan()
        } else {
            qrCodeView?.stopScan()
        }
    }

    override fun onStop() {
        qrCodeView?.stopCamera()
        super.onStop()
    }

    override fun onDestroy() {
        qrCodeView?.onDestroy()
        super.onDestroy()
        // Removes every queued message and delayed runnable, including the 2000 ms recharge
        // runnables, so none of them touches a destroyed activity.
        mHandler.removeCallbacksAndMessages(null)
    }


    /**
     * Handler
     */
    class AKHandler(activity: ScanActivity) : Handler() {

        /**
         * A weak reference, so queued messages do not keep a closed screen in memory. Messages
         * that arrive after the activity has been collected are dropped.
         */
        private val mActivity = WeakReference<ScanActivity>(activity)

        /**
         * Dispatches on msg.what against the activity's codes. The capture and ware dialogs come
         * from the builders made in onCreate.
         */
        override fun handleMessage(msg: Message) {
            val activity = mActivity.get()

            if (activity != null) {
                // A gallery picture in which no code could be decoded.
                if (msg.what == activity.netScanType) {
                    /**
                     * 这里需要一个Toast
                     */
                    Toast.makeText(activity,
                            activity.getString(R.string.activity_scan_qr_code),
                            Toast.LENGTH_SHORT).show()
                } else if (msg.what == activity.scanTypeImg) {
                    /**
                     * 这里直接的扫描出来的数据
                     */
                    val result = msg.obj as Result
                    // The picture's code is handled exactly like a live decode from here on.
                    val format = result.barcodeFormat
                    activity.scanApi(activity.codeType(format), result.text.toString())
                } else if (msg.what == activity.rechargeSuccess) {
                    /**
                     * 这里有点随便，我们需要另外一个Dialog
                     */
                    activity.akCaptureDialog.setMessage(activity.getString(R.string.dialog_recharge_success))
                            .setImageResource(R.mipmap.icon_dialog_recharge_s)
                            .setLeftButton(null, null)
                            .create()
                            .show()
                    // After 2000 ms, RechargeSuccessRunnable closes this dialog and finishes the
                    // screen.
                    activity.mHandler.postDelayed(RechargeSuccessRunnable(activity), 2000)
                } else if (msg.what == activity.typeRecharge) {
                    // Hides the controls while the voucher dialog is open. If there is no content,
                    // the dialog receives an empty VoucherModel.
                    activity.switchVisibility(View.GONE)
                    /**
                     * Recharge Dialog
                     */
                    val voucherModel = VoucherModel()
                    val content = activity.scanModel?.content
                    if (content != null) {
                        voucherModel.title = content.title
                        voucherModel.valid_before = content.valid_before
                        voucherModel.valid_after = content.valid_after
                        voucherModel.amount = content.amount
                        voucherModel.status = content.status
                    }

                    // The left button redeems scanText. The right button closes the dialog and
                    // resumes scanning.
                    activity.akRechargeDialog.setVoucher(voucherModel)
                            .setLeftListener(VoucherListener(activity))
                            .setRightListener(VoucherCancelListener)
                            .create()
                            .show()
                } else if (msg.what == activity.rechargeFailure) {
                    /**
                     * 这里有点随便，我们可以另外一个Dialog
                     */
                    activity.akCaptureDialog.setMessage(activity.getString(R.string.dialog_recharge_fault))
                            .setImageResource(R.mipmap.icon_dialog_recharge)
                            .setLeftButton(null, null)
                            .create()
                            .show()
                    // After 2000 ms, RechargeFailedRunnable closes this dialog and resumes
                    // scanning.
                    activity.mHandler.postDelayed(RechargeFailedRunnable(activity), 2000)
                } else if (msg.what == activity.typeDevice) {
                    /**
                     * 这里进行Dialog的显示
                     */
                    activity.switchVisibility(View.GONE)

                    // Kitchenware reply: the controls stay hidden until one of the dialog's
                    // buttons is pressed.
                    val scanModel = activity.scanModel

                    val content = scanModel?.content
                    // The name reads as brand·name. A null part appears as the text null, because
                    // Kotlin string templates print null that way.
                    activity.akWareDialog.setImage(content?.cover, R.mipmap.img_oven_default_dialog)
                            .setWareName("${content?.brand?.name}·${content?.name}")
                            .setWareDesc(content?.description)
                            .setLeftButton(activity.getString(R.string.dialog_ak_ware_add_device), WareAddListener(activity, content))
                            .setRightButton(WareCancelListener(activity))
                            .create()
                            .show()
                }
            }

        }
    }

    /** Redeem: closes the voucher dialog and redeems the scanned code. */
    class VoucherListener(private val activity: ScanActivity) : DialogInterface.OnClickListener {
        /**
         * Closes the voucher dialog and redeems the scanned text.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            // scanText was set by scanApi before its request, so it is the text whose reply opened
            // this dialog.
            activity.redeemVoucher(activity.scanText ?: "")
        }
    }

    /** Not now: closes the voucher dialog; the screen that showed it scans again. */
    object VoucherCancelListener : DialogInterface.OnClickListener {
        /**
         * Holds no activity reference. It finds the ScanActivity by unwrapping the dialog's
         * context.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            var context = (dialog as Dialog).context
            // Follows baseContext until it reaches a ScanActivity or a context that is not a
            // wrapper. If no ScanActivity is found, scanning is not resumed.
            while (context is ContextWrapper && context !is ScanActivity) context = context.baseContext
            (context as? ScanActivity)?.resumeScan()
        }
    }

    /** Stores the scanned kitchenware as a device (deviceType 1, keyed by its id) and closes the screen. */
    class WareAddListener(private val activity: ScanActivity, private val content: ScanModel.Content?) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            val device = activity.wareDevice
            device.deviceType = 1
            // The ware type constant, an underscore, then the content id. For example, id 42 gives
            // the constant's value followed by _42.
            device.address = "${AKConfig.DEVICE_TYPE_WARE}_${content?.id}"
            device.deviceName = content?.name
            device.name = content?.name
            device.brandName = content?.brand?.name
            device.content = content?.cover
            // The current time becomes connTime, the field onCreate sorts by, so this device is
            // listed first next time.
            device.connTime = System.currentTimeMillis()
            RealmOperationHelper.getInstance(AKApplication.holder.getRealm()).addOrUpdate(device)
            ToastHelper.showToast(activity, activity.getString(R.string.activity_scan_ware_added))
            activity.finish()
        }
    }

    /**
     * Closes the ware dialog and resumes scanning through resumeScan.
     */
    class WareCancelListener(private val activity: ScanActivity) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            activity.resumeScan()
        }
    }

    /** The voucher is redeemed: the success dialog closes and so does the screen. */
    class RechargeSuccessRunnable(private val activity: ScanActivity) : Runnable {
        override fun run() {
            // Dismisses the capture dialog, whose builder is shared with the failure message,
            // before closing the screen.
            activity.akCaptureDialog.dismiss()
            activity.finish()
        }
    }

    /** Redeeming failed: the failure dialog closes and scanning resumes. */
    class RechargeFailedRunnable(private val activity: ScanActivity) : Runnable {
        override fun run() {
            // Dismisses the capture dialog, then shows the controls again and restarts decoding.
            activity.akCaptureDialog.dismiss()
            activity.resumeScan()
        }
    }
}
