/*
 * Downloads one URL to one file path on its own thread, resuming from the bytes already on disk
 * and reporting to a Handler. It first connects only to read the content length and prepares the
 * directory and file. It then reconnects with a Range request starting at the file's current
 * length and streams the body into the file at that offset. Messages go to the handler in order:
 * connecting, started with sizes in KB, throttled progress and, on failure, an error, each tagged
 * with the task ID; general failures get up to three attempts, and stopRequest interrupts the read
 * loop.
 */
package com.sydelix.lcm.sdk.update;

import android.os.Handler;
import android.os.Message;

import com.sydelix.lcm.base.utils.LCMLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

// A thread for downloading the target file
public class DownloaderThread extends Thread {

    private static final String TAG = DownloaderThread.class.getSimpleName();
    /**
     * Static, so one value is shared by every instance; it is separate from Thread.isAlive(),
     * which DownloadService calls to decide whether a download is running.
     */
    public static boolean isAlive = false;
    private String downloadUrl;
    private String sPath;
    public int threadID = 0;
    private Handler mHandler;
    /**
     * Set only when run begins, so stopRequest before the thread starts clears the flag but
     * interrupts nothing.
     */
    private Thread runThread;

    private static final int DOWNLOAD_BUFFER_SIZE = 4096;

    public DownloaderThread(int id, Handler handler, String inUrl,
                            String savePath) {

        // A null URL or path becomes an empty string; an empty URL then fails in the URL
        // constructor with MalformedURLException.
        this.threadID = id;
        this.downloadUrl = "";
        this.sPath = "";
        if (inUrl != null) {
            this.downloadUrl = inUrl;
        }
        if (savePath != null) {
            this.sPath = savePath;
        }
        mHandler = handler;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getSPath() {
        return sPath;
    }

    /**
     * Creates the http connection, makes the file directories, creates the
     * local file and downloads the remainder of the file into it, reporting
     * progress and errors to the handler.
     */
    private void doDownload() {
        Message msg;

        LCMLog.i(TAG, "Thread start");

        LCMLog.d(TAG,
                "threadID: " + threadID + "\n" +
                        "downloadUrl: " + downloadUrl + "\n" +
                        "sPath: " + sPath);

        boolean dFlag = true;
        int downTimes = 0;
        URL url = null;
        InputStream inStream = null;
        HttpURLConnection connection = null;
        FileOutputStream fileStream = null;
        BufferedOutputStream outStream = null;
        RandomAccessFile randomAccessFile = null;
        boolean isGetFileStream = false;
        boolean isGetOutStream = false;

        // Message.obtain sets the handler as target; getData creates the bundle that carries the
        // task ID.
        msg = Message.obtain(mHandler,
                DownloadService.MESSAGE_CONNECTING_STARTED, 0, 0, downloadUrl);

        msg.getData().putInt(DownloadService.KEY_TASK_ID, threadID);
        mHandler.sendMessage(msg);

        // dFlag stays true only after a general exception, so the body runs at most three times.
        while (dFlag && downTimes < 3) {

            downTimes++;

            try {
                url = new URL(downloadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(30000);
                connection.setRequestMethod("GET");
                // This first connection serves only to learn the content length in bytes, which is
                // -1 when the server sends none; it is disconnected below.
                int fileSize = connection.getContentLength();
                // sPath is split at its last '/', e.g. /data/x/app.apk gives directory /data/x and
                // name app.apk; a path with no '/' makes substring throw, which the general catch
                // treats as a retryable failure.
                int position = sPath.lastIndexOf("/");
                String pathName = sPath.substring(0, position);
                String fileName = sPath.substring(position + 1);
                File filedir = new File(pathName);
                if (!filedir.exists()) {
                    LCMLog.d(TAG, "file directory does not exist, make it!");
                    filedir.mkdirs();
                }
                File file = new File(pathName, fileName);
                if (!file.exists()) {
                    LCMLog.d(TAG, "file does not exist, create it!");
                    file.createNewFile();
                }
                // Bytes already on disk from an earlier attempt or request; the Range request
                // starts here.
                long completeSize = file.length();

                connection.disconnect();
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(30000);
                connection.setRequestMethod("GET");
                // Downloading by range
                connection.setRequestProperty("Accept-Language", "zh-CN");
                connection.setRequestProperty("Referer", url.toString());
                connection.setRequestProperty("Charset", "UTF-8");
                connection.setRequestProperty("Connection", "Keep-Alive");
                // For example, 2048 bytes on disk and a length of 10000 give bytes=2048-10000.
                connection.setRequestProperty("RANGE", "bytes=" + completeSize
                        + "-" + fileSize);

                // The cast applies before the division, so 2048 bytes report as 2 KB.
                msg = Message.obtain(mHandler,
                        DownloadService.MESSAGE_DOWNLOAD_STARTED,
                        (int) completeSize / 1024,
                        fileSize / 1024, sPath);

                msg.getData().putInt(DownloadService.KEY_TASK_ID, threadID);
                mHandler.sendMessage(msg);

                // Downloading part

                randomAccessFile = new RandomAccessFile(file, "rwd");
                randomAccessFile.seek(completeSize);

                inStream = connection.getInputStream();
                // A server that ignores the Range header answers with the whole file instead of
                // 206, so the existing bytes are discarded and writing starts over from offset 0.
                if (completeSize > 0 && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    randomAccessFile.setLength(0);
                    randomAccessFile.seek(0);
                }

                byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
                int byteRead;
                // Read from disk after any truncation above, so a restarted download counts from
                // zero and a resumed one from the existing length.
                int downloadSize = (int) file.length();

                // 设置每隔多少秒更新一次进度条
                long currentTime = System.currentTimeMillis();
                final long UPDATE_PROGRESS_INTERVAL = 1000;
                long time;
                // Checked before each read; stopRequest interrupts this thread, ending the loop
                // without an error message.
                while (!this.isInterrupted() && (byteRead = inStream.read(data)) != -1) {
                    randomAccessFile.write(data, 0, byteRead);
                    downloadSize += byteRead;
                    int downloadKBSize = downloadSize / 1024;
                    time = System.currentTimeMillis();
                    // Progress goes out at most about once a second, and a timed message is
                    // skipped when its KB count equals the total KB. The message sent when the
                    // byte count reaches the content length is therefore the only one with equal
                    // KB values, e.g. 10000 bytes gives 9 of 9, which DownloadService treats as
                    // completion.
                    if ((time - currentTime > UPDATE_PROGRESS_INTERVAL && downloadKBSize != fileSize / 1024) || (downloadSize == fileSize)) {
                        currentTime = time;
                        msg = Message.obtain(
                                mHandler,
                                DownloadService.MESSAGE_UPDATE_PROGRESS,
                                downloadKBSize,
                                fileSize / 1024, file.getAbsolutePath()
                        );

                        msg.getData().putInt(DownloadService.KEY_TASK_ID, threadID);
                        mHandler.sendMessage(msg);
                    }
                }

                // Reached after a full read and after an interrupt alike, so neither leads to
                // another attempt.
                dFlag = false;

            } catch (MalformedURLException e) {
                String errMsg = "Error: Invalid URL!";
                LCMLog.e(TAG, errMsg, e);
                msg = Message.obtain(mHandler,
                        DownloadService.MESSAGE_ENCOUNTERED_ERROR,
                        0, 0, errMsg);
                msg.getData().putInt(DownloadService.KEY_TASK_ID, threadID);

                mHandler.sendMessage(msg);
                dFlag = false;
            } catch (FileNotFoundException e) {
                String errMsg = "Error: File not found!";
                LCMLog.e(TAG, errMsg, e);
                msg = Message.obtain(mHandler,
                        DownloadService.MESSAGE_ENCOUNTERED_ERROR,
                        0, 0, errMsg);
                msg.getData().putInt(DownloadService.KEY_TASK_ID, threadID);

                mHandler.sendMessage(msg);
                dFlag = false;
            } catch (Exception e) {
                String errMsg = "Error downloading file!";
                LCMLog.e(TAG, errMsg, e);
                // General failures are retried without a report; only the third failure sends an
                // error and ends the loop.
                if (downTimes >= 3) {
                    msg = Message.obtain(mHandler,
                            DownloadService.MESSAGE_ENCOUNTERED_ERROR,
                            0, 0, errMsg);
                    msg.getData().putInt(DownloadService.KEY_TASK_ID, threadID);
                    mHandler.sendMessage(msg);
                    dFlag = false;
                }
            } finally {

                // Runs after every attempt, so each retry opens a fresh connection and file
                // handle; a failure while closing is only logged.
                try {
                    if (isGetOutStream) {
                        outStream.close();
                    }
                    if (isGetFileStream) {
                        fileStream.close();
                    }
                    if (inStream != null) {
                        inStream.close();
                    }
                    if (randomAccessFile != null) {
                        randomAccessFile.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }

                } catch (IOException e) {
                    LCMLog.e(TAG, "Close failed!");
                }
            }
        }

    }

    @Override
    public void run() {
        // Runs on this thread itself, so runThread is this instance and stopRequest interrupts the
        // read loop in doDownload.
        isAlive = true;
        runThread = Thread.currentThread();
        doDownload();
    }

    public void stopRequest() {
        LCMLog.d(TAG, "stopRequest()");
        // Clears the static flag shared by all instances.
        isAlive = false;
        if (runThread != null) {
            runThread.interrupt();
        }
    }
}
