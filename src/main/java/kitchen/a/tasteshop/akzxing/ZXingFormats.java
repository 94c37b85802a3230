package kitchen.a.tasteshop.akzxing;

import com.google.zxing.BarcodeFormat;

import java.util.Arrays;
import java.util.List;

/**
 * The one-dimensional (bar code) formats; the scan API is told "barcode" for these and "qr_code" for
 * every other format.
 */
public class ZXingFormats {
    public static final List<BarcodeFormat> barcodeFormats = Arrays.asList(
            BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
            BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.ITF, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.UPC_EAN_EXTENSION, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);
}
