/*
 * Wraps CountDownTimer as one shared countdown. isTick records whether the countdown is running,
 * and each tick and the finish are forwarded to an optional listener.
 */
package com.valrelia.client.app.utils;

import android.os.CountDownTimer;

public class TimerCount extends CountDownTimer {

    TimeListener listener;
    public boolean isTick;
    public String phoneNum;
    public static TimerCount timer;

    /**
     * The arguments are used only on first creation; later calls return the existing timer with
     * its original duration and interval.
     */
    public static TimerCount getInstance(long millisInFuture, long countDownInterval) {
        if (timer == null) {
            timer = new TimerCount(millisInFuture, countDownInterval);
        }
        return timer;
    }

    public void setListener(TimeListener listener) {
        this.listener = listener;
    }

    private TimerCount(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onFinish() {
        // Cleared here and set again by each tick, so it reads false after finishing until ticks
        // resume.
        isTick = false;
        if (listener != null) {
            listener.onFinish();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        isTick = true;
        if (listener != null) {
            listener.onTick(millisUntilFinished);
        }
    }

    public interface TimeListener {
        public void onFinish();

        public void onTick(long millisUntilFinished);
    }

}
