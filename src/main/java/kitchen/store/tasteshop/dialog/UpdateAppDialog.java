/*
 * Builds a message dialog with up to two buttons, each shown only when its listener is set.
 * Builder setters store labels, listeners and the message, taking either a string or a string
 * resource id. create(boolean) then inflates the layout and fills it. It also sizes the window to
 * 75% of the display and, when asked, blocks the back key.
 */
package kitchen.store.tasteshop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kitchen.a.tasteshop.R;

/**
 * 更新dialog
 */
public class UpdateAppDialog extends Dialog {

    public UpdateAppDialog(Context context, int theme) {
        super(context, theme);
    }

    public UpdateAppDialog(Context context) {
        super(context);
    }

    /**
     * Helper class for creating a custom dialog
     */
    public static class Builder {

        /**
         * Read only by create(), so setters called after it have no effect on the built dialog.
         */
        String message;
        UpdateAppDialog dialog;
        LinearLayout leftBtn;
        RelativeLayout rightBtn;
        TextView rightBtnText, leftBtnText;
        TextView messageText;

        private Context context;
        private String leftBtnLabel;
        private String rightBtnLabel;
        private OnClickListener leftBtnOnclick;
        private OnClickListener rightBtnOnclick;
        /**
         * Consumes back-key events with repeat count 0; installed only by create(true).
         */
        private OnKeyListener keyCancelListener = new OnKeyListener() {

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
         * Label and listener are always set together; a label without a listener is never shown.
         */
        public Builder setLeftButton(int text, OnClickListener listener) {
            // getString gives the text without styling, also for a styled string resource.
            // setRightButton(int) and setMessage(int) read theirs the same way.
            this.leftBtnLabel = context.getString(text);
            this.leftBtnOnclick = listener;
            return this;
        }

        public Builder setLeftButton(String text, OnClickListener listener) {
            this.leftBtnLabel = text;
            this.leftBtnOnclick = listener;
            return this;
        }

        public Builder setRightButton(int text, OnClickListener listener) {
            this.rightBtnLabel = context.getString(text);
            this.rightBtnOnclick = listener;
            return this;
        }

        public Builder setRightButton(String text, OnClickListener listener) {
            this.rightBtnLabel = text;
            this.rightBtnOnclick = listener;
            return this;
        }

        public Builder setMessage(int message) {
            this.message = context.getString(message);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * The null check lets dismiss() be called before create() with no effect.
         */
        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        /**
         * False before create() as well as after dismissal.
         */
        public boolean isShowing() {
            if (dialog != null) {
                return dialog.isShowing();
            }
            return false;
        }


        /**
         * Create the custom dialog
         */
        public UpdateAppDialog create(boolean isKeyListener) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            dialog = new UpdateAppDialog(context, R.style.AKDialogTheme);
            dialog.setCanceledOnTouchOutside(false);
            View layout = inflater.inflate(R.layout.ak_update_app_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            rightBtn = layout.findViewById(R.id.dialog_right_layout);
            leftBtnText = layout.findViewById(R.id.dialog_left_text);
            leftBtn = layout.findViewById(R.id.dialog_left_layout);
            rightBtnText = layout.findViewById(R.id.dialog_right_text);
            messageText = layout.findViewById(R.id.tv_message);
            messageText.setText(message);
            // At most four lines are shown; ScrollingMovementMethod lets a longer message scroll
            // inside them.
            messageText.setMaxLines(4);
            messageText.setMovementMethod(ScrollingMovementMethod.getInstance());

            if (leftBtnOnclick != null) {
                // A listener given with a null label shows an empty text.
                leftBtnText.setText(leftBtnLabel);
                leftBtn.setOnClickListener(v -> onLeftClick(v));
            } else {
                leftBtn.setVisibility(View.GONE);
            }

            if (rightBtnOnclick != null) {
                rightBtnText.setText(rightBtnLabel);
                rightBtn.setOnClickListener(v -> onRightClick(v));
            } else {
                rightBtn.setVisibility(View.GONE);
            }

            Display display = dialog.getWindow().getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // 75% of the display width, for example 810 px on 1080 px.
            params.width = (int) (display.getWidth() * 0.75);
            dialog.getWindow().setAttributes(params);

            dialog.setContentView(layout);
            // With false, back cancels the dialog as usual; outside touches stay disabled either
            // way.
            if (isKeyListener) {
                dialog.setOnKeyListener(keyCancelListener);
            }

            return dialog;
        }

        private void onLeftClick(View v) {
            // Left reports BUTTON_POSITIVE and right BUTTON_NEGATIVE, so a shared listener can
            // tell them apart by its which argument.
            leftBtnOnclick.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }

        private void onRightClick(View v) {
            rightBtnOnclick.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
    }
}
