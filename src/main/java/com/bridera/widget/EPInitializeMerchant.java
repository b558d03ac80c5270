/*
 * Runs a hosted checkout inside an app web view in two posts. proceedToCheckout picks the
 * endpoints by environment, forces autoRedirect to 1 and checks the required fields. It then
 * AES-encrypts a form-encoded copy of the request into a merchant hash and posts the full form to
 * the index page. When a finished page's URL carries a query with a token pair and a second
 * parameter, callConfirmRequest posts the token to the confirm page. It also swaps in a second web
 * view client that passes each finished page's query to the callback as status text. Store id,
 * key, postback URL and callback live in one shared instance kept by getInstance, and the endpoint
 * URLs are static, so the latest checkout call sets them for every instance.
 */
package com.bridera.widget;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EPInitializeMerchant {

    /**
     * Production endpoints; proceedToCheckout copies one pair into INDEX_URL and CONFIRM_URL.
     */
    private static final String INDEX_URL_PROD = "https://easypay.easypaisa.com.pk/easypay/Index.jsf";
    private static final String CONFIRM_URL_PROD = "https://easypay.easypaisa.com.pk/easypay/Confirm.jsf";

    /**
     * Used for every environment value other than PRODUCTION.
     */
    private static final String INDEX_URL_DEV = "http://dev-server.example:9082/easypay/Index.jsf";
    private static final String CONFIRM_URL_DEV = "http://dev-server.example:9082/easypay/Confirm.jsf";

    /**
     * Static and empty until the first proceedToCheckout; callConfirmRequest reads CONFIRM_URL
     * later, from inside a web view callback.
     */
    private static String INDEX_URL = "";
    private static String CONFIRM_URL = "";

    /**
     * Zero means unset: the hash and form skip it, and checkMandatoryField rejects the checkout.
     */
    int storeId;
    String secretKey;
    String postBackUrl;
    EPCallback easyPayCallback;
    /**
     * Set by proceedToCheckout and reused by callConfirmRequest, so the confirm post goes to the
     * view of the latest checkout.
     */
    EPCheckoutView advancedWebView;
    /**
     * Shared instance created on the first getInstance call and reused after that.
     */
    private static EPInitializeMerchant initMerchant;

    public EPInitializeMerchant() {
    }

    /**
     * created a singleton which initializes the fields for easyPay
     */
    public static EPInitializeMerchant getInstance(String storeId, String secretKey, String postBackUrl, EPCallback easyPayCallback) {
        // The first call builds the instance; later calls overwrite its fields in place, so
        // earlier holders of the reference see the new store, key, URL and callback.
        if (initMerchant == null) {
            initMerchant = new EPInitializeMerchant(storeId, secretKey, postBackUrl, easyPayCallback);
        } else {
            // Integer.parseInt throws NumberFormatException for a null or non-numeric id before
            // any field here is changed.
            initMerchant.storeId = Integer.parseInt(storeId);
            initMerchant.secretKey = secretKey;
            initMerchant.postBackUrl = postBackUrl;
            initMerchant.easyPayCallback = easyPayCallback;
        }

        return initMerchant;
    }


    /**
     * @param storeID   represents the ID of Store
     * @param secretKEY Secret Key for encryption
     * @param postBackURL for redirection
     * @param easyPayCall callback to be executed
     */
    public EPInitializeMerchant(String storeID, String secretKEY, String postBackURL, EPCallback easyPayCall) {
        // A non-numeric id throws NumberFormatException; "0" is accepted here but later fails
        // checkMandatoryField.
        this.storeId = Integer.parseInt(storeID);
        this.secretKey = secretKEY;
        this.postBackUrl = postBackURL;
        this.easyPayCallback = easyPayCall;
    }

    /**
     * Generate Merchant Hashed Request
     *
     * @param easyPayCheckoutObj holds the parameters for easyPay
     * @return merchant hashed request
     */
    public String generateMerchantHashedReq(EPCheckout easyPayCheckoutObj) {

        // Stays null if encryption throws, so callers can receive null.
        String encryptedValue = null;

        /*
         *
         * Merchant Hashed Params
         *
         * */
        String postData = "";
        // Builds a query string from the non-empty fields in a fixed order, each value URL-encoded
        // as UTF-8. For example, amount 10.0, store 123, no postback URL and order A1 give
        // amount=10.0&storeId=123&orderRefNum=A1, followed by any other fields that are present.
        try {

            // Amount is the only field written without a leading &, so when it is empty the result
            // begins with &storeId=.
            if (easyPayCheckoutObj.amount != null && !easyPayCheckoutObj.amount.isEmpty()) {
                postData += ("amount=" + URLEncoder.encode(easyPayCheckoutObj.amount, "UTF-8"));
            }
            if (0 != storeId) {
                postData += ("&storeId=" + URLEncoder.encode(String.valueOf(storeId), "UTF-8"));
            }
            if (postBackUrl != null && !postBackUrl.isEmpty()) {
                postData += ("&postBackURL=" + URLEncoder.encode(postBackUrl, "UTF-8"));
            }
            if (easyPayCheckoutObj.orderRefNum != null && !easyPayCheckoutObj.orderRefNum.isEmpty()) {
                postData += ("&orderRefNum=" + URLEncoder.encode(easyPayCheckoutObj.orderRefNum, "UTF-8"));
            }
            if (easyPayCheckoutObj.expiryDate != null && !easyPayCheckoutObj.expiryDate.isEmpty()) {
                postData += ("&expiryDate=" + URLEncoder.encode(easyPayCheckoutObj.expiryDate, "UTF-8"));
            }
            // autoRedirect is part of the hashed text, which is why proceedToCheckout sets it
            // before calling here.
            if (easyPayCheckoutObj.autoRedirect != null && !easyPayCheckoutObj.autoRedirect.isEmpty()) {
                postData += ("&autoRedirect=" + URLEncoder.encode(easyPayCheckoutObj.autoRedirect, "UTF-8"));
            }
            if (easyPayCheckoutObj.paymentMethod != null && !easyPayCheckoutObj.paymentMethod.isEmpty()) {
                postData += ("&paymentMethod=" + URLEncoder.encode(easyPayCheckoutObj.paymentMethod, "UTF-8"));
            }
            if (easyPayCheckoutObj.emailAdd != null && !easyPayCheckoutObj.emailAdd.isEmpty()) {
                // The form keys differ from the field names here and below: emailAddr, mobileNum
                // and bankIdentifier.
                postData += ("&emailAddr=" + URLEncoder.encode(easyPayCheckoutObj.emailAdd, "UTF-8"));
            }
            if (easyPayCheckoutObj.mobileNo != null && !easyPayCheckoutObj.mobileNo.isEmpty()) {
                postData += ("&mobileNum=" + URLEncoder.encode(easyPayCheckoutObj.mobileNo, "UTF-8"));
            }
            if (easyPayCheckoutObj.bankIdentificationNum != null && !easyPayCheckoutObj.bankIdentificationNum.isEmpty()) {
                postData += ("&bankIdentifier=" + URLEncoder.encode(easyPayCheckoutObj.bankIdentificationNum, "UTF-8"));
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] crypted = null;

        try {
            // The key bytes come from the platform default charset. AES takes only 16, 24 or 32
            // bytes; any other length makes init throw, and the catch below leaves the result
            // null.
            SecretKeySpec skey = new SecretKeySpec(secretKey.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skey);
            // The plain text is the query string above, encoded in the default charset.
            crypted = cipher.doFinal(postData.getBytes());

            // Base64.DEFAULT breaks long output into lines; proceedToCheckout URL-encodes those
            // line breaks along with the rest of the value.
            encryptedValue = Base64.encodeToString(crypted, Base64.DEFAULT);
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        return encryptedValue;

    }

    /**
     * Reverses generateMerchantHashedReq: it Base64-decodes the text, then decrypts it with
     * AES/ECB under the instance secretKey. Any exception, such as a null input or a bad key
     * length, is printed and yields an empty string.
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
     *
     * @param advWebView holds the instance of the web-view
     * @param easyPayCheckoutObj holds the class object for easy-pay
     * @param environment to set the hosting domain
     */
    public void proceedToCheckout(EPCheckoutView advWebView, EPCheckout easyPayCheckoutObj, EPEnvironment environment) {

        // Kept so that callConfirmRequest can post the second step into the same view.
        advancedWebView = advWebView;

        // A null environment throws NullPointerException here; any value other than PRODUCTION
        // selects the development pair.
        if (environment.equals(EPEnvironment.PRODUCTION)) {
            INDEX_URL = INDEX_URL_PROD;
            CONFIRM_URL = CONFIRM_URL_PROD;
        } else {
            INDEX_URL = INDEX_URL_DEV;
            CONFIRM_URL = CONFIRM_URL_DEV;
        }

        // Set before hashing so the hash and the form both carry autoRedirect=1, whatever the
        // caller chose.
        easyPayCheckoutObj.setAutoRedirect("1");

        // checkMandatoryField returns true when something is missing, hence the negation.
        if (!checkMandatoryField(easyPayCheckoutObj)) {


            // Stored on the checkout object so the form below includes it as merchantHashedReq; a
            // null from failed encryption leaves that key out.
            String encryptedMerchantHashedReq = generateMerchantHashedReq(easyPayCheckoutObj);
            easyPayCheckoutObj.setMerchantHashed(encryptedMerchantHashedReq);

            Log.d("Encrypted", encryptedMerchantHashedReq + "");


            // Same order and encoding as the hashed string, with merchantHashedReq inserted after
            // expiryDate.
            String postData = "";
            try {

                if (easyPayCheckoutObj.amount != null && !easyPayCheckoutObj.amount.isEmpty()) {
                    postData += ("amount=" + URLEncoder.encode(easyPayCheckoutObj.amount, "UTF-8"));
                }
                if (0 != storeId) {
                    postData += ("&storeId=" + URLEncoder.encode(String.valueOf(storeId), "UTF-8"));
                }
                if (postBackUrl != null && !postBackUrl.isEmpty()) {
                    postData += ("&postBackURL=" + URLEncoder.encode(postBackUrl, "UTF-8"));
                }
                if (easyPayCheckoutObj.orderRefNum != null && !easyPayCheckoutObj.orderRefNum.isEmpty()) {
                    postData += ("&orderRefNum=" + URLEncoder.encode(easyPayCheckoutObj.orderRefNum, "UTF-8"));
                }
                if (easyPayCheckoutObj.expiryDate != null && !easyPayCheckoutObj.expiryDate.isEmpty()) {
                    postData += ("&expiryDate=" + URLEncoder.encode(easyPayCheckoutObj.expiryDate, "UTF-8"));
                }
                if (easyPayCheckoutObj.getMerchantHashed() != null && !easyPayCheckoutObj.getMerchantHashed().isEmpty()) {
                    postData += ("&merchantHashedReq=" + URLEncoder.encode(easyPayCheckoutObj.getMerchantHashed(), "UTF-8"));
                }
                if (easyPayCheckoutObj.autoRedirect != null && !easyPayCheckoutObj.autoRedirect.isEmpty()) {
                    postData += ("&autoRedirect=" + URLEncoder.encode(easyPayCheckoutObj.autoRedirect, "UTF-8"));
                }
                if (easyPayCheckoutObj.paymentMethod != null && !easyPayCheckoutObj.paymentMethod.isEmpty()) {
                    postData += ("&paymentMethod=" + URLEncoder.encode(easyPayCheckoutObj.paymentMethod, "UTF-8"));
                }
                if (easyPayCheckoutObj.emailAdd != null && !easyPayCheckoutObj.emailAdd.isEmpty()) {
                    postData += ("&emailAddr=" + URLEncoder.encode(easyPayCheckoutObj.emailAdd, "UTF-8"));
                }
                if (easyPayCheckoutObj.mobileNo != null && !easyPayCheckoutObj.mobileNo.isEmpty()) {
                    postData += ("&mobileNum=" + URLEncoder.encode(easyPayCheckoutObj.mobileNo, "UTF-8"));
                }
                if (easyPayCheckoutObj.bankIdentificationNum != null && !easyPayCheckoutObj.bankIdentificationNum.isEmpty()) {
                    postData += ("&bankIdentifier=" + URLEncoder.encode(easyPayCheckoutObj.bankIdentificationNum, "UTF-8"));
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            /**
             * Load the webview with the selected URL; based on the environment specified.
             */
            advancedWebView.postUrl(INDEX_URL, postData.getBytes());

            // Replaces any earlier client on this view; callConfirmRequest replaces it again once
            // a token is found.
            advancedWebView.setWebViewClient(new WebViewClient() {
                /**
                 * check loading of the webpage at start
                 * @param view
                 * @param url
                 * @param favicon
                 */
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // ""+url turns a null url into the text "null" instead of passing null.
                    easyPayCallback.checkoutViewDidStartLoad(""+url);

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d("WebView", "Page Finished" + url);

                    // Every finished page is inspected, so the first URL with a usable query
                    // starts the confirm step.
                    checkUrlGenerated(url);
                }


                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Reports the error's string form prefixed with "Error"; the page is not
                    // retried.
                    easyPayCallback.checkoutViewDidFailLoadWithError("Error" + error);

                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true keeps the view from loading any URL offered to this method
                    // during the first step.
                    return true;
                }
            });

        } else {

            // Reached when the amount, order reference, store id or postback URL is missing; the
            // message names only the first two.
            easyPayCallback.checkoutViewDidFailLoadWithError("Mandatory Fields ! Amount | Order Reference Number ");
        }

    }

    /**
     * Returns true if any required value is absent: a null or empty amount, order reference or
     * postback URL, or a zero store id.
     */
    private boolean checkMandatoryField(EPCheckout easyPayCheckoutObj) {

        boolean isMandatoryFieldRequired = false;

        if (easyPayCheckoutObj.amount == null || easyPayCheckoutObj.amount.isEmpty()) {
            isMandatoryFieldRequired = true;
        }
        if (0 == storeId) {
            isMandatoryFieldRequired = true;
        }
        if (postBackUrl == null || postBackUrl.isEmpty()) {
            isMandatoryFieldRequired = true;
        }

        if (easyPayCheckoutObj.orderRefNum == null || easyPayCheckoutObj.orderRefNum.isEmpty()) {
            isMandatoryFieldRequired = true;
        }
        return isMandatoryFieldRequired;
    }

    /**
     * Checks whether the generated url has callback URL or not
     *
     * @param url
     */
    private void checkUrlGenerated(String url) {
        Log.d("POSTBACKURL", url + "");

        // For example, a URL ending in ?auth_token=abc&postBackURL=x yields the token abc and the
        // second pair postBackURL=x. Only the first two parameters are read, by position and not
        // by name.
        String[] callBackDataRecieved = url.split("\\?");

        if (callBackDataRecieved.length > 1) {

            String[] breakPostData = callBackDataRecieved[1].split("&");

            //Get auth token
            String authToken = breakPostData[0];
            //Get postBackURL
            String postbackUrl = breakPostData.length > 1 ? breakPostData[1] : null;
            // If the first pair has nothing after "=", or no "=" at all, no token is found and the
            // confirm step does not start.
            String[] breakAuthToken = authToken.split("=");

            if (breakAuthToken.length > 1 && postbackUrl != null) {
                // Passes the value of the first pair and the whole text of the second pair.
                callConfirmRequest(breakAuthToken[1], postbackUrl);
            }

        }

    }

    /**
     * Takes Merchant to the payment Page
     *
     * @param authToken
     * @param postBackURL
     */
    private void callConfirmRequest(String authToken, String postBackURL) {

        String postData = "";
        try {

            // Produces auth_token=<encoded token>&postBackURL=<encoded postback URL>; a failed
            // encoding leaves the body empty.
            postData = "auth_token="
                    + URLEncoder.encode(authToken, "UTF-8") + "&postBackURL=" + URLEncoder.encode(postBackUrl, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // CONFIRM_URL is the static value set by the most recent proceedToCheckout.
        advancedWebView.postUrl(CONFIRM_URL, postData.getBytes());
        // Replaces the index-step client, so later finished pages go to checkURLStatus instead of
        // checkUrlGenerated.
        advancedWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                easyPayCallback.checkoutViewDidStartLoad(""+url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                checkURLStatus(url);

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                easyPayCallback.checkoutViewDidFailLoadWithError("Error" + error);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Unlike the first step, this uses the default handling, so the view loads
                // navigations itself and can reach the status URL.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    /**
     * Checks Transaction status from response URL
     * @param url
     */
    private void checkURLStatus(String url) {

        // For example, a URL ending in ?status=paid&ref=7 builds " status=paid ref=7", so the
        // callback receives " Response : status=paid ref=7".
        String[] callBackDataRecieved = url.split("\\?");
        String response = "";
        if (callBackDataRecieved.length > 1) {
            String[] breakPostData = callBackDataRecieved[1].split("&");
            for (int j = 0; j < breakPostData.length; j++) {
                response = response + " " + breakPostData[j];
            }
            // Runs for each finished page that has a query, so the callback can fire more than
            // once; pages without a query are ignored.
            easyPayCallback.checkoutViewDidFinishLoad(" Response :" + response);
        }

    }
}
