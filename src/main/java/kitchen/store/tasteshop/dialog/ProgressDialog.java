/*
 * Builds a configurable dialog whose body is chosen by a content type, with up to two buttons.
 * Three body types are built: a default image with two texts, a circular progress body with one
 * text, and a download progress bar with a maximum and two texts. The Builder setters record
 * values. create(boolean) builds the dialog, keeps it for dismiss, isShowing and getDialog, and
 * decides whether the back key may cancel it. dismiss and isShowing check for a dialog that has
 * not been created yet.
 */
package kitchen.store.tasteshop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kitchen.a.tasteshop.R;
import kitchen.tasteshop.utils.RoundProgressBar;

/**
 * 进度条对话框
 */
public class ProgressDialog extends Dialog {

    /**
     * These are the values setContentType accepts. create builds a body only for TYPE_DEFAULT,
     * TYPE_CIRCULAR and TYPE_DOWNLOAD; the other values leave the content container as the layout
     * gives it.
     */
    public static final int TYPE_CIRCULAR = 1;
    public static final int TYPE_RESERVED_2 = 2;
    public static final int TYPE_RESERVED_3 = 3;
    public static final int TYPE_RESERVED_4 = 4;
    public static final int TYPE_DOWNLOAD = 5;
    /**
     * default type
     */
    public static final int TYPE_DEFAULT = 0;

    /**
     * 此处我们重载构造函数，且实现这个我们自己的构造函数就必须实现其父类的构造函数
     */
    public ProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public ProgressDialog(Context context) {
        super(context);
    }


    public static class Builder {
        TextView leftText;
        TextView rightText;
        TextView titleText;
        LinearLayout leftLayout;
        LinearLayout contentLayout;
        View bottomDivider;
        RelativeLayout rightLayout;
        RelativeLayout titleLayout;
        ImageView contentImage;
        TextView contentMessage;
        TextView contentSubMessage;
        RelativeLayout circularProgressLayout;
        ProgressBar progressBar;
        RoundProgressBar downloadProgressBar;
        /* 下载最大值 */
        int maxProgress;
        ProgressDialog dialog;

        /**
         * title and message are public and can be assigned directly as well as through the
         * setters. In the default and download bodies title goes into the main message view and
         * message into the sub-message view.
         */
        public String title;
        public String message;
        private String subtitle;

        private View contentView;
        private String leftButtonText;
        private String rightButtonText;
        private DialogInterface.OnClickListener leftListener;
        private DialogInterface.OnClickListener rightListener;

        private DialogInterface.OnClickListener cancelListener;

        private Context context;
        private int contentType;
        /**
         * Zero means no image, and create then hides the image view instead of setting a
         * background.
         */
        private int imageResId = 0;


