/*
 * Gathers the byte, short and UUID constants used for Bluetooth traffic into one class, so a
 * subclass such as ProtocolParser can use them unqualified, and the byte and short ones even as
 * switch labels, since they are compile-time constants. The names give each byte or short value in
 * decimal, with NEG marking a negative one. Suffixes _B to _G mark a later constant whose value an
 * earlier one already holds. The UUIDs are parsed once when the class initialises, and most sit on
 * the Bluetooth base UUID, which carries a 16-bit number in its first field.
 */
package kitchen.a.tasteshop.bluetooth;

import java.util.UUID;

/**
 * 本类用于定义蓝牙使用过程中所需的所有固定值
 */
public class BluetoothConstants {

    /**
     * Plain int literals from 0 to 127 fit a byte and need no cast.
     */
    public static final byte CODE_62 = 62;
    public static final byte CODE_63 = 63;
    /**
     * Each character literal is ASCII, so the cast keeps its code unchanged: 'A' is 65 and 'Y' is
     * 89.
     */
    public static final byte CODE_65 = (byte) 'A';
    public static final byte CODE_66 = (byte) 'B';
    public static final byte CODE_68 = (byte) 'D';
    public static final byte CODE_69 = (byte) 'E';
    public static final byte CODE_70 = (byte) 'F';
    public static final byte CODE_71 = (byte) 'G';
    public static final byte CODE_72 = (byte) 'H';
    public static final byte CODE_73 = (byte) 'I';
    public static final byte CODE_74 = (byte) 'J';
    public static final byte CODE_75 = (byte)'K';
    public static final byte CODE_76 = (byte)'L';
    public static final byte CODE_77 = (byte)'M';
    public static final byte CODE_82 = (byte)'R';
    public static final byte CODE_83 = (byte)'S';
    public static final byte CODE_84 = (byte)'T';
    public static final byte CODE_88 = (byte) 'X';
    public static final byte CODE_89 = (byte) 'Y';
    public static final byte CODE_94 = (byte) '^';
    public static final byte CODE_95 = (byte) '_';
    public static final byte CODE_1 = (byte) 1;
    public static final byte CODE_2 = (byte) 2;
    /**
     * Casting 255 keeps the bits 0xFF, which a signed byte reads as -1; mask with 0xFF to get 255
     * back, as ProtocolParser does with incoming bytes.
     */
    public static final byte CODE_NEG1 = (byte) 255;
    public static final byte CODE_98 = (byte) 'b';
    public static final byte CODE_99 = (byte) 'c';

    /**
     * "
     * 34
     */
    public static final byte CODE_34 = (byte) '"';
    /**
     * 0x7E and 0x7F are 126 and 127, the top of the signed byte range.
     */
    public static final byte CODE_126 = 0x7E;
    public static final byte CODE_127 = 0x7F;
    /**
     * 128 is one past the byte range, so the cast wraps it to -128. The next five add 1, 2, 3, 10
     * and 11, giving -127, -126, -125, -118 and -117, and need no cast because each sum is a
     * constant that fits in a byte.
     */
    public static final byte CODE_NEG128 = (byte) 128;
    public static final byte CODE_NEG127 = CODE_NEG128 + 1;
    public static final byte CODE_NEG126 = CODE_NEG128 + 2;
    public static final byte CODE_NEG125 = CODE_NEG128 + 3;
    public static final byte CODE_NEG118 = CODE_NEG128 + 10;
    public static final byte CODE_NEG117 = CODE_NEG128 + 11;

    public static final byte CODE_0 = 0;
    public static final byte CODE_18 = (byte) 18;
    /**
     * Alias of CODE_18, so it always holds the same value.
     */
    public static final byte CODE_18_B = CODE_18;

    public static final byte CODE_20 = (byte) 0x14;
    public static final byte CODE_21 = (byte) 0x15;
    public static final byte CODE_22 = (byte) 0x16;
    public static final byte CODE_23 = (byte) 0x17;

