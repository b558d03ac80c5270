package com.bridera.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The in app web view that renders the merchant checkout page.
 * An app creates it in code or in a layout and hands it to the checkout.
 */
public class EPCheckoutView extends WebView {

    /**
     * @param context the context of the app
     */
    public EPCheckoutView(Context context) {
        super(context);
        // Both constructors call init, so JavaScript is on whether the view is built in code or
        // inflated from a layout.
        init();
    }

    /**
     * @param context the context of the app
     * @param attrs   the attributes given in the layout
     */
    public EPCheckoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The checkout page needs JavaScript.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        // Without JavaScript the checkout page does not run.
        getSettings().setJavaScriptEnabled(true);
    }
}
