/*
 * Defines the fixed catalogue of analytics events, each pairing a topic with an action string that
 * LogService passes to the active log provider. getValue maps a topic and action back to a
 * constant by scanning every constant in declaration order. Constants with an empty topic share
 * that topic, so lookups for them must pass an empty string rather than null.
 */
package com.sydelix.lcm.base.utils;

public enum LogEvent {

    APP_INIT("common", "init"),
    LCM_INIT("common", "lcm_init"),
    LCM_INIT_SUCCESS("common", "lcm_init_success"),

    LCM_REQUEST("common", "sdk_request"),

    ADULTS_INIT("common", "adults_init"),
    ADULTS_YES("common", "adults_yes"),
    ADULTS_NO("common", "adults_no"),
    GUARDIAN_INIT("common", "guardian_init"),
    GUARDIAN_AGREE("common", "guardian_agree"),
    GUARDIAN_DISAGREE("common", "guardian_disagree"),


    AGREEMENT_INIT("agreement", "agreement_init"),
    AGREEMENT_SUCCESS("agreement", "agreement_success"),
    AGREEMENT_DISAGREE("agreement", "agreement_disagree"),
    AGREEMENT_WEB_ERROR("agreement", "agreement_web_error"),
    /**
     * DATA_COLLECTION_WEB_ERROR and DATA_SHARING_WEB_ERROR carry an empty topic even though they
     * sit beside the agreement events, so getValue finds them only with topic "".
     */
    DATA_COLLECTION_WEB_ERROR("", "data_collection_web_error"),
    DATA_SHARING_WEB_ERROR("", "data_sharing_web_error"),

    LOGIN_INIT("login", "login_init"),
    LOGIN_SUCCESS("login", "login_success"),

    PAY_INIT("pay", "pay_init"),
    PAY_SUCCESS("pay", "pay_success"),
    PAY_SERVER_SUCCESS("pay", "pay_server_success"),
    PAY_GOOGLE_PENDING("pay", "pay_google_pending"),

    GOV_WEB_ERROR("real_name", "gov_web_error"),
    LOGIN_REAL_NAME_INIT("real_name", "login_real_name_init"),
    LOGIN_REAL_NAME_SKIP("real_name", "login_real_name_skip"),
    LOGIN_REAL_NAME_SUCCESS("real_name", "login_real_name_success"),
    PAY_UNDERAGE_LIMIT("real_name", "pay_underage_limit"),
    VISITOR_REMIND_INIT("real_name", "visitor_remind_init"),
    VISITOR_REMIND_REAL_NAME("real_name", "visitor_remind_real_name"),
    VISITOR_REMIND_REAL_NAME_SUCCESS("real_name", "visitor_remind_real_name_success"),
    VISITOR_REMIND_SKIP("real_name", "visitor_remind_skip"),
    VISITOR_FINISH_INIT("real_name", "visitor_finish_init"),
    VISITOR_FINISH_REAL_NAME_SUCCESS("real_name", "visitor_finish_real_name_success"),
    VISITOR_PAY_INIT("real_name", "visitor_pay_init"),
    VISITOR_PAY_REAL_NAME_SKIP("real_name", "visitor_pay_real_name_skip"),
    VISITOR_PAY_REAL_NAME_SUCCESS("real_name", "visitor_pay_real_name_success"),

    // Topic is empty for these events
    D_INIT("", "D_init"),
    D_INIT_SUCCESS("", "D_init_success"),
    D_INIT_ERROR("", "D_init_error"),
    D_LOGIN_SUCCESS("", "D_login_success"),
    D_LOGIN_ERROR("", "D_login_error"),


    AGE_POPUP("age", "age_popup"),
    AGE_WEB_ERROR("age", "age_web_error"),

    CS_POPUP("cs", "cs_popup"),
    CS_WEB_ERROR("cs", "cs_web_error"),
    DEBUG_TOOL_POPUP("debug_tool", "debug_tool_popup"),
    ANTI_FRAUD("riskmanagement", "upload_session"),

    ;

    private String mTopic;
    private String mAction;

    /**
     * Linear search over values(); the first constant whose topic and action both match wins. No
     * match returns null, and since every constant's topic and action are non-null, a null
     * argument also returns null rather than throwing. For example getValue("pay", "pay_init")
     * returns PAY_INIT, while getValue("agreement", "data_sharing_web_error") returns null.
     */
    public static LogEvent getValue(String topic, String action) {
        LogEvent[] values = LogEvent.values();
        for (LogEvent event : values) {
            if (event.getTopic().equals(topic)
                    && event.getAction().equals(action))
                return event;
        }
        return null;
    }

    LogEvent(String topic, String action) {
        this.mTopic = topic;
        this.mAction = action;
    }

    public String getTopic() {
        return mTopic;
    }

    public String getAction() {
        return mAction;
    }

}
