/*
 * Base for work started by a broadcast that keeps the broadcast open while the work runs. It holds
 * the context and intent, runs the subclass body on a new thread, and builds package-scoped action
 * names.
 */
package com.galtelix.roar.geo.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Locale;

public abstract class GeoBroadcastTask
{
	private Context context;
	private Intent intent;

	public GeoBroadcastTask(Context ctx, Intent intent)
	{
		this.context = ctx;
		this.intent = intent;
	}

	protected final Context getContext()
	{
		return this.context;
	}

	protected final Intent getIntent()
	{
		return this.intent;
	}

	protected abstract void run();

	/**
	 * run executes on a fresh thread, so it may block, and finish is called only after run
	 * returns.
	 */
	public final void execute(final BroadcastReceiver.PendingResult pendingResult)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				GeoBroadcastTask.this.run();
				pendingResult.finish();
			}
		}).start();
	}

	public static final String buildActionName(Context ctx, String actionName)
	{
		// Prefixes the app package, giving "<package>.ACTION_X" for an action named ACTION_X.
		return String.format(Locale.US, "%s.%s", ctx.getPackageName(), actionName);
	}
}
