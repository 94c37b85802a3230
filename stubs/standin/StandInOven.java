// Stand-in for the oven, a BLE peripheral, reached through RxAndroidBle 1.11.1's own interfaces
// (RxBleClient / RxBleDevice / RxBleConnection implemented here), so the app's AkBleService talks to it
// under Robolectric as to a real oven: a scan finds it, it connects, answers the device-information reads
// with text, keeps its registers (address -> value 0..255), notifies them on UUID_0002 as ProtocolParser
// reads them ([address, value] pairs) and applies the app's writes on UUID_0001 to them. What it sends
// arrives on the calling thread. Members nobody calls throw UnsupportedOperationException("stand-in").
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble2.ConnectionParameters;
import com.polidea.rxandroidble2.NotificationSetupMode;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleCustomOperation;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.RxBleScanResult;
import com.polidea.rxandroidble2.Timeout;
import com.polidea.rxandroidble2.exceptions.BleAlreadyConnectedException;
import com.polidea.rxandroidble2.exceptions.BleCharacteristicNotFoundException;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.internal.Priority;
import com.polidea.rxandroidble2.scan.BackgroundScanner;
import com.polidea.rxandroidble2.scan.ScanCallbackType;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import kitchen.a.tasteshop.bluetooth.BluetoothConstants;

import static com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState.CONNECTED;
import static com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState.CONNECTING;
import static com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState.DISCONNECTED;

public class StandInOven {
    public static final String MAC = "A4:C1:38:00:00:01";
    /** The oven reports the running program's id here; a write to it only asks for the value. */
    public static final int PROGRAM_ID = 89;

    private final String mac = MAC, name = "Oven";
    private final Map<UUID, String> info = new HashMap<>();
    private final TreeMap<Integer, Integer> registers = new TreeMap<>();
    private final List<byte[]> writes = new ArrayList<>();
    private final ByteArrayOutputStream program = new ByteArrayOutputStream();
    /** What a write does, per characteristic UUID. */
    protected final Map<UUID, Consumer<byte[]>> writeHandlers = new HashMap<>();
    /** Notifications per characteristic UUID, for the connection that is open. */
    private final Map<UUID, PublishSubject<byte[]>> notifiers = new HashMap<>();
    private final BehaviorSubject<RxBleConnection.RxBleConnectionState> state = BehaviorSubject.createDefault(DISCONNECTED);
    private ObservableEmitter<RxBleConnection> link;
    private boolean powered = true;
    private final Device device = new Device(mac);

    public StandInOven() {
        this("62");
    }

    public StandInOven(String software) {
        info.put(BluetoothConstants.DEVICE_NAME_CHARACTERISTIC, name);
        info.put(BluetoothConstants.SERIAL_NUMBER_CHARACTERISTIC, "SN0001");
        info.put(BluetoothConstants.HARDWARE_REVISION_CHARACTERISTIC, "2");
        info.put(BluetoothConstants.SOFTWARE_REVISION_CHARACTERISTIC, software);
        writeHandlers.put(BluetoothConstants.UUID_0001, this::onCommand);
        // The bootloader answers the firmware-update packets written to the OTA characteristic.
        writeHandlers.put(BluetoothConstants.UUID_SERVICE_1, new Bootloader());
    }

    public RxBleClient client() {
        return new Client();
    }

    /** The device the client hands out for this oven's MAC. */
    public RxBleDevice device() {
        return device;
    }

    /** Switched off, the oven is not found, does not connect and drops an open connection. */
    public void setPowered(boolean on) {
        powered = on;
        if (!on && link != null) link.onError(new BleDisconnectedException(mac, 8));
    }

    /** Sets registers and reports them in one notification ([address, value] pairs, 0..255 each). */
    public void notifyRegisters(int... addressValuePairs) {
        byte[] data = new byte[addressValuePairs.length / 2 * 2];
        for (int i = 0; i + 1 < addressValuePairs.length; i += 2) {
            registers.put(addressValuePairs[i] & 0xFF, addressValuePairs[i + 1] & 0xFF);
            data[i] = (byte) addressValuePairs[i];
            data[i + 1] = (byte) addressValuePairs[i + 1];
        }
        notify(BluetoothConstants.UUID_0002, data);
    }

