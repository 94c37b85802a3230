/*
 * Splits a step's comma-separated firmware values into numbered rows: loadBin must run first to
 * fill the static state, then getRow serves rows 1 upward, each a two-byte header plus one chunk,
 * and then one two-byte trailer row.
 */
package kitchen.a.tasteshop.bluetooth;

import kitchen.a.model.StepModel;

public class FirmwareRowEncoder {
    private static final int HEADER_SIZE = 2;

    private static byte[] binBytes;
    private static byte[] rowBuffer;
    private static byte chunkSize;

    public static byte[] binData;
    public static int rowCount;

    public static void loadBin(StepModel step) {
        String[] array = step.getBin().split(",");
        binBytes = new byte[array.length];
        for (int i = 0; i < array.length; i++) {
            // Keeps only the low eight bits of each decimal value, so "300" becomes 44; a
            // non-numeric entry throws NumberFormatException.
            binBytes[i] = (byte) (Integer.parseInt(array[i]) & 0xff);
        }
        // Chunk size is the row buffer size minus the header size
        rowBuffer = new byte[HEADER_SIZE + BluetoothConstants.CODE_18];
        binData = binBytes;
        // Example: 50 bytes with a chunk of 20 give rowCount 4; rows 1 to 3 hold data, row 3 being
        // padded with ten zeros, and row 4 is the trailer.
        chunkSize = (byte) (rowBuffer.length - HEADER_SIZE);
        // Calculate the number of rows required to transfer the firmware data
        rowCount = ((binData.length + chunkSize - 1) / chunkSize) + 1;
    }

    /**
     * Row 0 and rows above rowCount give null; any other row comes back in the shared rowBuffer,
     * which the next call overwrites.
     */
    public static byte[] getRow(final int row) {
        if(row > rowCount - 1){
            if (row > rowCount) {
                return null;
            }
            rowBuffer = new byte[HEADER_SIZE];
            rowBuffer[0] = (byte)88;
            rowBuffer[1] = (byte)row;
            return row > 0 ? rowBuffer : null;
        }
        rowBuffer[1] = (byte) row;
        for (int i = (chunkSize * row) - chunkSize, k = HEADER_SIZE; i < (chunkSize * row); ) {
            i++;
            if (i <= binData.length)
                rowBuffer[k++] = binData[i - 1];
            else
                rowBuffer[k++] = (byte)0;
        }
        return row > 0 ? rowBuffer : null;
    }
}
