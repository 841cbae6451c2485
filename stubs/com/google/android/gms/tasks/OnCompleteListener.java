/* Stand-in for Google Play services Tasks (not the vendor's code), kept in stubs/. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
