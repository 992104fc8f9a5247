// Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener.
package com.google.android.gms.tasks;

/**
 * Called once a task has completed.
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
