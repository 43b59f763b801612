/*
 * Hosts an Android WebView as a uni-app component that records a video whenever a page asks to
 * pick a file. The "ua" and "src" props only store values. The JS method load applies the stored
 * user agent and then loads src, so both props must be set before load is called. A file-chooser
 * request keeps its callback in a field, and recordVideo either starts the camera or answers as
 * cancelled. onActivityResult then hands the result to the page and clears both callback fields,
 * which lets the next chooser request through.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

public class SuperWebView extends UniComponent<WebView> {

    /**
     * Empty means no custom user agent, so load keeps the WebView default.
     */
    public String userAgent = "";

    String mAcceptType;
    /**
     * Pending single-Uri callback from openFileChooser; it stays set until onActivityResult clears
     * it along with mFilePathCallback.
     */
    ValueCallback<Uri> mUploadMessage;
    ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Shared request code that ties the camera launch to its result and filters out results meant
     * for other components.
     */
    private final static int REQ_VIDEO = 3;
    public String src = "";


    public SuperWebView(UniSDKInstance instance, AbsVContainer container, AbsComponentData basicComponentData) {
        super(instance, container, basicComponentData);
    }

    @Override
    protected WebView initComponentHostView(Context context) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Caps the app cache at 8 * 1024 * 1024 = 8,388,608 bytes, stored in the app's own cache
        // directory.
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        String appCachePath = context.getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        //文件选择时录制视频
        webView.setWebChromeClient(new WebChromeClient() {
            //进度监听
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
            @Override
            public boolean onShowFileChooser( WebView webView,  ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams ) {
                // Only one file chooser may be pending at a time. A second request while one is
                // open is reported as handled and answered as cancelled, but not kept.
                if( mFilePathCallback != null){
                    filePathCallback.onReceiveValue(null);
                    return true;
                }
                mFilePathCallback = filePathCallback;
                recordVideo();
                return true;
            }
            // Single-Uri form of the chooser callback; it follows the same one-pending rule and
            // ends in the same recording flow.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                if(mUploadMessage != null){
                    uploadMsg.onReceiveValue(null);
                    return;
                }
                mUploadMessage = uploadMsg;
                recordVideo();
            }
        });
        //设置支持加载网页中链接
        webView.setWebViewClient(new WebViewClient() {
            // Returning true after loadUrl keeps every followed link inside this WebView instead
            // of handing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //在webView中加载页面
                view.loadUrl(url);
                return true;
            }
        });
        return webView;
    }

    @UniComponentProp(name = "ua")
    public void setUserAgentString(String value) {
        // Only a value containing the authChannel=AC07 marker is kept, and it asks for camera
        // permission up front. For example, "Mozilla/5.0 authChannel=AC07" is stored, while
        // "Mozilla/5.0" is ignored and the earlier userAgent stays.
        if( !value.isEmpty() && value.contains("authChannel=AC07") ){
            checkPermission();
            userAgent = value;
        }
    }

    @UniComponentProp(name = "src")
    public void setSrc( String value) {
        this.src = value;
    }

    @UniJSMethod
    public void load(){
        // The user agent is set before loadUrl so that the first request already carries it.
        if (!userAgent.isEmpty()){
            getHostView().getSettings().setUserAgentString(userAgent);
        }
        getHostView().loadUrl(this.src);
    }

    /**
     * These lifecycle hooks only delegate to the base component.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of other request codes belong to other components and leave the callbacks pending.
        if (requestCode != REQ_VIDEO) return;
        Uri result = null ;
        // A cancel or missing data leaves result null.
        if (null != data && resultCode == Activity.RESULT_OK) {
            result = data.getData() ;
        }
        // An empty Uri replaces null, so a cancel still reaches the page as new
        // Uri[]{Uri.parse("")} rather than null.
        if(result == null) {
            result = Uri.parse("") ;
        }
        // If both callbacks are pending, only mFilePathCallback gets the value, yet both are
        // cleared below.
        if( mFilePathCallback != null){
            mFilePathCallback.onReceiveValue( new Uri[] {result} ) ;
        }else if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(result);
        }
        mFilePathCallback = null;
        mUploadMessage = null;
    }

    private void recordVideo() {
        // Without camera permission this asks for it and answers the page as a cancelled
        // recording, which clears the callback, so the next chooser request records.
        if( !checkPermission() ){
            onActivityResult(REQ_VIDEO, Activity.RESULT_CANCELED, null);
            return;
        }
        Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
        // Asks for quality 0, a limit of 5 seconds and 5 * 1024 * 1024 = 5,242,880 bytes.
        intent.putExtra("android.intent.extra.videoQuality", 0);
        intent.putExtra("android.intent.extra.durationLimit", 5);
        // The cast matters: the camera app reads the size limit as a long.
        intent.putExtra("android.intent.extra.sizeLimit", (long)(5 * 1024 * 1024));
        Bundle bundle = new Bundle();
        // The cast requires the instance context to be an Activity, which must receive the result
        // for onActivityResult to run.
        Activity activity = (Activity) mUniSDKInstance.getContext();
        ActivityCompat.startActivityForResult(activity, intent, REQ_VIDEO, bundle);
    }

    private boolean checkPermission() {
        // Below Android M (no runtime permissions) the camera permission is granted at install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            return true;
        }
        // The prompt's answer is not awaited: false is returned at once, so after granting, the
        // user must trigger the chooser again.
        int permission = ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(),
                Manifest.permission.CAMERA);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    (Activity) mUniSDKInstance.getContext(),
                    new String[] {Manifest.permission.CAMERA},
                    1
            );
            return false;
        }
        return true;
    }


}
