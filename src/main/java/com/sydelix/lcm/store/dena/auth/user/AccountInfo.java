/*
 * Holds the account data for a user, with nested types for feature-grid items and real-name
 * details. It is plain fields with accessors. userId has a getter but no setter, and
 * ItemListBean's sort has neither, so those values are set only by code that writes fields
 * directly.
 */
package com.sydelix.lcm.store.dena.auth.user;

import java.io.Serializable;
import java.util.List;

/**
 * 账号信息（用户信息接口的返回）。level 为已设置项的位掩码（见 AccountUtils.getLevelCheckNum），
 * levelType 为安全等级 1-4。
 */
public class AccountInfo {

    private long userId;
    private String nickName;
    private int level;
    private int levelType;
    private String phoneNo;
    private String email;
    private String uniId;
    private int hasRealName;
    private RealNameCredentialBean realNameCredential;
    private List<ItemListBean> itemList;

    public long getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevelType() {
        return levelType;
    }

    public void setLevelType(int levelType) {
        this.levelType = levelType;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUniId() {
        return uniId;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

    public int getHasRealName() {
        return hasRealName;
    }

    public void setHasRealName(int hasRealName) {
        this.hasRealName = hasRealName;
    }

    public RealNameCredentialBean getRealNameCredential() {
        return realNameCredential;
    }

    public void setRealNameCredential(RealNameCredentialBean realNameCredential) {
        this.realNameCredential = realNameCredential;
    }

    public List<ItemListBean> getItemList() {
        return itemList;
    }

    public void setItemList(List<ItemListBean> itemList) {
        this.itemList = itemList;
    }

    /**
     * 功能格子的一项。按服务器给的 sort 升序排列。
     */
    public static class ItemListBean implements Comparable<ItemListBean> {

        private String id;
        private String iconUrl;
        private String name;
        /**
         * The only ordering key, and no accessor exposes it. Items with equal sort compare as 0,
         * so a stable sort such as Collections.sort keeps their incoming order.
         */
        private int sort;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public int compareTo(ItemListBean other) {
            // Integer.compare avoids the overflow a subtraction could hit with extreme values. For
            // example, sort values 3 and 5 give a negative result, so the item with 3 comes first.
            return Integer.compare(sort, other.sort);
        }
    }

    /**
     * 实名信息：手机号原文，姓名与证件号为 Base64（MD5.encode2Base64）。
     */
    public static class RealNameCredentialBean implements Serializable {

        /**
         * A fixed version id keeps serialized instances readable across builds, as long as the
         * fields stay compatible.
         */
        private static final long serialVersionUID = 1L;

        private String phone;
        private String realName;
        private String realNameCode;

        public String getPhone() {
            return phone;
        }

        public String getRealName() {
            return realName;
        }

        public String getRealNameCode() {
            return realNameCode;
        }
    }
}
