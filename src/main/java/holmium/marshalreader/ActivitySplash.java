/*
 * Splash screen with an ad banner that closes itself on a timer. The timer is 3 s by default,
 * restarts at 5 s once the ad loads, ends at once if the ad fails, and is removed when the ad is
 * opened. splashActive is true between onCreate and onDestroy, and onDestroy may show a "refresh
 * done" toast. Keys are swallowed, so only the timer, an ad failure or skip close the screen.
 */
package holmium.marshalreader;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ActivitySplash extends AppCompatActivity {
    /**
     * Static, so other code can check whether the splash is on screen.
     */
    public static boolean splashActive = false;
    Handler handler = null;
    private AdView adView = null;

    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    public void finish() {
        // Clearing every pending callback stops the timer from calling finish a second time after
        // skip or an ad failure. It assumes onCreate has already created handler.
        handler.removeCallbacksAndMessages(null);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        splashActive = true;
        // Created before anything is posted; finish depends on it being non-null.
        handler = new Handler();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // handle advertisement
        adView = findViewById(R.id.ads);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        handler.postDelayed(finishRunnable, 3000);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Restarts the timer from the load time. An ad that loads at 1 s closes the splash
                // at about 6 s.
                handler.removeCallbacks(finishRunnable);
                handler.postDelayed(finishRunnable, 5000);
            }

            @Override
            public void onAdFailedToLoad(int error) {
                finish();
            }

            @Override
            public void onAdOpened() {
                // With the timer removed, the splash stays until skip is pressed.
                handler.removeCallbacks(finishRunnable);
            }
        });
    }

    @Override
    public void onDestroy() {
        splashActive = false;
        adView.destroy();

        // The toast appears only if no manual refresh holds the "manually refresh" lock, feeds
        // exist and refresh-at-startup is on.
        if (!RefreshTracker.refreshLock.isHeldBy("manually refresh")) {
            if (!FeedListAdapter.feeds.isEmpty() &&
                    Storage.settings.getBoolean(false, Storage.Settings.REFRESH_AT_STARTUP_KEY)) {
                Toast.makeText(getApplicationContext(), R.string.refresh_done, Toast.LENGTH_LONG).show();
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    public void skip(View view) {
        finish();
    }
}
