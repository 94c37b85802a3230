/*
 * Holds only string constants and no behavior; as constant expressions they are inlined where
 * used, so code that uses them must be recompiled after a value changes.
 */
package kitchen.a.tasteshop.bluetooth.akota;

/**
 * Keys for intent extras and preferences used during firmware upgrades.
 */
public class OtaIntentKeys {

    /**
     * Each EXTRA_ value is one shared dotted prefix followed by its own constant name, so
     * EXTRA_START_ROW ends in ".EXTRA_START_ROW", which keeps all these keys distinct.
     */
    public static final String EXTRA_BYTE_VALUE = "com.cypress.cysmart.backgroundservices" + ".EXTRA_BYTE_VALUE";
    public static final String EXTRA_SILICON_ID = "com.cypress.cysmart.backgroundservices" + ".EXTRA_SILICON_ID";
    public static final String EXTRA_SILICON_REV = "com.cypress.cysmart.backgroundservices" + ".EXTRA_SILICON_REV";
    public static final String EXTRA_START_ROW = "com.cypress.cysmart.backgroundservices" + ".EXTRA_START_ROW";
    public static final String EXTRA_END_ROW = "com.cypress.cysmart.backgroundservices" + ".EXTRA_END_ROW";

    public static final String EXTRA_SEND_DATA_ROW_STATUS = "com.cypress.cysmart.backgroundservices" + ".EXTRA_SEND_DATA_ROW_STATUS";
    public static final String EXTRA_PROGRAM_ROW_STATUS = "com.cypress.cysmart.backgroundservices" + ".EXTRA_PROGRAM_ROW_STATUS";
    public static final String EXTRA_VERIFY_ROW_STATUS = "com.cypress.cysmart.backgroundservices" + ".EXTRA_VERIFY_ROW_STATUS";
    public static final String EXTRA_VERIFY_ROW_CHECKSUM = "com.cypress.cysmart.backgroundservices" + ".EXTRA_VERIFY_ROW_CHECKSUM";
    public static final String EXTRA_VERIFY_CHECKSUM_STATUS = "com.cypress.cysmart.backgroundservices" + ".EXTRA_VERIFY_CHECKSUM_STATUS";
    public static final String EXTRA_VERIFY_EXIT_BOOTLOADER = "com.cypress.cysmart.backgroundservices" + ".EXTRA_VERIFY_EXIT_BOOTLOADER";

    public static final String EXTRA_ERROR_OTA = "com.cypress.cysmart.backgroundservices" + ".EXTRA_ERROR_OTA";

    /**
     * The PREF_ values have no prefix and equal their constant names.
     */
    public static final String PREF_BOOTLOADER_STATE = "PREF_BOOTLOADER_STATE";
    public static final String PREF_PROGRAM_ROW_NO = "PREF_PROGRAM_ROW_NO";
    public static final String PREF_PROGRAM_ROW_START_POS = "PREF_PROGRAM_ROW_START_POS";
    public static final String PREF_EXTRA_ARRAY_ID = "PREF_EXTRA_ARRAY_ID";

}
