/*
 * Runs network requests one at a time on a background thread owned by a started service and
 * broadcasts each result. enqueueAction wraps a BaseRequest in a Parcelable ActionRunner, puts it
 * in a start intent and returns an id; onStartCommand copies the intent extras into a Message for
 * the worker Handler, whose handleMessage unpacks the runner and runs it with the service as its
 * ActionResultCallback. The runner's onSuccess or onError then calls deliverResult, which fills
 * the runner's result intent and broadcasts it. The worker thread is made in the constructor and
 * rebuilt on ACTION_CANCEL.
 */
package com.uc.alchemy.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.galtelix.roar.network.model.Error;
import com.galtelix.roar.network.request.BaseRequest;
import com.galtelix.roar.network.request.RequestCallback;
import com.uc.alchemy.R;

/**
 * Service
 *
 * It accepts an action as an input and executes its
 * network request
 *
 */
public class NetworkIntentService extends Service implements ActionResultCallback {

    private static final String TAG = "NetworkIntentService";

    /**
     * Starting here means the thread and handler exist before onStartCommand, which posts to
     * mHandler on its first call.
     */
    public NetworkIntentService() {
        // Start looper upon instantiation
        startWorker();
    }

    public static long enqueueAction(Context context, BaseRequest action, boolean bringApplicationToForeground) {
        // The id is the elapsed-realtime clock in nanoseconds at enqueue time; it travels inside
        // the runner and returns as EXTRA_ACTION_ID_CODE, so a receiver can match a broadcast to
        // the call that returned this value.
        long id = SystemClock.elapsedRealtimeNanos();
        Intent intent = new Intent(context, NetworkIntentService.class);

        intent.setAction("ACTION_RUN");

        // The runner goes in as a Parcelable extra and may be rebuilt from a Parcel; its receiver
        // field is never written, so run sets it again.
        intent.putExtra("EXTRA_RUNNER", new ActionRunner(context, id, action));
        intent.putExtra("EXTRA_FOREGROUND", bringApplicationToForeground);

        // Start the service
        if(bringApplicationToForeground)
            ContextCompat.startForegroundService(context, intent);
        else
            context.startService(intent);

        return id;
    }

    /** Handler and looper */
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    private void startWorker() {
        // Start looper
        mHandlerThread = new HandlerThread(
                NetworkIntentService.class.getSimpleName() + "[" + SystemClock.elapsedRealtimeNanos() + "]");
        mHandlerThread.start();
        // Bound to the worker looper, so handleMessage runs off the main thread and queued
        // messages run one after another in the order sent.
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                ((ActionRunner) msg.getData().getParcelable("EXTRA_RUNNER"))
                        .run(getApplicationContext(), NetworkIntentService.this);
                // Leaves the foreground state entered in onStartCommand and removes its
                // notification; the service itself is not stopped here.
                if (msg.getData().getBoolean("EXTRA_FOREGROUND")) stopForeground(true);
            }
        };
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if ("ACTION_CANCEL".equals(intent.getAction())) {
                // Drop all pending work and restart the worker thread
                mHandler.removeCallbacksAndMessages(null);
                // Quitting ends the old looper without running its queued messages; a message
                // already inside handleMessage still finishes on the old thread and still delivers
                // its result.
                mHandlerThread.quit();
                // Replaces both mHandler and mHandlerThread, so later start commands post to the
                // new worker.
                startWorker();
            } else {
                // A start through startForegroundService must be followed by startForeground; the
                // worker leaves the foreground once the action has run.
                if (intent.getBooleanExtra("EXTRA_FOREGROUND", false)) {
                    startForeground(-1, new NotificationCompat.Builder(this, "geo_notification")
                            .setSmallIcon(R.drawable.combined_shape)
                            .setContentTitle(getString(R.string.app_name)).build());
                }
                // Enqueue work onto the worker thread
                Message msg = Message.obtain(mHandler);
                // The whole extras bundle becomes the message data, so handleMessage reads
                // EXTRA_RUNNER and EXTRA_FOREGROUND under the keys enqueueAction wrote.
                msg.setData(intent.getExtras());
                msg.sendToTarget();
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // its process is killed; work queued on the lost thread is not redone.
        return START_NOT_STICKY;
    }

    @Override
    public void deliverResult(Intent actionIntent, int resultCode,
                              long id, Parcelable result, boolean global) {

        // The extras go into the runner's own intent, whose action came from
        // BaseRequest.qualifyAction, so receivers filter on that action and tell calls apart by
        // the id.
        actionIntent.putExtra("EXTRA_ACTION_RESULT", result);
        actionIntent.putExtra("EXTRA_ACTION_RESULT_CODE", resultCode);
        actionIntent.putExtra("EXTRA_ACTION_ID_CODE", id);

        // When global is set the intent goes out as a system-wide broadcast; otherwise it goes
        // through the LocalBroadcastManager.
        if(global)
            getApplicationContext().sendBroadcast(actionIntent);
        else
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(actionIntent);

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        // Quitting the looper drops messages not yet handled, so actions still queued when the
        // service is destroyed never run.
        mHandlerThread.quit();

        super.onDestroy();
    }

    /** Actor for network operations */
    private static class ActionRunner implements android.os.Parcelable, RequestCallback {
        // Members
        private final BaseRequest action;
        private final long id;
        private final Intent resultIntent;

        /**
         * Left out of the parcel and null until run sets it; the request can only call back safely
         * after run has assigned it.
         */
        private ActionResultCallback receiver;

        // Implementation
        public ActionRunner(Context context, long id, BaseRequest action) {
            this.action = action;
            this.resultIntent = new Intent(BaseRequest.qualifyAction(context, this.action));
            this.id = id;
        }

        /**
         * Reads the fields in the order writeToParcel writes them: action, id, then resultIntent;
         * changing one order without the other breaks unparcelling.
         */
        protected ActionRunner(Parcel in) {
            action = in.readParcelable(BaseRequest.class.getClassLoader());
            id = in.readLong();
            resultIntent = in.readParcelable(Intent.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(action, flags);
            dest.writeLong(id);
            dest.writeParcelable(resultIntent, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ActionRunner> CREATOR = new Creator<ActionRunner>() {
            @Override
            public ActionRunner createFromParcel(Parcel in) {
                return new ActionRunner(in);
            }

            @Override
            public ActionRunner[] newArray(int size) {
                return new ActionRunner[size];
            }
        };

        @Override
        public void onError(Error e) {
            // The code is -1 for an error and 1 for success; action.broadcastsGlobally() is passed as the
            // global flag.
            receiver.deliverResult(resultIntent, -1, id, e, action.broadcastsGlobally());
        }

        @Override
        public void onSuccess(Parcelable data) {
            receiver.deliverResult(resultIntent, 1, id, data, action.broadcastsGlobally());
        }

        /** Executes the network call for this action and reports its result to the receiver */
        public void run(Context context, ActionResultCallback receiver) {
            // The receiver is set and the runner registered as the request's callback before
            // execute, so a callback made during execute already finds both.
            this.receiver = receiver;
            action.setCallback(this);
            action.execute(context);
        }

        @Override
        public String toString() {
            return "SimpleActionRunner{" +
                    "mAction=" + action +
                    ", mId=" + id +
                    ", mResultIntent=" + resultIntent +
                    ", mReceiver=" + receiver +
                    '}';
        }

    }
}
