/*
 * Runs a call on the caller's thread while one shared scheduler thread calls the target's
 * timeout() if the call outlasts the limit. execute arms a Guard before the call and dismisses it
 * in a finally block. If the guard has already fired, dismiss throws TimeoutException, which
 * replaces any result or exception from the call.
 */
package com.adobe.versioncue.internal.nativecomm;

import com.adobe.versioncue.nativecomm.NativeCommException;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class TimeOut {

    /**
     * timeout() runs on the scheduler thread while call() may still be running; nothing here
     * interrupts call(), so any unblocking is left to timeout().
     */
    public interface ITarget<V> {

        V call() throws NativeCommException;

        void timeout();
    }

    public static final class TimeoutException extends Exception {

        private static final long serialVersionUID = 3396522838876207957L;
    }

    /**
     * One daemon thread serves every timeout, so it never keeps the JVM alive, but a slow
     * timeout() delays any others that are due.
     */
    private static final ScheduledExecutorService SRV = Executors
            .newScheduledThreadPool(1, new ThreadFactory() {

                final ThreadFactory delegate = Executors.defaultThreadFactory();

                public Thread newThread(Runnable r) {
                    Thread t = this.delegate.newThread(r);
                    t.setDaemon(true);
                    return t;
                }
            });

    public static <V> V execute(ITarget<V> target, int timeout) throws TimeoutException,
            NativeCommException {
        Guard guard = new Guard(target, timeout);
        try {
            return target.call();
        } finally {
            guard.dismiss();
        }
    }

    private TimeOut() {
    }

    private static class Guard implements Runnable {

        private final ITarget<?> target;
        private Future<?> future;

        public Guard(ITarget<?> target, int timeout) {
            this.target = target;
            // A timeout of zero or less schedules nothing, so dismiss never throws and the call
            // can run for any length of time.
            if (timeout > 0) {
                this.future = TimeOut.SRV.schedule(this, timeout, TimeUnit.MILLISECONDS);
            }
        }

        public void run() {
            this.target.timeout();
        }

        // Cancelling fails when the scheduled timeout has already fired.
        public void dismiss() throws TimeoutException {
            // cancel(false) also fails once the task has started, so a timeout that fires just
            // before call() returns still turns a good result into TimeoutException.
            if (future != null && !this.future.cancel(false)) {
                throw new TimeoutException();
            }
        }
    }
}
