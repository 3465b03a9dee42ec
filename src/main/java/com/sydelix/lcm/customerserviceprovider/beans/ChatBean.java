package com.sydelix.lcm.customerserviceprovider.beans;

import java.util.List;

/**
 * Answer of /cs/list, /cs/ask and /cs/picUpload (Gson): {"chatList": [{id, chatType, contentType,
 * content, timeStamp}]}. status, offlineMessage, showTimeEnable and imagePath are local state.
 */
public class ChatBean {

    private List<ChatListBean> chatList;

    public List<ChatListBean> getChatList() {
        return chatList;
    }

    /**
     * One message. Equality is identity: pending messages share id 0.
     */
    public static class ChatListBean {
        private int id;
        /** 0 from the player, 1 from customer service. */
        private int chatType;
        /** 0 text, otherwise an image whose content is the image key. */
        private int contentType;
        private String content;
        /** Seconds. */
        private long timeStamp;
        /** 0 sent, 1 sending, 2 failed. */
        private int status;
        private boolean offlineMessage;
        private boolean showTimeEnable;
        private String imagePath;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getChatType() {
            return chatType;
        }

        public void setChatType(int chatType) {
            this.chatType = chatType;
        }

        public int getContentType() {
            return contentType;
        }

        public void setContentType(int contentType) {
            this.contentType = contentType;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public boolean isOfflineMessage() {
            return offlineMessage;
        }

        public void setOfflineMessage(boolean offlineMessage) {
            this.offlineMessage = offlineMessage;
        }

        public boolean isShowTimeEnable() {
            return showTimeEnable;
        }

        public void setShowTimeEnable(boolean showTimeEnable) {
            this.showTimeEnable = showTimeEnable;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }
    }
}
