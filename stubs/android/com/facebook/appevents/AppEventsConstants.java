// Stand-in for the Facebook SDK's AppEventsConstants: the event and parameter names used here.
package com.facebook.appevents;

public class AppEventsConstants {
    public static final String EVENT_NAME_COMPLETED_REGISTRATION = "fb_mobile_complete_registration";
    public static final String EVENT_PARAM_ORDER_ID = "fb_order_id";
}
