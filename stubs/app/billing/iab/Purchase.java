/*
 * Stand-in for the app store's billing service client: one bought product.
 */
package app.billing.iab;

public class Purchase {

    private final String sku;

    /**
     * Built from a bare sku. The real purchase parses the store's JSON and signature.
     */
    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
