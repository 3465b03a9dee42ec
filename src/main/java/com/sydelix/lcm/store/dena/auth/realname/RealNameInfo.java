/*
 * Caches the real-name verification state in one process-wide instance and writes each value
 * through to the preference helper it extends. Every setter updates both the field and the stored
 * key. Every getter returns the in-memory field only once realNameType holds a positive value, and
 * otherwise reads the stored key, so that one field decides where all four getters read from.
 */
package com.sydelix.lcm.store.dena.auth.realname;

import android.content.Context;

import com.sydelix.lcm.base.store.utils.DenaStorePreferencesUtil;

public class RealNameInfo extends DenaStorePreferencesUtil {
    private static RealNameInfo mInstanse = null;
    private int realNameType = 0;
    private boolean hasRealName = false;
    private String storeUserId = "";
    private boolean realNameCanSkip = true;

    private RealNameInfo(Context context){
        super(context);
    }

    /**
     * The first caller's context builds the instance, and contexts passed in later calls are
     * ignored.
     */
    public static RealNameInfo getInstanse(Context context){
        if(mInstanse == null){
            mInstanse = new RealNameInfo(context);
        }

        return mInstanse;
    }

    public int getRealNameType() {
        // A type of 0 or below counts as not yet known in this process, so the stored value is
        // used.
        if(realNameType <= 0){
            return getCommonInteger("realNameType");
        }else{
            return realNameType;
        }
    }

    public void setRealNameType(int type) {
        realNameType = type;
        setCommonInteger("realNameType", type);
    }

    public boolean getHasRealName() {
        // Memory is trusted only once a positive type has been set in this process. Until then
        // the stored value wins.
        if(realNameType <= 0){
            return getCommonBoolean("hasRealName");
        }else{
            return hasRealName;
        }
    }

    public void setHasRealName(boolean hasRn) {
        hasRealName = hasRn;
        setCommonBoolean("hasRealName", hasRn);
    }

    public String getStoreUserId() {
        if(realNameType <= 0){
            return getCommonString("userId");
        }else{
            return storeUserId;
        }
    }

    public void setStoreUserId(String uId) {
        storeUserId = uId;
        setCommonString("userId", uId);
    }

    public boolean getRealNameCanSkip() {
        if(realNameType <= 0){
            return getCommonBoolean("realNameCanSkip");
        }else{
            return realNameCanSkip;
        }
    }

    public void setRealNameCanSkip(boolean canSkip) {
        realNameCanSkip = canSkip;
        setCommonBoolean("realNameCanSkip", canSkip);
    }

}
