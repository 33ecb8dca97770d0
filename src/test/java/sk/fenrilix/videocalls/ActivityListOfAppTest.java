/*
 * Robolectric tests that start the launcher activity through StartApp and check its toolbar,
 * banner, app grid, taps, saved use counts, loader reuse and start-ad overlay. A test first
 * installs packages in the shadow package manager and may seed the "ActivityListOfApp"
 * preferences; startApp then returns only once no loader runs, so the grid is already filled. Ad
 * loads end in tasks posted to the main looper, so overlay tests advance that looper's clock
 * before checking what changed.
 */
package sk.fenrilix.videocalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.fenrilix.videocalls.StartApp.install;
import static sk.fenrilix.videocalls.StartApp.startApp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActivityListOfAppTest {
    /**
     * The activity runs in this same application object, so its package manager and preferences
     * are the ones the activity reads; the cast in the first test holds only if the manifest names
     * AnalyticsApplication.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    private static GridView grid(ActivityListOfApp activity) {
        return activity.findViewById(R.id.gridview);
    }

    /**
     * Reads items by adapter position rather than from drawn children, so items scrolled out of
     * view are counted too.
     */
    private static List<String> packages(GridView grid) {
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            packages.add(((AppInfo) grid.getItemAtPosition(i)).getPackageName());
        }
        return packages;
    }

    /**
     * Activity.getPreferences names its file after the activity class without its package, so this
     * opens the file the activity uses: values seeded here are read at the next start, and the
     * activity's writes can be checked here.
     */
    private SharedPreferences preferences() {
        return application.getSharedPreferences("ActivityListOfApp", Context.MODE_PRIVATE);
    }

    @Test
    public void opensWithTitledToolbarCloseActionBannerGridAndTracker() throws Exception {
        ActivityListOfApp activity = startApp().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Video calls", toolbar.getTitle().toString());
        assertEquals("Close", toolbar.getMenu().findItem(R.id.action_close).getTitle().toString());
        LinearLayout banner = activity.findViewById(R.id.linear_layout_ad_banner);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // With nothing installed, all ten items are missing apps; ten is the most the grid holds.
        assertEquals(10, grid(activity).getCount());
        // The tracker field is private, so reflection reads it to prove the activity keeps the
        // application's single tracker rather than making its own.
        Field tracker = ActivityListOfApp.class.getDeclaredField("mTracker");
        tracker.setAccessible(true);
        assertSame(((AnalyticsApplication) application).getDefaultTracker(), tracker.get(activity));
    }

    @Test
    public void gridShowsInstalledByUseThenMissingInListOrderUpToTen() throws Exception {
        install("org.telegram.messenger");
        install("com.viber.voip");
        install("com.whatsapp");
        // This package is not in the app's list, so it must not reach the grid even though it is
        // installed.
        install("org.example.notlisted");
        // A label may come as styled text.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo("com.viber.voip")
                .applicationInfo.nonLocalizedLabel = new SpannableString("Viber");
        // Use counts are stored as a JSON object from package to count; a count of 5 puts this app
        // ahead of the two installed apps that have none.
        preferences().edit().putString("key_uses_list", "{\"org.telegram.messenger\":5}").commit();
        ActivityListOfApp activity = startApp().get();
        GridView grid = grid(activity);
        // Ties keep the list's order; the missing apps fill up to ten, so the last two are left out.
        assertEquals(Arrays.asList("org.telegram.messenger", "com.whatsapp", "com.viber.voip",
                "com.skype.raider", "com.google.android.apps.tachyon", "com.facebook.orca",
                "jp.naver.line.android", "com.imo.android.imoim", "com.tencent.mm", "us.zoom.videomeetings"),
                packages(grid));
        AppInfo installed = (AppInfo) grid.getItemAtPosition(0);
        AppInfo missing = (AppInfo) grid.getItemAtPosition(3);
        assertEquals(AppInfo.TYPE_INSTALLED, installed.getType());
        assertEquals("org.telegram.messenger", installed.getName());
        // Passes only if getName yields a String with the label's text, since a SpannableString
        // never equals a String.
        assertEquals("Viber", ((AppInfo) grid.getItemAtPosition(2)).getName());
        assertEquals(AppInfo.TYPE_NOT_INSTALLED, missing.getType());
        assertEquals("Skype", missing.getName());
        // Installed icons are drawn fully opaque and missing ones at 0.4, so the two kinds differ
        // at a glance.
        assertEquals(1.0f, alphaOfIcon(grid, 0), 0.001f);
        assertEquals(0.4f, alphaOfIcon(grid, 3), 0.001f);

        // Loader 0 is the activity's app loader; its getApps is called directly to see its output
        // before the grid sorts it.
        AppLoader loader = (AppLoader) activity.getSupportLoaderManager().<ArrayList<AppInfo>>getLoader(0);
        List<String> installedOnly = new ArrayList<>();
        for (AppInfo app : loader.getApps(application.getPackageManager().getInstalledApplications(0))) {
            installedOnly.add(app.getPackageName());
        }
        // The result follows the package manager's order, here the install order (viber before
        // whatsapp, unlike the grid), keeps only listed apps and adds no missing ones.
        assertEquals(Arrays.asList("org.telegram.messenger", "com.viber.voip", "com.whatsapp"), installedOnly);
    }

    private static float alphaOfIcon(GridView grid, int position) {
        // A null convertView makes the adapter build a new row, so no state from a recycled view
        // is read.
        View icon = grid.getAdapter().getView(position, null, grid).findViewById(R.id.icon);
        // Animation expects initialize before getTransformation; the sizes matter little for an
        // alpha value.
        icon.getAnimation().initialize(1, 1, 1, 1);
        Transformation transformation = new Transformation();
        icon.getAnimation().getTransformation(icon.getAnimation().getStartTime() + 1, transformation);
        return transformation.getAlpha();
    }

    @Test
    public void tapOnInstalledAppCountsItLaunchesItAndCloses() throws Exception {
        install("com.whatsapp");
        ActivityListOfApp activity = startApp().get();
        GridView grid = grid(activity);
        // A null view is enough, since the item is found by position; position 0 is whatsapp, the
        // only installed app.
        grid.performItemClick(null, 0, 0);
        assertEquals(1, ((AppInfo) grid.getItemAtPosition(0)).getNumberOfUsage());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", started.getComponent().getPackageName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapOnMissingAppOpensStoreElseWebPage() throws Exception {
        ActivityListOfApp activity = startApp().get();
        // With nothing installed, position 0 is the first missing app, and the first attempt goes
        // to the store's own URI scheme.
        grid(activity).performItemClick(null, 0, 0);
        assertEquals(Uri.parse("market://details?id=com.skype.raider"),
                shadowOf(activity).getNextStartedActivity().getData());

        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.skype.raider");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        // Only the web address gets a handler, so the store URI now resolves to nothing.
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        // From here Robolectric throws when a started intent has no handler, which makes the
        // activity take its web-page path.
        shadowOf(application).checkActivities(true);
        grid(activity).performItemClick(null, 0, 0);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
        // Opening the store or web page does not close the list, unlike launching an installed
        // app.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void useCountsAreSavedOnStopAndOrderTheNextStart() throws Exception {
        install("com.whatsapp");
        install("com.viber.voip");
        ActivityController<? extends ActivityListOfApp> first = startApp();
        assertEquals("com.whatsapp", packages(grid(first.get())).get(0));
        // Both apps have no uses, so list order puts whatsapp at 0 and viber at 1.
        grid(first.get()).performItemClick(null, 1, 0);
        // Counts are written when the activity stops, not when the tap happens.
        first.pause().stop();
        // Gson reads JSON numbers into a raw Map as Double, hence 1.0 and 0.0; apps with no uses
        // are stored too.
        Map<?, ?> saved = new Gson().fromJson(preferences().getString("key_uses_list", ""), Map.class);
        assertEquals(1.0, saved.get("com.viber.voip"));
        assertEquals(0.0, saved.get("com.whatsapp"));

        ActivityListOfApp second = startApp().get();
        assertEquals(Arrays.asList("com.viber.voip", "com.whatsapp"), packages(grid(second)).subList(0, 2));
    }

    @Test
    public void loaderHandsBackItsCachedListOnRestart() throws Exception {
        ActivityController<? extends ActivityListOfApp> controller = startApp();
        Object before = ((AdapterActivityItems) grid(controller.get()).getAdapter()).getData();
        // Recreating keeps the loader manager, so the new activity should get the old list object
        // without a new load.
        controller.recreate();
        for (int i = 0; i < 50; i++) {
            // Gives a reload, which should not start, the time to finish.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(before, ((AdapterActivityItems) grid(controller.get()).getAdapter()).getData());
    }

    @Test
    public void closeActionFinishes() throws Exception {
        ActivityListOfApp activity = startApp().get();
        MenuItem close = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_close);
        // The close item is handled, so the call returns true, and it finishes the activity.
        assertTrue(activity.onOptionsItemSelected(close));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstStartShowsAdOverlayUntilBothAdsLoadedAndTwoSecondsPassed() throws Exception {
        ActivityListOfApp activity = startApp().get();
        View loader = activity.findViewById(R.id.loader);
        // With no stored start count the start is the first, so the overlay shows at once with its
        // own banner.
        assertEquals(View.VISIBLE, loader.getVisibility());
        assertTrue(((LinearLayout) activity.findViewById(R.id.loader_ad_banner)).getChildAt(0) instanceof AdView);
        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("key_start_count", 0));
        // The ad loads end only on the main looper, so nothing is shown before the looper runs.
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());

        // Two seconds runs the posted load results and the overlay's wait, after which it hides
        // and the interstitial's show logs once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, loader.getVisibility());
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void offlineStartHidesAdOverlayAfterBothAdsFailed() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, each ad load reports failure.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityListOfApp activity = startApp().get();
        // Both failures hide the overlay without waiting for an ad, and the interstitial is never
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
    }

    @Test
    public void adOverlayShowsOnEveryTenthStartOnly() throws Exception {
        // Seeds the same file the activity reads through getPreferences.
        preferences().edit().putInt("key_start_count", 9).commit();
        ActivityListOfApp ninth = startApp().get();
        assertEquals(View.GONE, ninth.findViewById(R.id.loader).getVisibility());
        // A stored 9 becomes 10 with no overlay.
        assertEquals(10, ninth.getPreferences(Context.MODE_PRIVATE).getInt("key_start_count", 0));

        ActivityListOfApp tenth = startApp().get();
        assertEquals(View.VISIBLE, tenth.findViewById(R.id.loader).getVisibility());
        // A stored 10 shows the overlay and restarts the count at 1, as a stored 0 does on the
        // first start.
        assertEquals(1, tenth.getPreferences(Context.MODE_PRIVATE).getInt("key_start_count", 0));
    }
}
