package io.jalvato.internal.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs SDK work on one background thread, in the order it was handed in.
 */
public class JalvaToExecutor {
    private static final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();
    private static Handler handler;

    public static void runSerialTask(Runnable task) {
        serialExecutor.execute(task);
    }

    /**
     * The delay is kept by the main looper; the task then runs on the serial thread.
     */
    public static synchronized void runAfterTime(long delayMillis, final Runnable task) {
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runSerialTask(task);
            }
        }, delayMillis);
    }
}