        /**
         * Consumes back key events with a repeat count of zero, so the back key cannot cancel the
         * dialog while this listener is installed; other keys and repeated back events return
         * false.
         */
        private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { // 响应按钮事件
                    return true;
                }
                return false;
            }
        };

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int resId) {
            this.title = (String) context.getText(resId);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int resId) {
            this.message = (String) context.getText(resId);
            return this;
        }

        public void dismiss() {
            // Does nothing when create has not run yet.
            if (dialog != null)
                dialog.dismiss();
        }

        /**
         * Returns null until create runs; each call to create replaces it with a new dialog.
         */
        public ProgressDialog getDialog() {
            return dialog;
        }

        public boolean isShowing() {
            // Reports false before create has built a dialog.
            if (dialog != null)
                return dialog.isShowing();
            return false;
        }

        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            // Changing the type clears message, so setMessage must come after setContentType for
            // its text to survive: setMessage("a").setContentType(TYPE_DOWNLOAD) leaves message
            // empty.
            message = "";
            return this;
        }

        public Builder setSubMessage(int resId) {
            this.subtitle = (String) context.getText(resId);
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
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
         * Removes the container's children first, so the chosen body replaces what the layout
         * placed there rather than stacking onto it.
         */
        private void updateContentView() {
            contentLayout.removeAllViews();
            contentLayout.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentLayout.setVisibility(View.VISIBLE);
        }

        public Builder setLeftButton(int resId, DialogInterface.OnClickListener listener) {
            // getText returns a CharSequence; the cast to String assumes a plain text resource.
            this.leftButtonText = (String) context.getText(resId);
            this.leftListener = listener;
            return this;
        }

        public Builder setLeftButton(String leftButtonText, DialogInterface.OnClickListener listener) {
            this.leftButtonText = leftButtonText;
            this.leftListener = listener;
            return this;
        }

        public Builder setRightButton(int resId, DialogInterface.OnClickListener listener) {
            this.rightButtonText = (String) context.getText(resId);
            this.rightListener = listener;
            return this;
        }

        public Builder setRightButton(String rightButtonText, DialogInterface.OnClickListener listener) {
            this.rightButtonText = rightButtonText;
            this.rightListener = listener;
            return this;
        }

        /**
         * Used only by the TYPE_DOWNLOAD body, where create passes it to the progress bar's
         * setMax; it stays zero unless this is called.
         */
        public Builder setMaxProgress(int max) {
            this.maxProgress = max;
            return this;
        }

        /**
         * 创建对话框
         */
        public ProgressDialog create(boolean isCancelable) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // 实例化我们自定义的ProgressDialog对象，并给定style
            dialog = new ProgressDialog(context, R.style.AKDialogTheme);
            // An outside touch never closes the dialog; whether back can cancel it depends on
            // isCancelable below.
            dialog.setCanceledOnTouchOutside(false);
            View layout = inflater.inflate(R.layout.ak_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            leftText = layout.findViewById(R.id.dialog_left_text);
            leftLayout = layout.findViewById(R.id.dialog_left_layout);
            rightLayout = layout.findViewById(R.id.dialog_right_layout);
            rightText = layout.findViewById(R.id.dialog_right_text);
            contentLayout = layout.findViewById(R.id.dialog_content);
            bottomDivider = layout.findViewById(R.id.dialog_bottom_v);
            titleLayout = layout.findViewById(R.id.dialog_title_layout);
            titleText = layout.findViewById(R.id.dialog_title);

            // Each case first inflates its body and attaches it with updateContentView, and only
            // then looks up the child views through layout, because those views exist only inside
            // the attached body.
            switch (contentType) {
                case TYPE_DEFAULT:
                    contentView = View.inflate(context, R.layout.ak_dialog_content_default, null);
                    updateContentView();
                    contentImage = layout.findViewById(R.id.dialog_content_img);
                    // The image view is shown only for a non-zero imageResId; zero hides it so it
                    // takes no space.
                    if (imageResId != 0) {
                        contentImage.setVisibility(View.VISIBLE);
                        contentImage.setBackgroundResource(imageResId);
                    } else {
                        contentImage.setVisibility(View.GONE);
                    }
                    contentMessage = layout.findViewById(R.id.dialog_content_message);
                    contentSubMessage = layout.findViewById(R.id.dialog_content_sub_message);
                    contentSubMessage.setText(message);
                    contentMessage.setText(title);
                    break;
                case TYPE_CIRCULAR:
                    contentView = View.inflate(context, R.layout.ak_dialog_content_circular_progressbar, null);
                    updateContentView();
                    circularProgressLayout = layout.findViewById(R.id.dialog_content_circularprogressbar_layout);
                    contentMessage = layout.findViewById(R.id.dialog_content_message);
                    // The circular body shows only title; message is not displayed for this type.
                    contentMessage.setText(title);
                    break;
                case TYPE_DOWNLOAD:
                    contentView = View.inflate(context, R.layout.ak_dialog_download_progressbar, null);
                    updateContentView();
                    downloadProgressBar = layout.findViewById(R.id.rpb_download);
                    circularProgressLayout = layout.findViewById(R.id.dialog_content_circularprogressbar_layout);
                    contentMessage = layout.findViewById(R.id.dialog_content_message);
                    contentSubMessage = layout.findViewById(R.id.dialog_content_sub_message);
                    contentSubMessage.setText(message);
                    contentMessage.setText(title);
                    // With maxProgress still zero, the download bar gets a maximum of zero.
                    downloadProgressBar.setMax(maxProgress);
                    break;
            }

            // 设置左边按钮
            if (leftButtonText != null) {
                leftText.setText(leftButtonText);
                // Button text without a listener shows the button but leaves its taps unhandled.
                if (leftListener != null) {
                    leftLayout.setOnClickListener(this::onLeftClick);
                }
            } else {
                leftLayout.setVisibility(View.GONE);
            }
            // 设置右边按钮
            if (rightButtonText != null) {
                rightText.setText(rightButtonText);
                if (rightListener != null) {
                    rightLayout.setOnClickListener(this::onRightClick);
                }
            } else {
                rightLayout.setVisibility(View.GONE);
            }
            // The bottom divider is hidden only when both button texts are null; with either
            // button present it stays visible.
            if (rightButtonText == null && leftButtonText == null) {
                bottomDivider.setVisibility(View.GONE);
            }

            // 调整对话框大小
            WindowManager windowManager = dialog.getWindow().getWindowManager();
            Display disPlay = windowManager.getDefaultDisplay();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // The width is three quarters of the default display width, truncated: a 1080 px
            // display gives 810 px.
            lp.width = (int) (disPlay.getWidth() * 0.75);
            dialog.getWindow().setAttributes(lp);
            dialog.setContentView(layout);
            // Passing false installs keyListener, which consumes the back key, so back then does
            // not close the dialog. Passing true leaves back to cancel it.
            if (!isCancelable) {
                dialog.setOnKeyListener(keyListener);
            }
            return dialog;
        }

        /**
         * Registered only when leftListener is non-null; the left button reports BUTTON_POSITIVE
         * and the right one BUTTON_NEGATIVE, and neither handler dismisses the dialog.
         */
        private void onLeftClick(View v) {
            leftListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }

        private void onRightClick(View v) {
            rightListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
    }
}
