/*
 * Carries one Facebook user's details, and toString turns its public fields into JSON with Gson.
 */
package com.sydelix.lcm.store.dena.auth.login.facebook;

import com.google.gson.Gson;

/**
 * 当前 Facebook 登录用户的资料；toString 为交给游戏的 JSON，例如
 * {"id":"10001","name":"Tom","token":"EAAB...","picture":"https://graph.facebook.com/10001/picture?width=200&height=200"}。
 */
public class FacebookUser {

    public String id;
    public String name;
    public String token;
    public String picture;

    @Override
    public String toString() {
        // Gson drops null fields by default, so an unset name or picture is absent from the JSON.
        return new Gson().toJson(this);
    }
}
