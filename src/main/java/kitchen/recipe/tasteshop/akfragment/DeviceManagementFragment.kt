/*
 * Shows the Bluetooth devices stored in Realm as a list, marks each one as absent, seen in a scan
 * or connected, and lets the user delete a device, connect to it or start a firmware update.
 * onViewCreated loads the list sorted by deviceType and works out connection states from the
 * shared AkBleService. It then wires the adapter's click handlers and registers LiveData observers
 * on the activity-scoped BindVM, before asking the server for firmware info, starting a scan and
 * scheduling a status refresh. deviceModelRealms is the shared working list: the observers,
 * firmwareUpdate and the scan refresh each reassign or change it and push it into the adapter, and
 * devicePos indexes into it for the click handlers and updateDevice. The loading dialog shown on
 * connect is dismissed by the read-success observer.
 */
package kitchen.recipe.tasteshop.akfragment

import android.Manifest
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.polidea.rxandroidble2.RxBleConnection
import com.tbruyelle.rxpermissions2.RxPermissions
import com.umeng.analytics.MobclickAgent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.annotations.NonNull
import io.reactivex.disposables.Disposable
import kitchen.a.api.AKLoadingDialog
import kitchen.a.api.NetResponse
import kitchen.a.core.ControllerCallbackListener
import kitchen.libutils.toast.ToastHelper
import kitchen.libutils.view.TopBarContain
import kitchen.a.model.FirmwareCheckModel
import kitchen.a.realm.DeviceModelRealm
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.adapter.DeviceManagementAdapter
import kitchen.a.tasteshop.base.AKApplication
import kitchen.app.tasteshop.manager.SkipUIManager
import kitchen.tasteshop.service.AkBleService
import kitchen.tasteshop.utils.AKConfig
import kitchen.tasteshop.utils.RealmOperationHelper
import kitchen.a.viewmodel.AKStatus
import kitchen.a.viewmodel.BindVM
import kitchen.a.viewmodel.BleReadViewModel
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * 设备管理界面
 */
class DeviceManagementFragment : AKFragment(){

    /**
     * Holds the title bar built in onCreateView; its right-hand text doubles as the edit/complete
     * toggle, so comparing that text tells which mode the list is in.
     */
    lateinit var topBarContain: TopBarContain

