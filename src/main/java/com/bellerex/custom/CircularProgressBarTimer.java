package com.bellerex.custom;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.bellerex.R;

/**
 * Ring that fills to a percentage, with a minutes:seconds readout, an hours field when hours is
 * set, and a text label below.
 */
public class CircularProgressBarTimer extends View {
    // Final values
    private static final float TXT_DIGITS_MULTI = 1.5f;
    /**
     * Divisors of the view's side: at a 600 px side, digits are 150 px, labels 66 px after integer
     * division, and the bottom label 50 px.
     */
    private static final int TXT_BIG_DIGITS_DIV = 4;
    private static final int TXT_SMALL_DIGIT_DIV = 9;
    private static final int TXT_LABEL_WINKS_DIV = 12;

    // Declarations
    private float progress = 0;
    /**
     * Field initializers run before the constructor body, so these dimensions are only defaults
     * that init can replace with XML attributes.
     */
    private float strokeWidth = getResources().getDimension(R.dimen.cpb_stroke_width);
    private float backgroundStrokeWidth = getResources().getDimension(R.dimen.cpb_background_stroke_width);
    private int foregroundColor = 0xFF000000;
    private int backgroundColor = 0xFF888888;
    private int textColor = 0xFF888888;
    /**
     * Canvas angles start at 3 o'clock and run clockwise, so -90 starts the arc at 12 o'clock.
     */
    private int startAngle = -90;

    // Timer constants
    private static final String ZERO = "00";

    // Timer variables
    private String hours = null;
    private String minutes = ZERO;
    private String seconds = ZERO;

    // Timer listener
    private OnTimerListener timerListener;

    // Handler
    private Handler handler, uiHandler;

    // Timer UI
    private Paint backgroundPaint;
    private Paint foregroundPaint;
    private TextPaint digitPaint;
    private TextPaint labelPaint;
    private TextPaint textPaint;

    // Draw variables
    private RectF rectF;
    private Rect rect;
    private float textDigitWidth;
    private float textSpaceWidth;
    private float textWidth;
    private float hourLabelWidth;
    private float secLabelWidth;
    private float minLabelWidth;
    private String hoursLabel;
    private String minLabel;
    private String secLabel;
    private String textLabel;
    private int textHeight;
    private CountDownRunnable runnable;

    /**
     * The constructor for the CircularProgressBarTimer
     *
     * @param context
     * @param attrs
     */
    public CircularProgressBarTimer(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);

        // Init handlers
        initHandlers();

        // Runnable
        initRunnable();

