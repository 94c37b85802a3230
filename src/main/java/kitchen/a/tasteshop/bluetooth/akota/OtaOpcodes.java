package kitchen.a.tasteshop.bluetooth.akota;

public class OtaOpcodes {

    public static final int CMD_49 = 49;

    public static final int CMD_50 = 50;

    public static final int CMD_56 = 56;

    public static final int CMD_55 = 55;

    public static final int CMD_57 = 57;

    public static final int CMD_58 = 58;

    public static final int CMD_59 = 59;

    public static final int CMD_23 = 23;

    public static final int CMD_133 = 133;

    public static final int CMD_7 = 7;
}
