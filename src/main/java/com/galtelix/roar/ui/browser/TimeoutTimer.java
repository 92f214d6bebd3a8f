/*
 * Counts down the given time in one-second ticks and, when it runs out, calls a listener held only
 * weakly, so a listener already collected gets no call.
 */
package com.galtelix.roar.ui.browser;

import android.os.CountDownTimer;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class TimeoutTimer extends CountDownTimer {

    private static final long TICK_INTERVAL = TimeUnit.SECONDS.toMillis(1);
    private WeakReference<TimeoutListener> listenerRef;

    public TimeoutTimer(long millisInFuture, TimeoutListener listener) {
        super(millisInFuture, TICK_INTERVAL);
        this.listenerRef = new WeakReference<>(listener);

    }

    @Override
    public void onFinish() {
        TimeoutListener listener = listenerRef.get();
        if (listener != null) {
            listener.timeout();
        }
        // Dropped after firing, so this timer no longer refers to the listener.
        this.listenerRef = null;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    public interface TimeoutListener {

        void timeout();
    }
}
