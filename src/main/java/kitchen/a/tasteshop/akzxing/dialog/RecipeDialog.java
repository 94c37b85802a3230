/*
 * Shows a recipe image, the recipe name and a user name in a dialog, with an optional left action
 * button and an optional right button. The Builder only records strings and listeners. create
 * inflates the layout, starts the image load through AkGlide, fills the texts, wires the buttons
 * and sizes the window. Values set after create do not reach the built dialog, and dismiss
 * requires create to have run.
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
import kitchen.tasteshop.utils.AkGlide;

public class RecipeDialog extends Dialog {

    public RecipeDialog(Context context, int theme) {
        super(context, theme);
    }

    public RecipeDialog(Context context) {
        super(context);
    }


    public static class Builder {
        TextView leftText;
        TextView recipeNameView;
        TextView userNameView;
        ImageView recipeImage;
        LinearLayout leftLayout;
        RelativeLayout rightLayout;
        RecipeDialog dialog;
        String recipeName;
        String imageUrl;
        String userName;

        private Context context;
        private DialogInterface.OnClickListener leftListener;
        private DialogInterface.OnClickListener rightListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * left button click listener
         */
        public Builder setLeftListener(DialogInterface.OnClickListener listener) {
            this.leftListener = listener;
            return this;
        }

        public Builder setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder setRecipeName(String recipeName) {
            this.recipeName = recipeName;
            return this;
        }

        /**
         * dismiss dialog
         */
        public void dismiss() {
            // dialog is assigned only in create, so calling this before create throws
            // NullPointerException.
            dialog.dismiss();
        }

        public Builder setRightListener(DialogInterface.OnClickListener listener) {
            this.rightListener = listener;
            return this;
        }

        /**
         * 创建对话框
         */
        public RecipeDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // 实例化我们自定义的RecipeDialog对象，并给定style
            dialog = new RecipeDialog(context, R.style.AKScanDialogTheme);
            // An outside touch does not close the dialog; with no key listener installed, the back
            // key can still cancel it.
            dialog.setCanceledOnTouchOutside(false);
            View layout = inflater.inflate(R.layout.ak_recipe_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            leftText = layout.findViewById(R.id.dialog_left_text);
            leftLayout = layout.findViewById(R.id.dialog_left_layout);
            rightLayout = layout.findViewById(R.id.dialog_right_layout);
            recipeImage = layout.findViewById(R.id.iv_recipe_img);
            userNameView = layout.findViewById(R.id.tv_user_name);
            recipeNameView = layout.findViewById(R.id.tv_recipe_name);

            AkGlide.INSTANCE.loadImage(context, imageUrl, recipeImage);
            userNameView.setText(userName);
            recipeNameView.setText(recipeName);

            // 设置左边按钮
            if (leftListener != null) {
                leftText.setText(R.string.dialog_recharge_btn3);
                leftLayout.setOnClickListener(this::onLeftClick);
            }
            // The right listener gets BUTTON_NEGATIVE while the left gets BUTTON_POSITIVE, so one
            // callback can tell the buttons apart by its which argument; neither click dismisses
            // the dialog here.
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
         * This handler is registered only when leftListener is non-null, so the call cannot meet a
         * null listener.
         */
        private void onLeftClick(View v) {
            leftListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }
    }
}
