/*
 * Stand-in for the app store's billing service client: the products the user owns.
 */
package app.billing.iab;

import java.util.HashSet;
import java.util.Set;

public class Inventory {

    private final Set<String> owned;

    public Inventory(Set<String> owned) {
        this.owned = new HashSet<>(owned);
    }

    public boolean hasPurchase(String sku) {
        return owned.contains(sku);
    }
}
