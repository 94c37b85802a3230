/*
 * Keeps a 140-byte register image of a device, filled from notification byte pairs and read back
 * as frames, response bytes or numbers. Most addresses hold a 16-bit value, low byte at the
 * address and high byte at address + 1, while those listed in isWide hold one byte. getValue,
 * setValue and frameFor all branch on that split. Changes raise flags that the take methods hand
 * out once and clear.
 */
package kitchen.a.tasteshop.bluetooth;

/**
 * 蓝牙通讯协议解析类
 */
public class ProtocolParser extends BluetoothConstants {
    private static final String TAG = "ProtocolParser";

    /**
     * Indexed by address, 0 to 139 (0x8c is 140 entries).
     */
    private final byte[] registers = new byte[0x8c];

    private boolean groupFlagA;
    private boolean valueChanged;
    /**
     * Set once the address appears in any notification, whether or not its value changed, and
     * never cleared by this class.
     */
    public boolean hasCode127;
    public boolean hasCode126;
    private boolean otherChanged;

    /**
     * 解析从蓝牙协议中得到的二进制数据
     *
     * @param data 蓝牙协议中得到的二进制数据
     */
    public void parseNotification(byte[] data) {
        int index = 0;
        // Reads (address, value) pairs; an empty array does nothing, and a trailing odd byte is
        // ignored.
        while (index + 1 < data.length) {
            //index +2
            short address = (short) (data[index++] & 0xFF);
            byte newValue = data[index++];
            if (address == 126) {
                hasCode126 = true;
            }
            if (address == 127) {
                hasCode127 = true;
            }
            // Addresses 140 to 255 only set the two flags above and are dropped.
            if (address >= registers.length) {
                continue;
            }
            // Only a changed value is stored and flagged, so resending the same pair raises no
            // flag.
            if (registers[address] != newValue) {
                registers[address] = newValue;
                switch (address) {
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                        groupFlagA = true;
                        break;
                    case CODE_NEG126:
                    case CODE_NEG125:
                    case 98:
                    case 99:
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 108:
                    case 109:
                    case 112:
                    case 113:
                    case 114:
                    case 115:
                    case CODE_120:
                    case CODE_121:
                    case CODE_126:
                    case CODE_127:
                        valueChanged = true;
                        break;
                    default:
                        otherChanged = true;
                        break;
                }
            }
        }
    }

    /**
     * 改造输出的response
     *
     * @param data 输出的response
     */
    public void buildResponse(byte[] data) {
        int index;
        int count;
        // For an 'A' frame, byte 1 becomes 'K', byte 2 gives the end index of the pairs, and byte
        // 3 is zeroed so it adds nothing to the checksum below; the pairs start at byte 4. Any
        // other array is treated as pairs from byte 0 to its end.
        if (data[0] == CODE_65) {
            //'A'
            data[1] = CODE_75;
            //'K'
            data[3] = 0;
            index = 4;
            count = data[2];
        } else {
            index = 0;
            count = data.length;
        }

        while (index < count) {
            byte address = data[index++];
            // The byte after each address is overwritten with that register's current value.
            data[index++] = registers[address];
        }

        if (data[0] == CODE_65) {
            byte checksum = 0;
            for (index = 0; index < count; checksum += data[index++]) {
            }
            // Negating the sum makes bytes 0 to count - 1 add up to zero mod 256; for example, a
            // sum of 0x30 gives 0xD0 here.
            data[3] = (byte) (-checksum);
        }
    }

    /**
     * Shared by every frameFor call, so each call overwrites the frame the previous one returned.
     */
    private final byte[] frameBuffer = {0, 0, 0, 0};

    /**
     * 生成指定地址的数据帧
     *
     * @param address address
     * @return byte[] 地址及其数值组成的数据帧
     */
    public byte[] frameFor(int address) {
        // Single-byte addresses are paired with address 44 (0x2C) rather than address + 1;
        // frameFor(38) gives {38, r[38], 44, r[44]}.
        if (isWide(address)) {
            frameBuffer[0] = (byte) address;
            frameBuffer[1] = registers[address];
            frameBuffer[2] = 0x2C;
            frameBuffer[3] = registers[44];
        } else {
            frameBuffer[0] = (byte) address;
            frameBuffer[1] = registers[address];
            frameBuffer[2] = (byte) (address + 1);
            frameBuffer[3] = registers[address + 1];
        }
        return frameBuffer;
    }

    @SuppressWarnings("unused")
    public String getDecimalValue(int address) {
        return Integer.toString(getValue(address));
    }

    @SuppressWarnings("unused")
    public String getHexValue(int address) {
        return "0x" + Integer.toHexString(getValue(address));
    }

    /**
     * 获得实际数值
     *
     * @param index address
     * @return int
     */
    public int getValue(int index) {
        // Only the low eight bits of the argument count, so 261 reads address 5.
        index = index & 255;
        if (isWide(index)) {
            return registers[index] & 255;
        } else {
            int b = registers[index + 1];
            // The mask 32512 (0x7F00) keeps seven bits of the high byte, so the result is 0 to
            // 32767: low 0x34 with high 0x12 gives 4660, and with high 0x85 gives 0x0534.
            b = (b << 8) & 32512;
            int value = b | registers[index] & 255;
            return (short) value;
        }
    }

    /**
     * 获取标志位
     * @return boolean
     */
    public boolean takeGroupFlag() {
        // Read-and-clear, so a change is reported only to the first caller after it.
        boolean flag = groupFlagA;
        groupFlagA = false;
        return flag;
    }

    /**
     * 获取修改位
     * @return boolean
     */
    public boolean takeValueChanged() {
        boolean flag = valueChanged;
        valueChanged = false;
        return flag;
    }

    /**
     * 获取其他改变的状态位
     * @return boolean
     */
    public boolean takeOtherChanged() {
        boolean flag = otherChanged;
        otherChanged = false;
        return flag;
    }

    /**
     * 写入指定地址的数值
     */
    @SuppressWarnings("unused")
    public void setValue(int address, int value) {
        if (isWide(address)) {
            registers[address] = (byte) (value & 255);
        } else {
            // Low byte first: 0x1234 stores 0x34 at the address and 0x12 after it.
            registers[address] = (byte) (value & 255);
            registers[address + 1] = (byte) (value >> 8 & 255);
        }
    }

    /**
     * True for the addresses that hold a single byte: 38, 39, 44, 45, 106, 126 and 127.
     */
    private boolean isWide(int address) {
        switch (address) {
            case CODE_38:
            case CODE_39:
            case CODE_44:
            case CODE_45:
            case CODE_106:
            case CODE_126:
            case CODE_127:
                return true;
            default:
                return false;
        }
    }
}
