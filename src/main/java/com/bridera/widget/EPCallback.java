package com.bridera.widget;

/**
 * This interface provides some callbacks to hook into the merchant checkout page
 * this page is rendered on an in app web view
 */

public interface EPCallback {
    /**
     * The web view has started to load a new URL.
     */
    void checkoutViewDidStartLoad(String url);

    /**
     * The web view encountered an error while loading, or mandatory fields are missing
     */
    void checkoutViewDidFailLoadWithError(String error);

    /**
     * The web view has loaded new content.
     * this method can be used to retrieve the transaction status,
     * passed as the query parameters of the final URL.
     */
    void checkoutViewDidFinishLoad(String statusResponse);
}
