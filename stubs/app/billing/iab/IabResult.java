/*
 * Stand-in for the app store's billing service client: the result of a billing call.
 */
package app.billing.iab;

public class IabResult {

    private final boolean success;
    private final String message;

    /**
     * Takes a flag. The real result takes a billing response code.
     */
    public IabResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
