package com.bridera.widget;

/**
 * Callback of the older checkout started by InitializeMerchant.
 */
public interface EasyPayCallback {
    /**
     * The checkout has ended.
     *
     * @param success  false where mandatory fields are missing
     * @param response the transaction status taken from the final URL, or the error
     */
    void checkoutCallback(boolean success, String response);
}
