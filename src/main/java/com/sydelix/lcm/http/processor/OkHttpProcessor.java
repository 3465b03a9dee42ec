/*
 * Sends GET, JSON POST, multipart upload and file download requests through one shared
 * OkHttpClient and reports each result to an IHttpCallBack. Every request is built by newRequest,
 * which adds the caller's headers and a Bearer token taken from Session according to the target
 * URL; GET and download also add params to the query string through withQuery. Asynchronous calls
 * read or stream the body on OkHttp's thread, then post onSuccess or onFailure through the
 * main-thread Handler. The blocking post instead returns the body or throws HttpError. A URL that
 * cannot be parsed is reported like a network failure, and logs show only the query-free form from
 * logUrl.
 */
package com.sydelix.lcm.http.processor;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sydelix.lcm.base.utils.LCMBaseApi;
import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.IHttpProcessor;
import com.sydelix.lcm.http.callback.FileCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.http.session.Session;
import com.sydelix.shieldsdk.http.utils.HttpLog;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * IHttpProcessor over OkHttp. Requests run on OkHttp's threads; every answer is delivered on the
 * main thread, because callers touch views.
 */
public class OkHttpProcessor implements IHttpProcessor {

    private static final String TAG = OkHttpProcessor.class.getSimpleName();
    /**
     * Media type of every body built by jsonBody.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client serves every call, so cancelAll through its dispatcher reaches all requests this
     * processor has started.
     */
    private final OkHttpClient mClient = new OkHttpClient();
    /**
     * Every callback is posted through this main-looper Handler, including failures that happen
     * before a request is sent.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void cancelAll() {
        // A cancelled call that was enqueued ends in its Callback's onFailure, so its caller still
        // gets onFailure on the main thread.
        mClient.dispatcher().cancelAll();
    }

    @Override
    public void get(String url, Map<String, Object> headers, Map<String, Object> params, IHttpCallBack callBack) {
        Request request;
        // HttpUrl.get in withQuery and Request.Builder.url throw IllegalArgumentException for an
        // unparsable URL. Catching it here turns the problem into an onFailure instead of an
        // exception thrown out of get.
        try {
            request = newRequest(withQuery(url, params), headers).get().build();
        } catch (IllegalArgumentException e) {
            fail(callBack, new HttpError("bad url: " + url, e));
            return;
        }
        enqueue(request, callBack);
    }

    @Override
    public void post(String url, Map<String, Object> headers, JSONObject params, IHttpCallBack callBack) {
        Request request;
        try {
            // A null params object is sent as the body "{}".
            request = newRequest(url, headers).post(jsonBody(params)).build();
        } catch (IllegalArgumentException e) {
            fail(callBack, new HttpError("bad url: " + url, e));
            return;
        }
        enqueue(request, callBack);
    }

    @Override
    public String post(String url, Map<String, Object> headers, JSONObject params) throws HttpError {
        Request request;
        try {
            // This is the same URL check as the asynchronous post, but the error is thrown because
            // this variant has no callback.
            request = newRequest(url, headers).post(jsonBody(params)).build();
        } catch (IllegalArgumentException e) {
            throw new HttpError("bad url: " + url, e);
        }
        HttpLog.d(TAG, "POST " + logUrl(request));
        // execute blocks the calling thread until the whole answer arrives. Try-with-resources
        // closes the response on every path.
        try (Response response = mClient.newCall(request).execute()) {
            String body = bodyString(response);
            HttpLog.d(TAG, response.code() + " " + logUrl(request));
            // HttpError does not extend IOException, so this throw passes the catch below with its
            // HTTP code and body intact.
            if (!response.isSuccessful()) {
                throw httpError(response, body);
            }
            return body;
        } catch (IOException e) {
            // A connection or read failure gets code 0, so hasNetworkResponse is false for it.
            throw new HttpError(e.toString(), e);
        }
    }

    @Override
    public void upload(String url, String formParam, String fileFullPath, IHttpCallBack callBack) {
        File file = fileFullPath == null ? null : new File(fileFullPath);
        // A null path, or a path that is not a regular file such as a directory, fails before any
        // request is built.
        if (file == null || !file.isFile()) {
            fail(callBack, new HttpError("file not found: " + fileFullPath));
            return;
        }
        // The type is guessed from the file name, so "a.png" gives image/png. An unknown extension
        // falls back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(formParam, file.getName(), RequestBody.create(mediaType, file))
                .build();
        Request request;
        try {
            // Upload passes no caller headers, so only the session token can be added.
            request = newRequest(url, null).post(body).build();
        } catch (IllegalArgumentException e) {
            fail(callBack, new HttpError("bad url: " + url, e));
            return;
        }
        enqueue(request, callBack);
    }

    @Override
    public void download(String url, Map<String, Object> headers, Map<String, Object> params,
            final String fileDestPath, final IHttpCallBack callBack) {
        final Request request;
        try {
            request = newRequest(withQuery(url, params), headers).get().build();
        } catch (IllegalArgumentException e) {
            fail(callBack, new HttpError("bad url: " + url, e));
            return;
        }
        HttpLog.d(TAG, "DOWNLOAD " + logUrl(request));
        // Download has its own Callback instead of enqueue because the body is streamed to a file
        // rather than read into a string.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HttpLog.e(TAG, "failed " + logUrl(request), e);
                fail(callBack, new HttpError(e.toString(), e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        fail(callBack, httpError(response, bodyString(response)));
                        return;
                    }
                    // The file is written on OkHttp's thread. onSuccess is posted only after the
                    // streams are closed, so it is queued behind every onStart and onProgress
                    // post.
                    writeFile(response.body(), fileDestPath, callBack);
                    HttpLog.d(TAG, "saved " + fileDestPath);
                    mHandler.post(() -> callBack.onSuccess(fileDestPath));
                } catch (IOException e) {
                    // A partly written file is removed when reading or writing fails, so no
                    // truncated file is left at the destination.
                    new File(fileDestPath).delete();
                    HttpLog.e(TAG, "download failed " + logUrl(request), e);
                    fail(callBack, new HttpError(e.toString(), e));
                } finally {
                    // Closing the response releases its connection whatever path was taken.
                    response.close();
                }
            }
        });
    }

    private void writeFile(ResponseBody body, String fileDestPath, final IHttpCallBack callBack) throws IOException {
        // Only a FileCallBack gets onStart and onProgress; a plain IHttpCallBack sees only the
        // final result.
        final FileCallBack fileCallBack = callBack instanceof FileCallBack ? (FileCallBack) callBack : null;
        // contentLength is -1 when the server sends no length. In that case onStart gets -1 and no
        // progress is posted.
        final long total = body.contentLength();
        if (fileCallBack != null) {
            mHandler.post(() -> fileCallBack.onStart(total));
        }
        // the destination's directory may not exist yet (LCMPatchDownloader's download dir)
        new File(fileDestPath).getAbsoluteFile().getParentFile().mkdirs();
        byte[] buffer = new byte[8192];
        long done = 0;
        int lastPercent = -1;
        // FileOutputStream truncates any file already at the destination.
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(fileDestPath)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (fileCallBack != null && total > 0) {
                    // The percentage is computed in long before the cast: 4096 bytes done of 8192
                    // gives 50. A post is made only when the percentage changes, not once per 8
                    // KiB buffer.
                    final int percent = (int) (done * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        mHandler.post(() -> fileCallBack.onProgress(percent));
                    }
                }
            }
        }
    }

    /**
     * Shared by get, both asynchronous post paths and upload. A 2xx answer goes to onSuccess,
     * anything else to onFailure.
     */
    private void enqueue(final Request request, final IHttpCallBack callBack) {
        HttpLog.d(TAG, request.method() + " " + logUrl(request));
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HttpLog.e(TAG, "failed " + logUrl(request), e);
                fail(callBack, new HttpError(e.toString(), e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read fully here because the response is closed in the finally
                    // block before the posted lambda runs.
                    final String body = bodyString(response);
                    HttpLog.d(TAG, response.code() + " " + logUrl(request));
                    if (response.isSuccessful()) {
                        mHandler.post(() -> callBack.onSuccess(body));
                    } else {
                        fail(callBack, httpError(response, body));
                    }
                } catch (IOException e) {
                    fail(callBack, new HttpError(e.toString(), e));
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Posting keeps onFailure on the main thread even when fail is called from an OkHttp thread.
     */
    private void fail(final IHttpCallBack callBack, final HttpError error) {
        mHandler.post(() -> callBack.onFailure(error));
    }

    private static HttpError httpError(Response response, String body) {
        return new HttpError(response.code(), "HTTP " + response.code() + " " + response.message()
                + " " + logUrl(response.request()), body);
    }

    /**
     * A response without a body is treated as the empty string.
     */
    private static String bodyString(Response response) throws IOException {
        ResponseBody body = response.body();
        return body == null ? "" : body.string();
    }

    /**
     * Adds the caller's headers, and the session token as Bearer Authorization unless the caller
     * set one: the store token for the store's endpoints (AuthApi), else the LCM token.
     */
    private static Request.Builder newRequest(String url, Map<String, Object> headers) {
        // header replaces any earlier value with the same name. Entries with a null value are
        // skipped.
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                if (entry.getValue() != null) {
                    builder.header(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        // Only the presence of the key counts. An Authorization entry with a null value is skipped
        // above, and it still prevents the session token from being added.
        if (headers == null || !headers.containsKey("Authorization")) {
            String storeBase = LCMBaseApi.getInstance().getStoreBaseApi();
            // && binds tighter than ||: the URL is a store call if it starts with a non-empty
            // store base, or if it starts with the SDK base followed by "/store/".
            boolean storeCall = !TextUtils.isEmpty(storeBase) && url.startsWith(storeBase)
                    || url.startsWith(LCMBaseApi.getInstance().getSdkBaseApi() + "/store/");
            String token = storeCall
                    ? Session.getInstance().getStoreAccessToken()
                    : Session.getInstance().getLcmAccessToken();
            // A null or empty token adds no Authorization header at all.
            if (!TextUtils.isEmpty(token)) {
                builder.header("Authorization", "Bearer " + token);
            }
        }
        return builder;
    }

    private static String withQuery(String url, Map<String, Object> params) {
        // Without params the URL is returned without being parsed here.
        if (params == null || params.isEmpty()) {
            return url;
        }
        HttpUrl httpUrl = HttpUrl.get(url);
        HttpUrl.Builder builder = httpUrl.newBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                // Null values are skipped. HttpUrl encodes the rest and appends them after any
                // query already in the URL.
                builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return builder.build().toString();
    }

    private static RequestBody jsonBody(JSONObject params) {
        return RequestBody.create(JSON, params == null ? "{}" : params.toString());
    }

    /**
     * The URL without its query string, which may hold tokens.
     */
    private static String logUrl(Request request) {
        // Keeps the scheme, host, explicit port and encoded path, dropping the query and fragment.
        // An https URL therefore logs with port 443.
        HttpUrl url = request.url();
        return url.scheme() + "://" + url.host() + ":" + url.port() + url.encodedPath();
    }
}
