/*
 * Shows one store product's title, description and buy button, filled from a StoreActions model
 * built for the current product id. The id comes from the "productId" argument in onCreate or
 * later from loadProduct. updateViews fills the views only once both the inflated view and an id
 * exist, so whichever arrives last does the filling. The buy button's tag carries the product id,
 * so one shared click listener can serve every page.
 */
package com.valteno.android.whitelabel.store;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;

public class StorePageFragment extends Fragment {

    /**
     * Rebuilt from productId on every updateViews call, so it always matches the last loaded
     * product.
     */
    private StoreActions pageModel;
    private String productId;

    private View rootView;
    private TextView titleView;
    private TextView descriptionView;
    private Button buyButton;

    /**
     * Read when updateBuyButton runs, so it must be set before the views are filled to reach the
     * button.
     */
    private View.OnClickListener clickListener;

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // When the bundle has no productId key, the page stays blank until loadProduct supplies an
        // id.
        String productId = args.getString("productId");
        if (productId != null) {
            setProductId(productId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootView = inflater.inflate(R.layout.store_page_item, container, false);
        // Fills the views now if onCreate already set an id; otherwise a later loadProduct does
        // it.
        updateViews();
        return rootView;
    }

    public void loadProduct(String productId) {
        setProductId(productId);
        updateViews();
    }

    private void setProductId(String productId) {
        this.productId = productId;
    }

    public void updateViews() {
        // These two guards let onCreateView and loadProduct run in either order.
        if (rootView != null && productId != null) {
            pageModel = new StoreActions(productId);
            titleView = (TextView) rootView.findViewById(R.id.productTitle);
            descriptionView = (TextView) rootView.findViewById(R.id.productDescription);
            titleView.setText(pageModel.getTitle());
            descriptionView.setText(pageModel.getDescription());
            updateBuyButton();
        }
    }

    private void updateBuyButton() {
        buyButton = (Button) rootView.findViewById(R.id.productBuyButton);
        // A purchased product shows the fixed label "Purchased" instead of the model's button
        // label.
        String title = pageModel.isPurchased() ? "Purchased" : pageModel.getButtonLabel();
        buyButton.setText(title);
        if (pageModel.isPurchased()) {
            buyButton.setClickable(false);
        } else {
            // The tag joins StoreActions.PURCHASE_ACTION and the product id with a colon; it is
            // the only per-product data the shared listener gets from this view.
            buyButton.setTag(StoreActions.PURCHASE_ACTION + ":" + productId);
            buyButton.setOnClickListener(clickListener);
        }
    }
}
