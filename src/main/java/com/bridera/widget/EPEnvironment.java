/*
 * Selects which pair of checkout endpoints proceedToCheckout posts to.
 */
package com.bridera.widget;

public enum EPEnvironment {
    PRODUCTION, DEVELOPMENT
}
