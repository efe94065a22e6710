/*
 * A TextView that shows the time left as mm:ss and passes each tick and the end to an optional
 * listener. setStartingMillis drives it: it cancels any running CountDownTimer, shows the new
 * start value at once, and unless that value is 0 or less starts a timer that ticks once a second.
 * When the timer ends it clears its own reference, shows 00:00 and calls onFinish.
 */
package com.bellerex.custom;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * A TextView that counts down from startingMillis to zero, showing mm:ss.
 */
public class CountDownTextView extends TextView {

    public interface TimerListener {
        void onTick(long millisUntilFinished);

        void onFinish();
    }

    /**
     * Tick interval in ms, so the text refreshes once a second.
     */
    private static final long TICK_MILLIS = 1000;

    private long startingMillis;
    private TimerListener timerListener;
    private CountDownTimer countDownTimer;

    public CountDownTextView(Context context) {
        super(context);
    }

    public CountDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountDownTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTimerListener(TimerListener timerListener) {
        this.timerListener = timerListener;
    }

    public long getStartingMillis() {
        return startingMillis;
    }

    /**
     * Replaces any running countdown with one from startingMillis. A value of 0 or less shows
     * 00:00 and starts nothing.
     */
    public void setStartingMillis(long startingMillis) {
        this.startingMillis = startingMillis;
        // Cancelled first so two timers never write over each other's text.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Shown before the timer starts, so the text is right at once rather than after the first
        // tick.
        showTime(startingMillis);
        if (startingMillis <= 0) {
            return;
        }
        countDownTimer = new CountDownTimer(startingMillis, TICK_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                showTime(millisUntilFinished);
                if (timerListener != null) {
                    timerListener.onTick(millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                // Marks that no countdown runs, so the next setStartingMillis has nothing to
                // cancel.
                countDownTimer = null;
                showTime(0);
                if (timerListener != null) {
                    timerListener.onFinish();
                }
            }
        };
        countDownTimer.start();
    }

    private void showTime(long millis) {
        // Whole seconds are rounded up, so the clock reads 00:00 only once the time is over.
        long seconds = millis > 0 ? (millis + 999) / 1000 : 0;
        // Minutes do not wrap into hours: 3,600,000 ms shows 60:00, and longer times widen the
        // minutes field.
        setText(String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
    }
}
