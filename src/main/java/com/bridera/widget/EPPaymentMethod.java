/*
 * Each constant holds a fixed text that toString returns; ALL returns an empty string.
 */
package com.bridera.widget;

/**
 * Payment Methods for easy-pay
 */
public enum EPPaymentMethod {

    ALL(""),
    OTC("OTC_PAYMENT_METHOD"),
    MA("MA_PAYMENT_METHOD"),
    CC("CC_PAYMENT_METHOD"),
    QR("QR_PAYMENT_METHOD");
    private String stringValue;

    EPPaymentMethod(String toString) {
        stringValue = toString;
    }

    @Override
    public String toString() {
        return stringValue;
    }
}
