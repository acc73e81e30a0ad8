package com.dranoto.sdk.billing.playstore;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponseCode()} and {@link #getMessage()}, respectively.
 */
public class IabResult {
    int responseCode;
    String message;

    /**
     * A null or whitespace-only message is replaced by the response code's description. Any other
     * message keeps its text, with the description appended in parentheses.
     */
    public IabResult(int response, String message) {
        responseCode = response;
        if (message == null || message.trim().length() == 0) {
            this.message = BillingHelper.getResponseDescription(response);
        } else {
            this.message = message + " (response: " + BillingHelper.getResponseDescription(response) + ")";
        }
    }

    public String getMessage() { return message; }
    public int getResponseCode() { return responseCode; }
    /**
     * Only code 0 is success; every other code, negative ones included, is a failure.
     */
    public boolean isSuccess() { return responseCode == 0; }
    public boolean isFailure() { return !isSuccess(); }
    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
