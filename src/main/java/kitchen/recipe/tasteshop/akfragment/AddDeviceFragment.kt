/*
 * Scanning starts once location permission is granted, and a one-second timer rebuilds the list
 * from the service's scan results. A tap stores the oven in pending and asks the service to
 * connect. The shared read status then triggers activate(), while a connection failure clears
 * pending. activate() sends the read numbers to the server; on success, it stores the device,
 * posts the sorted device list and leaves the page. Destroying the view releases the service.
 */
package kitchen.recipe.tasteshop.akfragment

import android.Manifest
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kitchen.a.api.AKLoadingDialog
import kitchen.a.api.NetResponse
import kitchen.a.core.ControllerCallbackListener
import kitchen.a.realm.DeviceModelRealm
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.adapter.DeviceManagementAdapter
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.viewmodel.AKStatus
import kitchen.a.viewmodel.BleReadViewModel
import kitchen.libutils.toast.ToastHelper
import kitchen.libutils.view.TopBarContain
import kitchen.tasteshop.utils.RealmOperationHelper
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * 添加设备: lists the ovens found over BLE that are not stored yet. The chosen one is connected
 * and, once its numbers are read, activated; only then is it stored and the device list posted so
 * that device management refreshes.
 */
class AddDeviceFragment : AKFragment() {

    lateinit var topBarContain: TopBarContain
    var deviceAdapter: DeviceManagementAdapter? = null
    //正在连接的设备
    var pending: DeviceModelRealm? = null
    /**
     * A non-cancellable dialog; it stays up from the tap until the connection fails or activation
     * answers.
     */
    lateinit var loadingDialog: Dialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_add_device, container, false)
        // setActivity comes before setImmersive, so the status bar height is taken from the
        // activity's resources.
        topBarContain = TopBarContain(akActivity)
                .setTitle(getString(R.string.dialog_ak_ware_add_device))
                .setLeftIcon(R.mipmap.icon_titlebar_back) { backStack() }
                .setActivity(akActivity)
                .setImmersive(true)
                .wrap(view)
        return topBarContain
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initImmersionBarAlpha()
        loadingDialog = AKLoadingDialog.loadingDialog(akActivity, true, getString(R.string.fragment_device_management_connecting))
        deviceAdapter = DeviceManagementAdapter(R.layout.adapter_item_device, akActivity)
        view.findViewById<RecyclerView>(R.id.recyclerview).layoutManager = LinearLayoutManager(akActivity)
        view.findViewById<RecyclerView>(R.id.recyclerview).adapter = deviceAdapter
        // The service is read once here; if it is null, no scan starts and taps do nothing.
        val service = AKApplication.holder.getService()
        //扫描需要定位权限
        RxPermissions(akActivity).request(Manifest.permission.ACCESS_COARSE_LOCATION).subscribe { granted ->
            if (granted) service?.scan()
        }
        // Ticks at once and then every second on the main thread, ending with the fragment's
        // lifecycle.
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.bindToLifecycle<Long>())
                .subscribe { showOvens() }

        //选择设备: 连接
        deviceAdapter?.setOnItemClickListener { adapter, _, position ->
            if (service == null || pending != null) return@setOnItemClickListener
            val device = adapter.data[position] as DeviceModelRealm
            // pending blocks further taps until activate() or a connection failure clears it.
            pending = device
            service.connectSubject.onNext(true)
            service.connect(service.rxBleClient.getBleDevice(device.address!!))
            // Outside touches are disabled, so only the outcome closes the dialog.
            loadingDialog.show()
            loadingDialog.setCanceledOnTouchOutside(false)
        }
        // LiveData hands its last value to a new observer; an older success arriving while nothing
        // is pending makes activate() return at once.
        AKApplication.holder.getBindVM().bleReadViewModel.observe(this, Observer { read ->
            if (read?.status == BleReadViewModel.READ_SUCCESS) activate()
        })
        // A failure counts only while an oven is pending; clearing it lets the user pick again.
        AKApplication.holder.getBindVM().akStatus.observe(this, Observer { status ->
            if (status?.status == AKStatus.CONNECT_FAILURE && pending != null) {
                pending = null
                loadingDialog.dismiss()
                ToastHelper.showToast(akActivity, getString(R.string.fragment_device_management_open_device))
            }
        })
    }

    /**
     * The ovens in the service's scan results that are not stored yet.
     */
    fun showOvens() {
        val service = AKApplication.holder.getService() ?: return
        // Addresses of every stored device, used to hide ovens already added.
        val stored = RealmOperationHelper.getInstance(AKApplication.holder.getRealm()).queryAll(DeviceModelRealm::class.java).map { (it as DeviceModelRealm).address }
        val found = ArrayList<DeviceModelRealm>()
        // Unnamed devices and stored addresses are skipped; an oven found again replaces nothing,
        // since the list is rebuilt from scratch.
        service.scanResults.filter { !it.bleDevice.name.isNullOrEmpty() && it.bleDevice.macAddress !in stored }.forEach {
            found.add(DeviceModelRealm().apply {
                address = it.bleDevice.macAddress
                name = it.bleDevice.name
                deviceName = it.bleDevice.name
                isConn = 1
            })
        }
        // The whole list is replaced on each tick, so an oven that leaves the scan results drops
        // out.
        deviceAdapter?.setNewData(found)
        // The empty hint shows whenever no new oven is found.
        requireView().findViewById<TextView>(R.id.tv_device_empty).visibility = if (found.size > 0) View.GONE else View.VISIBLE
    }

    /**
     * 激活设备: the numbers read from the oven are sent to oven_activate, and stored once it succeeds.
     */
    fun activate() {
        val device = pending ?: return
        // Cleared before the request, so a repeated read success sends no second activation; after
        // a failure, the user taps again.
        pending = null
        // Numbers the service read from the connected oven and left on the holder.
        device.serial_num = AKApplication.holder.serialNum
        device.hardware_num = AKApplication.holder.hardwareNum
        device.software_num = AKApplication.holder.softwareNum
        device.connTime = System.currentTimeMillis()
        val helper = RealmOperationHelper.getInstance(AKApplication.holder.getRealm())
        AKApplication.holder.controller.oven_activate(device.serial_num, device.hardware_num, device.software_num, this, object : ControllerCallbackListener<NetResponse<*>>() {
            override fun onSubscribe(d: Disposable) {}
            override fun onSuccess(data: NetResponse<*>) {
                // The device is stored only once the server accepts the activation.
                helper.addOrUpdate(device)
                loadingDialog.dismiss()
                // Posting the sorted list lets device management refresh before this page leaves.
                AKApplication.holder.getBindVM().deviceViewModels.value = helper.queryAllByAscending(DeviceModelRealm::class.java, "deviceType") as ArrayList<DeviceModelRealm>
                backStack()
            }
            override fun onFailure(strCode: String, msg: String) {
                loadingDialog.dismiss()
                // Nothing is stored; the server's message is shown as it came.
                ToastHelper.showToast(akActivity, msg)
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Scanning and the connection belong to this page and end with its view.
        AKApplication.holder.getService()?.release()
    }

    override fun onBackPressed() = false
}
