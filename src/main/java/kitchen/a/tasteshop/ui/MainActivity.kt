/*
 * Hosts the app's three bottom tabs and links them to the Bluetooth oven service. onCreate builds
 * the tabs, loads saved devices from Realm newest-first, matches the newest one against the
 * phone's bonded devices, binds AkBleService and checks the app version. When the service connects
 * and coarse location is granted, scanBluetooth connects to the matched device. Each successful
 * BLE read refreshes that device's saved record and sends it for a firmware check, which may open
 * a firmware update screen. Recovery events and scan results open pages over the registered tab
 * fragment, which also gets the first chance to handle back presses.
 */
package kitchen.a.tasteshop.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.polidea.rxandroidble2.RxBleDevice
import com.tbruyelle.rxpermissions2.RxPermissions
import com.umeng.socialize.UMShareAPI
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kitchen.a.api.Api
import kitchen.a.api.NetResponse
import kitchen.a.core.ControllerCallbackListener
import kitchen.a.model.FirmwareCheckModel
import kitchen.a.model.WebViewModel
import kitchen.a.realm.DeviceModelRealm
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.base.BackHandledInterface
import kitchen.a.tasteshop.base.BaseActivity
import kitchen.a.tasteshop.bluetooth.BleUtil
import kitchen.a.viewmodel.BindVM
import kitchen.a.viewmodel.BleReadViewModel
import kitchen.a.viewmodel.RecoveryViewMode
import kitchen.libutils.view.RadioGroupFragmentBinder
import kitchen.store.tasteshop.dialog.UpdateAppDialog
import kitchen.recipe.tasteshop.akfragment.AKFragment
import kitchen.recipe.tasteshop.akfragment.HomeFragment
import kitchen.recipe.tasteshop.akfragment.MineFragment
import kitchen.recipe.tasteshop.akfragment.RecipeDetailFragment
import kitchen.recipe.tasteshop.akfragment.RecipeListFragment
import kitchen.recipe.tasteshop.akfragment.WebViewFragment
import kitchen.app.tasteshop.manager.ActivityManager
import kitchen.app.tasteshop.manager.SkipUIManager
import kitchen.tasteshop.service.AkBleService
import kitchen.tasteshop.utils.AKConfig
import kitchen.tasteshop.utils.DensityUtils
import kitchen.tasteshop.utils.RealmOperationHelper
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * setSelectedFragment is the BackHandledInterface hook: the last AKFragment passed to it receives
 * back presses and the pages added from recovery events and scan results.
 */
class MainActivity : BaseActivity(),BackHandledInterface {

    /**
     * Set only by getLocalDevice, when the newest saved device is among the bonded devices; while
     * null, scanBluetooth connects to nothing.
     */
    var lastConnDevice: DeviceModelRealm? = null
    /**
     * Sorted by connTime descending, so index 0 is the most recently connected device; empty when
     * nothing has been saved yet.
     */
    var deviceModelRealms: ArrayList<DeviceModelRealm> = ArrayList()
    /**
     * Every use goes through a null check, so recovery and scan pages are skipped until a fragment
     * registers itself here.
     */
    var akFragment: AKFragment? = null
    override fun setSelectedFragment(akFragment: AKFragment) {
        this.akFragment = akFragment
    }