    //设备管理适配器
    var deviceMmAdapter: DeviceManagementAdapter? = null
    //设备下标
    var devicePos : Int  = 0
    //扫描服务
    var akBleService: AkBleService? = null
    //多权限请求
    var rxPermissions: RxPermissions? = null
    //是否有新固件可以更新
    var bleDsNew: FirmwareCheckModel? = null
    //连接的设备Realm
    var deviceModelRealms  = arrayListOf<DeviceModelRealm>()
    //等待设备连接加载框
    lateinit var loadingDialog : Dialog


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_device_management, container, false)
        // wrap(view) puts the inflated layout inside the title bar container, and that container
        // is what the fragment returns as its root, so requireView() later finds the list and
        // buttons inside it.
        topBarContain = TopBarContain(akActivity)
                .setTitle(getString(R.string.ak_bar_device_title))
                .setLeftIcon(R.mipmap.icon_titlebar_back) { backStack() }
                .setActivity(akActivity)
                .setImmersive(true)
                .wrap(view)
        return topBarContain
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //标题栏问题处理
        initImmersionBarAlpha()

        //获取Realm中的所有连接的设备
        deviceModelRealms = RealmOperationHelper.getInstance(AKApplication.holder.getRealm()).queryAllByAscending(DeviceModelRealm::class.java,"deviceType") as ArrayList<DeviceModelRealm>

        //编辑事件
        topBarContain.setRightText(akActivity.getString(R.string.fragment_device_management_bar_r)){
            // Edit mode is entered only when the label still reads the edit text and there is at
            // least one device; any other tap, including one on an empty list, falls back to
            // normal mode with the edit label restored.
            if(topBarContain.rightText == akActivity.getString(R.string.fragment_device_management_bar_r) && deviceModelRealms.size > 0) {
                topBarContain.setRightTextColor(akActivity.getString(R.string.fragment_device_management_bar_complete_r),resources.getColor(R.color.ak_color_ff3b))
                deviceMmAdapter?.editMode = 1
            }else{
                topBarContain.setRightTextColor(akActivity.getString(R.string.fragment_device_management_bar_r),resources.getColor(R.color.ak_color_00))
                deviceMmAdapter?.editMode = 0
            }
            // The adapter reads editMode when it binds rows, so a full refresh is needed for the
            // delete icons to appear or disappear.
            deviceMmAdapter?.notifyDataSetChanged()
        }
        // The edit button only makes sense with devices to delete, so it is hidden while the list
        // is empty.
        topBarContain.setRightVisibility( if (deviceModelRealms.size > 0) View.VISIBLE else View.GONE)

        rxPermissions = RxPermissions(akActivity)
        akBleService  = AKApplication.holder.getService()

        //判断设备是否连接
        for(i in 0 until deviceModelRealms.size){
           // Initial state: only the service's current device can be 2 (connected); every other
           // device starts at 0, and the scan refresh in updataBleStatus may later raise it to 1.
           if(deviceModelRealms[i].address == akBleService?.bleDevice?.macAddress){
               if(akBleService?.bleDevice?.connectionState == RxBleConnection.RxBleConnectionState.CONNECTED) {
                   deviceModelRealms[i].isConn = 2
               }else{
                   deviceModelRealms[i].isConn = 0
               }
           }else{
               deviceModelRealms[i].isConn = 0
           }
            // Clears any earlier update flag so the update marker shows only after firmwareUpdate
            // has matched this device against a fresh server answer.
            deviceModelRealms[i].getOvensModel().need_update = false
        }

        deviceMmAdapter = DeviceManagementAdapter(R.layout.adapter_item_device,akActivity)

        requireView().findViewById<RecyclerView>(R.id.recyclerview).layoutManager = LinearLayoutManager(akActivity)
        requireView().findViewById<RecyclerView>(R.id.recyclerview).adapter = deviceMmAdapter
        deviceMmAdapter?.setNewData(deviceModelRealms)
        // The empty-state text and the list are complementary: with zero devices only the text is
        // shown.
        requireView().findViewById<TextView>(R.id.tv_device_empty).visibility = if (deviceModelRealms.size > 0) View.GONE else View.VISIBLE

        //列表删除设备或者更新点击事件
        deviceMmAdapter?.setOnItemChildClickListener { _, view, position ->
            devicePos = position
            // devicePos is stored before branching because the delete branch and updateDevice both
            // read it from the field.
            when (view!!.id){
                //删除设备
                R.id.iv_delete -> {
                    MobclickAgent.onEvent(akActivity, "v2_device_remove")

                    //从DB中删除数据
                    RealmOperationHelper.getInstance(AKApplication.holder.getRealm()).deleteByField(DeviceModelRealm::class.java,"address",deviceModelRealms[devicePos].address ?: "")
                    //从系统配对中删除设备
                    val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                    // The device is also unpaired at the system level, so the phone stops treating
                    // it as bonded; only bonded devices whose address equals the deleted record's
                    // are passed to removeBond.
                    bluetoothAdapter.bondedDevices.forEach {
                        if(it.address ==deviceModelRealms[devicePos]?.address){
                            removeBond(it)
                        }
                    }
                    //删除设备后--如果是已经连接的设备需disconnect
                    if (deviceModelRealms[devicePos].address == akBleService?.bleDevice?.macAddress){
                        // Deleting the connected device also drops its link and publishes failure
                        // statuses for both connection and reading, so observers elsewhere stop
                        // showing it as live.
                        akBleService?.connectSubject?.onNext(true)
                        AKApplication.holder.getBindVM().akStatus.value = AKStatus(AKStatus.CONNECT_FAILURE,System.currentTimeMillis())
                        AKApplication.holder.getBindVM().bleReadViewModel.value = BleReadViewModel(BleReadViewModel.READ_FAILURE,System.currentTimeMillis())
                    }
                    deviceModelRealms.remove(deviceModelRealms[devicePos])
                    // Publishing the list fires the deviceViewModels observer, which re-reads
                    // Realm and refreshes the adapter and the empty text again.
                    AKApplication.holder.getBindVM().deviceViewModels.value = deviceModelRealms
                    deviceMmAdapter?.setNewData(deviceModelRealms)
                    topBarContain.setRightVisibility( if (deviceModelRealms.size > 0) View.VISIBLE else View.GONE)
                    // After a delete the title bar goes back to normal mode, so the user must tap
                    // edit again to remove another device.
                    topBarContain.setRightTextColor(akActivity.getString(R.string.fragment_device_management_bar_r),resources.getColor(R.color.ak_color_00))
                    deviceMmAdapter?.editMode = 0
                }
                //更新设备
                R.id.iv_need_update ->{
                    //判断用户是否登录
                    if(!AKApplication.holder.isLogin()){
                        // Firmware updates need a logged-in user; without one the login screen is
                        // pushed and nothing else happens.
                        addFragment(AKFragment.createFragment(LoginFragment::class.java, null)!!)
                        return@setOnItemChildClickListener
                    }
                    // Only a device marked 2 (currently connected) can be updated; one that is
                    // only seen in a scan (1) or absent (0) just gets a toast.
                    if (deviceModelRealms[devicePos].isConn == 2) {
                        updateDevice()
                    } else {
                        ToastHelper.showToast(akActivity, getString(R.string.fragment_device_management_connect_device))
                    }
                }
                else -> {
                }
            }
        }

        //列表item点击
        deviceMmAdapter?.setOnItemClickListener { adapter, _, position ->
            //数据库中的数据
            val deviceModelRealm = adapter.data[position] as DeviceModelRealm
            //deviceType大于0的设备不需要连接
            if(deviceModelRealm.deviceType > 0)
                // Such devices are listed but never connected from here.
                return@setOnItemClickListener
            //设备没打开
            if (deviceModelRealm.isConn < 1) {
                ToastHelper.showToast(akActivity, getString(R.string.fragment_device_management_open_device))
                return@setOnItemClickListener
            }
            // devicePos is set only after the early returns, so a rejected tap leaves the previous
            // index untouched.
            devicePos = position
            //先停止上一次的连接
            akBleService?.connectSubject?.onNext(true)
            //通过客户端获取设备
            val rxBleDevice = AKApplication.holder.getService()?.rxBleClient?.getBleDevice(deviceModelRealms[devicePos].address!!)
            //去连接
            AKApplication.holder.getService()?.connect(rxBleDevice!!)
            //显示等待连接视图
            loadingDialog.show()
            // The dialog cannot be dismissed by tapping outside; it stays until the
            // bleReadViewModel observer sees READ_SUCCESS.
            loadingDialog.setCanceledOnTouchOutside(false)
        }

        //添加新设备
        requireView().findViewById<ImageView>(R.id.iv_add_device).setOnClickListener {
            //判断用户是否登录
            if(!AKApplication.holder.isLogin()){
                addFragment(AKFragment.createFragment(LoginFragment::class.java, null)!!)
                return@setOnClickListener
            }
            addFragment(AKFragment.createFragment(AddDeviceFragment::class.java, null)!!)
        }

        // Observers are registered before the caching and server checks below, so the list changes
        // those steps publish are seen by this screen.
        livedataListener()

        //当前Service缓存到Realm数据库
        deviceModelRealms.forEach{
            // Values cached in the holder are copied only to the connected device, and only when
            // a software or serial number has already been read. The hardware number is copied
            // with them whether or not it is empty.
            if(it.address == akBleService?.bleDevice?.macAddress && (AKApplication.holder.softwareNum.isNotEmpty() || AKApplication.holder.serialNum.isNotEmpty())){
                it.serial_num = AKApplication.holder.serialNum
                it.hardware_num = AKApplication.holder.hardwareNum
                it.software_num = AKApplication.holder.softwareNum
                //存储到realm中
                RealmOperationHelper.getInstance(AKApplication.holder.getRealm()).addOrUpdate(it)
            }
        }

        // Starts the server firmware check for the freshly loaded list; the result arrives
        // asynchronously and repaints the list.
        firmwareUpdate(deviceModelRealms)

        //扫描附近设备
        akBleService?.scan()
        //查看服务状态
        updataBleStatus()
        //等待设备连接加载框
        loadingDialog = AKLoadingDialog.loadingDialog(akActivity,true,getString(R.string.fragment_device_management_connecting))!!
    }

    /**
     * 订阅数据刷新
     */
    fun livedataListener() {
        // The view model is taken from the activity, so every fragment of that activity shares the
        // same LiveData that this screen both observes and writes.
        AKApplication.holder.setBindVM(ViewModelProviders.of(akActivity).get(BindVM::class.java))
        // The value pushed into deviceViewModels is ignored; Realm is queried again so the list
        // always reflects what is stored.
        AKApplication.holder.getBindVM().deviceViewModels.observe(this, androidx.lifecycle.Observer { deviceViewModels ->
            deviceModelRealms = RealmOperationHelper.getInstance(AKApplication.holder.getRealm()).queryAllByAscending(DeviceModelRealm::class.java,"deviceType") as ArrayList<DeviceModelRealm>
            deviceMmAdapter?.setNewData(deviceModelRealms)
            firmwareUpdate(deviceModelRealms)
            //判断是否拥有设备
            requireView().findViewById<TextView>(R.id.tv_device_empty).visibility = if (deviceModelRealms.size > 0) View.GONE else View.VISIBLE
        })

        //序列号、硬件版本号、软件版本号状态更新
        AKApplication.holder.getBindVM().bleReadViewModel.observe(this, androidx.lifecycle.Observer { readViewModel ->
            //取消等待视图
            if(readViewModel?.status == BleReadViewModel.READ_SUCCESS && deviceModelRealms.isNotEmpty()) {
                loadingDialog.dismiss()
                // Looks up the stored record of the device the service is connected to; a missing
                // address becomes "", which normally matches nothing, and the write-back is
                // skipped.
                val currentModel  = RealmOperationHelper.getInstance(AKApplication.holder.getRealm()).queryByFieldAll(DeviceModelRealm::class.java,"address",akBleService?.bleDevice?.macAddress ?: "") as ArrayList<DeviceModelRealm>
                if (currentModel.isNotEmpty()) {
                    currentModel[0].software_num = AKApplication.holder.softwareNum
                    currentModel[0].hardware_num = AKApplication.holder.hardwareNum
                    currentModel[0].serial_num = AKApplication.holder.serialNum
                    // connTime records when this device's numbers were last read successfully.
                    currentModel[0].connTime = System.currentTimeMillis()
                    //存储到realm中
                    RealmOperationHelper.getInstance(AKApplication.holder.getRealm()).addOrUpdate(currentModel[0])
                    // The list is re-read so firmwareUpdate below works on records that already
                    // carry the new serial number, which is what the server response is matched
                    // on.
                    deviceModelRealms = RealmOperationHelper.getInstance(AKApplication.holder.getRealm()).queryAllByAscending(DeviceModelRealm::class.java,"deviceType") as ArrayList<DeviceModelRealm>
                }
                firmwareUpdate(deviceModelRealms)
            }
        })
    }

    /**
     * 更新设备固件
     */
    fun updateDevice(){
        // The request emits a single boolean, true only if both storage permissions are granted.
        rxPermissions!!.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe { granted ->
                    // 用户已经同意改权限
                    if (granted!!) {
                        // A non-empty software number whose integer value is at least
                        // AKConfig.MIN_SOFTWARE_VERSION opens one update screen; an empty or lower
                        // number opens the other. A non-numeric text would make toInt() throw.
                        if(!TextUtils.isEmpty(deviceModelRealms[devicePos].software_num) && deviceModelRealms[devicePos].software_num.toInt() >= AKConfig.MIN_SOFTWARE_VERSION) {
                            SkipUIManager.SkipFirmwareUpdateActivity(akActivity,deviceModelRealms[devicePos],devicePos)
                        }else{
                            SkipUIManager.SkipFirmwareUpdateActivity53(akActivity,deviceModelRealms[devicePos],devicePos)
                        }
                    } else {
                        ToastHelper.showToast(akActivity, getString(R.string.permission_msg))
                    }
                }
    }

    /**
     * 刷新服务数据：
     * - 获取服务器固件信息，只有deviceType为0的设备需要判断是否需要升级
     * - 最后根据连接状态刷新列表
     */
    fun firmwareUpdate(bleDs: ArrayList<DeviceModelRealm>) {
        //只保留deviceType为0的设备
        val bleDs18 = arrayListOf<DeviceModelRealm>()
        // Only deviceType 0 records are sent to the server, but the full list bleDs is still the
        // one matched and shown below.
        bleDs.forEach{
            if(it.deviceType == 0){
                bleDs18.add(it)
            }
        }

        // With no deviceType 0 records there is nothing to ask the server, and the list is not
        // repainted here.
        if(bleDs18.isEmpty() || bleDs18.size < 1){
            return
        }
        //请求服务器
        AKApplication.holder.controller.firmwareUpdate(bleDs18, akActivity, object: ControllerCallbackListener<NetResponse<*>>() {
            override fun onSubscribe(@NonNull d: Disposable) {
            }
            override fun onSuccess(data: NetResponse<*>) {
                // The response's ovens entries are matched to local records by serial number.
                bleDsNew = data.data as FirmwareCheckModel?
                //循环关联(数据库集合,服务器集合)
                bleDsNew!!.ovens.forEach { netWebModel->
                    for ((index, value) in bleDs.withIndex()) {
                        //对比相同的serial_num
                        if (netWebModel.sn.equals(value.serial_num, ignoreCase = false)) {
                            // Each matching record gets the server's model (which carries
                            // need_update) and is saved; records with no match keep whatever model
                            // they had.
                            bleDs[index].setOvensModel(netWebModel)
                            //存储到realm中
                            RealmOperationHelper.getInstance(AKApplication.holder.getRealm()).addOrUpdate(value)
                            //当前连接的设备
                            if (netWebModel.need_update && value.address == akBleService?.bleDevice?.macAddress) {
                                AKApplication.holder.setNeedUpdate(true)
                            }else if(!netWebModel.need_update && value.address == akBleService?.bleDevice?.macAddress){
                                AKApplication.holder.setNeedUpdate(false)
                            }
                        }
                    }
                }
                //最后统一判断连接列表中的设备是否断开了连接
                for (i in 0 until deviceModelRealms.size) {
                    if (deviceModelRealms[i].address == akBleService?.bleDevice?.macAddress && akBleService?.bleDevice?.connectionState == RxBleConnection.RxBleConnectionState.CONNECTED) {
                        deviceModelRealms[i].isConn = 2
                    } else {
                        deviceModelRealms[i].isConn = 0
                    }
                }
                // The adapter is given bleDs, the list that was passed in and annotated above.
                deviceMmAdapter?.setNewData(bleDs)
            }
            // Failures are ignored and the list keeps its previous state.
            override fun onFailure(errorEvent: String, message: String) {
            }
        })
    }
    /**
     * 蓝牙状态扫描
     */
    fun updataBleStatus(){
        // The timer emits once, five seconds after the call, giving the scan started in
        // onViewCreated time to collect results; bindToLifecycle drops the emission if the
        // fragment's lifecycle ends first.
        Observable
                .timer(5, TimeUnit.SECONDS)
                .compose(this.bindToLifecycle<Long>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Each device is re-rated from scratch: 0 by default, 1 if any scan result has
                    // its address, 2 if it is also the service's connected device. For example, a
                    // device that was scanned but not connected ends at 1.
                    val scanResults = akBleService?.scanResults ?: arrayListOf()
                    for (i in 0 until deviceModelRealms.size) {
                        deviceModelRealms[i].isConn = 0
                        scanResults.forEach {
                            //在扫描结果列表里面
                            if (deviceModelRealms[i].address == it.bleDevice.macAddress) {
                                deviceModelRealms[i].isConn = 1
                            }
                        }
                        if (akBleService?.bleDevice?.connectionState == RxBleConnection.RxBleConnectionState.CONNECTED && akBleService?.bleDevice?.macAddress == deviceModelRealms[i].address) {
                            deviceModelRealms[i].isConn = 2
                        }
                    }
                    deviceMmAdapter?.setNewData(deviceModelRealms)
                    // The shared scan results are cleared after use, so a later evaluation sees
                    // only devices found after this point.
                    akBleService?.scanResults?.clear()
                }
    }
    /**
     * 解除设备配对
     */
    fun removeBond(btDevice: BluetoothDevice): Boolean {
        // Returns false when the reflective call fails; otherwise it returns whatever the method
        // reports.
        var result = false
        try {
            //利用反射去除配对
            val removeBondMethod = btDevice.javaClass.getMethod("removeBond")
            result = removeBondMethod.invoke(btDevice) as Boolean
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result

    }

    override fun onDestroyView() {
        super.onDestroyView()
        //设备管理返回销毁操作
        akBleService?.release()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        //显示执行如下操作
        if (!hidden) {
            // Each time the fragment becomes visible again, the list is reloaded and re-checked
            // with the server, since other screens may have added or changed devices.
            deviceModelRealms = RealmOperationHelper.getInstance(AKApplication.holder.getRealm()).queryAllByAscending(DeviceModelRealm::class.java,"deviceType") as ArrayList<DeviceModelRealm>
            firmwareUpdate(deviceModelRealms)
            topBarContain.setRightVisibility( if (deviceModelRealms.size > 0) View.VISIBLE else View.GONE)
        }
    }

    override fun onBackPressed() = false
}
