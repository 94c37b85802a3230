/*
 * Shows an image and a message in a dialog that ignores outside touches and, on request, the back
 * key. The Builder records the message text and an image resource. create(boolean) builds and
 * sizes the dialog, and when given true it installs a key listener that consumes the back key.
 * dismiss is valid only after create.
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
import android.widget.TextView;

import kitchen.a.tasteshop.R;

public class CookingTipDialog extends Dialog {
    /*
     * 此处我们重载构造函数，且实现这个我们自己的构造函数就必须实现其父类的构造函数
     */
    public CookingTipDialog(Context context, int theme) {
        super(context, theme);
    }

    public CookingTipDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private Context context;
        /**
         * Consumes back key events whose repeat count is zero by returning true, which keeps the
         * back key from cancelling the dialog; every other key, and repeated back events, return
         * false and are handled normally.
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
        CookingTipDialog dialog;
        String message;
        TextView messageView;
        ImageView imageView;
        private int imageResId;

        /**
         * 以便用这个构造器设定相关属性
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 设置id显示内容
         */
        public Builder setMessage(int message) {
            // getText returns a CharSequence, and the cast to String assumes the resource holds
            // plain text.
            this.message = (String) context.getText(message);
            return this;
        }

        /**
         * 设置消息内容
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setImageResource(int imageResId) {
            this.imageResId = imageResId;
            return this;
        }

        public void dismiss() {
            // dialog is assigned in create, so calling this earlier throws NullPointerException.
            dialog.dismiss();
        }

        public CookingTipDialog create(boolean withKeyListener) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // 实例化我们自定义的CookingTipDialog对象，并给定style
            dialog = new CookingTipDialog(context,
                    R.style.AKRechargeDialogTheme);
            dialog.setCanceledOnTouchOutside(false);
            View layout = inflater.inflate(R.layout.ak_cooking_tip_dialog,
                    null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            messageView = layout.findViewById(R.id.tv_message);
            imageView = layout.findViewById(R.id.iv_img);
            // An imageResId left at zero makes setBackgroundResource remove the background.
            imageView.setBackgroundResource(imageResId);
            messageView.setText(message);
            // 调整对话框大小
            WindowManager windowManager = dialog.getWindow().getWindowManager();
            Display disPlay = windowManager.getDefaultDisplay();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // The width is three quarters of the default display width, truncated: a 1080 px
            // display gives 810 px.
            lp.width = (int) (disPlay.getWidth() * 0.75);
            dialog.getWindow().setAttributes(lp);
            dialog.setContentView(layout);
            // With false, no listener is set and the back key cancels the dialog as usual.
            if (withKeyListener) {
                dialog.setOnKeyListener(keyListener);
            }
            return dialog;
        }
    }
}
