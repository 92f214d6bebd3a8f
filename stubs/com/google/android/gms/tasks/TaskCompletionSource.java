/*
 * Stand-in for Google Play services tasks: only the members this project calls.
 */
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Completes its task with a result; unlike the real Play services class, the stub lacks
 * setException and trySetResult, so the task can only succeed.
 */
public class TaskCompletionSource<TResult> {

	private final TaskImpl<TResult> task = new TaskImpl<>();

	public Task<TResult> getTask() {
		return task;
	}

	public void setResult(TResult result) {
		task.succeed(result);
	}

	private static final class TaskImpl<TResult> extends Task<TResult> {
		private final List<Runnable> pending = new ArrayList<>();
		private boolean complete;
		private TResult result;

		@Override
		public Task<TResult> addOnSuccessListener(final Executor executor, final OnSuccessListener<? super TResult> listener) {
			Runnable call = new Runnable() {
				@Override
				public void run() {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							listener.onSuccess(result);
						}
					});
				}
			};
			synchronized (this) {
				if (!complete) {
					pending.add(call);
					return this;
				}
			}
			call.run();
			return this;
		}

		void succeed(TResult value) {
			List<Runnable> calls;
			synchronized (this) {
				if (complete)
					throw new IllegalStateException("Task is already complete");
				result = value;
				complete = true;
				calls = new ArrayList<>(pending);
				pending.clear();
			}
			for (Runnable call : calls)
				call.run();
		}
	}
}
