/*
 * Receives the outcome of a billing operation through onResult, with a result type fixed by the
 * type parameter. Each result is created either as a success carrying data, or as a failure
 * carrying a response code and message, and that state never changes afterwards. Purchase and
 * query results expose their data as a string, while consume results carry a count of successes
 * instead.
 */
package com.dranoto.sdk.billing;

public abstract class BillingCallback<T extends BillingCallback.BillingResult> {

    public abstract void onResult(T result);

    /**
     * The constructors are private, so only the result classes nested in BillingCallback can
     * extend this one and pick which of the three states they start in.
     */
    public static class BillingResult {
        private boolean success;
        private String message;
        /**
         * This stays 0 and message stays null for successful results, so check isSuccess before
         * reading them.
         */
        private int response;
        /**
         * This is package-private rather than private so subclass getters such as
         * getPurchaseResult can read it; it is null on failure and for ConsumeResult.
         */
        String data;

        /**
         * Used implicitly by ConsumeResult(int), so a consume count always counts as a success.
         */
        private BillingResult() {
            this.success = true;
        }

        private BillingResult(int response, String message) {
            this.success = false;
            this.response = response;
            this.message = message;
        }

        private BillingResult(String data) {
            this.success = true;
            this.data = data;
        }

        public String getMessage() {
            return message;
        }

        public int getResponse() {
            return response;
        }

        public boolean isFailed() {
            return !success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    public static final class PurchaseResult extends BillingResult {

        public PurchaseResult(int response, String message) {
            super(response, message);
        }

        public PurchaseResult(String data) {
            super(data);
        }

        public String getPurchaseResult() {
            return data;
        }
    }

    public static final class QueryResult extends BillingResult {

        public QueryResult(int response, String message) {
            super(response, message);
        }

        public QueryResult(String data) {
            super(data);
        }

        public String getQueryResult() {
            return data;
        }
    }

    public static final class ConsumeResult extends BillingResult {
        private int successCount;

        /**
         * The implicit super() call marks this success with no data, for example ConsumeResult(3)
         * gives isSuccess true and getSuccessCount 3.
         */
        public ConsumeResult(int successCount) {
            this.successCount = successCount;
        }

        /**
         * successCount stays 0 on failure.
         */
        public ConsumeResult(int response, String message) {
            super(response, message);
        }

        public int getSuccessCount() {
            return successCount;
        }
    }
}
