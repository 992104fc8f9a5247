// Stand-in for Google Play services' com.google.android.gms.tasks.Tasks: completed tasks only.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Makes tasks that are already complete; their listeners are posted to the main looper.
 */
public final class Tasks {

    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        return new Completed<>(result, null);
    }

    public static <T> Task<T> forException(Exception e) {
        return new Completed<>(null, e);
    }

    private static final class Completed<T> extends Task<T> {
        private final T result;
        private final Exception exception;

        Completed(T result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public boolean isSuccessful() {
            return exception == null;
        }

        @Override
        public T getResult() {
            if (exception != null) {
                // Play services throws RuntimeExecutionException, a RuntimeException subclass,
                // here; this stub throws a plain RuntimeException.
                throw new RuntimeException(exception);
            }
            return result;
        }

        @Override
        public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            return getResult();
        }

        @Override
        public Exception getException() {
            return exception;
        }

        @Override
        public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
            return this;
        }

        @Override
        public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
            // The activity is ignored here, unlike Play services, which drops the listener once
            // that activity stops.
            return addOnCompleteListener(listener);
        }
    }
}
