/*
 * Stand-in for Google Play services tasks: only the members this project calls.
 * A Task is completed through its TaskCompletionSource.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {

	/** The listener runs on the executor once the task has succeeded (at once if it already has). */
	public abstract Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener);
}
