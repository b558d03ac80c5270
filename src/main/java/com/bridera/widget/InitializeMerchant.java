/*
 * Runs a hosted payment checkout inside a web view. proceedCheckout checks the required fields and
 * can attach an AES-encrypted copy of the request. It then posts a URL-encoded form to the index
 * page. When that page finishes, checkUrlGenerated takes a token from its query string, and
 * callConfirmRequest posts the token to the confirm page; checkURLStatus passes that page's final
 * query string to the callback. Store id, key, postback URL and callback live in one shared static
 * instance, and the confirm step reuses the view stored by proceedCheckout, so proceedCheckout
 * must run first.
 */
package com.bridera.widget;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class InitializeMerchant {

    /**
     * Shared instance that getInstance creates on its first call and overwrites on every later
     * call.
     */
    private static InitializeMerchant initMerchant;
    /**
     * Zero means unset: it is left out of the posted form and makes checkMandatoryFieldRequired
     * reject the checkout.
     */
    int storeId;
    /**
     * Its raw bytes are used directly as the AES key, so it must be 16, 24 or 32 bytes long. With
     * any other length, Cipher.init throws, and the encrypt and decrypt methods fall back to null
     * and "" respectively.
     */
    String secretKey;
    EasyPayCallback easyPayCallback;
    String postBackUrl;
    private static final String CONFIRM_URL = "https://easypay.easypaisa.com.pk/easypay/Confirm.jsf";
    private static final String INDEX_URL = "https://easypay.easypaisa.com.pk/easypay/Index.jsf";
    /**
     * Assigned in proceedCheckout and reused by callConfirmRequest, so the confirm post targets
     * the same view.
     */
    EPCheckoutView advancedWebView;
    private static final String SALT2 = "01234567891011121314151617181920"; // 32 bytes

    /**
     * Leaves storeId at 0 and secretKey null, so a checkout is rejected, and encryption fails
     * inside its try block and yields null.
     */
    public InitializeMerchant() {

    }

    /**
     * Later calls replace all four fields on the existing object, so earlier holders see the new
     * values. A non-numeric store id such as "12a" throws NumberFormatException from parseInt.
     */
    public static InitializeMerchant getInstance(String storeId, String secretKey, String postBackUrl,
                                                 EasyPayCallback easyPayCallback) {
        if (initMerchant == null) {
            initMerchant = new InitializeMerchant(storeId, secretKey, postBackUrl, easyPayCallback);
        } else {
            initMerchant.storeId = Integer.parseInt(storeId);
            initMerchant.secretKey = secretKey;
            initMerchant.postBackUrl = postBackUrl;
            initMerchant.easyPayCallback = easyPayCallback;
        }
        return initMerchant;
    }

    public InitializeMerchant(String storeID, String secretKEY, String postBackURL,
                              EasyPayCallback easyPayCall) {
        this.storeId = Integer.parseInt(storeID);
        this.secretKey = secretKEY;
        this.postBackUrl = postBackURL;
        this.easyPayCallback = easyPayCall;
    }

    /**
     * Decrypts with the secretKey field's bytes, not the key argument. The input is Base64 text of
     * AES/ECB ciphertext with PKCS5 padding. Any failure, such as bad Base64, wrong padding or a
     * null key, is printed and returns "".
     */
    public String decrypt(String encrypted, String key) {
        String decrypted = "";
        byte[] output = null;
        try {
            SecretKeySpec skey = new SecretKeySpec(secretKey.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skey);
            output = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
            decrypted = new String(output);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return decrypted;
    }

    /**
     * Builds the same form body that proceedCheckout posts, minus merchantHashedReq, then encrypts
     * it. With amount "10.0", store 123, order "1001" and autoRedirect "0", and the other fields
     * empty, the plaintext is "amount=10.0&storeId=123&orderRefNum=1001&autoRedirect=0". Empty or
     * null fields are skipped, so their names never appear.
     */
    public String generateMerchantHashedReq(EPCheckout easyPayCheckoutObj) {

        String encryptedValue = null;

        String postData = "";

        try {

            if (easyPayCheckoutObj.amount != null && !easyPayCheckoutObj.amount.isEmpty()) {
                postData += "amount=" + URLEncoder.encode(easyPayCheckoutObj.amount, "UTF-8");
            }

            if (0 != storeId) {
                postData += "&storeId=" + URLEncoder.encode(String.valueOf(storeId), "UTF-8");
            }

            if (postBackUrl != null && !postBackUrl.isEmpty()) {
                postData += "&postBackURL=" + URLEncoder.encode(postBackUrl, "UTF-8");
            }

            if (easyPayCheckoutObj.orderRefNum != null && !easyPayCheckoutObj.orderRefNum.isEmpty()) {
                postData += "&orderRefNum=" + URLEncoder.encode(easyPayCheckoutObj.orderRefNum, "UTF-8");
            }

            if (easyPayCheckoutObj.expiryDate != null && !easyPayCheckoutObj.expiryDate.isEmpty()) {
                postData += "&expiryDate=" + URLEncoder.encode(easyPayCheckoutObj.expiryDate, "UTF-8");
            }

            if (easyPayCheckoutObj.autoRedirect != null && !easyPayCheckoutObj.autoRedirect.isEmpty()) {
                postData += "&autoRedirect=" + URLEncoder.encode(easyPayCheckoutObj.autoRedirect, "UTF-8");
            }

            if (easyPayCheckoutObj.paymentMethod != null && !easyPayCheckoutObj.paymentMethod.isEmpty()) {
                postData += "&paymentMethod=" + URLEncoder.encode(easyPayCheckoutObj.paymentMethod, "UTF-8");
            }

            if (easyPayCheckoutObj.emailAdd != null && !easyPayCheckoutObj.emailAdd.isEmpty()) {
                postData += "&emailAddr=" + URLEncoder.encode(easyPayCheckoutObj.emailAdd, "UTF-8");
            }

            if (easyPayCheckoutObj.mobileNo != null && !easyPayCheckoutObj.mobileNo.isEmpty()) {
                postData += "&mobileNum=" + URLEncoder.encode(easyPayCheckoutObj.mobileNo, "UTF-8");
            }

            if (easyPayCheckoutObj.bankIdentificationNum != null && !easyPayCheckoutObj.bankIdentificationNum.isEmpty()) {
                postData += "&bankIdentifier=" + URLEncoder.encode(easyPayCheckoutObj.bankIdentificationNum, "UTF-8");
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] crypted = null;

        try {

            SecretKeySpec skey = new SecretKeySpec(secretKey.getBytes(), "AES");

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, skey);

            // PKCS5 pads to whole 16-byte blocks, so an 80-byte body encrypts to 96 bytes.
            // getBytes() uses the platform default charset.
            crypted = cipher.doFinal(postData.getBytes());

            // Base64.DEFAULT wraps lines at 76 characters and adds a trailing newline. 96 bytes
            // gives 128 characters plus two newlines, which later URL-encode as %0A.
            encryptedValue = Base64.encodeToString(crypted, Base64.DEFAULT);

        } catch (Exception e) {
            System.out.println(e.toString());
        }

        return encryptedValue;
    }

    /**
     * Entry point. Stores the view, validates the fields, posts the form, and installs the client
     * that starts the confirm step. On missing fields it only reports false to the callback and
     * posts nothing.
     */
    public void proceedCheckout(EPCheckoutView advWebView, EPCheckout easyPayCheckoutObj) {

        advancedWebView = advWebView;

        boolean mandatoryFieldRequired = checkMandatoryFieldRequired(easyPayCheckoutObj);

        if (!mandatoryFieldRequired) {

            // The hash must be stored on the checkout object before the body is built, so that the
            // merchantHashedReq parameter below picks it up. Without encryption, any hash already
            // set on the object is still sent.
            if (easyPayCheckoutObj.isRequestEncrypted) {
                String encryptedMerchantHashedReq = generateMerchantHashedReq(easyPayCheckoutObj);
                easyPayCheckoutObj.setMerchantHashed(encryptedMerchantHashedReq);
                Log.d("Encrypted", "" + encryptedMerchantHashedReq);
            }

            // Each value is URL-encoded and fields keep a fixed order, with merchantHashedReq
            // placed after expiryDate.
            String postData = "";
            try {
                if (easyPayCheckoutObj.amount != null && !easyPayCheckoutObj.amount.isEmpty()) {
                    postData += "amount=" + URLEncoder.encode(easyPayCheckoutObj.amount, "UTF-8");
                }

                if (0 != storeId) {
                    postData += "&storeId=" + URLEncoder.encode(String.valueOf(storeId), "UTF-8");
                }

                if (postBackUrl != null && !postBackUrl.isEmpty()) {
                    postData += "&postBackURL=" + URLEncoder.encode(postBackUrl, "UTF-8");
                }


                if (easyPayCheckoutObj.orderRefNum != null && !easyPayCheckoutObj.orderRefNum.isEmpty()) {
                    postData += "&orderRefNum=" + URLEncoder.encode(easyPayCheckoutObj.orderRefNum, "UTF-8");
                }

                if (easyPayCheckoutObj.expiryDate != null && !easyPayCheckoutObj.expiryDate.isEmpty()) {
                    postData += "&expiryDate=" + URLEncoder.encode(easyPayCheckoutObj.expiryDate, "UTF-8");
                }

                if (easyPayCheckoutObj.getMerchantHashed() != null && !easyPayCheckoutObj.getMerchantHashed().isEmpty()) {
                    postData += "&merchantHashedReq=" + URLEncoder.encode(easyPayCheckoutObj.getMerchantHashed(), "UTF-8");
                }

                if (easyPayCheckoutObj.autoRedirect != null && !easyPayCheckoutObj.autoRedirect.isEmpty()) {
                    postData += "&autoRedirect=" + URLEncoder.encode(easyPayCheckoutObj.autoRedirect, "UTF-8");
                }

                if (easyPayCheckoutObj.paymentMethod != null && !easyPayCheckoutObj.paymentMethod.isEmpty()) {
                    postData += "&paymentMethod=" + URLEncoder.encode(easyPayCheckoutObj.paymentMethod, "UTF-8");
                }

                if (easyPayCheckoutObj.emailAdd != null && !easyPayCheckoutObj.emailAdd.isEmpty()) {
                    postData += "&emailAddr=" + URLEncoder.encode(easyPayCheckoutObj.emailAdd, "UTF-8");
                }

                if (easyPayCheckoutObj.mobileNo != null && !easyPayCheckoutObj.mobileNo.isEmpty()) {
                    postData += "&mobileNum=" + URLEncoder.encode(easyPayCheckoutObj.mobileNo, "UTF-8");
                }

                if (easyPayCheckoutObj.bankIdentificationNum != null && !easyPayCheckoutObj.bankIdentificationNum.isEmpty()) {
                    postData += "&bankIdentifier=" + URLEncoder.encode(easyPayCheckoutObj.bankIdentificationNum, "UTF-8");
                }

                Log.d("postData", "" + postData);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Sends the body as a POST form submission to the index page in the stored view.
            advancedWebView.postUrl(INDEX_URL, postData.getBytes());

            // Replaces any client on the view. Each finished page is handed to checkUrlGenerated,
            // which may start the confirm step.
            advancedWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d("WebView", "Page Finished" + url);
                    checkUrlGenerated(url);
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true tells the WebView the host handled the navigation, so
                    // page-initiated navigations are not loaded by this client's view.
                    return true;
                }
            });

        } else {
            easyPayCallback.checkoutCallback(false, "Mandatory Fields ! Amount | Order Reference Number | Auto-Redirect");
        }

    }

    /**
     * Returns true when any of amount, storeId, postBackUrl, orderRefNum or autoRedirect is
     * missing. Expiry date, payment method, email, mobile and bank identifier are optional.
     */
    private boolean checkMandatoryFieldRequired(EPCheckout easyPayCheckoutObj) {
        boolean mandatoryFieldRequired = false;
        if (null == easyPayCheckoutObj.amount || easyPayCheckoutObj.amount.isEmpty())
            mandatoryFieldRequired = true;

        if (0 == storeId)
            mandatoryFieldRequired = true;

        if (null == postBackUrl || postBackUrl.isEmpty())
            mandatoryFieldRequired = true;

        if (null == easyPayCheckoutObj.orderRefNum || easyPayCheckoutObj.orderRefNum.isEmpty())
            mandatoryFieldRequired = true;

        if (null == easyPayCheckoutObj.autoRedirect || easyPayCheckoutObj.autoRedirect.isEmpty())
            mandatoryFieldRequired = true;


        return mandatoryFieldRequired;
    }


    /**
     * Reads parameters by position, not by name. For "host/page?auth_token=abc&postBackURL=cb",
     * the token is "abc" and the second value passed is the whole pair "postBackURL=cb". Without a
     * '?', a second pair or an '=' in the first pair, nothing happens.
     */
    private void checkUrlGenerated(String url) {

        Log.d("POSTBACKURL", "" + url);

        String[] callBackDataRecieved = url.split("\\?");
        String authToken = null;
        String postbackUrl = null;
        String[] breakAuthToken;

        if (callBackDataRecieved.length > 1) {
            String[] breakPostData = callBackDataRecieved[1].split("&");
            authToken = breakPostData[0];
            postbackUrl = breakPostData.length > 1 ? breakPostData[1] : null;

            breakAuthToken = authToken.split("=");

            if (breakAuthToken.length > 1 && postbackUrl != null) {
                callConfirmRequest(breakAuthToken[1], postbackUrl);
            }
        }
    }

    /**
     * Posts the token and the postBackUrl field, both URL-encoded, to the confirm page.
     */
    private void callConfirmRequest(String authToken, String postBackURL) {

        String postData = "";

        try {
            postData += "auth_token=" + URLEncoder.encode(authToken, "UTF-8") + "&postBackURL=" + URLEncoder.encode(postBackUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        advancedWebView.postUrl(CONFIRM_URL, postData.getBytes());

        // Swaps in a client whose page-finished handler reports the result, so later pages no
        // longer trigger checkUrlGenerated. Navigation falls back to the default handling.
        advancedWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("WebView", "Page Finished" + url);
                checkURLStatus(url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    /**
     * Joins every query pair with a leading space and reports success. "host?status=0000&ref=1001"
     * yields " Response : status=0000 ref=1001", with values left URL-encoded. A URL without '?'
     * produces no callback.
     */
    private void checkURLStatus(String url) {

        String response = "";

        String[] callBackDataRecieved = url.split("\\?");
        String[] breakPostData;
        if (callBackDataRecieved.length > 1) {
            breakPostData = callBackDataRecieved[1].split("&");

            for (int j = 0; j < breakPostData.length; j++) {
                response += " " + breakPostData[j];
            }
            easyPayCallback.checkoutCallback(true, " Response :" + response);
        }

    }
}
