/*
 * Queues download requests delivered as start intents and runs them one at a time, each on its own
 * DownloaderThread. onStartCommand builds a task from the URL and path extras, appends it to a
 * shared queue and posts DOWNLOAD_NEXT_WORK to a background HandlerThread. That thread starts the
 * head of the queue only when no download thread is alive. Download threads report back through
 * activityHandler, which drives the notification and the LCMUpdater progress listener. On
 * completion or error it stops the task's start ID, clears the current thread and asks for the
 * next task, while shared preferences record a failed download's URL and path so a later request
 * for the same URL can resume it.
 */
package com.sydelix.lcm.sdk.update;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.common.PreferencesUtils;
import com.sydelix.lcm.sdk.LCMError;

import java.io.File;
import java.util.LinkedList;

public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getSimpleName();

    public static final String KEY_DOWNLOAD_URL = "KeyDownloadURL";
    public static final String KEY_DOWNLOAD_PATH = "KeyDownloadPATH";

    public static final String KEY_TASK_ID = "key_id";
    /* message definitions sent to activity */
    public static final int MESSAGE_CONNECTING_STARTED = 1000;
    public static final int MESSAGE_DOWNLOAD_STARTED = 1001;
    public static final int MESSAGE_UPDATE_PROGRESS = 1002;
    public static final int MESSAGE_ENCOUNTERED_ERROR = 1003;

    /* message definitions sent to service */
    public static final int DOWNLOAD_NEXT_WORK = 967;

    private Looper mServiceLooper;
    /**
     * Created with no Looper argument, so it binds to the thread that constructs the service, the
     * main thread; every DownloaderThread report is therefore handled there rather than on the
     * HandlerThread.
     */
    public Handler activityHandler = new ActivityHandler();
    private ServiceHandler mServiceHandler;
    private PreferencesUtils pUtils;
    /**
     * The one download in progress, null between tasks; it is written from both the main thread
     * and the HandlerThread, hence volatile.
     */
    private volatile DownloaderThread downloaderThread;
    /**
     * Pending tasks in arrival order; added on the main thread and polled on the HandlerThread, so
     * each add and poll locks on the list itself.
     */
    private LinkedList<DownloaderThread> taskThreads;
    /**
     * Fetched from LCMUpdater on each start command and fetched again lazily whenever it is still
     * null when a report arrives.
     */
    private LCMUpdater.ProcessChangeListener mProcessChangeListener;


    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LCMLog.d(TAG, "handleMessage: " + (msg.what == DOWNLOAD_NEXT_WORK
                    ? "DOWNLOAD_NEXT_WORK" : msg.what));

            switch (msg.what) {
                case DOWNLOAD_NEXT_WORK:
                    // Only one download runs at a time: a request arriving while a thread is alive
                    // leaves its task queued until the finishing handler calls doNextTask. A
                    // thread that has ended but was never cleared no longer counts as running.
                    if (downloaderThread == null || !downloaderThread.isAlive()) {
                        synchronized (taskThreads) {
                            downloaderThread = taskThreads.poll();
                        }
                        if (downloaderThread != null) {
                            downloaderThread.start();
                        }
                    }
            }
        }
    }


    private final class ActivityHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_CONNECTING_STARTED:
                    if (msg.obj != null && msg.obj instanceof String) {
                        String downloadUrl = (String) msg.obj;
                        LCMLog.d(TAG, "MESSAGE_CONNECTING_STARTED. downloadUrl: "
                                + downloadUrl);
                    }
                    break;
                case MESSAGE_DOWNLOAD_STARTED:
                    // obj: fullPath, arg1: currentSizeInKB, arg2: totalSizeInKB
                    // Fired when the actual download starts
                    if (msg.obj != null && msg.obj instanceof String) {
                        int currentSizeInKB = msg.arg1;
                        int totalSizeInKB = msg.arg2;
                        String fullPath = (String) msg.obj;
                        LCMLog.d(TAG, "MESSAGE_DOWNLOAD_STARTED. currentSizeInKB: "
                                + currentSizeInKB + ", totalSizeInKB: " + totalSizeInKB
                                + ", fullPath: " + fullPath);

                        // Shows the download notification when a transfer, fresh or resumed,
                        // begins; the progress updates below reuse the same notification ID.
                        NotificationHelper.getIntance(DownloadService.this).showNotification(NotificationHelper.NOTIFICATION_ID);


                        if (mProcessChangeListener == null) {
                            mProcessChangeListener = LCMUpdater.getProcessChangeListener();
                        }
                        if (mProcessChangeListener != null) {
                            // The listener takes the total first and the current size second, both
                            // in KB; a resumed download starts from a nonzero current size.
                            mProcessChangeListener.onProcessChange(totalSizeInKB, currentSizeInKB);
                        }
                    }
                    break;
                case MESSAGE_UPDATE_PROGRESS:
                    int downloadSize = msg.arg1;
                    int totalSize = msg.arg2;
                    String fullPath = (String) msg.obj;
                    LCMLog.d(TAG, "MESSAGE_UPDATE_PROGRESS. downloadSize: " + downloadSize
                            + "; totalSize: " + totalSize + "; fullPath: " + fullPath);

                    NotificationHelper.getIntance(DownloadService.this).updateProcess(
                            NotificationHelper.NOTIFICATION_ID, downloadSize, totalSize);
                    // Sizes here are whole KB. The thread sends an equal pair only in its final
                    // message, when the byte count reaches the content length, so this test marks
                    // completion; for example 10000 bytes arrive as 9 of 9.
                    if (totalSize != 0 && downloadSize == totalSize) {
                        NotificationHelper.getIntance(DownloadService.this).cancel(NotificationHelper.NOTIFICATION_ID);
                        if (downloaderThread != null) {
                            LCMLog.d(TAG, "downloaderThread exists. Stop downloaderThread!");
                            // Interrupts the download thread so its read loop stops; by this point
                            // the whole file has been written.
                            downloaderThread.stopRequest();
                        }
                    }

                    if (mProcessChangeListener == null) {
                        mProcessChangeListener = LCMUpdater.getProcessChangeListener();
                    }
                    if (mProcessChangeListener != null) {
                        mProcessChangeListener.onProcessChange(totalSize, downloadSize);
                    } else {
                        LCMLog.e(TAG, "mProcessChangeListener is null,can not continue getProcessChange from download service.");
                    }

                    // Fired after the download has been completed and emit Download-Complete.
                    if (totalSize != 0 && downloadSize == totalSize) {
                        LCMLog.d(TAG, "Download complete. downloadSize: "
                                + downloadSize + "; totalSize: " + totalSize
                                + "; fullPath: " + fullPath);

                        // Clears the saved failed-download record only if it belongs to the URL
                        // that just finished, leaving another URL's record intact.
                        if (pUtils.getUnfinishedTaskFlag() && pUtils.getUTaskUrl().equals(downloaderThread.getDownloadUrl())) {
                            pUtils.setUnfinishedTaskFlag(false);
                        }

                        // stopSelf(int) stops the service only if this task's start ID is the
                        // latest one received, so a later queued request keeps the service
                        // running.
                        stopSelf(downloaderThread.threadID);
                        downloaderThread = null;
                        // Clearing the field first lets DOWNLOAD_NEXT_WORK start the next queued
                        // task; with an empty queue nothing is posted.
                        doNextTask();
                    }
                    break;
                case MESSAGE_ENCOUNTERED_ERROR:
                    String errorMessage = "MESSAGE_ENCOUNTERED_ERROR.";
                    if (msg.obj != null && msg.obj instanceof String) {
                        errorMessage += " errorMsg: " + (String) msg.obj;
                    }
                    LCMLog.e(TAG, errorMessage);
                    if (mProcessChangeListener == null) {
                        mProcessChangeListener = LCMUpdater.getProcessChangeListener();
                    }
                    if (mProcessChangeListener != null) {
                        mProcessChangeListener.onError(new LCMError(LCMError.ErrorType.UPDATE_DOWNLOAD_ERROR));
                    } else {
                        LCMLog.e(TAG, "mProcessChangeListener is null,can not continue getProcessChange from download service.");
                    }

                    // Records the failed task's URL and save path so that a later request for the
                    // same URL keeps the partial file and resumes from its length instead of
                    // deleting it.
                    pUtils.setUnfinishedTaskFlag(true);
                    pUtils.setUTaskUrl(downloaderThread.getDownloadUrl());
                    pUtils.setUTaskSPath(downloaderThread.getSPath());

                    stopSelf(downloaderThread.threadID);
                    downloaderThread = null;
                    doNextTask();
                    break;
            }
        }
    }

    /**
     * Posts to the HandlerThread rather than starting the thread here, so the queue is always
     * polled on one thread; does nothing when the queue is empty.
     */
    private void doNextTask() {
        if (taskThreads.size() > 0) {
            mServiceHandler.sendEmptyMessage(DOWNLOAD_NEXT_WORK);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LCMLog.i(TAG, "onCreate");
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", 10);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        downloaderThread = null;
        taskThreads = new LinkedList<DownloaderThread>();
        pUtils = new PreferencesUtils(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LCMLog.i(TAG, "onStartCommand");
        mProcessChangeListener = LCMUpdater.getProcessChangeListener();
        if (intent == null) {
            // A null intent queues no task; the same redelivery mode is still requested.
            return START_REDELIVER_INTENT;
        }
        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = mServiceHandler.obtainMessage();
        // The start ID doubles as the task's threadID and is passed to stopSelf(int) when the task
        // ends.
        msg.arg1 = startId;
        msg.what = DOWNLOAD_NEXT_WORK;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            msg.setData(bundle);
            String url = msg.getData().getString(KEY_DOWNLOAD_URL);
            String path = msg.getData().getString(KEY_DOWNLOAD_PATH);

            // Missing URL or path extras reach DownloaderThread as null and become empty strings
            // there.
            DownloaderThread task = new DownloaderThread(msg.arg1,
                    activityHandler,
                    url,
                    path);
            synchronized (taskThreads) {
                taskThreads.add(task);
            }

            LCMLog.i(TAG, "New Task,Task url is " + url);
            LCMLog.i(TAG, "Add Task,Task size is " + taskThreads.size());


            // A new URL equal to the saved unfinished one keeps its partial file so the download
            // resumes; any other saved URL with a path has its partial file deleted and its record
            // erased before the new download starts.
            if (pUtils.getUTaskUrl() != null && url.equals(pUtils.getUTaskUrl())) {
                pUtils.setUnfinishedTaskFlag(false);
            } else if (pUtils.getUTaskUrl() != null && pUtils.getUTaskSPath() != null) {
                pUtils.setUnfinishedTaskFlag(false);
                File file = new File(pUtils.getUTaskSPath());
                file.delete();
                pUtils.setUTaskUrl(null);
                pUtils.setUTaskSPath(null);
            }
            // ServiceHandler acts only on msg.what, so this message just prompts a
            // DOWNLOAD_NEXT_WORK check, which starts this task only if nothing else is running.
            mServiceHandler.sendMessage(msg);
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the HandlerThread's loop; a running DownloaderThread is not stopped here.
        mServiceLooper.quit();
        LCMLog.i(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }


}
