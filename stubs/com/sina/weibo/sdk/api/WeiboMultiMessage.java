/*
 * Stand-in for the Weibo SDK's share message.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public ImageObject imageObject;
    public TextObject textObject;
    public WebpageObject mediaObject;
}
