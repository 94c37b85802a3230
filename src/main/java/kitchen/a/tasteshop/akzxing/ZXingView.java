package kitchen.a.tasteshop.akzxing;

import android.content.Context;
import android.util.AttributeSet;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;

/**
 * QRCodeView decoding with ZXing: the luminance plane of the frame as it comes, then turned a quarter
 * (the preview is landscape, the screen portrait, so bar codes held level arrive upright).
 */
public class ZXingView extends QRCodeView {

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Result processData(byte[] data, int width, int height) {
        Result result = ZXingBitmaps.decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
        if (result == null) {
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - y - 1] = data[y * width + x];
                }
            }
            result = ZXingBitmaps.decode(new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false));
        }
        return result;
    }
}
