/*
 * Stand-in for the Weibo SDK's share handler: sends the message to the Weibo app as an
 * ACTION_SEND Intent carrying its title, text, link and image.
 */
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    private final Activity activity;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        return true;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.sina.weibo").setType("text/plain");
        if (message.mediaObject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, message.mediaObject.title);
            intent.putExtra(Intent.EXTRA_TEXT, message.mediaObject.description + " " + message.mediaObject.actionUrl);
        }
        if (message.textObject != null) {
            intent.putExtra(Intent.EXTRA_TEXT, message.textObject.text);
        }
        if (message.imageObject != null && message.imageObject.bitmap != null) {
            intent.putExtra("image", message.imageObject.bitmap);
        }
        // Throws ActivityNotFoundException when the Weibo app is absent; clientOnly is ignored.
        activity.startActivity(intent);
    }
}
