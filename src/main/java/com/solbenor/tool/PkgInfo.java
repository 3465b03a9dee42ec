package com.solbenor.tool;

/**
 * 包信息，来自 assets/PkgInfo.json；游戏按字段名读取。
 */
public class PkgInfo {
    /** 渠道 */
    public String channel = "";
    /** 包版本 */
    public String version = "";
    /** 随包资源版本 */
    public String resVersion = "";
}
