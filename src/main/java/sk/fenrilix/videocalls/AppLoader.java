/*
 * Builds, in the background, the list of apps named by the packages string-array resource and
 * caches it for redelivery. getAppsNoInstalled walks that array in order, turning installed
 * packages into entries with their stored usage counts and some missing ones into store
 * suggestions; subclasses call it from loadInBackground. onStartLoading, onStopLoading and
 * deliverResult follow the usual AsyncTaskLoader caching pattern: a cached list is delivered at
 * once, and a new load runs only when none is cached or content changed.
 */
package sk.fenrilix.videocalls;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public abstract class AppLoader extends AsyncTaskLoader<ArrayList<AppInfo>> {

    /**
     * Last delivered list, returned immediately on restart instead of loading again.
     */
    private ArrayList<AppInfo> mData;
    private HashMap<String, Integer> numbersOfUse = new HashMap<String, Integer>();
    private PackageManager packageManager;
    private Activity context;
    private Resources resources;

    public AppLoader(Activity context, HashMap<String, Integer> numbersOfUse) {
        super(context);
        this.numbersOfUse = numbersOfUse;
        this.context = context;
        resources = context.getResources();
        packageManager = context.getPackageManager();
    }

    /**
     * Keeps only installed apps that appear in the packages resource, taking counts from
     * numbersOfUse or 0; after the sorts the list is in descending usage order.
     */
    public ArrayList<AppInfo> getApps(List<ApplicationInfo> installedApplications) {
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        HashSet<String> necessaryPackages = new HashSet<>(Arrays.asList(resources.getStringArray(R.array.packages)));
        for (ApplicationInfo app : installedApplications) {
            if (necessaryPackages.contains(app.packageName)) {
                String name = app.loadLabel(packageManager).toString();
                String packageName = app.packageName;
                Drawable icon = app.loadIcon(packageManager);
                int numberOfUsage = 0;
                if (numbersOfUse.keySet().contains(packageName)) {
                    numberOfUsage = numbersOfUse.get(packageName);
                }
                apps.add(new AppInfo(name, packageName, icon, AppInfo.TYPE_INSTALLED, numberOfUsage));
            }
        }
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo s1, AppInfo s2) {
                return s1.getNumberOfUsage() - s2.getNumberOfUsage();
            }
        });
        Collections.sort(apps);
        return apps;
    }

    public ArrayList<AppInfo> getAppsNoInstalled(List<ApplicationInfo> installedApplications, HashMap<String, ApplicationInfo> installedPackages, int baseIcon) {
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        // Array order sets the order of the suggestions, and also the order of installed apps with
        // equal counts, since Collections.sort is stable.
        List<String> necessaryPackages = Arrays.asList(resources.getStringArray(R.array.packages));
        ArrayList<AppInfo> dontInstalledApps = new ArrayList<>();
        int count = 0;
        for (String necessaryPackage : necessaryPackages) {
            if (installedPackages.keySet().contains(necessaryPackage)) {
                ApplicationInfo app = installedPackages.get(necessaryPackage);
                String name = app.loadLabel(packageManager).toString();
                String packageName = app.packageName;
                Drawable icon = app.loadIcon(packageManager);
                int numberOfUsage = 0;
                if (numbersOfUse.keySet().contains(necessaryPackage)) {
                    numberOfUsage = numbersOfUse.get(necessaryPackage);
                }
                apps.add(new AppInfo(name, packageName, icon, AppInfo.TYPE_INSTALLED, numberOfUsage));
                ++count;
            } else {
                // count also includes installed entries seen so far, so a missing package is
                // suggested only while fewer than ten entries come before it in the array;
                // installed ones are added regardless.
                if (count < 10) {
                    // Resource names drop the dots and lowercase the package, e.g. com.Example.app
                    // becomes comexampleapp, and are used to look up both a string label and a
                    // drawable.
                    String resourcesName = necessaryPackage.replace(".", "").toLowerCase();
                    String name = necessaryPackage;
                    Drawable icon = getIcon(baseIcon);
                    int id = getResourceId(resourcesName, "string", context.getPackageName());
                    if (id > 0) {
                        name = resources.getString(id);
                    }
                    id = getResourceId(resourcesName, "drawable", context.getPackageName());
                    // A missing package is suggested only if a matching drawable exists; a missing
                    // string just leaves the package name as its label.
                    if (id > 0) {
                        icon = getIcon(id);
                        dontInstalledApps.add(new AppInfo(name, necessaryPackage, icon, AppInfo.TYPE_NOT_INSTALLED, 0));
                        ++count;
                    }
                }
            }
        }
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo s1, AppInfo s2) {
                return s1.getNumberOfUsage() - s2.getNumberOfUsage();
            }
        });
        Collections.sort(apps);
        // Final order: installed apps by descending usage, then the suggestions in array order.
        apps.addAll(dontInstalledApps);
        return apps;
    }

    private Drawable getIcon(int id){
        // Uses the themed getDrawable on API 21 and later and the older form below that.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? resources.getDrawable(id, context.getTheme()) : resources.getDrawable(id);
    }

    /**
     * getIdentifier yields 0 when no resource matches, and -1 remains if it throws, so callers
     * test id > 0.
     */
    private int getResourceId(String pVariableName, String pResourceType, String pPackageName) {
        int id = -1;
        try {
            id = resources.getIdentifier(pVariableName, pResourceType, pPackageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    @Override
    protected void onStartLoading() {
        // A cached list is handed straight back, and a reload runs only if none exists or
        // takeContentChanged reports a change.
        if (mData != null) {
            deliverResult(mData);
        }

        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Cancels any load in progress when the loader stops; mData keeps the last delivered list.
        cancelLoad();
    }

    // Deliver the results to the registered listener.
    @Override
    public void deliverResult(ArrayList<AppInfo> data) {
        // handle the case where the loader
        // has already been reset
        if (isReset()) {
            return;
        }
        // cache returned data internally
        mData = data;

        // check our started state, Loader can
        // be stopped before completing and we
        // don't want to try to deliver data
        // to a stopped client
        if (isStarted()) {
            super.deliverResult(data); // call the parent method to deliver data
        }

    }
}
