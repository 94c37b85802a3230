/*
 * Shows a voucher in a dialog: its amount in yuan with two decimals, a validity line, and a left
 * action button whose text, look and enabled state follow the voucher status, plus an optional
 * right button. The Builder stores the voucher, two listeners and an optional custom view. create
 * builds the view tree, fills it from the voucher, wires the listeners and sizes the window.
 * create dereferences the voucher, so setVoucher is required before create, and dismiss works only
 * after it.
 */
package kitchen.a.tasteshop.akzxing.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import kitchen.a.model.VoucherModel;
import kitchen.a.tasteshop.R;
import kitchen.tasteshop.utils.StringUtils;

public class RechargeDialog extends Dialog {

    public RechargeDialog(Context context, int theme) {
        super(context, theme);
    }

    public RechargeDialog(Context context) {
        super(context);
    }


    public static class Builder {
        TextView leftText;
        LinearLayout leftLayout;
        LinearLayout contentLayout;
        RelativeLayout rightLayout;
        RechargeDialog dialog;
        private View contentView;
        private Context context;

        /**
         * Both listeners are attached only inside create, so a listener set after create does not
         * reach an already built dialog.
         */
        private DialogInterface.OnClickListener leftListener;
        private DialogInterface.OnClickListener rightListener;
        TextView amountView;
        TextView timeView;
        TextView qxView;
        private VoucherModel voucher;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setVoucher(VoucherModel voucher) {
            this.voucher = voucher;
            return this;
        }

        /**
         * left button click listener
         */
        public Builder setLeftListener(DialogInterface.OnClickListener listener) {
            this.leftListener = listener;
            return this;
        }

        /**
         * dismiss dialog
         */
        public void dismiss() {
            // dialog is assigned in create, so calling this before create throws
            // NullPointerException.
            dialog.dismiss();
        }

        /**
         * add content custom view
         */
        public Builder setCustomView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * Clears the content container before adding contentView, so the custom view replaces what
         * the layout placed there; then makes the container visible.
         */
        private void updateContentView() {
            contentLayout.removeAllViews();
            contentLayout.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentLayout.setVisibility(View.VISIBLE);
        }

        public Builder setRightListener(DialogInterface.OnClickListener listener) {
            this.rightListener = listener;
            return this;
        }

        /**
         * 创建对话框
         */
        @SuppressLint("SetTextI18n")
        public RechargeDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // 实例化我们自定义的RechargeDialog对象，并给定style
            dialog = new RechargeDialog(context, R.style.AKScanDialogTheme);
            // An outside touch does not close the dialog; no key listener is set, so the back key
            // can still cancel it.
            dialog.setCanceledOnTouchOutside(false);
            View layout = inflater.inflate(R.layout.ak_recharge_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The amount below comes in cents and is split by integer division: 1205 gives 12 and
            // 5, and because 5 is under 10 a zero is padded in to show 12.05, while 1250 shows
            // 12.50.
            amountView = layout.findViewById(R.id.tv_amont);
            qxView = layout.findViewById(R.id.tv_qx);
            timeView = layout.findViewById(R.id.tv_time);
            leftText = layout.findViewById(R.id.dialog_left_text);
            leftLayout = layout.findViewById(R.id.dialog_left_layout);
            rightLayout = layout.findViewById(R.id.dialog_right_layout);
            contentLayout = layout.findViewById(R.id.dialog_content);
            // A view given by setCustomView takes the place of the voucher content.
            if (contentView != null) {
                updateContentView();
            }

            // 分转元，分数部分补足两位
            amountView.setText(voucher.getAmount() / 100 + "."
                    + (voucher.getAmount() % 100 < 10 ? "0" : "") + voucher.getAmount() % 100);
            // A positive valid_after switches the status label and shows a date range; otherwise a
            // fixed string replaces the dates. When valid_before is also positive, both formatted
            // dates appear joined by a dash, valid_before first; when it is not, a fixed string
            // takes the first position.
            if (voucher.getValid_after() > 0) {
                qxView.setText(context.getString(R.string.dialog_recharge_msg2));
                if (voucher.getValid_before() > 0) {
                    timeView.setText(StringUtils.INSTANCE.formatDate(voucher.getValid_before())
                            + "-" + StringUtils.INSTANCE.formatDate(voucher.getValid_after()));
                } else {
                    timeView.setText(context.getString(R.string.dialog_recharge_msg4)
                            + "-" + StringUtils.INSTANCE.formatDate(voucher.getValid_after()));
                }
            } else {
                timeView.setText(context.getString(R.string.dialog_recharge_msg3));
            }
            // Only statuses 0, 1 and 2 change the left button; any other value leaves it as the
            // layout defines it. Statuses 0 and 1 both disable it and apply the unclick drawable
            // and ak_color_80, and differ only in text. Status 2 enables it with the reload
            // background and ak_color_1a.
            switch (voucher.getStatus()) {
                case 0:
                    leftText.setText(context.getString(R.string.dialog_recharge_btn2));
                    // A disabled view does not handle clicks, so the left listener attached below
                    // does not fire for statuses 0 and 1.
                    leftLayout.setEnabled(false);
                    leftLayout.setBackground(context.getResources().getDrawable(R.drawable.shape_recharge_amount_unclick));
                    leftText.setTextColor(ContextCompat.getColor(context, R.color.ak_color_80));
                    break;
                case 1:
                    leftText.setText(context.getString(R.string.dialog_recharge_msg5));
                    leftLayout.setEnabled(false);
                    leftLayout.setBackground(context.getResources().getDrawable(R.drawable.shape_recharge_amount_unclick));
                    leftText.setTextColor(ContextCompat.getColor(context, R.color.ak_color_80));
                    break;
                case 2:
                    leftText.setText(context.getString(R.string.dialog_recharge_btn1));
                    leftLayout.setEnabled(true);
                    leftLayout.setBackgroundResource(R.drawable.shape_net_error_reload_bg);
                    leftText.setTextColor(ContextCompat.getColor(context, R.color.ak_color_1a));
                    break;
            }
            // 设置左边按钮
            if (leftListener != null) {
                // The left listener receives BUTTON_POSITIVE and the right one below receives
                // BUTTON_NEGATIVE, so a single listener can tell the two buttons apart; neither
                // click closes the dialog by itself.
                leftLayout.setOnClickListener(this::onLeftClick);
            }
            if (rightListener != null) {
                rightLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rightListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            }
            // 调整对话框大小
            WindowManager windowManager = dialog.getWindow().getWindowManager();
            Display disPlay = windowManager.getDefaultDisplay();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // The width is 85 percent of the default display width, truncated: a 1080 px display
            // gives 918 px.
            lp.width = (int) (disPlay.getWidth() * 0.85);
            dialog.getWindow().setAttributes(lp);
            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * This handler is registered only when leftListener is non-null, so it needs no null check
         * of its own.
         */
        private void onLeftClick(View v) {
            leftListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }
    }
}
