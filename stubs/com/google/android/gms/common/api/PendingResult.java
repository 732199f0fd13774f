// Stand-in for Google Play services (com.google.android.gms.common.api): a result computed off the main thread and
// handed to the callback on the main thread; with a timeout, a result not there in time gives the timeout status.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    public interface Failure<R> {
        R create(Status status);
    }

    private final Callable<R> mWork;
    private final Failure<R> mFailure;
    private boolean mDelivered;

    public PendingResult(Callable<R> work, Failure<R> failure) {
        mWork = work;
        mFailure = failure;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        setResultCallback(callback, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * A second call runs the work again, but its callback never fires, unlike Play services, which
     * throws IllegalStateException once a result has been consumed.
     */
    public void setResultCallback(final ResultCallback<R> callback, long time, TimeUnit unit) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (time > 0) {
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deliver(callback, mFailure.create(new Status(15, "timeout")));
                }
            }, unit.toMillis(time));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                R result;
                try {
                    result = mWork.call();
                } catch (Exception e) {
                    result = mFailure.create(new Status(8, String.valueOf(e.getMessage())));
                }
                final R answer = result;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(callback, answer);
                    }
                });
            }
        }).start();
    }

    private void deliver(ResultCallback<R> callback, R result) {
        synchronized (this) {
            if (mDelivered) return;
            mDelivered = true;
        }
        callback.onResult(result);
    }
}