    /**
     * Created before bindService is called, so it already exists when onServiceConnected requests
     * the location permission.
     */
    var rxPermissions: RxPermissions? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The observers further down read their LiveData from this BindVM through the holder, so
        // it must be published before they are registered.
        AKApplication.holder.setBindVM(ViewModelProviders.of(this).get(BindVM::class.java))
        immersionBar!!
                .statusBarAlpha(0.05f)
                .statusBarDarkFont(true)//状态栏字体是深色，不写默认为亮色
                .navigationBarColor(R.color.color_navigation_bar_bg)
                .init()
        //底部导航icon
        changeImageSize()
        val radioGroup = findViewById<RadioGroup>(R.id.radio_group)
        // instanceFragment maps the checked button id to a new tab fragment, and any unknown id
        // falls back to HomeFragment.
        radioGroup.setOnCheckedChangeListener(object : RadioGroupFragmentBinder(supportFragmentManager, R.id.contain) {
            override fun instanceFragment(checkId: Int): Fragment {
                return when (checkId) {
                    R.id.rb_home_bottom1 -> HomeFragment()
                    R.id.rb_home_bottom2 -> RecipeListFragment()
                    R.id.rb_home_bottom3 -> MineFragment()
                    else -> HomeFragment()
                }
            }
        })
        // Pages opened over a tab go on the back stack: the bottom bar shows only while none is open.
        supportFragmentManager.addOnBackStackChangedListener { bottomBarVisibility(if (supportFragmentManager.backStackEntryCount > 0) View.GONE else View.VISIBLE) }
        rxPermissions = RxPermissions(this@MainActivity)
        // Checking the button fires the listener registered above, so Home is shown at start; this
        // must come after that listener is set.
        findViewById<RadioButton>(R.id.rb_home_bottom1).isChecked = true
        // getLocalDevice reads index 0 of this list, so the query must run before it.
        deviceModelRealms = RealmOperationHelper.getInstance(AKApplication.holder.getRealm()).queryAllByDescending(DeviceModelRealm::class.java, "connTime") as ArrayList<DeviceModelRealm>
        getLocalDevice()
        // Binds only when the holder has no service yet, so an existing service is reused.
        bindService(this)
        // A newer build on the server is offered in the update dialog; "update" opens the app's store page.
        AKApplication.holder.controller.checkAppVersion(AKApplication.holder.getVersionName(), AKApplication.holder.getBuildNumber(), this, object : ControllerCallbackListener<NetResponse<*>>() {
            override fun onSubscribe(d: Disposable) {}
            override fun onFailure(strCode: String, msg: String) {}
            override fun onSuccess(data: NetResponse<*>) {
                // Any payload that is not a map gives null, which shows no dialog; need_update
                // must be the Boolean true, not a string.
                val app = data.data as? Map<*, *>
                if (app?.get("need_update") == true) UpdateAppDialog.Builder(this@MainActivity).setMessage(app["description"].toString())
                        .setLeftButton(R.string.update_app_now) { d, _ -> d.dismiss(); startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))) }
                        .setRightButton(R.string.update_app_later) { d, _ -> d.dismiss() }.create(true).show()
            }
        })
        // Both locals are captured by the observer lambdas. isReco latches, so each activity
        // instance adds the recovery page at most once.
        var webViewModel = WebViewModel()
        var isReco: Boolean = false
        AKApplication.holder.getBindVM().getRecoveryViewMode().observe(this, Observer<RecoveryViewMode> {
            if (it != null && it.status == RecoveryViewMode.IS_RECOVERY) {
                AKApplication.holder.progId = it.progID
                webViewModel.id = it.progID
                // For example, progID 12 gives Api.MOBILE + "recipe/12".
                webViewModel.url = Api.MOBILE + "recipe/" + it.progID
                // Without a connection the program id is still stored, but no page opens.
                if (AKApplication.holder.getConnState() > 0) {
                    if (!isReco) {
                        isReco = true
                        akFragment?.addFragment(AKFragment.createFragment(RecipeDetailFragment::class.java,webViewModel)!!)
                    }
                }
            }
        })
        AKApplication.holder.getBindVM().getBleReadViewModel().observe(this, Observer<BleReadViewModel> {
            if (it?.status == BleReadViewModel.READ_SUCCESS) {
                if (it != null && it.status == BleReadViewModel.READ_SUCCESS) {
                    // Ticks three times, at 200, 700 and 1200 ms, and handles each tick on the
                    // main thread.
                    Observable.interval(200, 500, TimeUnit.MILLISECONDS)
                            .take(3)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                // Reads parser value 45, or 0 when there is no service or parser.
                                // It writes the bytes 89, 0 only when that value is within
                                // 192..210 inclusive, the connection state is below 1, and no
                                // recovery page has been opened.
                                val status = AKApplication.holder.getService()?.protocolParser?.getValue(45) ?: 0
                                if (status in (192..210) && AKApplication.holder.getConnState() < 1) {
                                  if (!isReco) {
                                      AKApplication.holder.getService()?.write(byteArrayOf(89, 0))

                                  }
                                }
                            }
                    //判断 是否第一次连接

                    var dm: DeviceModelRealm? = null
                    // Looks up saved records whose address equals the MAC of the service's current
                    // device.
                    val ds = RealmOperationHelper.getInstance(AKApplication.holder.getRealm()).queryByFieldAll(DeviceModelRealm::class.java, "address", AKApplication.holder.getService()?.bleDevice?.macAddress?:"") as ArrayList<DeviceModelRealm>
                    //连接过的 需要的更新的数据 进行更新
                    if (ds.isNotEmpty()) {
                        dm = ds[0]
                        dm.address = ds[0].address
                        dm.software_num = AKApplication.holder.softwareNum
                        dm.hardware_num = AKApplication.holder.hardwareNum
                        dm.serial_num = AKApplication.holder.serialNum
                        // A fresh connTime moves this device to index 0 in the next descending
                        // query.
                        dm.connTime = System.currentTimeMillis()
                        RealmOperationHelper.getInstance(AKApplication.holder.getRealm()).addOrUpdate(dm)
                    }
                    dm?.let {
                        firmwareUpdate(it)

                    }
                }
            }


        })



    }

    /**
     * Holds the latest firmware check response.
     */
    var bleDsNew: FirmwareCheckModel? = null
     /**
      * Sends a one-element list to the firmware check. On success it walks every oven in the
      * response: an oven whose sn equals the device's serial_num is stored on the device and
      * saved. Each oven that needs an update opens an update screen for this device.
      */
     fun  firmwareUpdate(bleDs: DeviceModelRealm) {
         var bles = ArrayList<DeviceModelRealm>()
         bles.add(bleDs)
        AKApplication.holder.controller.firmwareUpdate( bles,this@MainActivity,object: ControllerCallbackListener<NetResponse<*>>(){
             override fun onSuccess(data: NetResponse<*>) {

                 bleDsNew = data.data as FirmwareCheckModel?
                 bleDsNew!!.ovens.forEach {
                     if (it.sn.equals(bleDs.serial_num) ) {
                         bleDs.setOvensModel(it)
                         RealmOperationHelper.getInstance(AKApplication.holder.getRealm()).addOrUpdate(bleDs)

                     }
                     // The flag is rewritten for each oven, so with several ovens the last one
                     // decides its value.
                     if (it.need_update) {
                         AKApplication.holder.setNeedUpdate(true)
                         val softwareNum = bleDs.software_num
                         // Switches back to the Home tab before the update screen opens.
                         if (AKApplication.holder.getUpdateCount() > 0) {
                             setTab()
                         }
                         // A non-empty software_num at or above AKConfig.MIN_SOFTWARE_VERSION
                         // opens SkipFirmwareUpdateActivity; an empty or lower number opens
                         // SkipFirmwareUpdateActivity53.
                         if (!TextUtils.isEmpty(softwareNum) && softwareNum.toInt() >= AKConfig.MIN_SOFTWARE_VERSION) {
                             SkipUIManager.SkipFirmwareUpdateActivity(this@MainActivity, bleDs, 0)
                         } else {
                             SkipUIManager.SkipFirmwareUpdateActivity53(this@MainActivity, bleDs, 0)
                         }

                     } else {
                         AKApplication.holder.setNeedUpdate(false)
                     }
                 }

             }

             override fun onFailure(strCode: String, msg: String) { }

             override fun onSubscribe(d: Disposable) {}
         })

    }

    /**
     * Checking the first button goes through the RadioGroup listener, which shows Home.
     */
    fun setTab() {
        findViewById<RadioButton>(R.id.rb_home_bottom1).isChecked = true
    }


    /**
     * Only the newest saved device is considered. It is kept when any bonded address contains its
     * address. A missing adapter or an empty list leaves lastConnDevice unchanged.
     */
    fun getLocalDevice() {
        val defaultAdapter = BluetoothAdapter.getDefaultAdapter()
        val bondedDevices: Set<BluetoothDevice>? = defaultAdapter?.bondedDevices
        val iterator = bondedDevices?.iterator()
        if (deviceModelRealms.size > 0) {
            while (iterator?.hasNext() == true) {
                val next = iterator.next()

                val address = next.address

                val newestAddress = deviceModelRealms[0].address
                if (address.contains(newestAddress!!)) {
                    lastConnDevice = deviceModelRealms[0]
                }
            }
        }
    }

    /**
     * Does not scan: it connects straight to lastConnDevice's address through the service's
     * rxBleClient, then calls release. It needs Bluetooth enabled and a non-empty address.
     */
    fun scanBluetooth() {
        if (BleUtil.isBleEnable(this@MainActivity)) {
            val address = lastConnDevice?.address

            if (address != null) {
                if (!TextUtils.isEmpty(address)) {
                    var bleDevice: RxBleDevice? = null
                    val rxBleClient = AKApplication.holder.getService()?.rxBleClient
                    if (rxBleClient != null) {
                        bleDevice = AKApplication.holder.getService()?.rxBleClient?.getBleDevice(address)
                    }
                    AKApplication.holder.getService()?.connect(bleDevice!!)
                    AKApplication.holder.getService()?.release()
                }
            }
        }
    }
    /**
     * onBackStackChangedListener and onActivityResult call this to hide or show the bottom tab
     * bar.
     */
    fun bottomBarVisibility(visibility: Int) {
        findViewById<LinearLayout>(R.id.ll_bottom_bar).visibility = visibility
    }
    /**
     * BIND_AUTO_CREATE starts the service if it is not running. The returned flag is stored with
     * setBound, and unbindService checks it later.
     */
    fun bindService(activity: Activity) {

        if (AKApplication.holder.getService() == null) {
            setBound(bindService(Intent(activity, AkBleService::class.java), mServiceConnection, Context.BIND_AUTO_CREATE))
        }
    }

    val mServiceConnection = object : ServiceConnection {
        // The service is stored before the permission request, so scanBluetooth can reach it
        // through the holder.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            AKApplication.holder.setService((service as AkBleService.LocalBinder).getService())
            rxPermissions?.request(Manifest.permission.ACCESS_COARSE_LOCATION)?.subscribe { granted ->
                if (granted) {
                    scanBluetooth()

                }

            }

        }

        // Clearing the holder lets a later bindService call bind again.
        override fun onServiceDisconnected(name: ComponentName) {
            AKApplication.holder.setService(null)
        }
    }


    /**
     * Resetting the flag after unbinding keeps a second call from unbinding again.
     */
    fun unbindService() {
        if (isBound()) {
            unbindService(mServiceConnection)
            setBound(false)
        }

    }

    /**
     * setCompoundDrawables uses the bounds as set, so each selector is given a 21 dp square before
     * it is attached to its tab.
     */
    private fun changeImageSize() {
        var tabIcon = resources.getDrawable(R.drawable.bar1_selector)
        tabIcon.setBounds(0, 0, DensityUtils.dp2px(21f), DensityUtils.dp2px(21f))
        findViewById<RadioButton>(R.id.rb_home_bottom1).setCompoundDrawables(null, tabIcon, null, null)
        tabIcon = resources.getDrawable(R.drawable.bar2_selector)
        tabIcon.setBounds(0, 0, DensityUtils.dp2px(21f), DensityUtils.dp2px(21f))
        findViewById<RadioButton>(R.id.rb_home_bottom2).setCompoundDrawables(null, tabIcon, null, null)
        tabIcon = resources.getDrawable(R.drawable.bar3_selector)
        tabIcon.setBounds(0, 0, DensityUtils.dp2px(21f), DensityUtils.dp2px(21f))
        findViewById<RadioButton>(R.id.rb_home_bottom3).setCompoundDrawables(null, tabIcon, null, null)
    }
    /**
     * Forwards every result to UMShareAPI first. For an OK result with DEFAULT_REQUEST_CODE,
     * SKIP_WEBVIEW opens a WebViewFragment and SKIP_RECIPE opens a RecipeDetailFragment, both
     * built from FROM_SOURCE_DATA with the bottom bar hidden.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == SkipUIManager.DEFAULT_REQUEST_CODE) {
            val result = data?.getStringExtra(ScanActivity.FROM_SOURCE)
            if (!result.isNullOrEmpty() &&result == ScanActivity.SKIP_WEBVIEW) {
                var webViewModel: WebViewModel = data?.getSerializableExtra(ScanActivity.FROM_SOURCE_DATA) as WebViewModel
                bottomBarVisibility(View.GONE)
                akFragment?.addFragment( AKFragment.createFragment(WebViewFragment::class.java, webViewModel)!!)
            } else if (!result.isNullOrEmpty() && result == ScanActivity.SKIP_RECIPE) {
                var webViewModel: WebViewModel = data?.getSerializableExtra(ScanActivity.FROM_SOURCE_DATA) as WebViewModel
                bottomBarVisibility(View.GONE)
                akFragment?.addFragment(  AKFragment.createFragment(RecipeDetailFragment::class.java, webViewModel)!!)
            }
        }

    }
    /**
     * The registered tab fragment handles the press first, and true means it consumed it.
     * Otherwise one back-stack page is popped, and with an empty stack the activity closes.
     */
    override fun onBackPressed() {
        if (akFragment != null ) {
            if (akFragment?.onBackPressed()!!) {
                return
            }
        }

        if(supportFragmentManager.backStackEntryCount==0){
            super.onBackPressed()
        }else{

            supportFragmentManager.popBackStack()

        }


    }



    /**
     * Unbinds the service, closes the shared Realm, then calls AppExit on the activity manager.
     */
    override fun onDestroy() {
        super.onDestroy()

        unbindService()
        //关闭
        AKApplication.holder.getRealm()?.close();
        val appActivityManager = ActivityManager.appManager
        appActivityManager?.AppExit(this@MainActivity)
    }
}