    public static final byte CODE_34_B = CODE_34;
    /**
     * 0x23 is 35; CODE_35_B further down is an alias of it.
     */
    public static final byte CODE_35 = ((byte)0x23);

    public static final byte CODE_40 = ((byte)0x28);
    public static final byte CODE_41 = ((byte)0x29);
    public static final byte CODE_42 = ((byte)0x2A);
    public static final byte CODE_43 = ((byte)0x2B);

    /**
     * Same sums as CODE_NEG126 and CODE_NEG125, so the same values.
     */
    public static final byte CODE_NEG126_B = CODE_NEG128 + 2;
    public static final byte CODE_NEG125_B = CODE_NEG128 + 3;

    public static final byte CODE_1_B = (byte) 1;
    public static final byte CODE_2_B = (byte) 2;
    public static final byte CODE_4 = (byte) 4;



    /**
     * 0x64 to 0x7D, that is 100 to 125, follow without a gap through CODE_125.
     */
    public static final byte CODE_100 = ((byte)0x64);
    public static final byte CODE_101 = ((byte)0x65);



    public static final byte CODE_102 = ((byte)0x66);
    public static final byte CODE_103 = ((byte)0x67);


    public static final byte CODE_104 = ((byte)0x68);
    public static final byte CODE_105 = ((byte)0x69);


    public static final byte CODE_106 = ((byte)0x6A);


    public static final byte CODE_107 = ((byte)0x6B);
    public static final byte CODE_108 = ((byte)0x6C);
    public static final byte CODE_109 = ((byte)0x6D);
    public static final byte CODE_110 = ((byte)0x6E);
    public static final byte CODE_111 = ((byte)0x6F);
    public static final byte CODE_112 = ((byte)0x70);
    public static final byte CODE_113 = ((byte)0x71);

    public static final byte CODE_114 = ((byte)0x72);
    public static final byte CODE_115 = ((byte)0x73);


    public static final byte CODE_116 = ((byte)0x74);
    public static final byte CODE_117 = ((byte)0x75);
    public static final byte CODE_118 = ((byte)0x76);
    public static final byte CODE_119 = ((byte)0x77);
    public static final byte CODE_120 = ((byte)0x78);
    public static final byte CODE_121 = ((byte)0x79);
    public static final byte CODE_122 = ((byte)0x7A);
    public static final byte CODE_123 = ((byte)0x7B);
    public static final byte CODE_124 = ((byte)0x7C);
    public static final byte CODE_125 = ((byte)0x7D);
    public static final byte CODE_35_B = CODE_35;
    public static final byte CODE_NEG125_C = -125;
    public static final byte CODE_NEG124 = -124;
    public static final byte CODE_NEG122 = -122;
    public static final byte CODE_NEG121 = -121;
    public static final byte CODE_NEG120 = -120;
    public static final byte CODE_NEG119 = -119;


    /**
     * CODE_0 - 64 is computed as the int -64 and cast back to byte; each CODE_0 - n below follows
     * this pattern.
     */
    public static final byte CODE_NEG64 = (byte) (CODE_0-64);
    public static final byte CODE_NEG63 = (byte) (CODE_0-63);

    public static final byte CODE_NEG60= (byte) (CODE_0-60);
    public static final byte CODE_NEG59= (byte) (CODE_0-59);
    public static final byte CODE_NEG58= (byte) (CODE_0-58);
    public static final byte CODE_NEG57= (byte) (CODE_0-57);


    public static final byte CODE_NEG55 = (byte) (CODE_0-55);

    public static final byte CODE_NEG54= (byte) (CODE_0-54);
    public static final byte CODE_NEG53= (byte) (CODE_0-53);

