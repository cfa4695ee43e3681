package com.weldenor.aladdinsettopbox.application;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView whose HTML5 videos can go full screen through VideoEnabledWebChromeClient, which takes
 * focus back to it when the video leaves full screen.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
