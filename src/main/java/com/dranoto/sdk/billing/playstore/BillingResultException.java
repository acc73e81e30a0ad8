package com.dranoto.sdk.billing.playstore;

/**
 *
 * Google Play Store Billing 서비스를 처리중 발생하는 오류를 처리하는 Exception<br>
 * 결과값은 {@link IabResult} 객체로 전달하며, 결과코드 및 메세지는 {@link IabResult} 클래스를 참조한다
 *
 */
public class BillingResultException extends Exception {

    /**
     * Every constructor sets this result, and the exception message always equals
     * result.getMessage().
     */
    IabResult result;

    public BillingResultException(int response, String message) {
        this(new IabResult(response, message));
    }

    public BillingResultException(int inAppBillingResult, String message, Exception e) {
        this(new IabResult(inAppBillingResult, message), e);
    }

    public BillingResultException(IabResult res) {
        // Without a cause, getCause() returns null.
        this(res, null);
    }

    public BillingResultException(IabResult result, Exception cause) {
        super(result.getMessage(), cause);
        this.result = result;
    }

    public IabResult getResult() {
        return result;
    }
}
