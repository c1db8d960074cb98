/*
 * Robolectric tests of AndromoActivity through Host, a small subclass on the audio_main layout
 * that records what the base class does for it. Host notes whether the recycler exists right after
 * super.onCreate, which swatches onToolbarSwatchReady received and whether the music strip was
 * inflated by then, and how many delayed ad loads ran. One test checks the toolbar title, colours,
 * up arrow and ad count; the other checks when a parent screen counts as reachable.
 */
package com.syvatec.lagusedihbanget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    public static class Host extends AndromoActivity {
        /**
         * Static because Robolectric constructs Host itself; each test sets it before building the
         * activity.
         */
        static String[] parents = new String[0];
        View recyclerAfterSuper;
        String swatchCall;
        int adLoads;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Read right after super.onCreate, so the test can check that the base class has set
            // the content view by then.
            recyclerAfterSuper = findViewById(R.id.recycler);
            setToolbarTitle(R.string.Audio281420_activity_title);
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            // With -1 the inflated view keeps the id from its own layout; the swatch callback then
            // finds it by R.id.music_controls.
            stub.setInflatedId(-1);
            stub.inflate();
        }

        @Override
        protected void onToolbarSwatchReady(int swatch, int fixedSwatch) {
            LinearLayout strip = (LinearLayout) findViewById(R.id.music_controls);
            // Both swatches and whether the strip exists yet, joined into one string the test
            // compares.
            swatchCall = swatch + " " + fixedSwatch + " " + (strip != null);
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            adLoads++;
        }

        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override public String[] getParentClassNamesArray() { return parents; }
        /**
         * The tests call this directly to see ParentChecker's answer for the current parents
         * array.
         */
        @Override protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected String getActivityTitleForAnalytics() { return "Host"; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    }

    @Test
    public void screenGetsLayoutToolbarColoursAndOneDelayedAdLoad() {
        Host.parents = new String[0];
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        // Runs any work the setup posted to the main looper before the checks.
        ShadowLooper.idleMainLooper();

        assertTrue(host.recyclerAfterSuper != null);
        Toolbar toolbar = (Toolbar) host.findViewById(R.id.toolbar);
        assertEquals("Lagu Sedih", toolbar.getTitle().toString());
        int primary = ContextCompat.getColor(host, R.color.primary);
        int text = ContextCompat.getColor(host, R.color.toolbar_text);
        // The swatch arrives as the primary colour and the toolbar text colour, after the strip
        // was inflated.
        assertEquals(primary + " " + text + " true", host.swatchCall);
        assertEquals(0, host.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // After a pause and resume, exactly one delayed ad load has run.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, host.adLoads);
    }

    @Test
    public void upArrowOnlyForAParentThatIsAScreenOfTheApp() {
        // An empty name and a name that matches no screen of the app both fail the check.
        Host.parents = new String[] {"", "NoSuchScreen"};
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        assertFalse(host.isParentReachable());

        // One name that matches a screen is enough, and the action bar then shows the up arrow.
        Host.parents = new String[] {"NoSuchScreen", "Audio281421"};
        host = Robolectric.buildActivity(Host.class).setup().get();
        assertTrue(host.isParentReachable());
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, host.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }
}
