package com.jalbeza.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.jalbeza.bible.R;

/**
 * The page's WebView. With toolbarScroll, the screen's toolbar hides while the page is scrolled
 * down and comes back when it is scrolled up.
 */
public class NestedScrollWebView extends WebView {
    public boolean toolbarScroll = true;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View toolbar = getRootView().findViewById(R.id.toolBar);
        if (toolbarScroll && toolbar != null && t != oldt)
            toolbar.setVisibility(t > oldt ? View.GONE : View.VISIBLE);
    }
}
