/*
 * Runs a customer-service chat screen: it loads message history page by page, sends text and image
 * messages, and polls for new messages every ten seconds while the fragment is resumed. All
 * messages live in one list, mMsgBeanList, which the adapter is built on. Each outgoing message is
 * added to that list at once as pending and offline. The server reply then either fills in its id
 * and timestamp or marks it failed. History pages are inserted at the front and polled messages
 * are appended at the end, replacing local copies with the same id. After each merge,
 * findShowTimeItem recomputes which items show a timestamp before the adapter is refreshed.
 */
package com.sydelix.lcm.customerserviceprovider.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtarel.permission.PermissionUtils;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMBaseApi;
import com.sydelix.lcm.base.utils.LCMFileUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.customerserviceprovider.CSLog;
import com.sydelix.lcm.customerserviceprovider.CustomerServiceProvider;
import com.sydelix.lcm.customerserviceprovider.beans.ChatBean;
import com.sydelix.lcm.customerserviceprovider.compressor.Compressor;
import com.sydelix.lcm.customerserviceprovider.ui.MessageListView;
import com.sydelix.lcm.customerserviceprovider.ui.MessageListViewAdapter;
import com.sydelix.lcm.customerserviceprovider.utils.DataUtils;
import com.sydelix.lcm.customerserviceprovider.utils.FileChooser;
import com.sydelix.lcm.customerserviceprovider.utils.Res;
import com.sydelix.lcm.customerserviceprovider.utils.ScreenUtils;
import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.callback.JsonCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * ChatFragment
 *
 */
public class LcmChatFragment extends LcmCustomeFragment {
    private static final String TAG = "LcmChatFragment";

    /**
     * Static, so every instance shares these values; each call to onViewCreated overwrites them
     * with the current ScreenUtils sizes.
     */
    public static int imageMaxSize;
    public static int imageMinSize;
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Equals 600 and is compared with the raw difference of two getTimeStamp values in
     * findShowTimeItem, so it means ten minutes only when timestamps are in seconds.
     */
    public static final int SHOW_TIME_INTERVAL = 10 * 60;

    /**
     * Created with no looper argument, so it is bound to the looper of the thread that constructs
     * the fragment; timer work and delayed scrolls are posted through it.
     */
    private Handler mHanler = new Handler();
    /**
     * Caches the inflated root so onCreateView inflates the layout only once per fragment
     * instance.
     */
    private volatile View self;
    private MessageListView mListView;
    private EditText contentEditText;
    private TextView sendTv;
    private ImageView sendImage;

    private String domain;

    private Timer timer;
    /**
     * 10000 ms, used as both the first delay and the repeat period of the polling task in
     * onResume.
     */
    private final long FETCH_PERIOD = 1000 * 10;
    /**
     * Sent as the offset query parameter for history pages; polling sends Integer.MAX_VALUE
     * instead.
     */
    private final int FETCH_NUMBER = -10;
    /**
     * Kept oldest first: history pages are inserted at index 0 and new or polled messages are
     * appended. The adapter is constructed with this same list.
     */
    private List<ChatBean.ChatListBean> mMsgBeanList = new ArrayList<>();
    private MessageListViewAdapter mListAdapter;

    /**
     * Cleared after the first non-empty history page, so only that load forces a scroll to the
     * bottom; later pull-to-refresh pages keep the position.
     */
    private boolean isFirstLoad = true;
    public static String picUrlPrefix;

    /**
     * The domain travels in the arguments Bundle, which the framework restores when it recreates
     * the fragment; onViewCreated reads it back.
     */
    public static LcmChatFragment newInstance(String domain) {
        LcmChatFragment fragment = new LcmChatFragment();
        Bundle bundle = new Bundle();
        bundle.putString("domain", domain);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (self == null) {
            self = inflater.inflate(Res.getLayout(getCurrentActivity(), "lcm_fragment_chat"), null);
        }
        // A View can have only one parent, so a cached root still attached to an earlier container
        // is detached before it is returned again.
        if (self.getParent() != null) {
            ViewGroup parent = (ViewGroup) self.getParent();
            parent.removeView(self);
        }
        return self;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            domain = getArguments().getString("domain");
            CSLog.d(TAG, "arguments domain:" + getArguments().getString("domain"));
        }

