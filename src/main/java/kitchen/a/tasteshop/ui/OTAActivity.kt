/*
 * A flashing run is a chain of request and answer. start() subscribes to notifications and sends
 * the first command, and send() records each command in step before writing it. Each answer
 * reaches onAnswer on the main thread, which picks the next command from step. Rows go in file
 * order, and sendRow splits each one into packets, with offset marking the next unsent byte. A bad
 * status, a mismatch or a BLE error ends in fail(), and the final exit write ends in done(); both
 * dispose the notification, so no later answer moves the run on.
 */
package kitchen.a.tasteshop.ui

import android.os.Bundle
import android.widget.TextView
import com.polidea.rxandroidble2.RxBleConnection
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kitchen.a.realm.DeviceModelRealm
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.base.BaseActivity
import kitchen.a.tasteshop.bluetooth.BluetoothConstants
import kitchen.a.tasteshop.bluetooth.akota.CyacdParser
import kitchen.a.tasteshop.bluetooth.akota.LineListener
import kitchen.a.tasteshop.bluetooth.akota.OTAFlashRowModel
import kitchen.a.tasteshop.bluetooth.akota.OtaIntentKeys
import kitchen.a.tasteshop.bluetooth.akota.OtaOpcodes
import kitchen.a.tasteshop.bluetooth.akota.TextProgressBar
import kitchen.app.tasteshop.manager.SkipUIManager
import kitchen.tasteshop.utils.AKConfig
import kitchen.tasteshop.utils.RealmOperationHelper

/**
 * Flashes a .cyacd file (path under AKConfig.INTENT_STR) into the oven's bootloader over the
 * service's connection, on the OTA characteristic UUID_SERVICE_1. Bootloader packets are
 * 01 cmd lenLo lenHi data.. sumLo sumHi 17 (sum: two's complement of the byte sum, or CRC-16 when
 * the file's checksum type is 01); every command waits for its answer (01 status len.. data.. sum 17):
 * enter bootloader (56, silicon id / revision must match the file), flash size (50), per row send
 * data (55) / program row (57) / verify row (58), then verify checksum (49) and exit (59).
 * The progress (command, row, its start position, array) is kept in the OtaIntentKeys preferences.
 */
class OTAActivity : BaseActivity(), LineListener {

