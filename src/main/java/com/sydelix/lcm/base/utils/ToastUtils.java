/*
 * Shows toasts from any thread by posting each request to a Handler bound to the main looper,
 * where the Toast is created and shown.
 */
package com.sydelix.lcm.base.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Created when the class loads; binding to getMainLooper means the calling thread needs no
     * looper of its own.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());


    public static void showLongToast(final Context context, final String msg){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The null check runs on the main thread when the post executes, so a null message
                // still posts but does nothing.
                if (msg != null){
                    Toast.makeText(context,msg, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    public static void showShortToast(final Context context, final String msg){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (msg != null) {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * please use {@link #showShortToast(Context,String)}
     *
     * @param context
     * @param msg
     */
    public static void toast(Context context, String msg){
       showShortToast(context,msg);
    }
}
