/*
 * Keeps a single filter instance that loads a sensitive-word list and masks matching words in chat
 * text. initFilter asks a switch endpoint whether filtering is on. When it is, a timer posts
 * message 2 to the handler every half hour, and that runs forceUpdateSensiveWords and then
 * serverAsyncShield. serverAsyncShield compares the stored version and md5 values with the version
 * endpoint, then either reloads the current list or downloads, decrypts and converts a new one.
 * The update paths end in intShield, which builds SensitiveWordUtil's map on the pool from the
 * downloaded file or the bundled asset. filterShieldWords masks on the pool, answers through
 * handler message 1 and reports changed text to the record endpoint, so initFilter must run before
 * any filtering or forced update.
 */
package com.sydelix.shieldsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.sydelix.shieldsdk.api.FilterApiCallback;
import com.sydelix.shieldsdk.api.InitApiCallback;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.callback.FileCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.http.processor.OkHttpProcessor;
import com.sydelix.shieldsdk.utils.DesFileUtil;
import com.sydelix.shieldsdk.utils.FileUtil;
import com.sydelix.shieldsdk.utils.SensitiveWordUtil;
import com.sydelix.shieldsdk.utils.SharedPreferencesUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ShieldSDK {

    // 日志打印TAG
    private String TAG = "ShieldSDK";

    // 本类单例模式引用
    private static ShieldSDK shieldSDK = null;

    // 上下文对象
    private Activity mActivity;

    // 可认为是用户ID
    private String gameUserId;

    // 屏蔽词功能开关
    private Boolean switchFlag = false;

    // 定时器
    private Timer timer;

    // 应用信息
    private Map<String, String> appinfo = new HashMap<>();

    // 认证头
    private HashMap<String, Object> mAuthorization = new HashMap<>();

    /**
     * Filled from the raw app info in sendMessage_Server; when that info is empty the previous
     * value is kept, starting from "".
     */
    private String productId = "";

    private String storeType = "";

    /**
     * Created in serverAsyncShield, so downloadMaskWord and handler case 0 can only use it after
     * that call. It stores "version", "md5" (the server's md5 of the decrypted list) and "newMd5"
     * (the md5 of the downloaded encrypted file).
     */
    private SharedPreferencesUtil sp_Helper;

    private String mConsumerKey;

    /**
     * Used both for the Basic header and as the key that DesFileUtil uses to decrypt the
     * downloaded list.
     */
    private String mConsumerSecret;

    /**
     * The last raw message passed to a filter method, before full-width to half-width conversion.
     */
    private String mInputMessage;

    /**
     * The half-width form of mInputMessage, which is the text that gets matched and masked.
     */
    private String inputMessage;

    /**
     * Last filter outcome, written by the filter methods and by handler case 1.
     */
    private String filterResult = "";

    /**
     * Set by intLocalShield before its task is queued and read inside that task, so a later call
     * can change the name a pending task reads.
     */
    private String filename;

    /**
     * Tasks wait in the unbounded deque once 10 core threads are busy, because ThreadPoolExecutor
     * only adds threads beyond the core size when its queue rejects a task.
     */
    private ThreadPoolExecutor pool = new ThreadPoolExecutor(10, 100, 10,
            TimeUnit.MINUTES, new LinkedBlockingDeque<Runnable>());

    private InitApiCallback mApiCallback;

    private FilterApiCallback mFilterApiCallback;

    /**
     * Default host, replaced in initFilter by "shieldURL" from the raw app info when that key is
     * present.
     */
    private String HostConfig_DOMAIN = "https://api.filter-service.example";

    /**
     * Path of the downloaded, still encrypted list ("maskWord" in the app files dir), set when the
     * version request succeeds.
     */
    private String encryptFile;

    /**
     * Path the decrypted list is written to ("maskWord_2" in the app files dir).
     */
    private String decryptFile;

    /**
     * A Handler built with no Looper binds to the thread that creates the singleton, so timer
     * ticks, filter results and post-download loading all run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Runs after a download has been decrypted and converted. It records the encrypted
                // file's md5 as "newMd5" so the next version check can confirm the file on disk is
                // the one that was verified, and then loads the list.
                case 0:
                    Log.i(TAG, "new maskWord md5:"
                            + FileUtil.getMD5(encryptFile));
                    sp_Helper.put("newMd5", FileUtil.getMD5(encryptFile));
                    intShield();
                    break;
                case 1: {
                    // The filter task packs its values as {original message, half-width message,
                    // masked result, callback}.
                    Object[] data = (Object[]) msg.obj;
                    String originalMessage = (String) data[0];
                    String halfMessage = (String) data[1];
                    String result = (String) data[2];
                    FilterApiCallback callback = (FilterApiCallback) data[3];
                    filterResult = result;
                    Log.i(TAG, "mFilterApiCallback:" + filterResult);
                    // An unchanged result means no word matched, so the callback gets -1 and the
                    // caller's original text. Otherwise it gets 1 with the masked half-width text,
                    // and the pair is reported to the server.
                    if (result.equals(halfMessage)) {
                        callback.onFinish(-1,
                                originalMessage);
                    } else {
                        callback.onFinish(1,
                                result);
                        sendMessage_Server(originalMessage, result);
                    }
                    break;
                }
                // Sent by the half-hourly TimerTask, which runs on the Timer's own thread and so
                // hands off here.
                case 2:
                    Log.i(TAG, "forceUpdateSensiveWords");
                    forceUpdateSensiveWords();
                    break;

            }
        }

    };

    private ShieldSDK() {

    }

    /**
     * 单例模式
     *
     * @return ShieldSDK单例
     */
    public synchronized static ShieldSDK getInstance() {
        if (shieldSDK == null) {
            shieldSDK = new ShieldSDK();
        }
        return shieldSDK;
    }

    /**
     * 将配置的CKey和CSecret转化
     *
     * @param cKey
     * @param cSecret
     * @return 包含认证头（Authorization）的hashMap
     */
    private HashMap<String, Object> getAuthorization(String cKey, String cSecret) {
        String signature = "";
        try {
            signature = "Basic "
                    + Base64.encodeToString((URLEncoder
                    .encode(cKey, "UTF-8")
                    + ":" + URLEncoder.encode(cSecret, "UTF-8"))
                    .getBytes(), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException ex) {
            Log.e(TAG, "UnsupportedEncodingException:" + ex.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception:" + e.toString());
        }

        HashMap<String, Object> Authorization = new HashMap<String, Object>();
        Authorization.put("Authorization", signature);
        return Authorization;
    }

    /**
     * 初始化屏蔽词功能
     *
     * @param activity    上下文环境
     * @param consumerKey string类型认证key
     * @param cSecret     string类型 认证密码
     * @param apiCallback 回调接口
     */
    public void initFilter(Activity activity, String consumerKey, String cSecret, final InitApiCallback apiCallback) {
        Log.i(TAG, "ShieldSDK.init version:" + Version.SHIELD_SDK_VERSION);

        mActivity = activity;
        // getAppInfoFromRaw reads the app's raw config and jsonString2HashMap turns it into a map.
        // Only the "shieldURL" entry is used here.
        HostConfig_DOMAIN = FileUtil.jsonString2HashMap(FileUtil.getAppInfoFromRaw(activity)).getOrDefault("shieldURL", HostConfig_DOMAIN);
        mConsumerKey = consumerKey;
        mConsumerSecret = cSecret;
        mApiCallback = apiCallback;
        //初始化网络请求框架OkHttp
        HttpHelper.obtain().init(new OkHttpProcessor());

        // Reused by the switch and version GET requests.
        mAuthorization = getAuthorization(consumerKey, cSecret);

        //第一步，先进入开关接口，查询屏蔽词功能是否开启，若开启，而后尝试进行屏敝词文件下载
        HttpHelper.obtain().get(HostConfig_DOMAIN + "/green/sdk/switch/v2",
                mAuthorization, new HashMap(), new IHttpCallBack() {

                    @Override
                    public void onFailure(HttpError error) {
                        switchFlag = false;
                        apiCallback.onFailure("switch_url HttpError" + error.toString());
                    }

                    @Override
                    public void onSuccess(String response) {
                        Log.i(TAG, "switch_url:" + response.toString());

                        try {
                            JSONObject result = new JSONObject(response);
                            String message = "";

                            // Filtering turns on only when "code" is "1000" and data.switch is
                            // "1". Every other outcome clears switchFlag and reports through
                            // onFailure.
                            if (result.get("code").toString().equals("1000")) {
                                JSONObject data = new JSONObject(result.get("data").toString());
                                if (data.get("switch").toString().equals("1")) {
                                    switchFlag = true;
                                    //第二步，若switch开启，去尝试进行屏敝词文件的下载
                                    if (timer != null) {
                                        timer.cancel();
                                    }
                                    timer = new Timer();
                                    // The first tick runs at once (delay 0), then every 1800000
                                    // ms, which is 30 minutes. onSuccess is not called here:
                                    // success is reported later by intShield.
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            Message message = new Message();
                                            message.what = 2;
                                            handler.sendMessage(message);
                                        }
                                    }, 0, 1800000); //每半小时更新一次
                                } else {
                                    switchFlag = false;
                                    // A JSON null in "msg" prints as the text "null", and that
                                    // case gets the built-in message instead.
                                    if (result.get("msg").toString().equals("null")) {
                                        message = "屏蔽词功能关闭，若要开启，请联系LCM组";
                                    } else {
                                        message = result.get("msg").toString();
                                    }
                                    apiCallback.onFailure(message);
                                }
                            } else {
                                switchFlag = false;
                                apiCallback.onFailure("switch code is not 1000");
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Exception:" + e.toString());
                            switchFlag = false;
                            apiCallback.onFailure("json exception" + e.toString());
                        }

                    }
                }, true);
    }

    /**
     * 设置用户ID
     *
     * @param userID string
     */
    public void setGameUserId(String userID) {
        this.gameUserId = userID;
    }

    /**
     * 获取用户ID
     *
     * @return string type string
     */
    public String getGameUserId() {
        return gameUserId;
    }

    /**
     * 下载屏蔽词文件的方法
     *
     * @param URL         屏敝词文件网络地址
     * @param apiCallback sdk使用者回调
     * @param encryptFile 加密文件
     * @param decryptFile 目标文件
     */
    private void downloadMaskWord(
            String URL,
            final String encryptFile,
            final String decryptFile,
            final InitApiCallback apiCallback) {

        HttpHelper.obtain().download(URL,
                encryptFile, new FileCallBack() {

                    @Override
                    public void onStart(long totalSize) {

                    }

                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onSuccess(File file) {
                        Log.i(TAG, "downloadMaskWord onSuccess");

                        if (new File(encryptFile).exists()) {
                            // The consumer secret from initFilter is the decryption key, so a
                            // wrong secret yields a file whose md5 fails the check below.
                            DesFileUtil.decryptFile(encryptFile, decryptFile, mConsumerSecret);
                            Log.i(TAG, "downloadMaskWord end md5:"
                                    + FileUtil.getMD5(decryptFile));

                            // The decrypted file's md5 must match the "md5" value stored from the
                            // version response just before the download started.
                            if (new File(decryptFile).exists() && FileUtil.getMD5(decryptFile).equals(sp_Helper.get("md5", "").toString())) {
                                // Conversion runs off the handler thread. Only a successful
                                // conversion sends message 0, which is what records "newMd5"; a
                                // failure loads the list without recording it.
                                Runnable task = new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Log.i(TAG, "specificSymbolMaskWord start");
                                            //由解密后的maskWord_2生成maskWord文件
                                            FileUtil.specificSymbolMaskWord(mActivity, "maskWord_2", "maskWord");
                                            Log.i(TAG, "specificSymbolMaskWord end");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.i(TAG, "specificSymbolMaskWord Exception:" + e.toString());
                                            intShield();
                                            return;
                                        }
                                        handler.sendEmptyMessage(0);

                                    }
                                };
                                pool.execute(task);
                            } else {
                                Log.e(TAG, "downloadMaskWord_Success,decrypt_file is not exists or md5 is different");
                                intShield();
                            }
                        } else {
                            Log.e(TAG, "downloadMaskWord_Success,encryptFile is not exist");
                            intShield();
                        }
                    }

                    @Override
                    public void onFailure(HttpError error) {
                        Log.e(TAG, "downloadMaskWord_Failure error:" + error.toString());
                        intShield();
                    }

                });
    }

    /**
     * 加载本地/SD卡屏敝词方法
     *
     * @param orgin 来源
     */
    private void intLocalShield(final String orgin) {
        filename = "shieldwords.txt";
        if ("SD".equals(orgin)) {
            filename = "maskWord";
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "intLocalShield orgin：" + orgin + "，filename：" + filename);
                    SensitiveWordUtil.init(FileUtil.getFile(mActivity, filename, orgin));
                    Log.i(TAG, "sensitiveWordMap-->size:"
                            + SensitiveWordUtil.sensitiveWordMap.size());
                    // An empty map, for example from an empty or unreadable downloaded list,
                    // triggers a reload from the bundled asset list.
                    if (SensitiveWordUtil.sensitiveWordMap.size() == 0) {
                        SensitiveWordUtil.init(FileUtil.getFile(mActivity, "shieldwords.txt", "ASSERTS"));
                        Log.i(TAG, "sensitiveWordMap ASSERTS-->size:"
                                + SensitiveWordUtil.sensitiveWordMap.size());
                    }
                } catch (Exception e) {
                    // Failures are only printed, so the word map keeps whatever state init left it
                    // in.
                    e.printStackTrace();
                }
            }
        };
        pool.execute(task);
    }

    /**
     * 对加载屏敝词SD卡/本地的方法进行封装<br/>
     */
    private void intShield() {
        if (!(new File(mActivity.getFilesDir() + File.separator + "maskWord").exists())) {
            Log.i(TAG, "localShield");
            intLocalShield("ASSERTS");
            mApiCallback.onSuccess("ShieldSDK localShield Success");
        } else {
            Log.i(TAG, "serverAsyncShield");
            intLocalShield("SD");
            mApiCallback.onSuccess("ShieldSDK serverShield Success");
        }
    }

    /**
     * 从网络层判断是否需要更新屏敝词
     *
     * @param consumerKey    string
     * @param consumerSecret string
     * @param apiCallback    回调
     */
    private void serverAsyncShield(String consumerKey, String consumerSecret, final InitApiCallback apiCallback) {
        // Creating the preferences here means none of the stored values are touched until the
        // first update runs.
        sp_Helper = new SharedPreferencesUtil(mActivity, "shieldSDK_sp");
        //第二步 进入版本接口
        HttpHelper.obtain().get(HostConfig_DOMAIN + "/green/text/version",
                mAuthorization, new HashMap(), new IHttpCallBack() {
                    @Override
                    public void onFailure(HttpError error) {
                        Log.e(TAG, "ServerAsyncTask-->onFailure" + error.toString());
                        intShield();
                    }

                    @Override
                    public void onSuccess(String response) {
                        // Both paths live in the app files dir and are overwritten by each
                        // download.
                        encryptFile = mActivity.getFilesDir() + File.separator + "maskWord";
                        decryptFile = mActivity.getFilesDir() + File.separator + "maskWord_2";

                        try {
                            JSONObject result = new JSONObject(response);
                            if (result.get("code").toString().equals("1000")) {
                                JSONObject data = new JSONObject(result.get("data").toString());

                                // If any of the three keys is missing, the list is treated as
                                // never downloaded. The server's version and md5 are stored before
                                // downloading so the decrypted file can be checked against them.
                                if (!sp_Helper.contain("version") || !sp_Helper.contain("md5") || !sp_Helper.contain("newMd5")) {
                                    //第一次下载屏敝词文件
                                    Log.i(TAG, "sharedPreferences is not exist version or md5,newMd5");

                                    sp_Helper.put("version", data.get("version"));
                                    sp_Helper.put("md5", data.get("md5"));

                                    Log.i(TAG, "downloadMaskWord start");
                                    //请求网络下载屏敝词文件
                                    downloadMaskWord(data.get("maskWordUrl").toString(), encryptFile, decryptFile, apiCallback);

                                } else {
                                    String localVersion = sp_Helper.get("version", "").toString();
                                    String serverVersion = data.get("version").toString();
                                    // This compares the text, not numbers. For example, local "2"
                                    // against server "3" gives -1, which forces a download.
                                    int compareVersion = localVersion.compareTo(serverVersion);
                                    Log.i(TAG, "sharedPreferences-->localVersion:"
                                            + localVersion
                                            + "，serverVersion:"
                                            + serverVersion
                                            + "，compareVersion:"
                                            + compareVersion);
                                    // The download is skipped only if all three hold: the local
                                    // version text is not less than the server's, the stored md5
                                    // equals the server md5, and "newMd5" equals the md5 of the
                                    // encrypted file now on disk.
                                    if (compareVersion >= 0 && sp_Helper.get("md5", "").toString().equals(data.get("md5")) && sp_Helper.get("newMd5", "").toString().equals(FileUtil.getMD5(encryptFile))) {
                                        Log.i(TAG, "new md5:" + FileUtil.getMD5(encryptFile));
                                        intShield();
                                    } else {
                                        // The new version and md5 are saved before the download
                                        // finishes, so a failed download is retried only while
                                        // "newMd5" still differs from the file on disk.
                                        sp_Helper.put("version", data.get("version"));
                                        sp_Helper.put("md5", data.get("md5"));

                                        Log.i(TAG, "downloadMaskWord start");
                                        downloadMaskWord(data.get("maskWordUrl").toString(), encryptFile, decryptFile, apiCallback);
                                    }
                                }
                            } else {
                                Log.e(TAG, "ServerAsyncShield-->code:" + result.get("code").toString());
                                intShield();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "serverAsyncShield JSONException" + e.toString());
                            intShield();
                        }

                    }
                }, true);
    }

    /**
     * 过滤/替换屏蔽词语
     *
     * @param message         消息字符串
     * @param mFilterCallback 回调
     */
    public void filterShieldWords(String message, final FilterApiCallback mFilterCallback) {
        Log.i(TAG, "filterShieldWords：" + (message == null ? 0 : message.length()));

        if (TextUtils.isEmpty(message)) {
            Log.i(TAG, "message is null,return");
            return;
        }

        mInputMessage = message;
        // Matching runs on the half-width form, so full-width letters match list entries, and
        // masked output comes back in half-width form.
        inputMessage = FileUtil.fullAngle2HalfAngle(message);
        mFilterApiCallback = mFilterCallback;

        if (switchFlag) {
            // Copies in final locals keep this task's data fixed even if another call overwrites
            // the shared fields before it runs.
            final String originalMessage = message;
            final String halfMessage = inputMessage;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // If replacement throws, the result stays equal to halfMessage, so the
                    // callback reports -1 with the original text.
                    String result = halfMessage;
                    try {
                        Log.i(TAG, "replaceSensitiveWords start");
                        result = SensitiveWordUtil.replaceSensitiveWords(halfMessage, "*");
                        Log.i(TAG, "replaceSensitiveWords start");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The result goes through the handler so the callback and the record request
                    // run on the handler's thread.
                    handler.sendMessage(handler.obtainMessage(1,
                            new Object[]{originalMessage, halfMessage, result, mFilterCallback}));
                }
            };
            pool.execute(task);
        } else {
            // With filtering off, the callback fires at once on the caller's thread with the
            // message unchanged.
            filterResult = message;
            mFilterApiCallback.onFinish(0,
                    message);
        }
    }

    /**
     * test:过滤/替换屏蔽词语
     *
     * @param message
     * @param mFilterCallback
     */
    public void filterShieldWords2(String message, final FilterApiCallback mFilterCallback) {
        Log.i(TAG, "filterShieldWords2：" + (message == null ? 0 : message.length()));

        if (TextUtils.isEmpty(message)) {
            Log.i(TAG, "message is null,return");
            return;
        }

        mInputMessage = message;
        inputMessage = FileUtil.fullAngle2HalfAngle(message);
        mFilterApiCallback = mFilterCallback;

        if (switchFlag) {
            // Unlike the pooled version, an exception from replaceSensitiveWords here reaches the
            // caller.
            filterResult = SensitiveWordUtil.replaceSensitiveWords(inputMessage, "*");
            Log.i(TAG, "filterResult:" + filterResult);
            if (filterResult.equals(inputMessage)) {
                mFilterApiCallback.onFinish(-1, mInputMessage);
            } else {
                mFilterApiCallback.onFinish(1,
                        filterResult);
                sendMessage_Server(mInputMessage, filterResult);
            }
        } else {
            filterResult = message;
            mFilterApiCallback.onFinish(0,
                    message);
        }
    }

    /**
     * 屏敝词记录请求
     *
     * @param originalContent 原始字符串
     * @param resultContent   屏蔽之后的
     */
    private void sendMessage_Server(String originalContent, String resultContent) {
        // The raw app info is read on every report, so productId and storeType follow the current
        // config file.
        if (!FileUtil.getAppInfoFromRaw(mActivity).equals("")) {
            appinfo = FileUtil.jsonString2HashMap(FileUtil.getAppInfoFromRaw(mActivity));

            if (appinfo.containsKey("productId")) {
                productId = appinfo.get("productId").toString();
            } else {
                productId = "";
            }

            if (appinfo.containsKey("storeType")) {
                storeType = appinfo.get("storeType").toString();
            } else {
                storeType = "";
            }
        }


        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("originalContent", originalContent);
        params.put("resultContent", resultContent);
        // Read through the singleton, which is this same instance.
        params.put("gameId", getInstance().getGameUserId());
        params.put("bundleId", mActivity.getPackageName());
        // FileUtil.getAndroidId supplies the device identifier sent with each record.
        params.put("deviceId", FileUtil.getAndroidId(mActivity));
        params.put("deviceType", "2");
        params.put("storeType", storeType);
        params.put("productId", productId);
        Log.i(TAG, "record_url params：" + params.toString());

        HttpHelper.obtain().post(HostConfig_DOMAIN + "/green/log/record", params, new IHttpCallBack() {
            @Override
            public void onFailure(HttpError error) {
                Log.i(TAG, "record_url onFailure error："
                        + error.toString());
            }

            @Override
            public void onSuccess(String response) {
                Log.i(TAG, "record_url onSuccess result："
                        + response.toString());
            }
        });
    }

    /**
     * 强制更新屏蔽词
     */
    public void forceUpdateSensiveWords() {
        if (switchFlag) {
            serverAsyncShield(mConsumerKey, mConsumerSecret, mApiCallback);
        }
    }
}
