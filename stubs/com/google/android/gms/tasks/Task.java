// Stand-in for Google Play services' com.google.android.gms.tasks.Task: only the members the SDK calls.
package com.google.android.gms.tasks;

import android.app.Activity;

/**
 * The result of an asynchronous call. Listeners run on the main looper.
 */
public abstract class Task<T> {

    public abstract boolean isSuccessful();

    /** The result; throws a RuntimeException holding the failure when the task failed. */
    public abstract T getResult();

    /** The result; throws the failure itself when it is an X. */
    public abstract <X extends Throwable> T getResult(Class<X> exceptionType) throws X;

    public abstract Exception getException();

    public abstract Task<T> addOnCompleteListener(OnCompleteListener<T> listener);

    public abstract Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener);
}
