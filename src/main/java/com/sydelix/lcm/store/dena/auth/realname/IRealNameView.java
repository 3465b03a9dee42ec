package com.sydelix.lcm.store.dena.auth.realname;

/**
 * 实名认证界面中的一种输入视图（手机号、身份证、手机号加身份证）。
 */
public interface IRealNameView {

    /**
     * 检查输入并提交。
     */
    void doSubmit();

    /**
     * 所有输入框都不为空时返回 true。
     */
    boolean checkNotEmpty();
}
