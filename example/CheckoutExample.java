/*
 * The library's example: a merchant's app takes a payment in an EPCheckoutView.
 * Run with: mvn -q test -Dtest=CheckoutExample (the gateway is the stand-in in stubs/).
 */

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bridera.widget.EPCallback;
import com.bridera.widget.EPCheckout;
import com.bridera.widget.EPCheckoutView;
import com.bridera.widget.EPEnvironment;
import com.bridera.widget.EPInitializeMerchant;
import com.bridera.widget.EPPaymentMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Robolectric runner provides the application context and the main looper, which the view and
 * the page events need when the code runs off a device.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutExample {

    @Test
    public void checkout() {
        EPCheckoutView view = new EPCheckoutView(RuntimeEnvironment.getApplication());
        // The arguments are, in order: amount, order reference, expiry, payment method name,
        // email, mobile number and an empty last field.
        EPCheckout checkout = new EPCheckout("150.00", "order-1001", "20261231 235959",
                EPPaymentMethod.MA.toString(), "buyer@example.com", "03001234567", "");

        // The arguments are the store id, the key, the post-back URL and the callback that
        // receives the page events.
        EPInitializeMerchant.getInstance("1234", "0123456789abcdef", "http://merchant.example/back", new EPCallback() {
            public void checkoutViewDidStartLoad(String url) {
                System.out.println("started:  " + url);
            }

            public void checkoutViewDidFailLoadWithError(String error) {
                System.out.println("failed:   " + error);
            }

            // There is no space after the colon because the status response starts with one, as in
            // " Response : status=unpaid ...".
            public void checkoutViewDidFinishLoad(String statusResponse) {
                System.out.println("finished:" + statusResponse);
            }
        }).proceedToCheckout(view, checkout, EPEnvironment.DEVELOPMENT);

        // proceedToCheckout returns before any page has loaded. Idling the main looper runs the
        // queued page events, so the callback prints before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
