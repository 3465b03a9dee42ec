package com.sydelix.lcm.customerserviceprovider.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.sydelix.lcm.customerserviceprovider.utils.Res;

/**
 * Chat row of a text message: the player's own (chatType 0) on the right, customer service's on
 * the left. Holds chat_tv_content, chat_tv_timestamp, chat_iv_error, chat_iv_avater and
 * chat_progressbar.
 */
public class ChatItemTextView extends FrameLayout {

    public ChatItemTextView(Context context, int chatType) {
        super(context);
        String layout = chatType == 0 ? "chat_item_text_send" : "chat_item_text_receive";
        LayoutInflater.from(context).inflate(Res.getLayout(context, layout), this);
    }
}
