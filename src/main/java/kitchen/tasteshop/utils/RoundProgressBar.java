/*
 * A view that draws a circular progress ring: a full circle in circleColor, an arc covering
 * progress out of max starting at startAngle, and optional centered text. Values come from styled
 * attributes, with max 100 and progress 100 by default. onDraw derives the center and radius from
 * the view width on each pass, so the circle sits at (width/2, width/2) and the view needs to be
 * at least as tall as it is wide. Only setProgress and setStatus request a redraw, and the other
 * setters take effect at the next draw. STROKE style draws an open arc plus text, while FILL draws
 * a filled wedge with no text.
 */
package kitchen.tasteshop.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RemoteViews;

import kitchen.a.tasteshop.R;

/**
 * 自定义圆形进度条
 */
@RemoteViews.RemoteView
public class RoundProgressBar extends View {
	Context context;
    private int progressColor;
    private int circleColor;
    private int textColor;//在progress中间的文字颜色
    
    private float textSize;
    private int maxProgress;
    
    /**
     * Canvas angles run clockwise from the 3 o'clock direction, so 270 starts the arc at the top.
     */
    private int startAngle=270;//起始角度
    
    private int progress;
    private String progressText;
    private float roundWidth;
    private boolean showText;

    private String status;

    //FILL 实构圆，STROKE,空心圆
    public static final int STYLE_STROKE =0;
    public static final int STYLE_FILL= 1;


    private boolean enabled= true;
    private int style;
    /**
     * One paint is shared by the ring, the text and the arc, so each step in onDraw sets color,
     * style and stroke width again before drawing.
     */
    private TextPaint textPaint = new TextPaint();

    public void setContext(Context context) {
        this.context = context;
    }

    public RoundProgressBar(Context context) {
    	 this(context, null);
        init();
    }
    
