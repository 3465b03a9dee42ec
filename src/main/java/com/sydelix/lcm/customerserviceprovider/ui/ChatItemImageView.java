package com.sydelix.lcm.customerserviceprovider.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.sydelix.lcm.customerserviceprovider.utils.Res;

/**
 * Chat row of a picture: the player's own (chatType 0) on the right, customer service's on the
 * left. Holds chat_iv_image (a ThumbImageView) and the same status views as ChatItemTextView.
 */
public class ChatItemImageView extends FrameLayout {

    public ChatItemImageView(Context context, int chatType) {
        super(context);
        String layout = chatType == 0 ? "chat_item_image_send" : "chat_item_image_receive";
        LayoutInflater.from(context).inflate(Res.getLayout(context, layout), this);
    }
}
