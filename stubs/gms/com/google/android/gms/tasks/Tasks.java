// Stand-in for Google Play services' com.google.android.gms.tasks.Tasks (no Google Play services
// here): makes a Task that has completed with the given result.
package com.google.android.gms.tasks;

public final class Tasks {
	private Tasks() {}

	public static <TResult> Task<TResult> forResult(TResult result) {
		return new Task<TResult>(result);
	}
}