    public static final byte CODE_NEG52 = (byte) (CODE_0-52);
    public static final byte CODE_NEG51 = (byte) (CODE_0-51);
    public static final byte CODE_NEG50 = (byte) (CODE_0-50);
    public static final byte CODE_NEG49 = (byte) (CODE_0-49);
    public static final byte CODE_NEG48 = (byte) (CODE_0-48);
    public static final byte CODE_NEG2 = (byte) (CODE_0-2);
    public static final byte CODE_NEG1_B = (byte) (CODE_0-1);
    /**
     * These are 0 to 3; the later _C to _F groups repeat these small values under other names.
     */
    public static final byte CODE_0_B = 0;
    public static final byte CODE_1_C = 1;
    public static final byte CODE_2_C = 2;
    public static final byte CODE_3 = 3;

    /**
     * Powers of two; with the group below they give one value per bit of a byte.
     */
    public static final byte CODE_8 = (byte) 8;
    public static final byte CODE_16 = (byte) 16;
    public static final byte CODE_32 = (byte) 32;
    public static final byte CODE_64 = (byte) 64;

    public static final byte CODE_1_D = 1;
    public static final byte CODE_2_D = 2;

    public static final byte CODE_16_B = 16;
    public static final byte CODE_64_B = 64;
    public static final byte CODE_NEG128_B = (byte) (CODE_0-128);

    /**
     * Bits 0 to 7 in order; bit 7, 0x80, can only be written as -128 in a signed byte.
     */
    public static final byte CODE_1_E = 1;
    public static final byte CODE_2_E = 2;
    public static final byte CODE_4_B = 4;
    public static final byte CODE_8_B = 8;
    public static final byte CODE_16_C = 16;
    public static final byte CODE_32_B = 32;
    public static final byte CODE_64_C = 64;
    public static final byte CODE_NEG128_C = (byte) (CODE_0-128);


    public static final byte CODE_NEG126_C = (byte) (CODE_0-126);
    public static final byte CODE_0_C = (byte) 0;
    public static final byte CODE_1_F = 1;
    public static final byte CODE_2_F = 2;
    public static final byte CODE_13 = 13;
    public static final byte CODE_15 = 15;
    public static final byte CODE_127_B = 127;
    public static final byte CODE_NEG128_D = (byte) (CODE_0-128);
    public static final byte CODE_NEG127_B = (byte) (CODE_0-127);



    /**
     * 0x24 is 36; the _B negatives after it repeat CODE_NEG48 to CODE_NEG55 in another order.
     */
    public static final byte CODE_36 = (byte) 0x24;
    public static final byte CODE_4_C = (byte) 4;
    public static final byte CODE_8_C = (byte) 8;
    public static final byte CODE_64_D = (byte) 64;
    public static final byte CODE_NEG52_B= (byte) (CODE_0-52);
    public static final byte CODE_NEG51_B= (byte) (CODE_0-51);
    public static final byte CODE_NEG50_B= (byte) (CODE_0-50);
    public static final byte CODE_NEG55_B= (byte) (CODE_0-55);
    public static final byte CODE_NEG48_B= (byte) (CODE_0-48);
    public static final byte CODE_NEG53_B= (byte) (CODE_0-53);
    public static final byte CODE_NEG54_B= (byte) (CODE_0-54);
    public static final byte CODE_NEG49_B= (byte) (CODE_0-49);

    /**
     * From here the type is short, range -32768 to 32767, so every value below fits without
     * wrapping.
     */
    public static final short CODE_0_D = 0;
    public static final short CODE_1_G = (short)1;
    public static final short CODE_2_G = (short)2;
    /**
     * 4096 + 2048 is 6144, which is 0x1800, and CODE_6154 adds 8 + 2 to reach 0x180A; these equal
     * the 16-bit numbers in GENERIC_ACCESS_SERVICE and DEVICE_INFO_SERVICE below.
     */
    public static final short CODE_6144 = (short)(4096+2048);
    public static final short CODE_6154 = (short)(4096+2048+8+2);

    /**
     * 10498 is 0x2902, the 16-bit number in CLIENT_CONFIG_DESCRIPTOR; likewise 10752 is 0x2A00 as
     * in DEVICE_NAME_CHARACTERISTIC, and 10789 is 0x2A25 as in SERIAL_NUMBER_CHARACTERISTIC.
     */
    public static final short CODE_10498 = (short)10498;

