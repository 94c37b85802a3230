/*
 * Plain int constants; the first seven values are distinct, from 49 to 59, so each can serve as
 * its own switch label.
 */
package kitchen.a.tasteshop.bluetooth.akota;

public class OtaOpcodes {

    public static final int VERIFY_CHECKSUM = 49;

    public static final int GET_FLASH_SIZE = 50;

    public static final int ENTER_BOOTLOADER = 56;

    public static final int SEND_DATA = 55;

    public static final int PROGRAM_ROW = 57;

    public static final int VERIFY_ROW = 58;

    public static final int EXIT_BOOTLOADER = 59;

    public static final int PACKET_END = 23;

    public static final int MAX_PACKET_SIZE = 133;

    public static final int BASE_PACKET_SIZE = 7;
}
