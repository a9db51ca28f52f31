/*
 * Fills each shop_item row from the caller's ShopItem list and turns a buy click into a sku handed
 * to the PurchaseRequestListener. onCreateViewHolder inflates a row, and its ShopViewHolder looks
 * up the four views once. onBindViewHolder then sets the texts from the item at the given position
 * and installs the click listener. The adapter keeps only references to the list and the listener,
 * so both must be non-null before the first layout.
 */
package test.animbuttonstest.shop;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.castadraw.R;

import java.util.List;

/**
 * Shop rows: each pack's name, description and price with a buy button. The list is the caller's,
 * so refilling it and calling notifyDataSetChanged updates the rows.
 */
public class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ShopViewHolder> {

    /**
     * Buying is left entirely to the implementer; the adapter only reports which sku was tapped.
     */
    public interface PurchaseRequestListener {
        void launchPurchase(String sku);
    }

    List<ShopItem> items;
    PurchaseRequestListener listener;

    public ShopAdapter(List<ShopItem> items, PurchaseRequestListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public static class ShopViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, descriptionView, priceView;
        Button buyButton;

        /**
         * The view lookups run once per inflated row, so rebinding a recycled holder only sets
         * text and a listener.
         */
        public ShopViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.textViewShopItemName);
            descriptionView = (TextView) itemView.findViewById(R.id.textViewShopItemDescription);
            priceView = (TextView) itemView.findViewById(R.id.textViewShopItemPrice);
            buyButton = (Button) itemView.findViewById(R.id.buttonShopItemBuy);
        }
    }

    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself; passing parent still
        // applies the row's layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_item, parent, false);
        return new ShopViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ShopViewHolder holder, int position) {
        // final lets the listener capture this row's item; each bind replaces the previous
        // listener, so a recycled row never buys the pack it showed before.
        final ShopItem item = items.get(position);
        holder.nameView.setText(item.name);
        holder.descriptionView.setText(item.description);
        holder.priceView.setText(item.price);
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.launchPurchase(item.sku);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
