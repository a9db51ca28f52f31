package test.animbuttonstest.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it: sku, title, description and the price as display text.
 */
public class SkuDetails {
    public String json;
    public String sku;
    public String title;
    public String description;
    public String price;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        title = o.optString("title");
        description = o.optString("description");
        price = o.optString("price");
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
