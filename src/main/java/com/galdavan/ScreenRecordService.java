/*
 * Records the device screen with microphone audio to an MP4 file, as a bound service that a Unity
 * player drives and reports back to. A caller binds through LocalBinder, passes the user's capture
 * consent to setProjectionResult, then calls startRecording and stopRecording. Starting prepares
 * the MediaRecorder, mirrors the screen onto its surface through a VirtualDisplay, and posts a
 * one-second tick to the main-thread handler. Each tick counts elapsed seconds and updates the
 * notifier, and it stops the recording when free storage falls below 4 MiB or the count reaches
 * 600. Stopping tears down the recorder, display and projection, then keeps or deletes the file.
 */
package com.galdavan;

import android.app.Service;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galdavan.config.ScreenConfig;
import com.galdavan.util.VideoFileUtil;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class ScreenRecordService extends Service implements Handler.Callback {

    private MediaRecorder mediaRecorder;

    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;

    /**
     * Set true only after a start completes and false on entry to a stop, so repeated start or
     * stop calls return false without touching the recorder.
     */
    private boolean recording;
    private Handler handler;

    private int resultCode;
    private Intent resultData;

    private int elapsedSeconds = 0; // max 600s
    private String outputPath;

    @Override
    public void onCreate() {
        super.onCreate();
        recording = false;
        mediaRecorder = new MediaRecorder();
        // Bound to the main looper, so the tick messages and the projection's onStop callback both
        // run on the main thread, one after another.
        handler = new Handler(Looper.getMainLooper(), this);
    }

    private void createVirtualDisplay() {
        // Android 14 (target 34) refuses capture without a callback; the system ending the projection stops the recording.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // stopRecording clears recording before it calls mediaProjection.stop(), so if
                // that stop triggers this callback the nested call returns false at once.
                stopRecording("");
            }
        }, handler);
        // 创建 VirtualDisplay，将地址指向之前建立的 MediaRecorder
        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen",
                ScreenConfig.getScreenWidth(),
                ScreenConfig.getScreenHeight(),
                ScreenConfig.getScreenDpi(),
                android.hardware.display.DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(),
                null,
                null);
    }

    private void prepareRecorder() {
        // A new output path is taken on every start, so each recording gets the file ScreenConfig
        // names at that moment.
        outputPath = ScreenConfig.getOutputPath();
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        // 设置输出格式
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // 设置输出文件位置
        mediaRecorder.setOutputFile(outputPath);
        // 设置分辨率
        mediaRecorder.setVideoSize(ScreenConfig.getScreenWidth(), ScreenConfig.getScreenHeight());
        // 设置编码格式
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        //设置音频编码
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // The video bit rate below is width times height times the configured factor, truncated to
        // int; a 1080 by 1920 screen with factor 3 gives 6,220,800 bps.
        Log.i("Unity", "CommonUtil.getBitRate() : " + ScreenConfig.getBitRate());
        Log.i("Unity", "CommonUtil.getFrameRate() : " + ScreenConfig.getFrameRate());
        Log.i("Unity", "CommonUtil.getScreenWidth() : " + ScreenConfig.getScreenWidth());
        Log.i("Unity", "CommonUtil.getScreenHeight() : " + ScreenConfig.getScreenHeight());
        // 设置想要的比特率(bps)。
        mediaRecorder.setVideoEncodingBitRate((int) (ScreenConfig.getScreenWidth() * ScreenConfig.getScreenHeight() * ScreenConfig.getBitRate()));
        // 设置要捕获的视频帧速率
        mediaRecorder.setVideoFrameRate(ScreenConfig.getFrameRate());
        // A failed prepare releases the recorder, so the next start builds a fresh one, and ends
        // this start before the display is made; ScreenRecordManager reports the failure.
        try {
            // prepare must succeed before createVirtualDisplay, because the recorder's input
            // surface is only valid once it is prepared.
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // ignored, so a restart comes back with no projection.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /**
     * The code and data are kept so that startRecording can request a new projection after a stop
     * has cleared the old one. This must run before startRecording, because it is the only place
     * projectionManager is assigned.
     */
    public void setProjectionResult(int resultCode, Intent resultData) {
        this.resultCode = resultCode;
        this.resultData = resultData;
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if (projectionManager != null) {
            mediaProjection = projectionManager.getMediaProjection(this.resultCode, this.resultData);
        }
    }

    public boolean isReady() {
        return mediaProjection != null && resultData != null;
    }

    public boolean startRecording() {
        if (recording) {
            return false;
        }
        // A stop leaves mediaProjection null, so a later start gets a new projection from the
        // consent result saved earlier.
        if (mediaProjection == null) {
            mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
        }
        prepareRecorder();
        createVirtualDisplay();
        mediaRecorder.start();
        RecordNotifier.notifyStart();
        // The first tick is posted after the recorder starts; handleMessage then posts each later
        // tick itself.
        handler.sendEmptyMessageDelayed(1800, 1000);
        recording = true;
        Log.i("Unity", "start screen record");
        UnityPlayer.UnitySendMessage("PlatformTool", "OnScreenRecordStart", "");
        return true;
    }

    public boolean stopRecording(String msg) {
        if (!recording) {
            return false;
        }
        // This is cleared before teardown, so a callback or tick that reaches here while the stop
        // is running returns false.
        recording = false;
        boolean stopped = true;
        try {
            mediaRecorder.stop();
            mediaRecorder.reset();
            // A reset recorder is dropped, and prepareRecorder creates a new one on the next
            // start.
            mediaRecorder = null;
            virtualDisplay.release();
            mediaProjection.stop();
        } catch (Exception e) {
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            virtualDisplay.release();
            mediaProjection.stop();
            stopped = false;
            Log.i("Unity", "screen record stop ..... exception : " + e.getMessage());
            // On this path Unity gets code 2, and the code 0 further down is skipped.
            UnityPlayer.UnitySendMessage("PlatformTool", "OnScreenRecordStop", "2");
        }
        mediaProjection = null;
        // Removing pending ticks keeps a queued message from counting time after the stop.
        handler.removeMessages(1800);
        RecordNotifier.notifyStop(msg);
        // recordings of two seconds or less, and those the recorder failed to finish, are discarded
        if (elapsedSeconds <= 2 || !stopped) {
            VideoFileUtil.deleteVideo(outputPath);
        } else {
            VideoFileUtil.saveVideo(this, outputPath, ScreenConfig.getScreenWidth(), ScreenConfig.getScreenHeight(), elapsedSeconds);
        }
        elapsedSeconds = 0;
        Log.i("Unity", "screen record stop .....");
        if (stopped) {
            UnityPlayer.UnitySendMessage("PlatformTool", "OnScreenRecordStop", "0");
        }
        return true;
    }

    public boolean isRecording() {
        return recording;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1800) {
            String msgStr = "";
            // 1048576 bytes is one MiB, so the check fails when less than 4 MiB is free, and the
            // recording stops with a low-storage message.
            if (VideoFileUtil.getAvailableSpace() / 1048576L < 4L) {
                msgStr = "存储空间不足";
            } else {
                elapsedSeconds++;
                int m = 0;
                int s = elapsedSeconds;
                if (elapsedSeconds >= 60) {
                    m = s / 60;
                    s = s % 60;
                }
                // For elapsedSeconds 75, m becomes 1 and s becomes 15, giving "01:15". For 9 it
                // gives "00:09".
                String sec = s < 10 ? "0" + s : s + "";
                String time = "0" + m + ":" + sec;
                RecordNotifier.notifyTime(time);
                // Below 600 the next tick is posted. At exactly 600 the loop ends with the
                // time-limit message. Any larger value returns without posting or stopping.
                if (elapsedSeconds < 600) {
                    handler.sendEmptyMessageDelayed(1800, 1000);
                    return true;
                } else if (elapsedSeconds == 600) {
                    msgStr = "录制已到限定时长";
                } else {
                    return true;
                }
            }
            // stopRecording already resets elapsedSeconds, so the reset on the next line matches
            // it.
            stopRecording(msgStr);
            elapsedSeconds = 0;
        }
        return true;
    }

    /**
     * Returns the running service itself, so bound callers in the same process call its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public ScreenRecordService getService() {
            return ScreenRecordService.this;
        }
    }

}
