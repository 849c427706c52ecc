package com.jalbeza.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the audio downloads off the UI thread, one at a time. isDownloading is set while one runs
 * and paramMap names it ("bibleCode").
 */
public class TaskRunner {
    private static TaskRunner instance;
    public final AtomicBoolean isDownloading = new AtomicBoolean(false);
    public final Map<String, Object> paramMap = new HashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Callback<R> {
        void onComplete(R result);
    }

    public static TaskRunner getInstance() {
        if (instance == null) instance = new TaskRunner();
        return instance;
    }

    /** Runs the task in the background and hands its result (null when it throws) to the UI thread. */
    public <R> void executeAsync(Callable<R> callable, Callback<R> callback) {
        executor.execute(() -> {
            R result = null;
            try {
                result = callable.call();
            } catch (Exception e) {
                Log.e("jalbeza", "task", e);
            }
            R finalResult = result;
            handler.post(() -> callback.onComplete(finalResult));
        });
    }
}
