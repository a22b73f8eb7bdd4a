/*
 * Shows a share sheet anchored to the bottom of the screen, then hands the chosen item to the
 * WeChat, Weibo or QQ SDK. A static map of platform key to app id, filled by the setters, decides
 * which rows of the sheet appear, so the setters must run before share. Each click sends the
 * request, dismisses the sheet and reports code 420 with the platform name to the caller's
 * NBResult, while the cancel button reports 421. The singleton also keeps the most recent Activity
 * and a cached icon bitmap, which the platform methods reuse as thumbnails.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBUtils;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

public class NBShare {
    private static NBShare sInstance;
    /**
     * share and shareWeixinOrPyq fetch this only while it is null. Once an icon loads, it is
     * reused by every later share until shareInit is called again.
     */
    private Bitmap bitmap;

    private NBShare() {
    }

    protected static synchronized NBShare getInstance() {
        if (sInstance == null) {
            synchronized (NBShare.class) {
                if (sInstance == null) {
                    sInstance = new NBShare();
                }
            }
        }
        return sInstance;
    }

    private Bitmap getBitmap() {
        return this.bitmap;
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }


    private static final String TAG = "NBShare";
    /**
     * Keys are "weixin", "pyq", "qq", "qzone" and "weibo". A later setter call replaces an id, but
     * an empty string is ignored, so an entry can never be removed.
     */
    private static Map<String,String> sShareConfigs=new HashMap<>();
    /**
     * The Activity of the latest share call; a share from a later Activity shows on that one.
     */
    private Activity mContext;
    /**
     * Each argument must be non-null, since isEmpty is called on it. An empty argument keeps any
     * id stored earlier for that platform.
     */
    protected void setNBShare(String weixin,String pyq,String qq,String qzone,String weibo){
        if(!weixin.isEmpty()){
            sShareConfigs.put("weixin",weixin);
        }
        if(!pyq.isEmpty()){
            sShareConfigs.put("pyq",pyq);
        }
        if(!qq.isEmpty()){
            sShareConfigs.put("qq",qq);
        }
        if(!qzone.isEmpty()){
            sShareConfigs.put("qzone",qzone);
        }
        if(!weibo.isEmpty()){
            sShareConfigs.put("weibo",weibo);
        }
    }
    protected void setWeixinShare(String weixin){
        if(!weixin.isEmpty()){
            sShareConfigs.put("weixin",weixin);
        }
    }
    protected void setPyqShare(String pyq){
        if(!pyq.isEmpty()){
            sShareConfigs.put("pyq",pyq);
        }
    }
    protected void setWeiboShare(String weibo){
        if(!weibo.isEmpty()){
            sShareConfigs.put("weibo",weibo);
        }
    }
    protected void setQQShare(String qq){
        if(!qq.isEmpty()){
            sShareConfigs.put("qq",qq);
        }
    }
    protected void setQzoneShare(String qzone){
        if(!qzone.isEmpty()){
            sShareConfigs.put("qzone",qzone);
        }
    }
    protected void shareInit(String iconUrl) {
        // Always replaces the cached bitmap with whatever NBUtils.returnBitMap returns, including
        // null.
        setBitmap(NBUtils.returnBitMap(iconUrl));
    }

    /*分享
    * shareType 分享类型：0 图片 1 图文
    * imgPath:本地图片地址(图片分享用到，图文分享时传空字符串)
    * imgUrl:图标网络地址
    * title:标题
    * summary:描述
    * targetUrl:网页资源地址
    * */
    protected void share(final int shareType, final String imgPath, final String imgUrl, final String title, final String summary, final String targetUrl, final NBResult gameResult,Context context){
        // With no callback, nothing is shown at all.
        if(gameResult==null){
            return;
        }
        if(mContext!=context){
            // The cast means a non-Activity Context throws ClassCastException here, before any
            // dialog is built.
            mContext=(Activity)context;
        }
        // The icon is fetched only for a share with no local image path and no cached bitmap. An
        // image share with a path never touches the cache.
        if(imgPath.equals("")&&getBitmap()==null){
            shareInit(imgUrl);
        }
        // Style and layout are resolved by resource name through NBResFinder, so the host app must
        // ship resources with these names.
        final Dialog shareDialog=new Dialog(mContext,NBResFinder.getId(mContext, "style", "dialog_trans"));
        View dialogView = LayoutInflater.from(mContext).inflate(NBResFinder.getId(mContext, "layout", "share_dialog"), null);

        //微信、朋友圈、qq、qq空间、微博daialog中的监听
        for (Map.Entry<String, String> entry : sShareConfigs.entrySet()) {
             String key = entry.getKey();
             if(key.equals("weixin")){
                 //进行微信监听
                 LinearLayout layout_weixin = dialogView.findViewById(NBResFinder.getId(mContext, "id", "layout_weixin"));
                 layout_weixin.setVisibility(View.VISIBLE);
                 // The click target is the row's first child, not the row itself, so the layout
                 // must put the tappable view first in each row.
                 layout_weixin.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                         //微信分享
                         shareWeixinOrPyq(shareType, 0, imgPath, imgUrl, targetUrl, title, summary);
                         //微信分享结束
                         shareDialog.dismiss();
                         Map<String,String> result=new HashMap<>();
                         result.put("plat","weixin");
                         // The 420 is sent as soon as the request is dispatched, not when the
                         // platform reports back. For example, tapping WeChat calls onResult(420,
                         // {plat=weixin}) even if the image could not be read.
                         gameResult.onResult(420,result);
                     }
                 });
             }else if(key.equals("pyq")){
                 //进行朋友圈监听
                 LinearLayout layout_pyq = dialogView.findViewById(NBResFinder.getId(mContext, "id", "layout_pyq"));
                 layout_pyq.setVisibility(View.VISIBLE);
                 layout_pyq.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                         shareWeixinOrPyq(shareType,1,imgPath, imgUrl, targetUrl, title, summary);
                         shareDialog.dismiss();
                         Map<String,String> result=new HashMap<>();
                         result.put("plat","pyq");
                         gameResult.onResult(420,result);
                     }
                 });
             }else if(key.equals("weibo")){
                 //进行微博监听
                 LinearLayout layout_weibo = dialogView.findViewById(NBResFinder.getId(mContext, "id", "layout_weibo"));
                 layout_weibo.setVisibility(View.VISIBLE);
                 layout_weibo.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                         shareWeibo(shareType, imgPath, imgUrl, title, summary, targetUrl);
                         shareDialog.dismiss();
                         Map<String,String> result=new HashMap<>();
                         result.put("plat","weibo");
                         gameResult.onResult(420,result);
                     }
                 });
             }else if(key.equals("qq")){
                 //进行qq监听
                 LinearLayout layout_qq = dialogView.findViewById(NBResFinder.getId(mContext, "id", "layout_qq"));
                 layout_qq.setVisibility(View.VISIBLE);
                 layout_qq.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                         shareQQ(shareType,imgPath,imgUrl,title,summary,targetUrl);
                         shareDialog.dismiss();
                         Map<String,String> result=new HashMap<>();
                         result.put("plat","qq");
                         gameResult.onResult(420,result);
                     }
                 });

             }else if(key.equals("qzone")){
                 //进行qq空间监听
                 LinearLayout layout_qzone = dialogView.findViewById(NBResFinder.getId(mContext, "id", "layout_qzone"));
                 layout_qzone.setVisibility(View.VISIBLE);
                 layout_qzone.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                         shareQzone(shareType,imgPath,imgUrl,title,summary,targetUrl);
                         shareDialog.dismiss();
                         Map<String,String> result=new HashMap<>();
                         result.put("plat","qzone");
                         gameResult.onResult(420,result);
                     }
                 });

             }
        }

        //点击取消的监听
        dialogView.findViewById(NBResFinder.getId(mContext, "id", "btn_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDialog.dismiss();
                gameResult.onResult(421,NBResult.DEFAULT_RESULT);
            }
        });

        //设置dialog的参数
        shareDialog.setContentView(dialogView);
        // Window attributes are changed after show, stretching the sheet to full width and pinning
        // it to the bottom with no decor padding.
        shareDialog.show();
        Window window = shareDialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);  //消除边距
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;  //宽度占屏
        lp.gravity = Gravity.BOTTOM;  //底部
        window.setAttributes(lp);
    }

    protected  void shareWeixinOrPyq(int shareType ,int pyqOrWeixin, String imagePath, String iconUrl, String targetUrl,String title, String desc){
        // The API object is always created with the "weixin" id. It is then registered with the id
        // that matches the target, for example "pyq" when pyqOrWeixin is 1.
        IWXAPI api=WXAPIFactory.createWXAPI(mContext,sShareConfigs.get("weixin"),false);
        //注册分享方式
        if(pyqOrWeixin==0){
            api.registerApp(sShareConfigs.get("weixin"));
        }else{
            api.registerApp(sShareConfigs.get("pyq"));
        }
        // Type 1 sends a web page card, and any other type is treated as an image share from a
        // local file.
        if(shareType==1){ //图文形式分享
            WXWebpageObject webObject=new WXWebpageObject();
            webObject.webpageUrl=targetUrl;
            WXMediaMessage msg=new WXMediaMessage(webObject);
            msg.title=title;
            //朋友圈分享时标题使用描述
            if(pyqOrWeixin!=0){
                // For the Moments target the description doubles as the title, so the title
                // argument is not used there.
                msg.title=desc;
            }
            msg.description=desc;
            if(imagePath.equals("")&&getBitmap()==null){
                shareInit(iconUrl);
            }
            if(getBitmap()!=null){
                // The cached icon is scaled with filtering to a 60x60 thumbnail. With no cached
                // bitmap, the card is sent without one.
                Bitmap thumbBitmap= Bitmap.createScaledBitmap(getBitmap(),60,60,true);
                msg.setThumbImage(thumbBitmap);
            }
            SendMessageToWX.Req req=new SendMessageToWX.Req();
            // The current time in milliseconds serves as the transaction string for this request.
            req.transaction= String.valueOf(System.currentTimeMillis());
            req.message=msg;
            //场景，0 好友即微信 1 朋友圈
            if(pyqOrWeixin==0){
                req.scene= SendMessageToWX.Req.WXSceneSession;
            }else{
                req.scene=SendMessageToWX.Req.WXSceneTimeline;
            }
            api.sendReq(req);
        }else{
            //图片格式
            Bitmap smallBitmap;
            Bitmap bitmap=BitmapFactory.decodeFile(imagePath);
            //图片无法读取时不分享
            if(bitmap==null){
                // An unreadable or empty path just returns; the caller has already reported 420.
                return;
            }
            WXImageObject wxImage=new WXImageObject(bitmap);

            WXMediaMessage msg=new WXMediaMessage(null);
            msg.mediaObject=wxImage;
            smallBitmap= Bitmap.createScaledBitmap(bitmap,60,60,true);
            // The full-size bitmap is recycled once the 60x60 thumbnail has been made from it.
            bitmap.recycle();
            msg.thumbData=NBUtils.bmpToByteArray(smallBitmap, true);
            SendMessageToWX.Req req=new SendMessageToWX.Req();
            req.transaction= String.valueOf(System.currentTimeMillis());
            req.message=msg;
            if(pyqOrWeixin==0){
                req.scene= SendMessageToWX.Req.WXSceneSession;
            }else{
                req.scene=SendMessageToWX.Req.WXSceneTimeline;
            }
            api.sendReq(req);
        }
    }

    protected void shareWeibo( int shareType,String imgPath, String imgUrl, String title, String desc,String targetUrl){
        // Without the Weibo client the user sees a toast and nothing is sent, though the click
        // handler still reports 420.
        if(!WbSdk.isWbInstall(mContext)){
            Toast.makeText(mContext,"分享失败，没有安装微博客户端",Toast.LENGTH_LONG).show();
            return;
        }
        // The SDK is installed on every call with the stored "weibo" app key and a fixed redirect
        // URL and scope list.
        WbSdk.install(mContext,new AuthInfo(mContext,sShareConfigs.get("weibo"),"https://api.weibo.com/oauth2/default.html","email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));
        WbShareHandler handler=new WbShareHandler(mContext);
        handler.registerApp();
        WeiboMultiMessage msg=new WeiboMultiMessage();
        ImageObject imageObject=new ImageObject();
        // The file is decoded even for web page shares. There imgPath is "", decodeFile returns
        // null, and this object is never attached.
        imageObject.setImageObject(BitmapFactory.decodeFile(imgPath));
        TextObject textObject=new TextObject();
        textObject.text=desc;
        WebpageObject webpage=new WebpageObject();
        webpage.identify= Utility.generateGUID();
        webpage.title=title;
        webpage.description=desc;
        webpage.actionUrl=targetUrl;
        webpage.setThumbImage(getBitmap());
        // Type 0 sends the decoded image plus the description as text. Any other type sends a web
        // page card with the cached icon as its thumbnail.
        if(shareType==0){
            msg.imageObject=imageObject;
            msg.textObject=textObject;
        }else{
            msg.mediaObject=webpage;
        }
        //将上面的对象放入到微博分享的消息对象中，进行发送
        handler.shareMessage(msg,false);
    }
    protected void shareQQ(int shareType,String imgPath,String imgUrl,String title,String desc,String targetUrl){
        // The QQ client id is looked up under "qq"; the same id is used by shareQzone.
        Tencent tencent=Tencent.createInstance(sShareConfigs.get("qq"), mContext);
        final Bundle params=new Bundle();
        if(shareType==0){ //纯图片分享
            params.putInt("req_type",5);
            params.putString("imageLocalUrl", imgPath);
        }else{
            // QQ receives a single space instead of an empty string. For example, title "" and
            // desc "hi" become title " " and summary "hi".
            String shareTitle="";
            String shareSummary="";
            if(!title.equals("")){
                shareTitle=title;
            }else{
                shareTitle=" ";
            }
            if(!desc.equals("")){
                shareSummary=desc;
            }else{
                shareSummary=" ";
            }
            params.putString("imageUrl",imgUrl);
            params.putString("title", shareTitle);
            params.putString("summary",  shareSummary);
            // Without a target URL, the targetUrl key is left out of the bundle entirely.
            if(!targetUrl.equals("")){
                params.putString("targetUrl", targetUrl);
            }
            //判断图文形式，
            if(!imgUrl.equals("")){
                params.putInt("req_type",1);
            }else{
                //纯文本形式
                params.putInt("req_type",6);
            }
        }
        params.putInt("cflag",2);
        // All three callbacks are empty, so the QQ result never reaches the caller's NBResult.
        tencent.shareToQQ(mContext,params, new IUiListener() {
            @Override
            public void onComplete(Object o) {

            }

            @Override
            public void onError(UiError uiError) {

            }

            @Override
            public void onCancel() {

            }
        });
    }
    protected void shareQzone(int shareType,String imgPath,String imgUrl,String title,String desc,String targetUrl){
        // Identical to shareQQ except for cflag. The "qzone" map entry only controls the dialog
        // row; the client id still comes from "qq".
        Tencent tencent=Tencent.createInstance(sShareConfigs.get("qq"), mContext);
        final Bundle params=new Bundle();
        if(shareType==0){ //纯图片分享
            params.putInt("req_type",5);
            params.putString("imageLocalUrl", imgPath);
        }else{
            String shareTitle="";
            String shareSummary="";
            if(!title.equals("")){
                shareTitle=title;
            }else{
                shareTitle=" ";
            }
            if(!desc.equals("")){
                shareSummary=desc;
            }else{
                shareSummary=" ";
            }
            params.putString("imageUrl",imgUrl);
            params.putString("title", shareTitle);
            params.putString("summary",  shareSummary);
            if(!targetUrl.equals("")){
                params.putString("targetUrl", targetUrl);
            }
            //判断图文形式，
            if(!imgUrl.equals("")){
                params.putInt("req_type",1);
            }else{
                //纯文本形式
                params.putInt("req_type",6);
            }
        }
        //通过QQ分享并自动打开QQ空间
        params.putInt("cflag",1);
        tencent.shareToQQ(mContext,params, new IUiListener() {
            @Override
            public void onComplete(Object o) {

            }

            @Override
            public void onError(UiError uiError) {

            }

            @Override
            public void onCancel() {

            }
        });

    }

}
