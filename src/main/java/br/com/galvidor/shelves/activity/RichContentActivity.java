/*
 * Base for screens that show an AdvertisementFragment over the whole window and then move on to a
 * target activity. Subclasses supply publisherId, which goes into the ad request URL, and target.
 * Closing, an error, or unavailable content all lead to openTargetAndFinishThis. Only close and
 * error also log a "dynAd" analytics event.
 */
package br.com.galvidor.shelves.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.security.CaesarCypher;
import br.com.galvidor.commons.util.Command;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.fragment.AdvertisementFragment;
import br.com.galvidor.renderer.util.Size;

public abstract class RichContentActivity extends FragmentActivity {

    /**
     * This id is given to the FrameLayout built in code, so the fragment transaction can add into
     * it.
     */
    private static final int CONTAINER = 8;
    private AdvertisementFragment advertisementFragment;

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout layout = new FrameLayout(this);
        layout.setId(CONTAINER);

        setContentView(layout);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // The path and query prefix come from CaesarCypher.unmess; publisherId is appended after
        // it, followed by the fixed device and version parameters.
        String AdURL = "https://" + ReaderSpec.get().domainName()
                + CaesarCypher
                        .unmess("1gljlwdosdjhv1frp1eu2ulfkUhdghu2jhwDgv[poBsxeolfdwlrqLg@")
                + publisherId() + "&device=ANDROID&version=1.0";

        advertisementFragment = new AdvertisementFragment(AdURL,
                "advertisement_splash", Size.matchParent());
        // When no ad is available, the target opens without logging an analytics event.
        advertisementFragment
                .setOnUnavailableContentListener(new Observer() {
                    public void reactTo(Event e) {
                        openTargetAndFinishThis();
                    }
                });

        ft.add(CONTAINER, advertisementFragment);
        ft.commit();

        // Close and error share this command; the analytics event is logged after the target
        // activity has been started.
        Command openTargetAndFinishThis = new Command() {
            @Override
            public void execute() {
                openTargetAndFinishThis();
                AnalyticsTracker.getInstance().applicationShowAd("dynAd");
            }
        };
        advertisementFragment.doOnClose(openTargetAndFinishThis);
        advertisementFragment.doOnError(openTargetAndFinishThis);
    }

    private void openTargetAndFinishThis() {
        // Cancels the pending display hook so the ad cannot appear after this activity has gone.
        advertisementFragment.cancelFutureDisplayHook();
        // finish only marks the activity to end, so the startActivity call that follows still
        // works from this context.
        finish();
        startActivity(new Intent(this, target()));
    }

    public abstract int publisherId();

    public abstract Class<? extends Activity> target();
}