        // Static and rebuilt on every onViewCreated from the SDK base API.
        picUrlPrefix = LCMBaseApi.getInstance().getSdkBaseApi() + "/cs/picDownload?imageKey=";
        CSLog.d(TAG, "picUrlPrefix:" + picUrlPrefix);

        getCurrentActivity().setTitle(Res.getString(getCurrentActivity(), "customer_service"));

        screenWidth = ScreenUtils.getInstance(getCurrentActivity()).getScreenWidth();
        screenHeight = ScreenUtils.getInstance(getCurrentActivity()).getScreenHeight();

        imageMaxSize = ScreenUtils.getInstance(getCurrentActivity()).getMaxSize();
        imageMinSize = ScreenUtils.getInstance(getCurrentActivity()).getMinSize();

        // The order matters: initView finds mListView, initAdapter needs mListView, initListener
        // needs both mListView and mListAdapter, and initData starts a fetch that uses them all.
        initView();
        // 加载adapter
        initAdapter();
        // 初始化listeners
        initListener();
        // 加载历史记录
        initData();
    }

    private void initListener() {
        mListView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Older history is requested relative to the id of the oldest message held. With
                // nothing loaded yet there is no anchor, so the spinner is just stopped.
                if (mMsgBeanList != null && mMsgBeanList.size() > 0) {
                    // 以第一条消息的id为位置向前拉取
                    int position = mMsgBeanList.get(0).getId();
                    fetchBefore(position);
                } else {
                    CSLog.e(TAG, "no position.");
                    mListView.setRefresh(false);
                }
            }
        });

        mListAdapter.setResendMessageListener(new MessageListViewAdapter.ResendMessageListener() {
            @Override
            public void onResendMessage(ChatBean.ChatListBean msgBean) {
                // Content type 0 is text; any other value is resent as an image using its stored
                // image path.
                if (msgBean.getContentType() == 0) {
                    resendTextMessage(msgBean);
                } else {
                    resendImageMessage(msgBean);
                }
            }
        });

        mListView.getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideInputMethod();
                // Returning false leaves the touch unconsumed, so the list still scrolls after the
                // keyboard is hidden.
                return false;
            }
        });
    }

    private void initData() {
        CSLog.d(TAG, "fetchBefore preExecute");
        // Long.MAX_VALUE as the position asks for the newest page, since no message id is known
        // yet.
        fetchBefore(Long.MAX_VALUE);
        CSLog.d(TAG, "fetchBefore executed");
    }

    private void initView() {
        mListView = (MessageListView) getView().findViewById(Res.getId(getCurrentActivity(), "chat_msg_list"));
        contentEditText = (EditText) getView().findViewById(Res.getId(getCurrentActivity(), "content"));
        sendTv = (TextView) getView().findViewById(Res.getId(getCurrentActivity(), "send"));
        sendImage = (ImageView) getView().findViewById(Res.getId(getCurrentActivity(), "send_image"));

        sendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = contentEditText.getText().toString();
                // Whitespace-only input is rejected here. Text that passes is sent untrimmed, and
                // the field is cleared only after sendTextMessage has taken it.
                if (TextUtils.isEmpty(content.trim())) {
                    Toast.makeText(
                            getCurrentActivity(),
                            Res.getString(getCurrentActivity(), "cs_msg_error_empty_content"),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!TextUtils.isEmpty(content)) {
                    if (TextUtils.isEmpty(content.replaceAll("\\n", ""))) {
                        Toast.makeText(getCurrentActivity(),
                                Res.getString(getCurrentActivity(), "cs_msg_error_empty_content"), Toast.LENGTH_SHORT).show();
                    } else {
                        sendTextMessage(content);
                        contentEditText.setText("");
                    }
                } else {
                    Toast.makeText(getCurrentActivity(),
                            Res.getString(getCurrentActivity(), "cs_msg_error_empty_content"), Toast.LENGTH_SHORT).show();
                }

            }
        });

        sendImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An image send runs through several steps: permission check, gallery picker,
                // compression on a background thread, then sendImageMessage on the UI thread.
                requestPermission();
            }
        });
    }

    /**
     * 发送文本消息
     */
    private void sendTextMessage(String content) {
        // The local entry is pending (status 1) and offline, and it has no server id.
        // getLastPosition therefore skips it as a polling anchor until the server confirms it.
        ChatBean.ChatListBean msgBean = new ChatBean.ChatListBean();
        msgBean.setChatType(0);
        msgBean.setContent(content);
        msgBean.setContentType(0);
        msgBean.setStatus(1);
        msgBean.setTimeStamp(DataUtils.getCurrentTime());
        msgBean.setOfflineMessage(true);
        msgBean.setShowTimeEnable(false);
        mMsgBeanList.add(msgBean);
        mListAdapter.refreshData(mMsgBeanList);

        // 滚到列表底部
        scrollToBottom();

        doSendTextMessage(content, msgBean);
    }

    /**
     * Posts {"content": ...} to the SDK base API. The same msgBean object is handed to both
     * callbacks, which find it in the list with indexOf.
     */
    private void doSendTextMessage(String content, final ChatBean.ChatListBean msgBean) {
        CSLog.d(TAG, "doSendTextMessage txt= " + content);

        String api = LCMBaseApi.getInstance().getSdkBaseApi() + "/cs/ask";

        // 添加参数Object

        Map<String, Object> params = new HashMap<>();

        params.put("content", content);

        JSONObject jsonParams = new JSONObject(params);


        HttpHelper.obtain().post(api, jsonParams, new JsonCallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                onSendMessageSuccess(result.toString(), msgBean);
            }

            @Override
            public void onFailure(HttpError error) {
                onSendMessageError(error.toString(), msgBean);
            }
        });
    }

    /**
     * Status 2 marks a failed send. The bean must still be in mMsgBeanList, because its index
     * comes from indexOf.
     */
    private void onSendMessageError(String error, ChatBean.ChatListBean msgBean) {
        CSLog.d(TAG, "onSendMessageError: error=" + error);
        mMsgBeanList.get(mMsgBeanList.indexOf(msgBean)).setStatus(2);
        mListAdapter.refreshData(mMsgBeanList);
    }

    /**
     * The reply is parsed as a ChatBean and only its first chat entry is used. Server id, content
     * and timestamp replace the local ones, and clearing the offline flag makes this id usable by
     * getLastPosition. An empty reply returns early and leaves the entry pending at status 1.
     */
    private void onSendMessageSuccess(String result, ChatBean.ChatListBean msgBean) {
        CSLog.d(TAG, "onSendMessageSuccess: result=" + result);
        ChatBean bean = new Gson().fromJson(result, ChatBean.class);
        if (bean.getChatList() == null || bean.getChatList().size() == 0) {
            return;
        }
        ChatBean.ChatListBean chatBean = bean.getChatList().get(0);
        int index = mMsgBeanList.indexOf(msgBean);
        mMsgBeanList.get(index).setId(chatBean.getId());
        mMsgBeanList.get(index).setContent(chatBean.getContent());
        mMsgBeanList.get(index).setTimeStamp(chatBean.getTimeStamp());
        mMsgBeanList.get(index).setStatus(0);
        mMsgBeanList.get(index).setOfflineMessage(false);

        // Recomputed because the server timestamp can differ from the local one that was set at
        // creation.
        findShowTimeItem();
        mListAdapter.refreshData(mMsgBeanList);
        scrollToBottom();
    }

    /**
     * The same bean object is reset to pending and resent, so a later success or failure updates
     * it in place rather than adding a new row.
     */
    private void resendTextMessage(ChatBean.ChatListBean bean) {
        int index = mMsgBeanList.indexOf(bean);

        mMsgBeanList.get(index).setStatus(1);
        mMsgBeanList.get(index).setOfflineMessage(true);
        mMsgBeanList.get(index).setShowTimeEnable(false);

        mListAdapter.refreshData(mMsgBeanList);
        doSendTextMessage(bean.getContent(), bean);
    }

    private void resendImageMessage(ChatBean.ChatListBean bean) {
        int index = mMsgBeanList.indexOf(bean);

        mMsgBeanList.get(index).setStatus(1);
        mMsgBeanList.get(index).setOfflineMessage(true);
        mMsgBeanList.get(index).setShowTimeEnable(false);

        mListAdapter.refreshData(mMsgBeanList);

        // The resend reuses the stored path, so the file must still exist at that location.
        doSendImageMessage(bean.getImagePath(), bean);
    }

    private void compressImage(final Uri uri) {

        // Copying and compressing run off the UI thread, and the result is posted back because
        // sendImageMessage changes the list and the adapter.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = null;

                try {
                    String tempDir = OsUtils.getAppRootDir(getCurrentActivity());
                    // The file name is built from the current time in whole seconds, so two picks
                    // within the same second get the same name.
                    String fileName = "temp_images_for_cs_image_picker_" + System.currentTimeMillis() / 1000 + ".jpg";
                    path = LCMFileUtils.copyFile(getCurrentActivity(), uri, tempDir, fileName);
                    final File compressedImage = new Compressor(getCurrentActivity()).compressToFile(new File(path));
                    getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendImageMessage(compressedImage.getAbsolutePath());
                        }
                    });
                } catch (Exception e) {
                    LCMLog.d(TAG, "compress error: " + e.getMessage());
                    e.printStackTrace();
                    // Holds the copied file's path if copying finished before the exception,
                    // otherwise null. Either way the send goes ahead, uncompressed.
                    final String failedPath = path;
                    getCurrentActivity().runOnUiThread(() -> sendImageMessage(failedPath));
                }
            }
        }).start();
    }

    /**
     * 发送图片消息
     */
    private void sendImageMessage(final String compressedPath) {
        ChatBean.ChatListBean msgBean = new ChatBean.ChatListBean();
        msgBean.setChatType(0);
        // Content type 1 is what resend uses to choose the image path. Like text, the entry starts
        // pending, offline and without a timestamp header.
        msgBean.setContentType(1);
        msgBean.setStatus(1);
        msgBean.setTimeStamp(DataUtils.getCurrentTime());
        msgBean.setImagePath(compressedPath);
        msgBean.setOfflineMessage(true);
        msgBean.setShowTimeEnable(false);
        mMsgBeanList.add(msgBean);
        mListAdapter.refreshData(mMsgBeanList);

        // 滚到列表底部
        scrollToBottom();

        doSendImageMessage(compressedPath, msgBean);

    }

    // 通过图片上传接口发送图片
    private void doSendImageMessage(String imagePath, final ChatBean.ChatListBean msgBean) {
        CSLog.d(TAG, "doSendImageMessage imagepath= " + imagePath);

        String uploadUrl = LCMBaseApi.getInstance().getSdkBaseApi() + "/cs/picUpload";
        LCMLog.d("uploadUrl: " + uploadUrl);

        // Uploads the file as the multipart field "file". The reply goes through
        // onSendMessageSuccess and is parsed just like a text reply.
        HttpHelper.obtain().upload(uploadUrl, "file", imagePath, new IHttpCallBack() {
            @Override
            public void onSuccess(String result) {
                onSendMessageSuccess(result, msgBean);
            }

            @Override
            public void onFailure(HttpError error) {
                onSendMessageError(error.toString(), msgBean);
            }
        });
    }

    private void initAdapter() {
        mListAdapter = new MessageListViewAdapter(mCurrentActivity, mMsgBeanList);
        mListView.setAdapter(mListAdapter);
    }

    /**
     * 加载历史记录
     */
    private void fetchBefore(final long position) {

        // Pages older history. For example, with an oldest held id of 120 the URL ends in
        // /cs/list?position=120&offset=-10. Unlike sends, it uses the domain argument rather than
        // the SDK base API.
        CSLog.d(TAG, "fetchBefore ");

        // 参数加在url后面
        String params = "?position=" + position + "&offset=" + FETCH_NUMBER;
        String api = domain + "/cs/list" + params;
        CSLog.d(TAG, "api: " + api);

        // Shown here so that the initial load also displays the spinner; both callbacks stop it.
        mListView.setRefresh(true);

        HttpHelper.obtain().get(api, null, new JsonCallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                // 停止刷新图标动画
                mListView.setRefresh(false);

                CSLog.d(TAG, "fetchBefore:: response= " + result.toString());
                ChatBean chatBean = null;
                String json = result.toString();
                chatBean = new Gson().fromJson(json, ChatBean.class);
                if (chatBean.getChatList() == null || chatBean.getChatList().size() == 0) {
                    return;
                }

                // The whole page goes in front of the existing messages, so it must come back in
                // chronological order to keep the list oldest first.
                mMsgBeanList.addAll(0, chatBean.getChatList());

                findShowTimeItem();

                mListAdapter.refreshData(mMsgBeanList);

                // 最初加载listview时定位到底部
                if (isFirstLoad) {
                    scrollToBottom();
                    isFirstLoad = false;
                }
            }

            @Override
            public void onFailure(HttpError error) {
                mListView.setRefresh(false);
            }
        });
    }

    /**
     * 定时拉取信息
     */
    private void fetchAfter(final long position) {
        CSLog.d(TAG, "fetchAfter --- ");
        // Asks for everything after the newest confirmed message id. It also uses the domain
        // argument as the host.
        String params = "?position=" + position + "&offset=" + Integer.MAX_VALUE;
        String api = domain + "/cs/list" + params;
        CSLog.d(TAG, "api: " + api);
        HttpHelper.obtain().get(api, null, new JsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                CSLog.d(TAG, "fetchAfter:: response= " + response.toString());

                ChatBean chatBean = null;
                chatBean = new Gson().fromJson(response.toString(), ChatBean.class);
                if (chatBean.getChatList() == null || chatBean.getChatList().size() == 0) {
                    return;
                }

                // A copy of the received list; it is appended to mMsgBeanList after the duplicates
                // are removed.
                List<ChatBean.ChatListBean> listBeans = new ArrayList<ChatBean.ChatListBean>(chatBean.getChatList());

                // 移除本地已有的相同id的消息
                for (int i = 0; i < listBeans.size(); i++) {
                    int _id = listBeans.get(i).getId();
                    for (Iterator<ChatBean.ChatListBean> iterator = mMsgBeanList.iterator(); iterator.hasNext(); ) {
                        ChatBean.ChatListBean bean = iterator.next();
                        if (_id == bean.getId()) {
                            iterator.remove();
                        }
                    }
                }

                mMsgBeanList.addAll(listBeans);
                findShowTimeItem();
                mListAdapter.refreshData(mMsgBeanList);
                // Scrolls on every non-empty poll, even if the user has scrolled up to read
                // history.
                scrollToBottom();
            }

            @Override
            public void onFailure(HttpError error) {
                CSLog.e(TAG, error.toString());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Timer(true) runs on a daemon thread, so it does not keep the process alive.
        if (timer == null) {
            timer = new Timer(true);
        }

        // The task runs on the timer's own thread and posts each fetch to the UI thread, which owns the list.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHanler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Read when each fetch runs, so messages confirmed since the previous poll
                        // move the anchor forward.
                        int lastPosition = getLastPosition();
                        CSLog.d(TAG, "timer::: lastPosition = " + lastPosition);
                        fetchAfter(lastPosition);
                    }
                });
            }
        }, FETCH_PERIOD, FETCH_PERIOD);

        // Forwards the resume to the provider's lifecycle listener, but only when both the
        // provider and its listener are non-null.
        if (CustomerServiceProvider.getInstance(getCurrentActivity()) != null && CustomerServiceProvider.getInstance(getCurrentActivity()).getLifeCycleListener() != null)
            CustomerServiceProvider.getInstance(getCurrentActivity()).getLifeCycleListener().onResume(getCurrentActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled Timer cannot take new tasks, so it is set to null to make the next onResume
        // create a fresh one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (CustomerServiceProvider.getInstance(getCurrentActivity()) != null && CustomerServiceProvider.getInstance(getCurrentActivity()).getLifeCycleListener() != null)
            CustomerServiceProvider.getInstance(getCurrentActivity()).getLifeCycleListener().onPause(getCurrentActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // FileChooser receives the picker result and calls the callback registered in
        // startImagePicker.
        super.onActivityResult(requestCode, resultCode, data);
        //Fragment中表示 onActivityResult处理方式
        FileChooser.get().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Left empty: the image flow continues only through the listener passed to PermissionUtils in
     * requestPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }


    private void startImagePicker() {
        FileChooser.get()
                .with(this)
                .listener(new FileChooser.OnFileChooseCallBack() {
                    @Override
                    public void onCallBack(Uri uri, Bitmap bitmap, String path) {
                        // Only the Uri is used; the bitmap and path given by the chooser are
                        // ignored.
                        compressImage(uri);
                    }
                })
                .gallery()
                .open();
    }

    private void requestPermission() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        PermissionUtils.registerPermissions(getCurrentActivity(), permissions, false, new PermissionUtils.OnRegisterPermissionListener() {
            @Override
            public void onRegisterPermissionsComplete(String... deniedPermissions) {
                // If any permission is denied, the method returns without any message and the
                // picker is not opened.
                if (deniedPermissions != null && deniedPermissions.length != 0) {
                    return;
                }
                startImagePicker();
            }
        });
    }

    /**
     * 查找在时间间隔10分钟内的信息
     * 开启锁，同步，防止多个请求同时到达
     */
    private synchronized void findShowTimeItem() {
        int size = mMsgBeanList.size();
        if (size == 0) {
            return;
        }

        // 第一个需要显示时间
        mMsgBeanList.get(0).setShowTimeEnable(true);
        if (size == 1) {
            return;
        }

        // 查找是否需要显示时间
        for (int i = 1; i < size; i++) {
            if (mMsgBeanList.get(i).getTimeStamp() - mMsgBeanList.get(i - 1).getTimeStamp() > SHOW_TIME_INTERVAL) {
                mMsgBeanList.get(i).setShowTimeEnable(true);
            } else {
                mMsgBeanList.get(i).setShowTimeEnable(false);
            }
        }
    }

    /**
     * 计算最后一个
     */
    private synchronized int getLastPosition() {
        int lastPosition = Integer.MAX_VALUE;
        if (mMsgBeanList != null) {
            int size = mMsgBeanList.size();
            if (size == 0) {
                CSLog.d(TAG, "lastPosition #{final} : getLastPosition == " + lastPosition);
                return lastPosition;
            }

            for (int position = 0; position < size; position++) {
                boolean isOffLine = mMsgBeanList.get(size - position - 1).isOfflineMessage();
                int id = mMsgBeanList.get(size - position - 1).getId();

                CSLog.d(TAG, "lastPosition ====position=" + position + " ;;  ;#{for中}; isOffLine== " + isOffLine);
                CSLog.d(TAG, "lastPosition ====position=" + position + " ;;  ;#{for中}; id== " + id);
                if (!isOffLine) {
                    // 非离线，即已经成功发送
                    return id;
                }
            }
        }
        CSLog.d(TAG, "lastPosition #{final} : getLastPosition == " + lastPosition);
        return lastPosition;
    }

    /**
     * 收起软键盘
     */
    private void hideInputMethod() {
        Activity activity = getCurrentActivity();
        // Only acts when some view has focus and is attached to a window, since hiding the
        // keyboard needs that window's token.
        if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * 滑到底部
     */
    private void scrollToBottom() {
        // The delayed call reads the list size when it runs, so it selects whatever item is last
        // at that moment, including any added during the 500 ms.
        if (mMsgBeanList.size() > 0) {
            // 立即定位到底部，500ms后再定位一次
            mListView.setSelection(mMsgBeanList.size() - 1);
            mHanler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelection(mMsgBeanList.size() - 1);
                }
            }, 500);
        }
    }
}
