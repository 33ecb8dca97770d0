/*
 * Starts the app under Robolectric for a look, and gives the tests the same start path. install
 * registers a package with a launcher activity in the shadow package manager; startApp finds the
 * manifest's launcher activity, takes it through setup and runs the main looper until its loaders
 * finish. run installs the packages named in the "installed" property, lets three seconds pass so
 * the start overlay is gone, prints each grid item and draws the window to a PNG, which native
 * graphics mode makes a real picture.
 */
package sk.fenrilix.videocalls;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric, its host here, as Android does from the manifest:
 * mvn -q test -Dtest=StartApp -Dinstalled=com.whatsapp,com.viber.voip
 * installs the packages named in "installed", runs past the start ad, prints the grid and writes
 * target/screen.png. The tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        // An unset property splits to a single empty string, which the check skips; trimming
        // allows spaces after commas.
        for (String packageName : System.getProperty("installed", "").split(",")) {
            if (!packageName.trim().isEmpty()) {
                install(packageName.trim());
            }
        }
        ActivityListOfApp activity = startApp().get();
        // Three seconds outlasts the overlay's two-second wait, so the grid is what gets drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        GridView grid = activity.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getCount(); i++) {
            AppInfo app = (AppInfo) grid.getItemAtPosition(i);
            System.out.println(i + "  " + app.getName() + "  " + app.getPackageName() + "  "
                    + (app.getType() == AppInfo.TYPE_INSTALLED ? "installed" : "not installed"));
        }
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws if the window was laid out with no width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and writing fails if target does not
        // exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen is in target/screen.png");
    }

    /** Installs a package labelled with its name, with a launcher activity. */
    static void install(String packageName) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The label is the package name, so grid names equal package names unless a test replaces
        // the label.
        info.applicationInfo.nonLocalizedLabel = packageName;
        packageManager.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // A MAIN/LAUNCHER filter lets the package manager find a launch intent for the package,
        // which a tap on an installed app starts.
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    /** Starts the launcher activity that the manifest declares and waits for its grid. */
    static ActivityController<? extends ActivityListOfApp> startApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Null if the manifest declares no launcher activity; asSubclass throws if that activity
        // is not an ActivityListOfApp.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends ActivityListOfApp> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(ActivityListOfApp.class);
        // setup takes the activity through create, start, resume and making it visible.
        ActivityController<? extends ActivityListOfApp> controller = Robolectric.buildActivity(launcher, launch).setup();
        long deadline = System.currentTimeMillis() + 10000;
        // Loaders work off the main thread and deliver on the main looper, so each pass sleeps and
        // then idles that looper; after ten seconds the start counts as failed.
        while (controller.get().getSupportLoaderManager().hasRunningLoaders()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the grid did not load");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }
}
