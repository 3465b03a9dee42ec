package com.sydelix.lcm.http.callback;

import com.sydelix.lcm.http.IHttpCallBack;

import java.io.File;

/**
 * Download answer: onStart with the total size (-1 when the server does not tell it), onProgress in
 * percent, then onSuccess with the written file.
 */
public abstract class FileCallBack implements IHttpCallBack {

    public abstract void onStart(long totalSize);

    public abstract void onProgress(int progress);

    public abstract void onSuccess(File file);

    @Override
    public void onSuccess(String filePath) {
        onSuccess(new File(filePath));
    }
}
