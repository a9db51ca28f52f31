package test.animbuttonstest.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What the store reported for the asked products: the owned purchases and the product details,
 * both keyed by sku.
 */
public class Inventory {
    public Map<String, Purchase> purchaseMap = new HashMap<>();
    public Map<String, SkuDetails> skuMap = new HashMap<>();
}
