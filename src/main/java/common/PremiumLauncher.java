/*
 * Reads BillingManager's product list once in onCreate and builds the page from that snapshot. The
 * "unavailable" line and the offer buttons both come from this one read. Each button hands its
 * product and this activity to BillingManager, which runs the purchase.
 */
package common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.billingclient.api.ProductDetails;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseActivity;

import java.util.List;

import app.billing.BillingManager;
import app.billing.PriceFormatter;

/**
 * The premium screen: one button per offer BillingManager has fetched, each buying through it, or
 * a line saying that no offer is available.
 */
public class PremiumLauncher extends BaseActivity {
    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, PremiumLauncher.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        setupToolbar(getString(R.string.go_premium));
        // getValue returns the current list only. Products that arrive after the screen opens add
        // no buttons until the activity is created again.
        List<ProductDetails> products = BillingManager.INSTANCE.getProductDetailsFlow().getValue();
        findViewById(R.id.premium_unavailable).setVisibility(products.isEmpty() ? View.VISIBLE : View.GONE);
        LinearLayout offers = findViewById(R.id.premium_offers);
        for (ProductDetails product : products) {
            Button button = new Button(this);
            button.setText(PriceFormatter.getFormattedPrice(product, this));
            // The lambda captures this loop's product, so each button buys its own offer.
            button.setOnClickListener(v -> BillingManager.INSTANCE.launchPurchaseFlow(product, this));
            offers.addView(button);
        }
    }
}
