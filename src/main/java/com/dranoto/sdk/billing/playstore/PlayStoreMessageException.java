/*
 * Checked exception carrying only a message, with no cause or code.
 */
package com.dranoto.sdk.billing.playstore;

public class PlayStoreMessageException extends Exception {

    public PlayStoreMessageException(String message) {
        super(message);
    }
}
