/*
 * Shows the feed market list. Subscriptions are synced through FeedSource, the action bar's home
 * button is enabled, and a RecyclerView is filled by FeedMarketAdapter; pressing home closes the
 * screen.
 */
package holmium.marshalreader;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ActivityFeedMarket extends AppCompatActivity {
    private FeedMarketAdapter marketAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_market);
        // Called before the adapter is created.
        FeedSource.syncSubscriptions();
        ActionBar ab = getSupportActionBar();
        // Without an action bar, onCreate returns here, before the list is set up, so the screen
        // stays empty.
        if (ab == null) return;
        ab.setDisplayHomeAsUpEnabled(true);

        // load subscription list
        RecyclerView subList = findViewById(R.id.hot_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(subList.getContext(),
                linearLayoutManager.getOrientation());
        marketAdapter = new FeedMarketAdapter(this, subList, linearLayoutManager);
        subList.setHasFixedSize(true);
        subList.setLayoutManager(linearLayoutManager);
        subList.setAdapter(marketAdapter);
        subList.addItemDecoration(itemDecoration);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes this activity and returns to whichever screen opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
