/*
 * Shows a product dialog with an image, a name, a description and up to three buttons, each
 * present only when its listener is set. Builder stores the content and listeners. create()
 * inflates the layout, loads the image with Glide, fills the texts, wires the buttons and sizes
 * the window to 85% of the display. The buttons report BUTTON_POSITIVE, BUTTON_NEUTRAL and
 * BUTTON_NEGATIVE to their listeners.
 */
package kitchen.store.tasteshop.dialog;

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

import com.bumptech.glide.Glide;

import kitchen.a.tasteshop.R;

public class WareDialog extends Dialog {

	public WareDialog(Context context, int theme) {
		super(context, theme);
	}

	public WareDialog(Context context) {
		super(context);
	}

	public static class Builder {

		private Context context;

		WareDialog dialog;

		String leftButtonLabel, centerButtonLabel;

		LinearLayout leftLayout, centerLayout;
		RelativeLayout rightLayout;
		TextView leftButtonText, centerButtonText;

		// 商品区域
		RelativeLayout wareImageLayout;
		TextView wareName, wareDesc;
		ImageView wareImage;
		String wareNameText, wareDescText;
		int imageResId;
		String imageUrl;
		/**
		 * Stays 0 until setImage sets it; Glide gets it as both the placeholder and the error
		 * image.
		 */
		int placeholderRes = 0;

		private DialogInterface.OnClickListener leftListener;
		private DialogInterface.OnClickListener centerListener;
		private DialogInterface.OnClickListener rightListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setLeftButton(String leftButtonText, DialogInterface.OnClickListener listener) {
			this.leftListener = listener;
			this.leftButtonLabel = leftButtonText;
			return this;
		}

		public Builder setCenterButton(String centerButtonText, DialogInterface.OnClickListener listener) {
			this.centerListener = listener;
			this.centerButtonLabel = centerButtonText;
			return this;
		}

		/**
		 * The right button has no label setter; create() only wires or hides it.
		 */
		public Builder setRightButton(DialogInterface.OnClickListener listener) {
			this.rightListener = listener;
			return this;
		}

		/**
		 * Sets the URL and the resource shown while loading and on failure; create() reads both,
		 * so call this before it.
		 */
		public Builder setImage(String url, int res) {
			this.imageUrl = url;
			this.placeholderRes = res;
			return this;
		}

		/**
		 * Used only when no URL was set.
		 */
		public Builder setImageResId(int resId) {
			this.imageResId = resId;
			return this;
		}

		public Builder setWareName(String name) {
			this.wareNameText = name;
			return this;
		}

		public Builder setWareDesc(String desc) {
			this.wareDescText = desc;
			return this;
		}

		public void dismiss() {
			// dialog is null until create() runs.
			dialog.dismiss();
		}

		public void loadImage(Context context, String url, ImageView imageView) {
			// dontAnimate shows the result without a fade, and fitCenter scales it into the view
			// while keeping its aspect ratio.
			Glide.with(context).load(url).dontAnimate().placeholder(placeholderRes).fitCenter().error(placeholderRes).into(imageView);
		}

		/**
		 * Create the custom dialog
		 */
		public WareDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			dialog = new WareDialog(context, R.style.AKRechargeDialogTheme);
			// Outside touches do not close the dialog; no key listener is set, so back still
			// cancels it as Dialog does by default.
			dialog.setCanceledOnTouchOutside(false);
			View layout = inflater.inflate(R.layout.ak_ware_dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			leftButtonText = layout.findViewById(R.id.tv_left_btn);
			leftLayout = layout.findViewById(R.id.ll_left_btn);

			centerButtonText = layout.findViewById(R.id.tv_center_btn);
			centerLayout = layout.findViewById(R.id.ll_center_btn);

			rightLayout = layout.findViewById(R.id.rl_right_btn);

			wareImageLayout = layout.findViewById(R.id.rl_ware_img);
			wareImage = layout.findViewById(R.id.iv_ware_img);
			wareName = layout.findViewById(R.id.tv_ware_name);
			wareDesc = layout.findViewById(R.id.tv_ware_desc);

			// This runs even if setImage was never called, so imageUrl may be null here; an image
			// given by setImageResId then shows instead.
			loadImage(context, imageUrl, wareImage);
			if (imageUrl == null && imageResId != 0) {
				wareImage.setImageResource(imageResId);
			}
			// setText(null) shows an empty view, so an unset name or description leaves it blank.
			wareName.setText(wareNameText);
			wareDesc.setText(wareDescText);

			if (leftListener != null) {
				leftButtonText.setText(leftButtonLabel);
				leftLayout.setOnClickListener(v -> onLeftClick(v));
			} else {
				leftLayout.setVisibility(View.GONE);
			}

			if (centerListener != null) {
				centerButtonText.setText(centerButtonLabel);
				centerLayout.setOnClickListener(v -> onCenterClick(v));
			} else {
				centerLayout.setVisibility(View.GONE);
			}

			if (rightListener != null) {
				rightLayout.setOnClickListener(v -> onRightClick(v));
			} else {
				rightLayout.setVisibility(View.GONE);
			}

			Display display = dialog.getWindow().getWindowManager().getDefaultDisplay();
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			// 85% of the display width, for example 918 px on 1080 px.
			params.width = (int) (display.getWidth() * 0.85);
			dialog.getWindow().setAttributes(params);

			dialog.setContentView(layout);

			return dialog;
		}

		private void onLeftClick(View v) {
			leftListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
		}

		private void onCenterClick(View v) {
			// Center reports BUTTON_NEUTRAL, between left's POSITIVE and right's NEGATIVE.
			centerListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
		}

		private void onRightClick(View v) {
			rightListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
		}
	}
}
