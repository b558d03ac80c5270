/*
 * Stand-in (stubs/): the payment gateway's Index and Confirm pages and the loading of a web view,
 * which Robolectric doesn't do. A Robolectric shadow of android.webkit.WebView whose postUrl plays
 * the gateway page at that URL, of either environment, and then, on the main looper as a real web
 * view does, gives the view's current WebViewClient the page that the post lands on. No network.
 * Nobody pays a stand-in: every order it confirms is unpaid.
 */

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowGatewayWebView extends ShadowWebView {

    /** The orders of the auth tokens that the Index page issued. */
    private static final Map<String, String> ORDERS = new HashMap<>();

    @RealObject
    private WebView realView;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        Uri form = Uri.parse("?" + new String(postData));
        String postBackUrl = form.getQueryParameter("postBackURL");
        String landing;
        if (url.endsWith("/Index.jsf")) {
            String token = UUID.randomUUID().toString();
            ORDERS.put(token, form.getQueryParameter("orderRefNum"));
            landing = postBackUrl + "?auth_token=" + token + "&postBackURL=" + Uri.encode(postBackUrl);
        } else if (url.endsWith("/Confirm.jsf") && ORDERS.containsKey(form.getQueryParameter("auth_token"))) {
            String order = ORDERS.remove(form.getQueryParameter("auth_token"));
            landing = postBackUrl + "?status=unpaid&orderRefNumber=" + Uri.encode(order);
        } else {
            // Other URLs load nothing here, unlike a real WebView, which posts the data to them.
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            client.onPageStarted(realView, landing, null);
            client.onPageFinished(realView, landing);
        });
    }
}
