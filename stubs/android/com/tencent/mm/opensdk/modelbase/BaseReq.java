// Stand-in for the WeChat OpenSDK's BaseReq: a request sent to the WeChat app; getType() names
// its command (ConstantsAPI values, e.g. 1 for SendAuth).
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {

    public String transaction;

    public abstract int getType();
}
