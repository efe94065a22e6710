/*
 * Stand-in for io.apptik.widget.MultiSlider (the library isn't served): a range slider drawn as a
 * track with round thumbs. Layout attributes (the app's res declares them): thumbNumber (default 2),
 * scaleMin (default 0), scaleMax (default 100). Thumbs start spread over the scale (first at
 * scaleMin, last at scaleMax) and never pass their neighbours. Setting a thumb's value, or dragging
 * the thumb nearest to the touch, changes its value and calls the OnThumbValueChangeListener.
 */
package io.apptik.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiSlider extends View {

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public class Thumb {
        private int value;

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            setThumbValue(this, value, false);
        }
    }

    private static final String[] ATTRIBUTE_NAMES = {"thumbNumber", "scaleMin", "scaleMax"};

    private final List<Thumb> thumbs = new ArrayList<>();
    private final float thumbRadius;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int scaleMin;
    private int scaleMax;
    private OnThumbValueChangeListener onThumbValueChangeListener;
    private Thumb draggedThumb;

    public MultiSlider(Context context) {
        this(context, null);
    }

    public MultiSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int[] values = {2, 0, 100};
        readAttributes(context, attrs, defStyleAttr, values);
        scaleMin = values[1];
        scaleMax = values[2];
        for (int i = 0; i < values[0]; i++) {
            Thumb thumb = new Thumb();
            thumb.value = values[0] == 1 ? scaleMin : scaleMin + (scaleMax - scaleMin) * i / (values[0] - 1);
            thumbs.add(thumb);
        }
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(2 * density);
        rangePaint.setColor(accentColor(context));
        rangePaint.setStrokeWidth(2 * density);
    }

    /** The integer attributes by name, as the app's resources declare them; values holds the defaults. */
    private static void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int[] values) {
        if (attrs == null) {
            return;
        }
        List<int[]> found = new ArrayList<>();
        for (int i = 0; i < ATTRIBUTE_NAMES.length; i++) {
            int id = context.getResources().getIdentifier(ATTRIBUTE_NAMES[i], "attr", context.getPackageName());
            if (id != 0) {
                found.add(new int[]{id, i});
            }
        }
        // obtainStyledAttributes wants the attribute ids in ascending order
        int[][] sorted = found.toArray(new int[0][]);
        Arrays.sort(sorted, (a, b) -> Integer.compare(a[0], b[0]));
        int[] ids = new int[sorted.length];
        for (int i = 0; i < sorted.length; i++) {
            ids[i] = sorted[i][0];
        }
        TypedArray array = context.obtainStyledAttributes(attrs, ids, defStyleAttr, 0);
        for (int i = 0; i < sorted.length; i++) {
            values[sorted[i][1]] = array.getInt(i, values[sorted[i][1]]);
        }
        array.recycle();
    }

    private static int accentColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return Color.DKGRAY;
    }

    public Thumb getThumb(int pos) {
        return thumbs.get(pos);
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        onThumbValueChangeListener = listener;
    }

    private void setThumbValue(Thumb thumb, int value, boolean fromUser) {
        int index = thumbs.indexOf(thumb);
        int lowest = index > 0 ? thumbs.get(index - 1).value : scaleMin;
        int highest = index < thumbs.size() - 1 ? thumbs.get(index + 1).value : scaleMax;
        int newValue = Math.max(lowest, Math.min(highest, value));
        if (fromUser && newValue == thumb.value) {
            return;
        }
        thumb.value = newValue;
        invalidate();
        if (onThumbValueChangeListener != null) {
            onThumbValueChangeListener.onValueChanged(this, thumb, index, newValue);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minWidth = (int) (8 * thumbRadius) + getPaddingLeft() + getPaddingRight();
        int height = (int) (4 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(minWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(trackStart(), centerY, trackStart() + trackWidth(), centerY, trackPaint);
        if (!thumbs.isEmpty()) {
            float rangeStart = thumbs.size() == 1 ? trackStart() : thumbX(thumbs.get(0));
            canvas.drawLine(rangeStart, centerY, thumbX(thumbs.get(thumbs.size() - 1)), centerY, rangePaint);
        }
        for (Thumb thumb : thumbs) {
            canvas.drawCircle(thumbX(thumb), centerY, thumbRadius, rangePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || thumbs.isEmpty()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedThumb = nearestThumb(x);
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                setThumbValue(draggedThumb, valueAt(x), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedThumb != null) {
                    setThumbValue(draggedThumb, valueAt(x), true);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (draggedThumb != null) {
                    setThumbValue(draggedThumb, valueAt(x), true);
                }
                draggedThumb = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                draggedThumb = null;
                return true;
            default:
                return true;
        }
    }

    private Thumb nearestThumb(float x) {
        Thumb nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        for (Thumb thumb : thumbs) {
            float distance = Math.abs(thumbX(thumb) - x);
            // of thumbs on one spot, the touch's side picks: left the first, right the last
            if (distance < nearestDistance || (distance == nearestDistance && x > thumbX(thumb))) {
                nearest = thumb;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private float trackStart() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackWidth() {
        return Math.max(0f, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius);
    }

    private float thumbX(Thumb thumb) {
        int range = scaleMax - scaleMin;
        return trackStart() + (range == 0 ? 0f : trackWidth() * (thumb.value - scaleMin) / range);
    }

    private int valueAt(float x) {
        float width = trackWidth();
        float fraction = width == 0f ? 0f : Math.max(0f, Math.min(1f, (x - trackStart()) / width));
        return scaleMin + Math.round(fraction * (scaleMax - scaleMin));
    }
}
