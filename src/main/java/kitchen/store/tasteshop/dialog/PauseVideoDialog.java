/*
 * Shows a dialog that plays a fixed pause-tip video from the app's root path, with one optional
 * button, and ignores outside touches and the back key. Builder stores the listener; create() then
 * builds the dialog, starts playback, takes a thumbnail from the same file and sizes the window.
 * dismiss() and the button both use the dialog stored by create(), so create() must come first.
 */
package kitchen.store.tasteshop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.jzvd.JZVideoPlayer;

import kitchen.a.tasteshop.R;
import kitchen.a.tasteshop.base.AKApplication;
import kitchen.tasteshop.utils.JCVideoPlayerAK;

/**
 * 暂停提示视频dialog
 */
public class PauseVideoDialog extends Dialog {

    public PauseVideoDialog(Context context, int theme) {
        super(context, theme);
    }

    public PauseVideoDialog(Context context) {
        super(context);
    }

    /**
     * Helper class for creating a custom dialog
     */
    public static class Builder {

        /**
         * Assigned by create(); null until then, so dismiss() before create() throws a
         * NullPointerException.
         */
        PauseVideoDialog dialog;
        LinearLayout leftBtn;
        RelativeLayout imageLayout;
        String tip;
        MediaMetadataRetriever mMediaMetadataRetriever;
        JCVideoPlayerAK jcVideoPlayer;

        private Context context;
        private DialogInterface.OnClickListener leftBtnOnclick;
        /**
         * Returns true, consuming the event, for back-key events with repeat count 0, so back does
         * not close the dialog; other events get default handling.
         */
        private DialogInterface.OnKeyListener keyCancelListener = new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * OnClickListener resolves here to DialogInterface.OnClickListener, inherited through
         * Dialog. Without a listener, create() hides the button.
         */
        public Builder setClickListener(OnClickListener listener) {
            this.leftBtnOnclick = listener;
            return this;
        }

        public Builder setTip(String tip) {
            this.tip = tip;
            return this;
        }

        public void dismiss() {
            dialog.dismiss();
        }


        /**
         * Create the custom dialog
         */
        public PauseVideoDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            dialog = new PauseVideoDialog(context, R.style.AKScanDialogTheme);
            dialog.setCanceledOnTouchOutside(false);
            View layout = inflater.inflate(R.layout.ak_pause_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            leftBtn = layout.findViewById(R.id.ll_left_btn);
            imageLayout = layout.findViewById(R.id.rl_pause_img);
            jcVideoPlayer = layout.findViewById(R.id.player_ak);
            jcVideoPlayer.heightRatio = 13;
            jcVideoPlayer.widthRatio = 15;
            // The player and the frame retriever below both read this same path.
            jcVideoPlayer.setUp(AKApplication.holder.getRootPath() +"step/oven_pause_tip.mp4", JZVideoPlayer.SCREEN_WINDOW_NORMAL, new Object[]{""});
            jcVideoPlayer.performClick();
            jcVideoPlayer.dataSourceObjects[1] = false;
            jcVideoPlayer.startVideo();
            Bitmap bitmap = null;
            // An IllegalArgumentException from the retriever leaves bitmap null, so the thumbnail
            // is cleared; the retriever is released in either case.
            try {
                /** 创建MediaMetadataRetriever对象 **/
                mMediaMetadataRetriever = new MediaMetadataRetriever();
                /** 设置资源 **/
                mMediaMetadataRetriever.setDataSource(context, Uri.parse(AKApplication.holder.getRootPath() +"step/oven_pause_tip.mp4"));
                /**获取第2秒附近关键帧的bitmap对象**/
                bitmap = mMediaMetadataRetriever.getFrameAtTime(2000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                if (mMediaMetadataRetriever != null) {
                    // release() declares IOException on newer platforms.
                    try { mMediaMetadataRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
                }
            }
            jcVideoPlayer.thumbImageView.setImageBitmap(bitmap);

            if (leftBtnOnclick != null) {
                leftBtn.setOnClickListener(v -> onLeftClick(v));
            } else {
                leftBtn.setVisibility(View.GONE);
            }

            Display display = dialog.getWindow().getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // The width is 85% of the display, for example 918 px on a 1080 px wide screen.
            params.width = (int) (display.getWidth() * 0.85);
            dialog.getWindow().setAttributes(params);

            dialog.setContentView(layout);
            dialog.setOnKeyListener(keyCancelListener);

            return dialog;
        }

        private void onLeftClick(View v) {
            // Passes the dialog and BUTTON_POSITIVE, so the listener can dismiss it through its
            // first argument.
            leftBtnOnclick.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }
    }
}
