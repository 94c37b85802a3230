package kitchen.a.tasteshop.bluetooth.akota;

/**
 * One flash row of a .cyacd file, as CyacdParser reads it: array id, row number (hex pairs, low
 * byte first), data length, data and the row checksum.
 */
public class OTAFlashRowModel {
    public int arrayId;
    public String address;
    public int length;
    public byte[] data;
    public int checksum;
}
