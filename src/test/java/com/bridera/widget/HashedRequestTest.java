/*
 * Both merchant types are checked: generateMerchantHashedReq must decrypt, with the same key, to
 * the exact URL-encoded field string FIELDS. A field with an empty value, or a payment method of
 * ALL, is left out and the remaining fields keep their order.
 */
package com.bridera.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The hashed request, its decryption and the payment method in it.
 */
@RunWith(RobolectricTestRunner.class)
public class HashedRequestTest {

    private static final String KEY = "0123456789abcdef";
    private static final String POST_BACK = "http://merchant.example/back";
    /**
     * The fields are form-encoded: the space in the expiry becomes "+", "@" becomes "%40", and the
     * post-back URL is percent-encoded.
     */
    private static final String FIELDS = "amount=10.5&storeId=1234"
            + "&postBackURL=http%3A%2F%2Fmerchant.example%2Fback&orderRefNum=1001"
            + "&expiryDate=20261231+235959&autoRedirect=1&paymentMethod=MA_PAYMENT_METHOD"
            + "&emailAddr=a%40b.example&mobileNum=03001234567&bankIdentifier=42";

    private static EPCheckout checkout() {
        EPCheckout checkout = new EPCheckout("10.5", "1001", "20261231 235959",
                EPPaymentMethod.MA.toString(), "a@b.example", "03001234567", "42");
        checkout.setAutoRedirect("1");
        return checkout;
    }

    @Test
    public void hashedRequestDecryptsToTheFieldsAndLeavesEmptyOnesOut() {
        // The callback is null because no checkout runs here; only hashing and decryption are
        // tested.
        EPInitializeMerchant merchant = new EPInitializeMerchant("1234", KEY, POST_BACK, null);
        EPCheckout checkout = checkout();
        assertEquals(FIELDS, merchant.decrypt(merchant.generateMerchantHashedReq(checkout), KEY));

        // Emptying the mobile number and choosing ALL drop exactly those two fields.
        checkout.mobileNo = "";
        checkout.paymentMethod = EPPaymentMethod.ALL.toString();
        assertEquals(FIELDS.replace("&paymentMethod=MA_PAYMENT_METHOD", "").replace("&mobileNum=03001234567", ""),
                merchant.decrypt(merchant.generateMerchantHashedReq(checkout), KEY));
    }

    @Test
    public void olderMerchantHashesAndDecryptsTheSameFields() {
        InitializeMerchant merchant = new InitializeMerchant("1234", KEY, POST_BACK, null);
        assertEquals(FIELDS, merchant.decrypt(merchant.generateMerchantHashedReq(checkout()), KEY));
    }
}
