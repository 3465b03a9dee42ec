/*
 * Holds the share settings that ScreenShotShareDialog reads: a QR image URL with its caption, a
 * function URL with its caption, and an availability flag. fromJson builds one from a JSON object
 * and returns null for a null object; the other members are plain accessors.
 */
package com.sydelix.lcm.store.dena.screenshot;

import java.io.Serializable;

import org.json.JSONObject;

public class ShareInfo implements Serializable {

    private String QRcodeUrl;
    private String QRcodeContext;
    private String FuncUrl;
    private String FuncContext;
    private boolean ShareAvailable;

    /**
     * Stores the values as given, including nulls, unlike fromJson.
     */
    public ShareInfo(String QRcodeUrl, String QRcodeContext, String FuncUrl, String funcContext, boolean ShareAvailable) {
        this.QRcodeUrl = QRcodeUrl;
        this.QRcodeContext = QRcodeContext;
        this.FuncUrl = FuncUrl;
        this.FuncContext = funcContext;
        this.ShareAvailable = ShareAvailable;
    }

    public static ShareInfo fromJson(JSONObject jsonObj) {
        ShareInfo shareInfo = null;
        if (jsonObj != null) {

            // optString gives an empty string for absent keys, so fields built from JSON are not
            // null; the dialog treats empty values as missing.
            String QRcodeUrl = jsonObj.optString("QRcodeUrl");
            String QRcodeContext = jsonObj.optString("QRcodeContext");
            String FuncUrl = jsonObj.optString("FuncUrl");
            String FuncContext = jsonObj.optString("FuncContext");
            // A missing ShareAvailable counts as 1, so sharing is available by default; any other
            // integer means unavailable.
            boolean ShareAvailable = jsonObj.optInt("ShareAvailable", 1) == 1;
            shareInfo = new ShareInfo(QRcodeUrl, QRcodeContext, FuncUrl, FuncContext, ShareAvailable);
        }
        return shareInfo;
    }


    public String getQRcodeUrl() {
        return QRcodeUrl;
    }

    public void setQRcodeUrl(String QRcodeUrl) {
        this.QRcodeUrl = QRcodeUrl;
    }

    public String getQRcodeContext() {
        return QRcodeContext;
    }

    public void setQRcodeContext(String QRcodeContext) {
        this.QRcodeContext = QRcodeContext;
    }

    public String getFuncUrl() {
        return FuncUrl;
    }

    public void setFuncUrl(String funcUrl) {
        FuncUrl = funcUrl;
    }

    public String getFuncContext() {
        return FuncContext;
    }

    public void setFuncContext(String funcContext) {
        FuncContext = funcContext;
    }

    public boolean isShareAvailable() {
        return ShareAvailable;
    }

    public void setShareAvailable(boolean shareAvailable) {
        ShareAvailable = shareAvailable;
    }
}
