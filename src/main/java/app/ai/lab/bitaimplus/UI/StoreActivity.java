/*
 * Shows the premium offer screen: onCreate inflates the layout, records which screen opened it,
 * and wires the buy button to a purchase of PREMIUM_PRODUCT whose result is written into the
 * status text.
 */
package app.ai.lab.bitaimplus.UI;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ai.lab.bitaimplus.R;

import standin.BillingStandIn;

/** The premium offer; buying goes to the store's billing. sourcePage names the screen it came from. */
public class StoreActivity extends AppCompatActivity {
    public static final String PREMIUM_PRODUCT = "premium_tournament";
    public String sourcePage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        // Null when the starting intent carries no sourcePage extra.
        sourcePage = getIntent().getStringExtra("sourcePage");
        TextView status = findViewById(R.id.storeStatus);
        // A failed purchase shows whatever message the billing call returns.
        findViewById(R.id.btnBuy).setOnClickListener(view -> BillingStandIn.purchase(this, PREMIUM_PRODUCT,
                (purchased, message) -> status.setText(purchased ? "Premium purchased" : message)));
    }
}
