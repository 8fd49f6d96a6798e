// Stand-in for Google Play services' com.google.android.gms.tasks.OnSuccessListener (no Google
// Play services here): told a Task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
	void onSuccess(TResult result);
}