    private lateinit var progressBar: TextProgressBar
    private lateinit var statusView: TextView
    /**
     * Header fields from the parser: [0] and [1] are compared on entering the bootloader, and [2]
     * is the checksum type that checksum() tests for "01".
     */
    private var header: Array<String>? = null
    private var rows = ArrayList<OTAFlashRowModel>()
    private var connection: RxBleConnection? = null
    private var disposable: Disposable? = null
    /**
     * The command last sent; onAnswer treats every answer as the reply to it.
     */
    private var step = 0
    private var rowIndex = 0
    /**
     * Index in the current row's data of the first byte not yet sent; it returns to 0 once the
     * row's program-row packet goes out.
     */
    private var offset = 0
    /**
     * The row range the bootloader reported; sendRow refuses any row outside it.
     */
    private var startRow = 0
    private var endRow = 0
    /**
     * True from a valid start until done or fail, so a second tap on start does nothing meanwhile.
     */
    private var running = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ota)
        progressBar = findViewById(R.id.pb_ota)
        statusView = findViewById(R.id.tv_ota_status)
        // An unreadable file leaves header null or rows empty, which start() then reports as a bad
        // file.
        try {
            val parser = CyacdParser(intent.getStringExtra(AKConfig.INTENT_STR))
            parser.setListener(this)
            header = parser.readHeader()
            rows = parser.readRows()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The maximum is counted in rows, so progress counts verified rows while the secondary
        // progress counts parsed lines.
        progressBar.max = rows.size
        findViewById<TextView>(R.id.tv_ota_start).setOnClickListener { start() }
    }

    override fun onLineRead(lineNumber: Int) {
        progressBar.secondaryProgress = lineNumber
    }

    private fun start() {
        if (running) return
        // The oven must already be connected through the app's BLE service; this screen opens no
        // connection of its own.
        val c = AKApplication.holder.getService()?.connection
        if (header == null || rows.isEmpty() || c == null) {
            // Without a connection, the unconnected message is shown even when the file is also
            // bad.
            fail(getString(if (c == null) R.string.activity_ota_unconnected else R.string.activity_ota_bad_file))
            return
        }
        running = true
        connection = c
        rowIndex = 0
        offset = 0
        statusView.text = getString(R.string.activity_ota_running)
        // The enter-bootloader command goes out only once notifications are set up, so its answer
        // cannot be missed; flatMap turns the inner observable into the stream of answer bytes.
        disposable = c.setupNotification(BluetoothConstants.UUID_SERVICE_1)
                .doOnNext { send(OtaOpcodes.ENTER_BOOTLOADER, ByteArray(0)) }
                .flatMap { it }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onAnswer(it) }, { fail(it.toString()) })
    }

    private fun onAnswer(answer: ByteArray) {
        // Anything too short for a frame, or not starting with 1, is ignored rather than failing
        // the run.
        if (answer.size < OtaOpcodes.BASE_PACKET_SIZE || answer[0].toInt() != 1) return
        if (answer[1].toInt() != 0) {
            fail(String.format("status %02X (command %d)", answer[1], step))
            return
        }
        // The length comes low byte first, so 05 00 gives 5; the slice stops at the answer's end
        // if the frame is shorter than that.
        val length = (answer[2].toInt() and 0xff) or ((answer[3].toInt() and 0xff) shl 8)
        val data = answer.copyOfRange(4, minOf(4 + length, answer.size))
        when (step) {
            OtaOpcodes.ENTER_BOOTLOADER -> {
                // The silicon id comes low byte first, as the header's reversed hex pairs read.
                val id = data.copyOfRange(0, 4).joinToString("") { String.format("%02X", it) }
                // For example, data 12 34 56 78 AB gives the id "12345678" and the revision "AB",
                // each compared ignoring case.
                val rev = String.format("%02X", data[4])
                if (!id.equals(header!![0], true) || !rev.equals(header!![1], true)) {
                    fail(getString(R.string.activity_ota_bad_file))
                } else {
                    // Flash size is asked only for the first row's array.
                    send(OtaOpcodes.GET_FLASH_SIZE, byteArrayOf(rows[0].arrayId.toByte()))
                }
            }
            OtaOpcodes.GET_FLASH_SIZE -> {
                // The first and last row numbers, each two bytes with the low byte first.
                startRow = (data[0].toInt() and 0xff) or ((data[1].toInt() and 0xff) shl 8)
                endRow = (data[2].toInt() and 0xff) or ((data[3].toInt() and 0xff) shl 8)
                sendRow()
            }
            // Each acknowledged send-data packet leads to the row's next slice or to its
            // program-row packet.
            OtaOpcodes.SEND_DATA -> sendRow()
            OtaOpcodes.PROGRAM_ROW -> send(OtaOpcodes.VERIFY_ROW, rowKey(rows[rowIndex]))
            OtaOpcodes.VERIFY_ROW -> {
                val row = rows[rowIndex]
                // Adding the full row number and length before masking counts only their low
                // bytes, plus their high bytes. For example, checksum 0x20, array 0, row 0x0105
                // and length 0x80 sum to 0x1A6, so the oven must answer A6.
                val expected = (row.checksum + row.arrayId + rowNumber(row) + (rowNumber(row) shr 8) + row.length + (row.length shr 8)) and 0xff
                if ((data[0].toInt() and 0xff) != expected) {
                    fail(getString(R.string.activity_ota_verify_failed, rowIndex + 1))
                    return
                }
                rowIndex++
                progressBar.progress = rowIndex
                // Integer percent, so 3 of 8 rows shows 37%.
                progressBar.setProgressText("${rowIndex * 100 / rows.size}%")
                if (rowIndex < rows.size) sendRow() else send(OtaOpcodes.VERIFY_CHECKSUM, ByteArray(0))
            }
            OtaOpcodes.VERIFY_CHECKSUM -> {
                // An empty answer or a zero first byte fails, with 0 in place of a row number.
                if (data.isEmpty() || data[0].toInt() == 0) fail(getString(R.string.activity_ota_verify_failed, 0))
                else send(OtaOpcodes.EXIT_BOOTLOADER, ByteArray(0))
            }
        }
    }

    /** The row's data in send-data packets while it does not fit one program-row packet. */
    private fun sendRow() {
        val row = rows[rowIndex]
        val number = rowNumber(row)
        // Row numbers are checked against the range from the flash-size answer.
        if (number < startRow || number > endRow) {
            fail(getString(R.string.activity_ota_bad_file))
            return
        }
        val max = OtaOpcodes.MAX_PACKET_SIZE - OtaOpcodes.BASE_PACKET_SIZE
        // The program-row packet also carries the 3-byte row key. For example, with max 50 and a
        // 128-byte row, two send-data slices end at 50 and 100, then 28+3 bytes fit into program
        // row.
        if (row.length - offset + 3 > max) {
            send(OtaOpcodes.SEND_DATA, row.data.copyOfRange(offset, offset + max))
            offset += max
        } else {
            send(OtaOpcodes.PROGRAM_ROW, rowKey(row) + row.data.copyOfRange(offset, row.length))
            offset = 0
        }
    }

    /**
     * The address holds the row number low byte first, so "0501" is swapped to "0105", which is
     * 261.
     */
    private fun rowNumber(row: OTAFlashRowModel): Int = Integer.parseInt(row.address.substring(2, 4) + row.address.substring(0, 2), 16)

    /**
     * Array id, then the row number low byte first.
     */
    private fun rowKey(row: OTAFlashRowModel): ByteArray = rowNumber(row).let { byteArrayOf(row.arrayId.toByte(), it.toByte(), (it shr 8).toByte()) }

    private fun send(command: Int, data: ByteArray) {
        step = command
        // The progress is saved before each write. The offset is where this packet's data starts,
        // and the last row's array stands in once rowIndex is past the end.
        AKApplication.holder.getAppPreferences().edit().putInt(OtaIntentKeys.PREF_BOOTLOADER_STATE, command)
                .putInt(OtaIntentKeys.PREF_PROGRAM_ROW_NO, rowIndex).putInt(OtaIntentKeys.PREF_PROGRAM_ROW_START_POS, offset)
                .putInt(OtaIntentKeys.PREF_EXTRA_ARRAY_ID, (rows.getOrNull(rowIndex) ?: rows.last()).arrayId).apply()
        // The frame is start byte 1, command, data length low then high, the data, a two-byte
        // checksum over everything before it, then PACKET_END.
        val packet = ByteArray(data.size + OtaOpcodes.BASE_PACKET_SIZE)
        packet[0] = 1
        packet[1] = command.toByte()
        packet[2] = data.size.toByte()
        packet[3] = (data.size shr 8).toByte()
        System.arraycopy(data, 0, packet, 4, data.size)
        val sum = checksum(packet, data.size + 4)
        packet[data.size + 4] = sum.toByte()
        packet[data.size + 5] = (sum shr 8).toByte()
        packet[data.size + 6] = OtaOpcodes.PACKET_END.toByte()
        connection?.writeCharacteristic(BluetoothConstants.UUID_SERVICE_1, packet)
                ?.observeOn(AndroidSchedulers.mainThread())
                // Exit bootloader has no answer: the oven restarts with the new firmware.
                ?.subscribe({ if (command == OtaOpcodes.EXIT_BOOTLOADER) done() }, { fail(it.toString()) })
    }

    private fun checksum(packet: ByteArray, size: Int): Int {
        // CRC-16 with the reflected polynomial 0x8408, start value FFFF, inverted at the end.
        if (header!![2] == "01") {
            var crc = 0xffff
            for (i in 0 until size) {
                var b = packet[i].toInt() and 0xff
                repeat(8) {
                    crc = if ((crc xor b) and 1 != 0) (crc shr 1) xor 0x8408 else crc shr 1
                    b = b shr 1
                }
            }
            crc = crc.inv() and 0xffff
            // The bytes are swapped, so the CRC's high byte is written first.
            return ((crc shl 8) or (crc shr 8)) and 0xffff
        }
        var sum = 0
        for (i in 0 until size) sum += packet[i].toInt() and 0xff
        // The negated byte sum: a sum of 0x39 gives FFC7, sent as C7 FF.
        return (sum.inv() + 1) and 0xffff
    }

    private fun done() {
        running = false
        // Stopping the notification first means no stray answer reaches onAnswer after success.
        disposable?.dispose()
        AKApplication.holder.setNeedUpdate(false)
        // The oven now runs the offered firmware: its record takes the new software number.
        val helper = RealmOperationHelper.getInstance(AKApplication.holder.getRealm())
        (helper.queryByFieldAll(DeviceModelRealm::class.java, "address", AKApplication.holder.getService()?.bleDevice?.macAddress ?: "") as List<DeviceModelRealm>).forEach {
            // If no version was offered, the old number is kept.
            it.software_num = it.getOvensModel().version ?: it.software_num
            it.getOvensModel().need_update = false
            helper.addOrUpdate(it)
        }
        statusView.text = getString(R.string.activity_ota_success)
        // The phone must then drop the old services, so the Bluetooth guide follows.
        SkipUIManager.SkipCloseBLEGuideActivity(this)
        finish()
    }

    private fun fail(reason: String) {
        // Once a run has stopped and its subscription is disposed, later errors do not overwrite
        // the status shown.
        if (!running && disposable?.isDisposed == true) return
        running = false
        disposable?.dispose()
        statusView.text = getString(R.string.activity_ota_failed, reason)
    }

    override fun onDestroy() {
        // Answers stop reaching views of a screen that is gone.
        disposable?.dispose()
        super.onDestroy()
    }
}