    public RoundProgressBar(Context context, AttributeSet attrs) {
    	 this(context, attrs, 0);
        init();
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);   
        TypedArray mTypedArray =context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
        //获取自定义属性和默认值 
        circleColor =mTypedArray.getColor(R.styleable.RoundProgressBar_circleColor, Color.argb(0,255,255,255));  
        progressColor =  mTypedArray.getColor(R.styleable.RoundProgressBar_progressColor, Color.argb(191,255,255,255));  
        textColor =  mTypedArray.getColor(R.styleable.RoundProgressBar_textColor, Color.GREEN);  
        // The fallback values of 15 and 5 are used as pixels, with no density scaling.
        textSize =  mTypedArray.getDimension(R.styleable.RoundProgressBar_textSize, 15);
        roundWidth =  mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
        maxProgress =  mTypedArray.getInteger(R.styleable.RoundProgressBar_android_max, 100);
        startAngle =  mTypedArray.getInteger(R.styleable.RoundProgressBar_startAngle, 270);
        progress =  mTypedArray.getInteger(R.styleable.RoundProgressBar_android_progress, 100);
        progressText = mTypedArray.getString(R.styleable.RoundProgressBar_android_text);
        showText =  mTypedArray.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
        style =  mTypedArray.getInt(R.styleable.RoundProgressBar_style, STYLE_STROKE);
        mTypedArray.recycle();
        init();
    }

	
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
        centerX = getWidth() / 2; 	//获取圆心的x坐标
    	// The radius is shrunk by half the stroke, so the ring's outer edge meets the view edge.
    	// For example, width 100 with roundWidth 10 gives centerX 50 and radius 45, and the stroke
    	// spans 40 to 50 from the center.
    	radius = (int) (centerX-roundWidth/2); //圆环的半径
        //画最外层的大圆环 
        textPaint.setColor(circleColor); //设置圆环的颜色
        textPaint.setStyle(Paint.Style.STROKE); //设置空心
        textPaint.setStrokeWidth(roundWidth); //设置圆环的宽度
        textPaint.setAntiAlias(true);  //消除锯齿 
        canvas.drawCircle(centerX, centerX, radius, textPaint); //画出圆环 

        /**
         * 画进度百分比
         */
        textPaint.setStrokeWidth(0);
        textPaint.setColor(textColor);

        textPaint.setTextSize(textSize);
        //画出进度百分比
        /**
         * 字的宽度，总体长度除以2，就是half of 字的长度，然后再用圆心点，进行–运算，从而把字放在中间
         * */
        if(!TextUtils.isEmpty(progressText)){
	        textWidth = textPaint.measureText(progressText);

            if (showText && style == STYLE_STROKE) {
                // The baseline drops by half the text size to center the text vertically; any
                // start angle other than 270 moves it up 10px more. For example, textSize 30 gives
                // an offset of 15, or 5.
                float margin = startAngle == 270 ? textSize / 2 :textSize / 2 - 10;
                canvas.drawText(progressText, centerX - textWidth / 2, centerX + margin, textPaint);
            }
        }

        //画圆弧 ，画圆环的进度 
        arcBounds = new RectF(centerX-radius, centerX-radius, centerX+ radius, centerX+ radius);
        textPaint.setStrokeWidth(roundWidth); //设置圆环的宽度 
        textPaint.setColor(progressColor);  //设置进度的颜色 

        switch (style) {
			case STYLE_FILL:
				textPaint.setStyle(Paint.Style.FILL_AND_STROKE);  //实心圆 
				// The sweep uses integer math: progress 37 of 100 gives 37*360/100 = 13320/100,
				// which truncates to 133 degrees. Useecenter true closes the wedge through the
				// center.
				if(progress !=0) canvas.drawArc(arcBounds, startAngle, progress*360/ maxProgress, true, textPaint);     //根据进度画圆弧 
				break;
				//圆弧
				case STYLE_STROKE:
					textPaint.setStyle(Paint.Style.STROKE);  
					// With max 0 there is no share to draw.
					if (maxProgress != 0) canvas.drawArc(arcBounds, startAngle, progress*360/ maxProgress, false, textPaint);
					break;
				default:
					break;
		}
        
    }
    
    int centerX;
	int radius;
	RectF arcBounds;
	float textWidth;
    public synchronized int getMax() {
        return maxProgress;
    }
    /**
     * setMax neither clamps the current progress nor redraws; the new max is used at the next
     * onDraw.
     */
    public synchronized void setMax(int max) {
        if(max < 0){
            throw new IllegalArgumentException("max not less than 0");
        }
        this.maxProgress = max;
    }
    
    public synchronized int getProgress() {
        return progress;
    }

	/**
	 * The text is not redrawn here; it appears at the next draw.
	 */
	public void setProgressText(String progressText) {
		this.progressText = progressText;
	}
	/**
     *  设置进度，此为线程安全控件，由于考虑多线的问题，需要同步
     */
    public synchronized void setProgress(int progress) {
        // Values above max are clamped to it; for example, with max 100, setProgress(150) stores
        // 100. postInvalidate lets this be called from a non-UI thread.
        if(progress < 0){
            throw new IllegalArgumentException("progress not less than 0");
        }
        if(progress > maxProgress){
            progress = maxProgress;
        }
        if(progress <= maxProgress){
            this.progress = progress;
            postInvalidate();
        }
        
    }
	public int getCricleColor() {
		return circleColor;
	}
	/**
	 * Like the other color and size setters below, this one does not request a redraw.
	 */
	public void setCricleColor(int cricleColor) {
		this.circleColor = cricleColor;
	}
	public int getCricleProgressColor() {
		return progressColor;
	}
	public void setCricleProgressColor(int cricleProgressColor) {
		this.progressColor = cricleProgressColor;
	}
	public int getTextColor() {
		return textColor;
	}
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
	public float getTextSize() {
		return textSize;
	}
	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}
	public float getRoundWidth() {
		return roundWidth;
	}
	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}

	public void setStatus(String status){
        // The redraw is only posted, so it runs after status has been assigned.
        postInvalidate();
	    this.status = status;
    }
    

    private void init(){
    	
    }
}
