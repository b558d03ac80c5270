/*
 * These tests run the checkout on a RecordingView, which records every posted URL and form before
 * passing it on, and then compare those posts with what the callbacks wrote to the shared EVENTS
 * list. The newer flow through EPInitializeMerchant.proceedToCheckout and the older one through
 * InitializeMerchant.proceedCheckout are both expected to post Index.jsf and then Confirm.jsf,
 * with the auth token from the Index landing, and to report the final status once. Missing
 * mandatory fields post nothing and report the error instead. Page landings are queued on the main
 * looper, so each test idles it before asserting.
 */
package com.bridera.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The checkout through the gateway's pages (the stand-in in stubs/).
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * The merchant hashes the request with this key, and the test decrypts with it to read the
     * hashed fields back.
     */
    private static final String KEY = "0123456789abcdef";
    private static final String POST_BACK = "http://merchant.example/back";
    private static final String DEV = "http://dev-server.example:9082/";
    /**
     * assertPage checks only prefixes, so PROD accepts any https host.
     */
    private static final String PROD = "https://";

    /** What the app's callbacks got. */
    private static final List<String> EVENTS = new ArrayList<>();

    /**
     * Each callback appends a tagged line, so a test can check both the order and the text of the
     * calls.
     */
    private static final EPCallback CALLBACK = new EPCallback() {
        public void checkoutViewDidStartLoad(String url) {
            EVENTS.add("start " + url);
        }

        public void checkoutViewDidFailLoadWithError(String error) {
            EVENTS.add("fail " + error);
        }

        public void checkoutViewDidFinishLoad(String statusResponse) {
            EVENTS.add("finish" + statusResponse);
        }
    };

    /**
     * Each entry has the form "success=response", for example "true= Response : status=unpaid
     * orderRefNumber=order-11".
     */
    private static final EasyPayCallback OLDER_CALLBACK = (success, response) -> EVENTS.add(success + "=" + response);

    /** The app's checkout view, recording what it posts. */
    static class RecordingView extends EPCheckoutView {
        /**
         * urls and forms run in parallel: index i in each holds the i-th post.
         */
        final List<String> urls = new ArrayList<>();
        final List<Uri> forms = new ArrayList<>();

        RecordingView(Context context) {
            super(context);
        }

        @Override
        public void postUrl(String url, byte[] postData) {
            urls.add(url);
            // Prefixing "?" makes the URL-encoded body parse as a query, so getQueryParameter can
            // read each field.
            forms.add(Uri.parse("?" + new String(postData)));
            // Passing the post on lets the page load, and that load leads to the next page.
            super.postUrl(url, postData);
        }
    }

    private RecordingView view;

    @Before
    public void setUp() {
        // EVENTS is static and shared across tests, so it is cleared to keep an earlier test's
        // events out.
        EVENTS.clear();
        view = new RecordingView(RuntimeEnvironment.getApplication());
    }

    /**
     * The only fields set are amount, order reference and payment method. An empty orderRefNum is
     * enough to fail the mandatory check.
     */
    private static EPCheckout checkout(String orderRefNum) {
        return new EPCheckout("150.00", orderRefNum, "", EPPaymentMethod.MA.toString(), "", "", "");
    }

    private static EPInitializeMerchant merchant() {
        return EPInitializeMerchant.getInstance("1234", KEY, POST_BACK, CALLBACK);
    }

    /**
     * post indexes urls. For example, assertPage(DEV, "/Index.jsf", 0) checks that the first post
     * went to the development Index page.
     */
    private void assertPage(String host, String page, int post) {
        String url = view.urls.get(post);
        assertTrue(url, url.startsWith(host) && url.endsWith(page));
    }

    private void runPages() {
        // Idling drains the main looper, including landings queued by posts that ran during the
        // drain, so the whole Index-to-Confirm chain completes here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkoutPostsIndexThenConfirmAndReportsTheStatus() {
        merchant().proceedToCheckout(view, checkout("order-7"), EPEnvironment.DEVELOPMENT);
        // An Index page finish is reported by hand before the looper runs. The test still expects
        // exactly two posts, so this must not add one of its own.
        view.getWebViewClient().onPageFinished(view, DEV + "easypay/Index.jsf?lang=en");
        runPages();

        assertEquals(2, view.urls.size());
        assertPage(DEV, "/Index.jsf", 0);
        Uri index = view.forms.get(0);
        assertEquals("1", index.getQueryParameter("autoRedirect"));
        assertEquals("MA_PAYMENT_METHOD", index.getQueryParameter("paymentMethod"));
        String hashed = index.getQueryParameter("merchantHashedReq");
        // The decrypted request must hold the order, autoRedirect and payment method next to each
        // other, in that order.
        assertTrue(merchant().decrypt(hashed, KEY).contains("&orderRefNum=order-7&autoRedirect=1&paymentMethod=MA_PAYMENT_METHOD"));

        // The first event is the start of the Index landing. Removing "start " leaves its URL,
        // whose auth_token must be sent on to Confirm.
        Uri landing = Uri.parse(EVENTS.get(0).substring("start ".length()));
        assertPage(DEV, "/Confirm.jsf", 1);
        assertEquals(landing.getQueryParameter("auth_token"), view.forms.get(1).getQueryParameter("auth_token"));
        assertEquals(POST_BACK, view.forms.get(1).getQueryParameter("postBackURL"));

        // There are three events: the start of each landing, then a single finish. The Index
        // landing produces no finish.
        assertEquals(3, EVENTS.size());
        assertEquals("start " + POST_BACK + "?status=unpaid&orderRefNumber=order-7", EVENTS.get(1));
        // The landing query "?status=unpaid&orderRefNumber=order-7" is reported as " Response :
        // status=unpaid orderRefNumber=order-7".
        assertEquals("finish Response : status=unpaid orderRefNumber=order-7", EVENTS.get(2));
    }

    @Test
    public void viewFromCodeOrLayoutRunsTheCheckoutPage() {
        // An empty attribute set exercises the layout constructor.
        EPCheckoutView fromLayout = new EPCheckoutView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        // Both constructors have to enable JavaScript.
        assertTrue(fromLayout.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void productionPostsToTheProductionPages() {
        merchant().proceedToCheckout(view, checkout("order-8"), EPEnvironment.PRODUCTION);
        runPages();

        assertEquals(2, view.urls.size());
        assertPage(PROD, "/Index.jsf", 0);
        assertPage(PROD, "/Confirm.jsf", 1);
    }

    @Test
    public void missingMandatoryFieldsPostNothing() {
        merchant().proceedToCheckout(view, checkout(""), EPEnvironment.DEVELOPMENT);
        // An empty post-back URL fails with the same message as an empty order, even though the
        // message names only Amount and Order Reference Number.
        EPInitializeMerchant.getInstance("1234", KEY, "", CALLBACK).proceedToCheckout(view, checkout("order-9"), EPEnvironment.DEVELOPMENT);
        runPages();

        assertTrue(view.urls.isEmpty());
        // Each failed call reports exactly one fail event and posts nothing.
        assertEquals(Collections.nCopies(2, "fail Mandatory Fields ! Amount | Order Reference Number "), EVENTS);
    }

    @Test
    public void loadErrorReachesTheApp() {
        merchant().proceedToCheckout(view, checkout("order-10"), EPEnvironment.DEVELOPMENT);
        // The load error is handed straight to the client, as a main-frame failure of the first
        // post.
        view.getWebViewClient().onReceivedError(view, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(view.urls.get(0));
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "POST";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        }, new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });

        assertEquals(1, EVENTS.size());
        // Exactly one event is expected, and its text starts with "Error".
        assertTrue(EVENTS.get(0).startsWith("fail Error"));
    }

    @Test
    public void olderCheckoutSendsTheHashedRequestOnlyWhenEncrypted() {
        EPCheckout encrypted = checkout("order-11");
        encrypted.setAutoRedirect("1");
        // isRequestEncrypted is a public field, so the test sets it directly.
        encrypted.isRequestEncrypted = true;
        InitializeMerchant.getInstance("1234", KEY, POST_BACK, OLDER_CALLBACK).proceedCheckout(view, encrypted);
        view.getWebViewClient().onPageFinished(view, PROD + "gateway.example/easypay/Index.jsf?lang=en");
        runPages();

        assertPage(PROD, "/Index.jsf", 0);
        assertTrue(view.forms.get(0).getQueryParameter("merchantHashedReq") != null);
        assertEquals(POST_BACK, view.forms.get(1).getQueryParameter("postBackURL"));
        // The older callback fires once, at the end, with true and the same response text the
        // newer finish gets.
        assertEquals(Collections.singletonList("true= Response : status=unpaid orderRefNumber=order-11"), EVENTS);

        EPCheckout plain = checkout("order-12");
        plain.setAutoRedirect("1");
        InitializeMerchant.getInstance("1234", KEY, POST_BACK, OLDER_CALLBACK).proceedCheckout(view, plain);
        runPages();

        // Form 2 is the Index post of the plain checkout, which follows the two posts made for
        // order-11.
        assertFalse(view.forms.get(2).getQueryParameterNames().contains("merchantHashedReq"));
        assertEquals("true= Response : status=unpaid orderRefNumber=order-12", EVENTS.get(1));
    }

    @Test
    public void olderCheckoutWithoutMandatoryFieldsPostsNothing() {
        InitializeMerchant.getInstance("1234", KEY, POST_BACK, OLDER_CALLBACK).proceedCheckout(view, checkout("order-13"));
        EPCheckout redirected = checkout("order-14");
        redirected.setAutoRedirect("1");
        // An empty post-back URL also fails. The older message adds "| Auto-Redirect".
        InitializeMerchant.getInstance("1234", KEY, "", OLDER_CALLBACK).proceedCheckout(view, redirected);
        runPages();

        assertTrue(view.urls.isEmpty());
        assertEquals(Collections.nCopies(2,
                "false=Mandatory Fields ! Amount | Order Reference Number | Auto-Redirect"), EVENTS);
    }
}