    public int register(int address) {
        Integer v = registers.get(address & 0xFF);
        return v == null ? 0 : v;
    }

    /** What the app wrote, in order (any characteristic). */
    public List<byte[]> writes() {
        return writes;
    }

    /** The data bytes of the program rows received so far (FirmwareRowEncoder's rows). */
    public byte[] program() {
        return program.toByteArray();
    }

    /** Sends a notification on a characteristic, if the app has subscribed to it. */
    protected void notify(UUID uuid, byte[] data) {
        PublishSubject<byte[]> s = notifiers.get(uuid);
        if (s != null) s.onNext(data);
    }

    /**
     * UUID_0001: a 20-byte packet led by 0 is a program row (0, row number, 18 data bytes); anything
     * else is [address, value] pairs, applied to the registers. The changed registers, and the program
     * id when asked for, are notified back in one notification.
     */
    private void onCommand(byte[] b) {
        if (b.length == 20 && b[0] == 0) {
            program.write(b, 2, 18);
            return;
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < b.length; i += 2) {
            int address = b[i] & 0xFF, value = b[i + 1] & 0xFF;
            if (address != PROGRAM_ID) {
                if (register(address) == value) continue;
                registers.put(address, value);
            }
            answer.write(address);
            answer.write(register(address));
        }
        if (answer.size() > 0) notify(BluetoothConstants.UUID_0002, answer.toByteArray());
    }

    private void disconnected() {
        for (PublishSubject<byte[]> s : notifiers.values()) s.onError(new BleDisconnectedException(mac, 0));
        notifiers.clear();
        link = null;
        state.onNext(DISCONNECTED);
    }

    private static <T> T no() {
        throw new UnsupportedOperationException("stand-in");
    }

    private class Client extends RxBleClient {
        @Override
        public RxBleDevice getBleDevice(String macAddress) {
            return mac.equalsIgnoreCase(macAddress) ? device : new Device(macAddress);
        }

        @Override
        public Observable<ScanResult> scanBleDevices(ScanSettings settings, ScanFilter... filters) {
            if (!powered) return Observable.never();
            return Observable.just(new ScanResult(device, -50, System.nanoTime(), ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES, null))
                    .concatWith(Observable.<ScanResult>never());
        }

        @Override
        public State getState() {
            return State.READY;
        }

        @Override
        public boolean isScanRuntimePermissionGranted() {
            return true;
        }

        @Override
        public Set<RxBleDevice> getBondedDevices() { return no(); }
        @Override
        public Observable<RxBleScanResult> scanBleDevices(UUID... filterServiceUUIDs) { return no(); }
        @Override
        public BackgroundScanner getBackgroundScanner() { return no(); }
        @Override
        public Observable<State> observeStateChanges() { return no(); }
        @Override
        public String[] getRecommendedScanRuntimePermissions() { return no(); }
    }

    /** This oven, or (any other MAC) a device that is never in range. */
    private class Device implements RxBleDevice {
        private final String address;

        Device(String address) {
            this.address = address;
        }

        private boolean isOven() {
            return this == device;
        }

        @Override
        public Observable<RxBleConnection> establishConnection(boolean autoConnect) {
            return Observable.create(emitter -> {
                if (!isOven() || !powered) {
                    emitter.onError(new BleDisconnectedException(address, 133));
                    return;
                }
                if (link != null) {
                    emitter.onError(new BleAlreadyConnectedException(address));
                    return;
                }
                state.onNext(CONNECTING);
                link = emitter;
                emitter.setCancellable(StandInOven.this::disconnected);
                state.onNext(CONNECTED);
                emitter.onNext(new Connection());
            });
        }

        @Override
        public RxBleConnection.RxBleConnectionState getConnectionState() {
            return isOven() ? state.getValue() : DISCONNECTED;
        }

        @Override
        public Observable<RxBleConnection.RxBleConnectionState> observeConnectionStateChanges() {
            return isOven() ? state : Observable.just(DISCONNECTED);
        }

        @Override
        public String getName() {
            return isOven() ? name : null;
        }

        @Override
        public String getMacAddress() {
            return address;
        }