    public static final short CODE_10752 = (short)10752;

    public static final short CODE_10789 = (short)10789;



    /**
     * CODE_40_B to CODE_43_B below hold the same values as CODE_40 to CODE_43 above.
     */
    public static final byte CODE_37 = (byte)0x25;
    public static final byte CODE_38 = (byte)0x26;
    public static final byte CODE_39 = (byte)0x27;
    public static final byte CODE_40_B = (byte)0x28;

    public static final byte CODE_41_B = (byte)0x29;
    public static final byte CODE_42_B = (byte)0x2A;

    public static final byte CODE_43_B = (byte)0x2B;

    public static final byte CODE_44= (byte)0x2C;

    public static final byte CODE_45= (byte)0x2D;

    public static final byte CODE_46= (byte)0x2E;

    public static final byte CODE_47= (byte)0x2F;
    /**
     * 0x32 is 50; the values then rise by one up to 0x3D, which is 61.
     */
    public static final byte CODE_50= (byte)0x32;


    public static final byte CODE_51= (byte)0x33;


    public static final byte CODE_52= (byte)0x34;

    public static final byte CODE_53= (byte)0x35;


    public static final byte CODE_54= (byte)0x36;

    public static final byte CODE_55= (byte)0x37;


    public static final byte CODE_56= (byte)0x38;


    public static final byte CODE_57= (byte)0x39;

    public static final byte CODE_58= (byte)0x3A;


    public static final byte CODE_59= (byte)0x3B;


    public static final byte CODE_60= (byte)0x3C;

    public static final byte CODE_61= (byte)0x3D;



    /**
     * The Bluetooth base UUID: placing a 16-bit number in the first field, as UUID_0001 and the
     * service and characteristic UUIDs below do, expands it to a full 128-bit UUID.
     */
    public static final UUID UUID_BASE = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");

    /**
     * Has the zero first field of UUID_BASE but different remaining fields, so it does not lie on
     * that base.
     */
    public static final UUID UUID_VENDOR = UUID.fromString("00000000-6331-43E9-AFE8-5883F20BAF8E");

    /**
     * The number 0x0001 on the Bluetooth base; UUID_0002 differs only in that first field.
     */
    public static final UUID UUID_0001 = UUID.fromString("00000001-0000-1000-8000-00805F9B34FB");

    public static final UUID UUID_0002 = UUID.fromString("00000002-0000-1000-8000-00805F9B34FB");


    /**
     * 配置特征
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9B34FB");

    /**
     * 通用访问服务
     */
    public static final UUID GENERIC_ACCESS_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805F9B34FB");

    /**
     * 获取设备名称
     */
    public static final UUID DEVICE_NAME_CHARACTERISTIC = UUID.fromString("00002a00-0000-1000-8000-00805F9B34FB");

    /**
     * 设备信息服务
     */
    public static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");

    /**
     * 获取序列号
     */
    public static final UUID SERIAL_NUMBER_CHARACTERISTIC = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");

    /**
     * 硬件版本号
     */
    public static final UUID HARDWARE_REVISION_CHARACTERISTIC   = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");

    /**
     * 软件版本号
     */
    public static final UUID SOFTWARE_REVISION_CHARACTERISTIC   = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");

    /**
     * These two differ only in their first field, 00060001 against 00060000, and neither lies on
     * the Bluetooth base.
     */
    public static final UUID UUID_SERVICE_1 = UUID.fromString("00060001-f8ce-11e4-abf4-0002a5d5c51b");
    public static final UUID UUID_SERVICE_0 = UUID.fromString("00060000-f8ce-11e4-abf4-0002a5d5c51b");

    /**
     * UUID.fromString accepts hex digits in either case, so this equals CLIENT_CONFIG_DESCRIPTOR
     * and passes an equals check against it.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_B = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

}
