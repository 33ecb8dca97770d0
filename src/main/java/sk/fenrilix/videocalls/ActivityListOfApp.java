/*
 * Shows a grid of the apps named in a string-array resource, with installed ones ranked by how
 * often they were launched from here and some missing ones appended as store links. onCreate sets
 * up the grid adapter and preferences, decides from a stored start counter whether to cover the
 * screen with a loader overlay while ads load, and then starts a loader. The loader builds the
 * list off the main thread and onLoadFinished hands it to the adapter. Tapping an installed item
 * raises its usage count in the shared AppInfo object and launches it. onStop writes every item's
 * count back to preferences as JSON, which the next onCreateLoader reads.
 */
package sk.fenrilix.videocalls;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityListOfApp extends AppCompatActivity implements LoaderManager.LoaderCallbacks<ArrayList<AppInfo>> {
    private static final String TAG = ActivityListOfApp.class.getSimpleName();
    private Tracker mTracker;

    private AdapterActivityItems adapter;
    /**
     * Length of the start-ad cycle: with the counter stored under KEY_START_COUNT, the overlay and
     * interstitial appear on the 1st, 11th, 21st start and so on.
     */
    private static final int START_COUNT = 10;

    /**
     * Preference key for the JSON map from package name to launch count, written in onStop and
     * read back in onCreateLoader.
     */
    private final String KEY_USES_LIST = "key_uses_list";
    private final String KEY_START_COUNT = "key_start_count";
    private SharedPreferences storage;
    private Gson gson;
    private PackageManager packageManager;
    /**
     * Shared by both ad listeners in showFullscreenAd; set by whichever overlay ad finishes first,
     * loaded or failed, so that the second one schedules the dismissal.
     */
    private boolean otherInterAddLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_of_app);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.title);

        //baner
        ((LinearLayout) findViewById(R.id.linear_layout_ad_banner)).addView(showBaner(getResources().getString(R.string.banner_ad_unit_id)));

        // initGridView runs before the loader starts so onLoadFinished and onStop have an adapter;
        // storage, gson and packageManager below are likewise set before initLoader because
        // onCreateLoader reads them.
        initGridView();
        //google analytics
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        //	preferences
        storage = getPreferences(MODE_PRIVATE);
        //json
        gson = new GsonBuilder().create();
        //packagemanager
        packageManager = getPackageManager();
        //fullscreen ad on every START_COUNT-th start
        int startCount = storage.getInt(KEY_START_COUNT, 0);
        Log.w(TAG, "startCount " + startCount);
        RelativeLayout loader = findViewById(R.id.loader);
        // Worked example: the first start reads 0, and 0 % 10 == 0, so the overlay shows and ads
        // load; starts that read 1 to 9 hide it; the start that reads 10 shows it again.
        if (startCount % START_COUNT == 0) {
            loader.setVisibility(View.VISIBLE);
            showFullscreenAd();
        } else {
            //hide start loader if it is not time
            loader.setVisibility(View.GONE);
        }
        SharedPreferences.Editor editor = storage.edit();
        // Reducing modulo START_COUNT before incrementing keeps the stored value between 1 and 10
        // so it never grows: reading 10 stores 1, reading 9 stores 10.
        startCount = startCount % START_COUNT;
        editor.putInt(KEY_START_COUNT, ++startCount);
        editor.commit();
        //start load of app names
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Builds a smart-size banner for the given unit id and starts its request; the caller attaches
     * the returned view and may add its own listener.
     */
    private AdView showBaner(String unitId) {
        AdView mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId(unitId);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        return mAdView;
    }

    private void initGridView() {
        GridView gridView = findViewById(R.id.gridview);
        adapter = new AdapterActivityItems(this);
        gridView.setAdapter(adapter);
        // Clicks route by item type: installed apps get their usage count raised in the adapter's
        // AppInfo object, which onStop later saves, and are then launched; not-installed ones open
        // their store page.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                int type = adapter.getTypeInfoOfItem(position);
                String packageName = adapter.getPackageNameOfItem(position);
                if (type == AppInfo.TYPE_INSTALLED) {
                    adapter.incrementUsageOfItem(position);
                    startApp(packageName);
                } else if (type == AppInfo.TYPE_NOT_INSTALLED) {
                    startMarket(packageName);
                }
            }
        });
    }

    /**
     * Launches the package's launcher intent and finishes this activity; onStop still runs and
     * saves the count raised in the click handler.
     */
    private void startApp(String packageName) {
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        startActivity(intent);
        ActivityListOfApp.this.finish();
    }

    /**
     * Tries the market: scheme first; if no app handles it, the ActivityNotFoundException is
     * caught and the same details page opens as a web URL.
     */
    private void startMarket(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Loads two ads in parallel: a banner inside the loader overlay and an interstitial. Whichever
     * loads or fails first only sets otherInterAddLoaded. The second one schedules
     * dismissAddRunnable after 2000 ms, so the overlay is hidden only once both have ended.
     */
    private void showFullscreenAd() {
        // The overlay banner has its own unit id and goes into the loader overlay, separate from
        // the page banner added in onCreate.
        AdView adView = showBaner(getString(R.string.loader_ad_banner_resource_id));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // This flag is shared with the interstitial listener below; it means "the other ad
                // already loaded or failed".
                if (otherInterAddLoaded) {
                    Log.w(TAG, "Dismissing from banner");
                    Handler handler = new Handler();
                    handler.postDelayed(dismissAddRunnable, 2000);
                } else {
                    otherInterAddLoaded = true;
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load counts as finished, so a failing banner still lets the overlay
                // close once the interstitial has ended.
                onAdLoaded();
            }
        });
        ((LinearLayout) findViewById(R.id.loader_ad_banner)).addView(adView);
        // Create the interstitial.
        Log.w(TAG, "showFullscreenAd");
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);

        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (otherInterAddLoaded) {
                    Log.w(TAG, "Dismissing from fullscreen");
                    Handler handler = new Handler();
                    handler.postDelayed(dismissAddRunnable, 2000);
                } else {
                    otherInterAddLoaded = true;
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Same as the banner: failure is treated like a load so the overlay cannot stay up
                // waiting for this ad.
                onAdLoaded();
            }
        });
    }

    /**
     * Posted 2000 ms after both overlay ads have ended; shows the interstitial only if it actually
     * loaded, then hides the overlay either way.
     */
    Runnable dismissAddRunnable = new Runnable() {
        @Override
        public void run() {
            displayInterstitial();
            ActivityListOfApp.this.findViewById(R.id.loader).setVisibility(View.GONE);
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Before the loader has delivered the list, nothing is saved, so stored counts are kept.
        if (adapter.getData().isEmpty()) {
            return;
        }
        // Every listed package, including not-installed ones at 0, goes into one JSON object such
        // as {"pkg":3}; commit writes it synchronously before the activity goes away.
        SharedPreferences.Editor editor = storage.edit();
        HashMap<String, Integer> numbersOfUse = new HashMap<>();
        for (AppInfo appInfo : adapter.getData()) {
            numbersOfUse.put(appInfo.getPackageName(), appInfo.getNumberOfUsage());
        }
        editor.putString(KEY_USES_LIST, gson.toJson(numbersOfUse));
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_icon, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar close item only finishes the activity, which still triggers the save
            // in onStop.
            case R.id.action_close:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private InterstitialAd interstitial;

    /**
     * Called from dismissAddRunnable, so interstitial has already been created by
     * showFullscreenAd; nothing is shown if loading failed.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @Override
    public Loader<ArrayList<AppInfo>> onCreateLoader(int id, Bundle args) {
        // An empty string means nothing was saved yet, so every count starts at 0; otherwise the
        // JSON written by onStop is parsed back into a package-to-count map.
        String jsonString = storage.getString(KEY_USES_LIST, "");
        HashMap<String, Integer> numbersOfUse = new HashMap<>();
        if (jsonString.isEmpty()) {
            numbersOfUse = new HashMap<>();
        } else {
            Type type = new TypeToken<HashMap<String, Integer>>() {
            }.getType();
            numbersOfUse = gson.fromJson(jsonString, type);
        }
        // The installed-app query and the map keyed by package name are built here on the calling
        // thread and captured by the anonymous loader, giving loadInBackground direct lookups by
        // package.
        final List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        final HashMap<String, ApplicationInfo> installedPackages = new HashMap<>();
        for (ApplicationInfo applicationInfo : installedApplications) {
            installedPackages.put(applicationInfo.packageName, applicationInfo);
        }
        // The anonymous subclass supplies loadInBackground, which builds the AppInfo list on the
        // loader's worker thread with main_icon as the default icon.
        return new AppLoader(ActivityListOfApp.this, numbersOfUse) {
            @Override
            public ArrayList<AppInfo> loadInBackground() {
                return getAppsNoInstalled(
                        installedApplications, installedPackages, R.drawable.main_icon);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<AppInfo>> loader, ArrayList<AppInfo> data) {
        // Giving the adapter a non-empty list is what lets onStop start saving counts.
        adapter.setData(data);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<AppInfo>> loader) {
    }
}