        // Labels
        initLabels();
    }

    private void init(Context context, AttributeSet attrs) {
        // Initialize values
        this.hours = null;
        this.minutes = ZERO;
        this.seconds = ZERO;
        this.rectF = new RectF();
        this.rect = new Rect();

        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CircularProgressBar,
                0, 0
        );

        try {
            progress = typedArray.getFloat(R.styleable.CircularProgressBar_cpb_progress, progress);
            strokeWidth = typedArray.getDimension(R.styleable.CircularProgressBar_cpb_strokeWidth, strokeWidth);
            backgroundStrokeWidth = typedArray.getDimension(R.styleable.CircularProgressBar_cpb_backgroundStrokeWidth, backgroundStrokeWidth);
            foregroundColor = typedArray.getInt(R.styleable.CircularProgressBar_cpb_foregroundColor, foregroundColor);
            backgroundColor = typedArray.getInt(R.styleable.CircularProgressBar_cpb_backgroundColor, backgroundColor);
            textColor = typedArray.getInt(R.styleable.CircularProgressBar_cpb_textColor, textColor);
        } finally {
            // Recycling in finally releases the TypedArray even when a read throws.
            typedArray.recycle();
        }


        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(backgroundStrokeWidth);

        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundPaint.setColor(foregroundColor);
        foregroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setStrokeWidth(strokeWidth);

        digitPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        digitPaint.setColor(textColor);
        digitPaint.density = getResources().getDisplayMetrics().density;
        digitPaint.setStyle(Paint.Style.FILL);

        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(textColor);
        labelPaint.density = getResources().getDisplayMetrics().density;
        labelPaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.density = getResources().getDisplayMetrics().density;
        textPaint.setStyle(Paint.Style.FILL);

        // createFromAsset throws if the font file is missing from assets, so construction fails
        // without it.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_light.ttf");
        digitPaint.setTypeface(tf);
        labelPaint.setTypeface(tf);
        textPaint.setTypeface(tf);
    }

    /**
     * Init all handlers
     */
    private void initHandlers() {
        handler = new Handler(Looper.myLooper());
        // setProgressStatus posts through this handler, so progress updates always run on the main
        // thread.
        uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Init progress bar runnable
     */
    private void initRunnable() {
        runnable = new CountDownRunnable();
    }

    /**
     * Init labels
     */
    private void initLabels() {
        textLabel = getResources().getString(R.string.timer_label);
        hoursLabel = getResources().getString(R.string.timer_hours);
        minLabel = getResources().getString(R.string.timer_min);
        secLabel = getResources().getString(R.string.timer_sec);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // An inflated view starts as a full ring.
        setProgress(100);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the background.
        canvas.drawOval(rectF, backgroundPaint);

        // Draw the arc of the progress bar
        final float angle = (360 * progress / 100);
        // The sweep is a percentage of a full turn: progress 25 gives 90 degrees, a quarter ring
        // clockwise from the top.
        canvas.drawArc(rectF, startAngle, angle, false, foregroundPaint);

        // Draw the text digits
        if (hours != null) {
            // Draw 6 digits
            draw6DigitsText(canvas);
        } else {
            // Draw 4 digits
            draw4DigitsText(canvas);
        }

        // Draw the winks text
        canvas.drawText(textLabel,
                rectF.centerX() - (textWidth / 2f),
                rectF.centerY() + (TXT_DIGITS_MULTI * textHeight),
                textPaint
        );
    }

    /**
     * Draws the text with 6 digits
     * @param canvas
     */
    private void draw6DigitsText(Canvas canvas) {
        // Draw the hours
        float currentWidth = rectF.left + (2.5f * textSpaceWidth);
        canvas.drawText(hours, currentWidth, rectF.centerY() + (textHeight / 2f), digitPaint);

        // Draw the hours label
        currentWidth +=  2f * textDigitWidth;
        canvas.drawText(hoursLabel, currentWidth, rectF.centerY() + (textHeight / 2f), labelPaint);

        // Draw the minutes
        currentWidth += hourLabelWidth + textSpaceWidth;
        canvas.drawText(minutes, currentWidth, rectF.centerY() + (textHeight / 2f), digitPaint);

        // Draw the minutes label
        currentWidth += 2f * textDigitWidth;
        canvas.drawText(minLabel, currentWidth, rectF.centerY() + (textHeight / 2f), labelPaint);

        // Draw the seconds
        currentWidth += minLabelWidth + textSpaceWidth;
        canvas.drawText(seconds, currentWidth, rectF.centerY() + (textHeight / 2f), digitPaint) ;

        // Draw the seconds label
        currentWidth += 2f * textDigitWidth;
        canvas.drawText(secLabel, currentWidth, rectF.centerY() + (textHeight / 2f), labelPaint) ;
    }

    /**
     * Draws the text with 4 digits
     * @param canvas
     */
    private void draw4DigitsText(Canvas canvas) {
        // Draw the minutes
        float currentWidth = rectF.centerX() - (2f * textDigitWidth) - minLabelWidth - (textSpaceWidth / 2f);
        canvas.drawText(minutes, currentWidth, rectF.centerY() + (textHeight / 2f), digitPaint);

        // Draw the minutes label
        currentWidth = rectF.centerX() - minLabelWidth - (textSpaceWidth / 2f);
        canvas.drawText(minLabel, currentWidth, rectF.centerY() + (textHeight / 2f), labelPaint);

        // Draw the seconds
        currentWidth = rectF.centerX() + (textSpaceWidth / 2f);
        canvas.drawText(seconds, currentWidth, rectF.centerY() + (textHeight / 2f), digitPaint) ;

        // Draw the seconds label
        currentWidth = rectF.centerX() + (2f * textDigitWidth) + (textSpaceWidth / 2f);
        canvas.drawText(secLabel, currentWidth, rectF.centerY() + (textHeight / 2f), labelPaint) ;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The view is square, with the side set by the smaller measured dimension.
        final int min = Math.min(width, height);
        setMeasuredDimension(min, min);
        // Calculate the stroke width between the two (Progress - Background).
        final float highStroke = strokeWidth > backgroundStrokeWidth ? strokeWidth : backgroundStrokeWidth;
        // Calculate the bounds of the big circle.
        rectF.set(0f + (highStroke / 2f), 0f + (highStroke / 2f), min - (highStroke / 2f), min - (highStroke / 2f));

        // Text sizes
        if (hours == null) {
            digitPaint.setTextSize(min / TXT_BIG_DIGITS_DIV);
        } else {
            // Six digits use a smaller size (side / 6) than four digits (side / 4), so the longer
            // row fits the ring.
            digitPaint.setTextSize(min / 6);
        }
        labelPaint.setTextSize(min / TXT_SMALL_DIGIT_DIV);
        textPaint.setTextSize(min / TXT_LABEL_WINKS_DIV);

        // Calculate the text width & height
        digitPaint.getTextBounds("0", 0, "0".length(), rect);
        // Every digit is laid out as wide as "4".
        textDigitWidth = digitPaint.measureText("4");
        textSpaceWidth = labelPaint.measureText(" ");
        hourLabelWidth = labelPaint.measureText(hoursLabel);
        minLabelWidth = labelPaint.measureText(minLabel);
        secLabelWidth = labelPaint.measureText(secLabel);
        textWidth = textPaint.measureText(textLabel);
        textHeight = rect.height();
    }


    /**
     * Get the progress of the CircularProgressBarTimer.
     */
    public float getProgress() {
        return progress;
    }

    /**
     * Set the progress to a specific value, capped at 100.
     */
    public void setProgress(float progress) {
        // Values above 100, and NaN, become 100; there is no lower bound.
        this.progress = !(progress <= 100) ? 100 : progress;
        invalidate();
    }

    /**
     * Get the progress bar width.
     */
    public float getProgressBarWidth() {
        return strokeWidth;
    }

    /**
     * Set the progress bar width.
     *
     * @param progressBarWidth
     */
    public void setProgressBarWidth(float progressBarWidth) {
        this.strokeWidth = progressBarWidth;
        this.foregroundPaint.setStrokeWidth(progressBarWidth);
        // Stroke width feeds the oval inset computed in onMeasure, so a new layout pass is needed,
        // not just a redraw.
        requestLayout();
        invalidate();
    }

    /**
     * Get the background progress bar width.
     */
    public float getBackgroundProgressBarWidth() {
        return backgroundStrokeWidth;
    }

    /**
     * Set the background progress bar width.
     *
     * @param backgroundProgressBarWidth
     */
    public void setBackgroundProgressBarWidth(float backgroundProgressBarWidth) {
        this.backgroundStrokeWidth = backgroundProgressBarWidth;
        this.backgroundPaint.setStrokeWidth(backgroundProgressBarWidth);
        requestLayout();
        invalidate();
    }

    /**
     * Get the foreground color.
     */
    public int getForegroundColor() {
        return foregroundColor;
    }

    /**
     * Set the foreground color
     *
     * @param foregroundColor
     */
    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
        this.foregroundPaint.setColor(foregroundColor);
        invalidate();
        requestLayout();
    }

    /**
     * Get the background color
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Set the background color
     *
     * @param backgroundColor
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.backgroundPaint.setColor(backgroundColor);
        invalidate();
        requestLayout();
    }


    /**
     * Set the progress with an animation.
     * Note that the {@link ObjectAnimator} Class automatically set the progress
     * so don't call the {@link CircularProgressBarTimer#setProgress(float)} directly within this method.
     *
     * @param progress The progress it should animate to it.
     */
    public void setProgressWithAnimation(float progress) {
        setProgressWithAnimation(progress, 1500);
    }


    /**
     * Set the progress with an animation.
     * Note that the {@link ObjectAnimator} Class automatically set the progress
     * so don't call the {@link CircularProgressBarTimer#setProgress(float)} directly within this method.
     *
     * @param progress The progress it should animate to it.
     * @param duration The length of animation.
     */
    public void setProgressWithAnimation(float progress, int duration) {
        // ObjectAnimator finds setProgress and getProgress by the name "progress"; renaming either
        // breaks the animation. Earlier animators are not cancelled.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "progress", progress);
        objectAnimator.setDuration(duration);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        objectAnimator.start();
    }

    /**
     * Set the progress on the UI thread
     *
     * @param remainingTime The progress to set
     */
    private void setProgressStatus(final float remainingTime) {
        // One runnable is shared, so if several posts are pending, each applies the latest value.
        runnable.progress = remainingTime;
        uiHandler.post(runnable);
    }

    /**
     * Set on timer listener that controls the state of timer
     *
     * @param timerListener The listener interface
     */
    public void setOnTimerListener(OnTimerListener timerListener) {
        this.timerListener = timerListener;
    }

    public interface OnTimerListener {
    }

    /**
     * Count down runnable to set progress status on ui thread
     */
    private class CountDownRunnable implements Runnable {
        private float progress;
        @Override
        public void run() {
            setProgress(progress);
        }
    }
}
