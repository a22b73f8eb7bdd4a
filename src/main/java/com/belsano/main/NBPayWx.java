/*
 * Runs a WeChat H5 payment: it posts the SDK order to the backend's weixin order-info endpoint,
 * takes the pay_url from the reply and shows it in a full-screen WebView dialog. While the page
 * runs, weixin: links go to the system, and URLs ending in the success or fail markers end the
 * dialog with 304 or 305. The close button reports 306. These codes match the ones BELSANO.pay
 * maps for the game. The dialog is kept on the instance and reused by later calls.
 */
package com.belsano.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
class NBPayWx {

    private final String TAG = "NBAliWx";
    private Activity mContext;
    private Dialog mPayDialog;

    protected NBPayWx(Activity context)
    {
        mContext = context;
    }

    protected void start(NBPayInfo nbPayInfo, JSONObject orderData, NBResult nbpayResult)
    {
        NBUtils.log(TAG, getClass().getName() + "开始:" + orderData.optString("sdk_order_id"));
        // The loading overlay is shown before the request and hidden in both HTTP callbacks.
        NBLoading.getInstance().setLable("加载中...").show();

        Map<String, String> params = new HashMap<>();
        params.put("sdk_order_id", orderData.optString("sdk_order_id"));
        params.put("goods_name", nbPayInfo.getGoodsName());
        params.put("order_amount", orderData.optString("sdk_order_amount"));
        // Sends the SDK order id, the goods name and the SDK order amount; a successful reply is
        // expected to hold data.pay_url.
        NBHTTP.getInstance().post(ConstNB.API_HOST + "/pf/weixin/order-info", NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject json) {
                NBLoading.getInstance().hide();
                JSONObject data = json.optJSONObject("data");
                String url = data.optString("pay_url");
                webviewShow(url, nbpayResult);
            }

            @Override
            public void onFailed(JSONObject json) {
                NBLoading.getInstance().hide();
                // Only a toast is shown on this path; nbpayResult is not called.
                Toast.makeText(mContext, "下单失败，请稍候再试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void webviewShow(String url, NBResult nbpayResult)
    {
        // The layout and view ids are looked up by name at runtime through NBResFinder.
        View webpay = LayoutInflater.from(mContext).inflate(NBResFinder.getId(mContext, "layout", "nbpay_webview"), null);
        WebView wv = webpay.findViewById(NBResFinder.getId(mContext, "id", "nbpay_webview"));
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A WebView cannot load weixin: URLs, so they are opened through ACTION_VIEW; a
                // failure, such as no app to handle them, is swallowed, and returning true stops
                // the WebView from loading them.
                if (url.startsWith("weixin:")) {
                    try{
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mContext.startActivity(intent);
                    }catch(Exception e){
                    }
                    return true;
                }
                // The page signals its outcome by navigating to a URL with a fixed suffix; the
                // dialog is dismissed before the code is reported, and the navigation is
                // cancelled.
                if (url.endsWith("belsano_e9jGvY8C_success")){
                    NBUtils.log(TAG, "belsano_e9jGvY8C_success");
                    mPayDialog.dismiss();
                    nbpayResult.onResult(304, NBResult.DEFAULT_RESULT);
                    return true;
                }
                if (url.endsWith("belsano_e9jGvY8C_fail")){
                    mPayDialog.dismiss();
                    nbpayResult.onResult(305, NBResult.DEFAULT_RESULT);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The overlay is hidden on error as well as on finish, so it does not stay on
                // screen.
                NBLoading.getInstance().hide();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                NBLoading.getInstance().hide();
            }
        });
        webpay.findViewById(NBResFinder.getId(mContext, "id", "nbpay_webview_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPayDialog.dismiss();
                nbpayResult.onResult(306, NBResult.DEFAULT_RESULT);
            }
        });
        // The first call builds a title-less dialog sized to the display's pixel metrics and shows
        // it; later calls only swap in the new content view and do not call show again.
        if(mPayDialog == null){
            DisplayMetrics dMetrics = new DisplayMetrics();
            mContext.getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
            mPayDialog = new Dialog(mContext, NBResFinder.getId(mContext, "style", "FullScreen"));
            mPayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mPayDialog.setContentView(webpay);
            mPayDialog.getWindow().setLayout(dMetrics.widthPixels, dMetrics.heightPixels);
            mPayDialog.show();
        }else{
            mPayDialog.setContentView(webpay);
        }
        // Shown again while the payment page loads; onPageFinished or onReceivedError hides it.
        NBLoading.getInstance().setLable("加载中...").show();

        String sversion = Build.VERSION.RELEASE;
        // On releases 4.4.3 and 4.4.4, a page with base URL ConstNB.API_HOST redirects to the pay
        // URL by script instead of using loadUrl with a Referer header.
        if ("4.4.3".equals(sversion) || "4.4.4".equals(sversion)){
            String html = "<script>window.location.href=\"" + url + "\";</script>";
            wv.loadDataWithBaseURL(ConstNB.API_HOST, html,"text/html","utf-8", null);
        }else{
            Map<String, String> extraHeaders = new HashMap<String, String>();
            // The Referer is set to ConstNB.API_HOST for the pay URL request.
            extraHeaders.put("Referer", ConstNB.API_HOST);
            wv.loadUrl(url, extraHeaders);
        }
    }
}