        @Override
        public BluetoothDevice getBluetoothDevice() {
            return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        }

        @Override
        public Observable<RxBleConnection> establishConnection(boolean autoConnect, Timeout timeout) {
            return establishConnection(autoConnect);
        }
    }

    private class Connection implements RxBleConnection {
        @Override
        public Single<byte[]> readCharacteristic(UUID uuid) {
            String text = info.get(uuid);
            return text == null ? Single.error(new BleCharacteristicNotFoundException(uuid))
                    : Single.just(text.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public Single<byte[]> writeCharacteristic(UUID uuid, byte[] data) {
            return Single.fromCallable(() -> {
                Consumer<byte[]> handler = writeHandlers.get(uuid);
                if (handler == null || link == null) throw new BleCharacteristicNotFoundException(uuid);
                writes.add(data.clone());
                handler.accept(data);
                return data;
            });
        }

        @Override
        public Observable<Observable<byte[]>> setupNotification(UUID uuid) {
            return Observable.fromCallable(() -> {
                if (link == null) throw new BleDisconnectedException(mac, 0);
                PublishSubject<byte[]> s = notifiers.get(uuid);
                if (s == null) notifiers.put(uuid, s = PublishSubject.create());
                return (Observable<byte[]>) s;
            }).concatWith(Observable.<Observable<byte[]>>never());
        }

        @Override
        public Single<RxBleDeviceServices> discoverServices() { return no(); }
        @Override
        public Single<RxBleDeviceServices> discoverServices(long timeout, TimeUnit timeUnit) { return no(); }
        @Override
        public Observable<Observable<byte[]>> setupNotification(BluetoothGattCharacteristic characteristic) { return no(); }
        @Override
        public Observable<Observable<byte[]>> setupNotification(UUID uuid, NotificationSetupMode mode) { return no(); }
        @Override
        public Observable<Observable<byte[]>> setupNotification(BluetoothGattCharacteristic characteristic, NotificationSetupMode mode) { return no(); }
        @Override
        public Observable<Observable<byte[]>> setupIndication(UUID uuid) { return no(); }
        @Override
        public Observable<Observable<byte[]>> setupIndication(BluetoothGattCharacteristic characteristic) { return no(); }
        @Override
        public Observable<Observable<byte[]>> setupIndication(UUID uuid, NotificationSetupMode mode) { return no(); }
        @Override
        public Observable<Observable<byte[]>> setupIndication(BluetoothGattCharacteristic characteristic, NotificationSetupMode mode) { return no(); }
        @Override
        public Single<BluetoothGattCharacteristic> getCharacteristic(UUID uuid) { return no(); }
        @Override
        public Single<byte[]> readCharacteristic(BluetoothGattCharacteristic characteristic) { return no(); }
        @Override
        public Single<byte[]> writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) { return no(); }
        @Override
        public LongWriteOperationBuilder createNewLongWriteBuilder() { return no(); }
        @Override
        public Single<byte[]> readDescriptor(UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid) { return no(); }
        @Override
        public Single<byte[]> readDescriptor(BluetoothGattDescriptor descriptor) { return no(); }
        @Override
        public Completable writeDescriptor(UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, byte[] data) { return no(); }
        @Override
        public Completable writeDescriptor(BluetoothGattDescriptor descriptor, byte[] data) { return no(); }
        @Override
        public Completable requestConnectionPriority(int priority, long delay, TimeUnit timeUnit) { return no(); }
        @Override
        public Observable<ConnectionParameters> observeConnectionParametersUpdates() { return no(); }
        @Override
        public Single<Integer> readRssi() { return no(); }
        @Override
        public Single<Integer> requestMtu(int mtu) { return no(); }
        @Override
        public int getMtu() { return no(); }
        @Override
        public <T> Observable<T> queue(RxBleCustomOperation<T> operation) { return no(); }
        @Override
        public <T> Observable<T> queue(RxBleCustomOperation<T> operation, Priority priority) { return no(); }
    }

    // ---- The bootloader: Cypress bootloader packets on the OTA characteristic UUID_SERVICE_1 ----
    // A packet is 01 cmd lenLo lenHi data.. sumLo sumHi 17 (sum: two's complement of the byte sum); the
    // answer 01 status lenLo lenHi data.. sumLo sumHi 17 is notified after the write, as a device's would.

