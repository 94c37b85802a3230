/*
 * A horizontal ProgressBar that ignores the progress it is given and instead runs an endless fill
 * animation. On construction and on every attach, it starts an AnimatorSet of two infinitely
 * repeating ObjectAnimators that drive secondaryProgress (decelerating) and progress
 * (accelerating) from 0 to 1000 together. The bar and secondary colors and the duration come from
 * styled attributes. The colors are painted into the layers of the platform horizontal progress
 * drawable. On detach the set is cancelled, and attaching again restarts it.
 */
package kitchen.tasteshop.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.ColorInt;

import kitchen.a.tasteshop.R;

public class MaterialProgressBar extends ProgressBar {


    /**
     * ObjectAnimator turns these names into calls to setProgress and setSecondaryProgress.
     */
    private static final String PROGRESS_PROPERTY = "progress";
    private static final String SECONDARY_PROGRESS_PROPERTY = "secondaryProgress";
    /**
     * setMax uses the same value as the animators' end value, so each cycle fills the bar exactly
     * once.
     */
    private static final int MAX_PROGRESS = 1000;
    /**
     * This field reads 0 until the constructor assigns it, and setIndeterminate uses that to do
     * nothing during the base constructor.
     */
    private final int animationDuration;
    private Animator animator = null;

    public MaterialProgressBar(final Context context) {
        this(context, null);
    }

    public MaterialProgressBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MaterialProgressBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialProgressBar, defStyle, 0);
        int primaryColor;
        int accentColor;
        try {
            // Without the attributes, both colors default to 0, which is fully transparent.
            primaryColor = a.getColor(R.styleable.MaterialProgressBar_barColor, 0);
            accentColor = a.getColor(R.styleable.MaterialProgressBar_secondaryColor, 0);
            // When no duration is given, the platform's medium animation time is used.
            animationDuration = a.getInteger(R.styleable.MaterialProgressBar_duration, context.getResources().getInteger(
                    android.R.integer.config_mediumAnimTime)
            );
        } finally {
            a.recycle();
        }

        setProgressDrawable(context.getResources().getDrawable(android.R.drawable.progress_horizontal));
        applyColors(primaryColor, accentColor);

        setMax(MAX_PROGRESS);
        // super.setIndeterminate(false) keeps the base bar in determinate mode so the animated
        // values get drawn; the overridden call on the next line then starts the loop.
        super.setIndeterminate(false);
        setIndeterminate(true);
    }

    private void applyColors(@ColorInt int primary, @ColorInt int accent) {
        LayerDrawable drawable = (LayerDrawable) getProgressDrawable();
        if (drawable != null) {
            // mutate keeps the layer swaps from changing the drawable's shared state used
            // elsewhere.
            drawable.mutate();
            // The background layer also takes the primary color, so the track and the bar share
            // one color and only the secondary layer differs.
            drawable.setDrawableByLayerId(android.R.id.background,
                    createShapeDrawable(primary));
            drawable.setDrawableByLayerId(android.R.id.progress,
                    createClipDrawable(primary));
            drawable.setDrawableByLayerId(android.R.id.secondaryProgress,
                    createClipDrawable(accent));
        }
    }

    private Drawable createClipDrawable(@ColorInt final int color) {
        final ShapeDrawable shape = createShapeDrawable(color);
        // The ProgressBar sets the clip level from progress, revealing that share of the shape
        // from the start edge.
        return new ClipDrawable(shape, Gravity.START, ClipDrawable.HORIZONTAL);
    }

    private ShapeDrawable createShapeDrawable(@ColorInt final int color) {
        final ShapeDrawable shape = new ShapeDrawable();
        setShapeColor(shape, color);
        return shape;
    }

    private void setShapeColor(final ShapeDrawable shape, final int color) {
        shape.getPaint().setColor(color);
    }

    @Override
    public synchronized void setIndeterminate(final boolean indeterminate) {
        // The base constructor calls this before animationDuration is read: nothing starts then.
        if (animationDuration == 0 || isAnimatorRunning()) {
            return;
        }
        // Whatever the argument, a bar that is not already animating starts a new loop here.
        animator = createAnimatorSet();
        animator.setTarget(this);
        animator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts again the loop that onDetachedFromWindow cancelled.
        setIndeterminate(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A cancelled animator no longer reports itself as started, so the next attach builds and
        // starts a fresh set.
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    private boolean isAnimatorRunning() {
        return animator != null && animator.isStarted();
    }

    private Animator createAnimatorSet() {
        final AnimatorSet animator = new AnimatorSet();
        animator.playTogether(createProgressAnimator(SECONDARY_PROGRESS_PROPERTY, new DecelerateInterpolator()),
                createProgressAnimator(PROGRESS_PROPERTY, new AccelerateInterpolator()));
        animator.setDuration(animationDuration);
        return animator;
    }

    @NonNull
    private ObjectAnimator createProgressAnimator(final String property, final Interpolator interpolator) {
        final ObjectAnimator animator = ObjectAnimator.ofInt(this, property, 0, MAX_PROGRESS);
        animator.setInterpolator(interpolator);
        animator.setDuration(animationDuration);
        // With RESTART and INFINITE, each cycle jumps back to 0 and fills again.
        animator.setRepeatMode(ObjectAnimator.RESTART);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        return animator;
    }
}
