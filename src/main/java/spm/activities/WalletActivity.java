/*
 * Shows the wallet screen: a toolbar, an earnings line built from the static current_price, an
 * icon drawn with an icon font, and a vertical list of doubts bound to BillingListAdapter.
 */
package spm.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import clear.my.doubts.R;

import java.util.ArrayList;
import java.util.List;

import spm.lib.BillingListAdapter;
import spm.lib.Doubt;

public class WalletActivity extends AppCompatActivity {
  /**
   * Static, so every instance reads the same value, and it is read only when onCreate runs; with
   * the default of 100 the label reads "Earnings - Rs.100".
   */
  public static int current_price = 100;
  RecyclerView mRecyclerView;
  BillingListAdapter mAdapter;
  TextView wallet_amount;
  TextView wallet_icon;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wallet);
    // The icon font is loaded from the app's assets so that the wallet_icon string resource
    // renders as a glyph rather than as plain text.
    Typeface iconTypeface = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");
    setTitle("Wallet");
    Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(myToolbar);
    TextView available_credit = (TextView)findViewById(R.id.wallet_amount);
    available_credit.setText("Earnings - Rs." + WalletActivity.current_price);
    wallet_icon = (TextView)findViewById(R.id.wallet_icon);
    wallet_icon.setTypeface(iconTypeface);
    wallet_icon.setText(R.string.wallet_icon);
    mRecyclerView = (RecyclerView) findViewById(R.id.list_doubts);
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
    mRecyclerView.setLayoutManager(mLayoutManager);
    // The list starts empty and the adapter holds this instance, so any rows have to be added
    // through the adapter.
    List<Doubt> dlist = new ArrayList<>();
    mAdapter = new BillingListAdapter(this, dlist);
    mRecyclerView.setAdapter(mAdapter);
  }
}
