/*
 * First-run screen offering three ways to get feeds: manual URLs, the market, or OPML import; the
 * button handlers take a View so the layout can bind them. Each resume reloads the feeds and shows
 * the refresh checkbox only when some exist. goToHome stores the startup-refresh choice and
 * "last_version", then returns a result asking the caller to refresh fully or only reload feeds.
 * Every key is swallowed, so goToHome is the only way out.
 */
package holmium.marshalreader;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityNewUser extends AppCompatActivity {
    private CheckBox refreshCheckBox = null;

    public void addManually(View sender) {
        ActivityFeedList.showQuickAddDialog(this, null);
    }

    public void goToFeedMarket(View sender) {
        startActivity(new Intent(this, ActivityFeedMarket.class));
    }

    public void goToHome(View view) {
        Intent intent = new Intent();

        // The checkbox counts only while visible, that is, when feeds exist. With no feeds the
        // result is always refresh_feeds and startup refresh is turned off.
        if (refreshCheckBox.isChecked() && refreshCheckBox.getVisibility() == View.VISIBLE) {
            setResult(RESULT_OK, intent);
            intent.putExtra("refresh_fully", true);
            Storage.settings.putBoolean(true, Storage.Settings.REFRESH_AT_STARTUP_KEY);
        } else {
            intent.putExtra("refresh_feeds", true);
            setResult(RESULT_OK, intent);
            Storage.settings.putBoolean(false, Storage.Settings.REFRESH_AT_STARTUP_KEY);
        }

        // One save call persists both the boolean and this value.
        Storage.settings.putInt(18, "last_version");
        Storage.settings.save();
        finish();
    }

    public void importOPML(View sender) {
        Intent intent = new Intent(this, ActivityFeedList.class);
        // Mode 2 makes ActivityFeedList open the OPML picker straight away and finish when that
        // flow ends.
        intent.putExtra("parameter", 2); // import OPML file
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user);
        refreshCheckBox = findViewById(R.id.to_refresh);
        Animator animator = AnimatorInflater.loadAnimator(this, android.R.animator.fade_in);
        animator.setTarget(findViewById(R.id.operations));
        animator.setDuration(1000);
        animator.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes every key, including back.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // check if we are ready to go
        FeedListAdapter.loadFeeds();

        // Checked after loadFeeds, so feeds added through the dialog, the market or an import are
        // seen when the user returns here.
        if (!FeedListAdapter.feeds.isEmpty()) {
            refreshCheckBox.setChecked(true);
            refreshCheckBox.setVisibility(View.VISIBLE);
        } else {
            refreshCheckBox.setVisibility(View.INVISIBLE);
        }
    }
}
