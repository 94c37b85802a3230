/*
 * A RelativeLayout that shows its background and children only inside a rounded rectangle or a
 * circle fitted within its padding, with an optional border. It also accepts only touches that
 * start inside that shape. onSizeChanged rebuilds clipPath and touchRegion from the new size and
 * padding, so both are empty until the first layout. draw clips the view's own drawing to the
 * path. dispatchDraw renders the children into an offscreen layer, then masks the layer with the
 * path using DST_IN. dispatchTouchEvent tests each press against touchRegion.
 */
package kitchen.tasteshop.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import kitchen.a.tasteshop.R;

/**
 * 圆角度的layout,同时支持圆形.<br>
 * 此控件支持边框<br>
 */

public class RCRelativeLayout extends RelativeLayout {

    private Paint paint;//画笔

    /**
     * 四个角的半径 , LT,RT,RB,LB
     */
    private float[] cornerRadii = new float[8];

    /**
     * 圆角的object
     */
    private Path clipPath;
    /**
     * When circular is set, cornerRadii is not used and the shape is a circle.
     */
    private boolean circular = false;
    private int circleOffset= 10;

    private int strokeColor;
    /**
     * strokeWidth is in pixels; 0 means no border is drawn.
     */
    private int strokeWidth;

    /**
     * 绘图的背景区域
     */
    private RectF layerBounds;

    public RCRelativeLayout(Context context) {
        this(context, null);
    }

    public RCRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RCRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RCRelativeLayout);
        circular = typedArray.getBoolean(R.styleable.RCRelativeLayout_round_as_circle, false);

        strokeColor = typedArray.getColor(R.styleable.RCRelativeLayout_stroke_color, Color.WHITE);
        strokeWidth = typedArray.getDimensionPixelSize(R.styleable.RCRelativeLayout_stroke_width, 0);

        // round_corner is the default for each corner that has no attribute of its own. For
        // example, round_corner 8px with top_left 16px gives the radii 16, 8, 8, 8.
        int radius = typedArray.getDimensionPixelSize(R.styleable.RCRelativeLayout_round_corner, 0);

        int leftTopRadius = typedArray.getDimensionPixelSize(R.styleable.RCRelativeLayout_round_corner_top_left, radius);
        int rightTopRadius = typedArray.getDimensionPixelSize(R.styleable.RCRelativeLayout_round_corner_top_right, radius);
        int leftBottomRadius = typedArray.getDimensionPixelSize(R.styleable.RCRelativeLayout_round_corner_bottom_left, radius);
        int rightBottomRadius = typedArray.getDimensionPixelSize(R.styleable.RCRelativeLayout_round_corner_bottom_right, radius);
        typedArray.recycle();//回收资源

        // Path.addRoundRect takes an x and y radius per corner in the order top-left, top-right,
        // bottom-right, bottom-left; here each corner uses equal x and y.
        cornerRadii[0] = cornerRadii[1] = leftTopRadius;
        cornerRadii[2] = cornerRadii[3] = rightTopRadius;
        cornerRadii[4] = cornerRadii[5] = rightBottomRadius;
        cornerRadii[6] = cornerRadii[7] = leftBottomRadius;

        clipPath = new Path();
        touchRegion = new Region();
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
    }

    /**
     * 不规则View的触摸判定范围
     */
    private Region touchRegion;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layerBounds = new RectF(0, 0, w, h);

        RectF contentRect = new RectF();
        contentRect.left = getPaddingLeft();
        contentRect.top = getPaddingTop();
        contentRect.right = w - getPaddingRight();
        contentRect.bottom = h - getPaddingBottom();

        clipPath.reset();
        if (circular) {
            // The radius is half the smaller content side. For example, content 200x120 gives 60.
            // The center comes from the full size in integer math, so a width of 201 puts the
            // center at x 100.
            float radius = contentRect.width() >= contentRect.height() ? contentRect.height() : contentRect.width();
            radius = radius / 2f;
            PointF center = new PointF(w / 2, h / 2);

            clipPath.addCircle(center.x, center.y, radius, Path.Direction.CW);
            clipPath.moveTo(-circleOffset, -circleOffset);
            clipPath.moveTo(w+circleOffset, h+circleOffset);
        } else {
            clipPath.addRoundRect(contentRect, cornerRadii, Path.Direction.CW);
        }

        // This region bounds touchRegion to the content rectangle, truncated to whole pixels.
        Region region = new Region((int) contentRect.left, (int) contentRect.top, (int) contentRect.right, (
                int) contentRect.bottom);

        touchRegion.setPath(clipPath, region);


    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        //1.绘制XFermode
        canvas.saveLayer(layerBounds, null, Canvas.ALL_SAVE_FLAG);

        super.dispatchDraw(canvas);

        if(strokeWidth > 0) {
            //设置边框
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));//擦出
            paint.setColor(Color.WHITE);
            // The stroke is centered on the path and the outer half is masked off later by DST_IN.
            // Doubling the width therefore leaves strokeWidth pixels inside the shape: strokeWidth
            // 4 is drawn 8 wide, with 4 kept.
            paint.setStrokeWidth(strokeWidth * 2);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(clipPath, paint);

            // The border color is painted over the cleared band, so a translucent strokeColor does
            // not mix with the children beneath it.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));//覆盖
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(clipPath, paint);
        }
        //设置圆角效果
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        //绘制的内容和掩层路径取交集
        canvas.drawPath(clipPath, paint);
        // restore composites the masked layer back onto the canvas.
        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas) {
        // dispatchDraw's layer holds only the children, so this clip is what confines the view's
        // own background to the shape.
        canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
            // Only a press must start inside the shape; the rest of its gesture always passes.
            if (ev.getActionMasked() != MotionEvent.ACTION_DOWN || touchRegion.contains((int) ev.getX(), (int) ev.getY())) {
                return super.dispatchTouchEvent(ev);
            } else {
                // Refusing the press drops the whole gesture for this view, so the parent can
                // offer it to other children.
                return false;
            }
    }
}
