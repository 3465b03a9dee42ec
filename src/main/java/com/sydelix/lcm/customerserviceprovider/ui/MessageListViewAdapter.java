/*
 * Feeds a list of ChatListBean to a ListView, showing content type 0 as text rows and any other
 * type as image rows. Each getView builds a fresh ChatItemTextView or ChatItemImageView for the
 * bean's chat type and binds it through a ViewHolder subclass. The base holder sets the send
 * status icons and the timestamp and wires the error icon to ResendMessageListener; the subclass
 * then fills in the text or loads the image. refreshData swaps in a new list and redraws.
 */
package com.sydelix.lcm.customerserviceprovider.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydelix.lcm.customerserviceprovider.CSLog;
import com.sydelix.lcm.customerserviceprovider.beans.ChatBean;
import com.sydelix.lcm.customerserviceprovider.utils.DataUtils;
import com.sydelix.lcm.customerserviceprovider.utils.Res;
import com.sydelix.lcm.customerserviceprovider.views.LcmChatFragment;
import com.sydelix.lcm.http.session.Session;
import com.sydelix.lcm.imageloader.DefaultRequest;
import com.sydelix.lcm.imageloader.LCMRequest;
import com.sydelix.lcm.imageloader.Request;

import java.util.List;

public class MessageListViewAdapter extends BaseAdapter {

    /**
     * Kept by reference, so changes the caller makes to this list show on the next
     * notifyDataSetChanged.
     */
    private List<ChatBean.ChatListBean> mMessageList;
    private Context mContext;
    /**
     * Must be set before the user can tap an error icon, because the click handler calls it
     * without a null check.
     */
    private ResendMessageListener messageListener;

    private static final String TAG = "MessageListViewAdapter";

    public MessageListViewAdapter(Context context, List<ChatBean.ChatListBean> dataList) {
        mMessageList = dataList;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mMessageList.size();
    }

    @Override
    public ChatBean.ChatListBean getItem(int position) {
        return mMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatBean.ChatListBean messageBean = getItem(position);
        // viewType picks the row class, while the chat type is passed to the row's constructor.
        int viewType = getItemViewType(position);
        int type = messageBean.getChatType();
        ViewHolder holder = null;

        CSLog.d(TAG, "viewTye = " + viewType);
        switch (viewType) {
            // A new row is built on every call, so its layout always matches the current bean's
            // chat type.
            case 0:
                convertView = new ChatItemTextView(mContext, type);
                holder = new TextViewHolder(convertView);
                break;
            case 1:
                convertView = new ChatItemImageView(mContext, type);
                holder = new ImageViewHolder(convertView);
                break;
        }
        if (holder != null) {
            holder.setupDatas(messageBean);
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        ChatBean.ChatListBean bean = getItem(position);

        // For example, content type 0 gives 0 (a text row), and 1 or any other value gives 1 (an
        // image row).
        if (bean.getContentType() == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType can return.
        return 2;
    }

    public void refreshData(List<ChatBean.ChatListBean> datas) {
        // A null or empty list keeps the old data, but the list is still redrawn.
        if (datas != null && datas.size() != 0) {
            this.mMessageList = datas;
        }
        notifyDataSetChanged();
    }

    /**
     * 设置重新发送消息 的监听器
     */
    public void setResendMessageListener(ResendMessageListener listener) {
        this.messageListener = listener;
    }

    /**
     * 图片信息类
     */
    public class ImageViewHolder extends ViewHolder {

        /**
         * The image row layout must hold a ThumbImageView named chat_iv_image.
         */
        ThumbImageView imageView;

        ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ThumbImageView) itemView.findViewById(Res.getId(mContext, "chat_iv_image"));
        }

        @Override
        protected void onSetDatas(ChatBean.ChatListBean messageBean) {


            String accessToken = Session.getInstance().getLcmAccessToken();
            Request request;
            // With a session token the image is requested through LCMRequest with that token;
            // otherwise a plain DefaultRequest is used. In both cases the URL is picUrlPrefix
            // followed by the message content.
            if (accessToken != null && accessToken.length() > 0) {
                request = new LCMRequest(LcmChatFragment.picUrlPrefix + messageBean.getContent(), accessToken);
            } else {
                request = new DefaultRequest(LcmChatFragment.picUrlPrefix + messageBean.getContent());
            }

            // Offline messages show the local file at getImagePath; all others load from the
            // network.
            if (messageBean.isOfflineMessage()) {
                imageView.loadAsPath(messageBean.getImagePath());
            } else {
                imageView.loadAsHttp(request);
            }
        }
    }

    /**
     * 文本信息类
     */
    public class TextViewHolder extends ViewHolder {

        TextView contentView;

        TextViewHolder(View itemView) {
            super(itemView);
            contentView = (TextView) itemView.findViewById(Res.getId(mContext, "chat_tv_content"));
        }

        @Override
        protected void onSetDatas(ChatBean.ChatListBean data) {
            contentView.setText(data.getContent());
        }
    }

    /**
     * 公共部分
     */
    public abstract class ViewHolder {

        TextView timeStampView;
        ImageView errorView;
        ImageView avater;
        ProgressBar progressBar;

        public ViewHolder(View convertView) {
            // Every row layout must provide these four views by name; a missing one leaves its
            // field null, and setupDatas then throws.
            timeStampView = (TextView) convertView.findViewById(Res.getId(mContext, "chat_tv_timestamp"));
            errorView = (ImageView) convertView.findViewById(Res.getId(mContext, "chat_iv_error"));
            avater = (ImageView) convertView.findViewById(Res.getId(mContext, "chat_iv_avater"));
            progressBar = (ProgressBar) convertView.findViewById(Res.getId(mContext, "chat_progressbar"));
        }

        public void setupDatas(final ChatBean.ChatListBean data) {

            // 0: 发送成功, 1: 正在发送, 2: 发送失败
            switch (data.getStatus()) {
                case 0:
                    onMessageSuccess();
                    break;
                case 1:
                    onMessageSending();
                    break;
                case 2:
                    onMessageError();
                    break;
            }

            if (data.isShowTimeEnable()) {
                timeStampView.setVisibility(View.VISIBLE);
                timeStampView.setText(DataUtils.formateTime(mContext, data.getTimeStamp()));
            } else {
                timeStampView.setVisibility(View.GONE);
            }

            // Subclass content is filled in after the shared status and timestamp parts.
            onSetDatas(data);

            // The listener captures this row's bean, so a resend always refers to the message that
            // failed.
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageListener.onResendMessage(data);
                }
            });
        }

        /**
         * 刷新发送失败状态界面
         */
        void onMessageError() {
            progressBar.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }

        /**
         * 刷新发送成功状态界面
         */
        void onMessageSuccess() {
            progressBar.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
        }

        /**
         * 刷新正在发送状态界面
         */
        void onMessageSending() {
            progressBar.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }

        /**
         * Implemented by each row type to show its own content; called last from setupDatas.
         */
        protected abstract void onSetDatas(ChatBean.ChatListBean data);
    }

    public interface ResendMessageListener {
        void onResendMessage(ChatBean.ChatListBean bean);
    }
}