    /** Silicon id (sent low byte first) and revision, as firmware.cyacd's header names them; array 0 holds
     *  the application rows FIRST_ROW..LAST_ROW of ROW_SIZE bytes. */
    public static final int SILICON_ID = 0x04C81193, SILICON_REV = 0, FIRST_ROW = 0x20, LAST_ROW = 0xFF, ROW_SIZE = 128;
    private final TreeMap<Integer, byte[]> flash = new TreeMap<>();

    /** The flash rows programmed (row number -> data). */
    public Map<Integer, byte[]> flash() {
        return flash;
    }

    private static int sum(byte[] b, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) s += b[i] & 0xFF;
        return s;
    }

    private class Bootloader implements Consumer<byte[]> {
        private boolean active;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        @Override
        public void accept(byte[] p) {
            int n = p.length - 7, status = 0, cmd = n < 0 ? 0 : p[1] & 0xFF;
            byte[] data = new byte[0];
            if (n < 0 || p[0] != 1 || p[p.length - 1] != 0x17 || ((p[2] & 0xFF) | (p[3] & 0xFF) << 8) != n) status = 0x03;   // length
            else if (((-sum(p, 0, n + 4)) & 0xFFFF) != ((p[n + 4] & 0xFF) | (p[n + 5] & 0xFF) << 8)) status = 0x08;     // checksum
            else if (!active && cmd != 0x38) status = 0x0D;                                                                 // not in bootloader
            else {
                int array = n > 0 ? p[4] & 0xFF : -1, row = n > 2 ? (p[5] & 0xFF) | (p[6] & 0xFF) << 8 : -1;
                switch (cmd) {
                    case 0x38: // enter bootloader: silicon id, revision, bootloader version
                        active = true;
                        buffer.reset();
                        data = new byte[]{(byte) SILICON_ID, (byte) (SILICON_ID >> 8), (byte) (SILICON_ID >> 16), (byte) (SILICON_ID >> 24), SILICON_REV, 1, 1, 0x1E};
                        break;
                    case 0x32: // flash size of an array: first and last row
                        if (array != 0) status = 0x09;
                        else data = new byte[]{FIRST_ROW, 0, (byte) LAST_ROW, 0};
                        break;
                    case 0x37: // send data: the first part of a row
                        buffer.write(p, 4, n);
                        break;
                    case 0x39: // program row: array, row, the rest of the row
                        if (n > 3) buffer.write(p, 7, n - 3);
                        if (array != 0) status = 0x09;
                        else if (row < FIRST_ROW || row > LAST_ROW) status = 0x0A;
                        else if (buffer.size() != ROW_SIZE) status = 0x03;
                        else flash.put(row, buffer.toByteArray());
                        buffer.reset();
                        break;
                    case 0x3A: // verify row: the checksum of the row in flash
                        if (array != 0) status = 0x09;
                        else if (!flash.containsKey(row)) status = 0x0A;
                        else data = new byte[]{(byte) -sum(flash.get(row), 0, ROW_SIZE)};
                        break;
                    case 0x31: // verify checksum: the application is whole when its rows run from the first without a gap
                        data = new byte[]{(byte) (!flash.isEmpty() && flash.firstKey() == FIRST_ROW && flash.lastKey() - FIRST_ROW + 1 == flash.size() ? 1 : 0)};
                        break;
                    case 0x3B: // exit bootloader: the oven restarts, no answer
                        active = false;
                        return;
                    default:
                        status = 0x05;
                }
            }
            byte[] a = new byte[data.length + 7];
            a[0] = 1;
            a[1] = (byte) status;
            a[2] = (byte) data.length;
            a[3] = (byte) (data.length >> 8);
            System.arraycopy(data, 0, a, 4, data.length);
            int s = -sum(a, 0, data.length + 4);
            a[data.length + 4] = (byte) s;
            a[data.length + 5] = (byte) (s >> 8);
            a[data.length + 6] = 0x17;
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> StandInOven.this.notify(BluetoothConstants.UUID_SERVICE_1, a));
        }
    }
}
