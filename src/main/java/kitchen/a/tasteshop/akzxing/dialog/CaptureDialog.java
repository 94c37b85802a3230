/*
 * Builds a modal dialog whose body shows an image, a message and a sub-message, with an optional
 * left button. The Builder setters only record values in fields. create inflates the layout,
 * copies those values into the views, wires the button and sizes the window. It keeps the dialog
 * in the builder so that dismiss can reach it, so setters must run before create and dismiss only
 * after it.
 */
package kitchen.a.tasteshop.akzxing.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kitchen.a.tasteshop.R;

public class CaptureDialog extends Dialog {
    /**
     * This content type makes create fill the body with the default image-and-text layout. It
     * equals the zero that an unset contentType field holds, so it is also the type used when
     * setContentType is never called.
     */
    public static final int DEFAULT_TYPE = 0;

    /**
     * 此处我们重载构造函数，且实现这个我们自己的构造函数就必须实现其父类的构造函数
     */
    public CaptureDialog(Context context, int theme) {
        super(context, theme);
    }

    public CaptureDialog(Context context) {
        super(context);
    }


    /**
     * The fields without modifiers hold views that create looks up; each stays null until create
     * has run.
     */
    public static class Builder {
        TextView leftText;
        LinearLayout leftLayout;
        LinearLayout contentLayout;
        RelativeLayout rightLayout;
        ImageView contentImage;
        TextView contentMessage;
        TextView contentSubMessage;
        CaptureDialog dialog;
        private String message;
        private String subMessage;
        private View contentView;
        private int imageResId;
        private String leftButtonText;
        private DialogInterface.OnClickListener leftListener;
        private View divider;

        private Context context;
        private int contentType;

        /**
         * 以便用这个构造器设定相关属性
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 设置消息内容
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * 设置id显示内容
         */
        public Builder setMessage(int message) {
            // getText returns a CharSequence, and the cast to String assumes the resource is plain
            // text.
            this.message = (String) context.getText(message);
            return this;
        }

        public Builder setSubMessage(String subMessage) {
            this.subMessage = subMessage;
            return this;
        }

        public Builder setSubMessage(int resId) {
            this.subMessage = (String) this.context.getText(resId);
            return this;
        }

        /**
         * 关闭对话框
         */
        public void dismiss() {
            // dialog is assigned only in create, so calling this earlier throws
            // NullPointerException.
            dialog.dismiss();
        }

        public Builder setContentType(int type) {
            this.contentType = type;
            return this;
        }

        public Builder setImageResource(int imageResId) {
            this.imageResId = imageResId;
            return this;
        }

        public Builder setCustomView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * Removes whatever the content container already holds before adding contentView, so
         * repeated calls replace the body rather than stack views, then makes the container
         * visible.
         */
        private void updateContentView() {
            contentLayout.removeAllViews();
            contentLayout.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentLayout.setVisibility(View.VISIBLE);
        }

        public Builder setLeftButton(int resId, DialogInterface.OnClickListener listener) {
            this.leftButtonText = (String) context.getText(resId);
            this.leftListener = listener;
            return this;
        }

        public Builder setLeftButton(String leftButtonText, DialogInterface.OnClickListener listener) {
            this.leftButtonText = leftButtonText;
            this.leftListener = listener;
            return this;
        }

        /**
         * 创建对话框
         */
        public CaptureDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // 实例化我们自定义的CaptureDialog对象，并给定style
            dialog = new CaptureDialog(context, R.style.AKDialogTheme);
            // Touches outside the window do not close the dialog, while the back key can still
            // cancel it because no key listener is installed here.
            dialog.setCanceledOnTouchOutside(false);
            View layout = inflater.inflate(R.layout.ak_capture_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            leftText = layout.findViewById(R.id.dialog_left_text);
            leftLayout =  layout.findViewById(R.id.dialog_left_layout);
            contentLayout = layout.findViewById(R.id.dialog_content);
            divider = layout.findViewById(R.id.div);

            // Only DEFAULT_TYPE fills the body; for any other contentType the content container
            // keeps what the layout file gives it.
            if (contentType == DEFAULT_TYPE) {
                contentView = View.inflate(context, R.layout.ak_dialog_content_default, null);
                // The image and text views exist only inside the default content layout, so it
                // must be attached first for layout.findViewById to find them below.
                updateContentView();
                contentImage = layout.findViewById(R.id.dialog_content_img);
                // If setImageResource was never called, imageResId is zero and
                // setBackgroundResource(0) removes the background.
                contentImage.setBackgroundResource(imageResId);
                contentMessage = layout.findViewById(R.id.dialog_content_message);
                contentSubMessage = layout.findViewById(R.id.dialog_content_sub_message);
                contentSubMessage.setText(subMessage);
                contentMessage.setText(message);
            }

            // 设置左边按钮
            if (leftButtonText != null) {
                leftText.setText(leftButtonText);
                // When text is given without a listener the button is shown but taps on it are not
                // handled.
                if (leftListener != null) {
                    leftLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The listener receives the dialog and BUTTON_NEGATIVE; nothing here
                            // dismisses the dialog, so the listener must do that if it should
                            // close.
                            leftListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            } else {
                // Without button text the divider goes away together with the button area.
                divider.setVisibility(View.GONE);
                leftLayout.setVisibility(View.GONE);
            }

            // 调整对话框大小
            WindowManager windowManager = dialog.getWindow().getWindowManager();
            Display disPlay = windowManager.getDefaultDisplay();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // The width is three quarters of the default display width, truncated to an int: a
            // 1080 px display gives 810 px; the height is left as the window attributes already
            // hold it.
            lp.width = (int) (disPlay.getWidth() * 0.75);
            dialog.getWindow().setAttributes(lp);
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
