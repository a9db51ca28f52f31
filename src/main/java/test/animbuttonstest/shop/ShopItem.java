package test.animbuttonstest.shop;

/**
 * One pack offered in the shop: the store's name, description and price text, and its sku.
 */
public class ShopItem {
    public String name;
    public String description;
    public String price;
    public String sku;

    public ShopItem(String name, String description, String price, String sku) {
        this.name = name;
        this.description = description;
        this.price = price;
        this.sku = sku;
    }
}
