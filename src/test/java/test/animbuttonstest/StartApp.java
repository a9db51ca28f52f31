/*
 * After launch, the run drains the main looper 50 times with 20 ms sleeps between passes, about a
 * second, so posted startup work has time to finish. It then walks the activity's view tree, and
 * that of every dialog still showing, through print. The output is one flat line per named or
 * text-bearing view, in tree order.
 */
package test.animbuttonstest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StandInStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): does the host's part, starts the launcher activity from its launcher
 * intent, lets it settle and prints what the screen shows. Where the machine has native graphics
 * (the pom turns it on for this class on x86-64), it also writes target/screens/main.png.
 * Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.phone();
        Host.installStore(app, new StandInStore(app));

        // The launcher is found from the package's launch intent, so the run follows the manifest
        // rather than a hard-coded class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        System.out.println("== " + launcher.getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), "  ");
        // The shown-dialogs list also holds dialogs that have been dismissed, so those no longer
        // showing are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        if (GraphicsMode.Mode.NATIVE.name().equals(System.getProperty("robolectric.graphicsMode"))) {
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screens/main.png");
        }
    }

    /**
     * A visible view prints if it has a named id or is a TextView, for example `Button buttonSnap
     * "Snap"`, with " (disabled)" added when it is disabled. A hidden view with an id prints as
     * "id hidden", and its children are not visited. Children get the same indent, so the output
     * stays flat.
     */
    private static void print(View view, String indent) {
        String id = "";
        try {
            // getResourceEntryName throws for ids that have no resource entry, which leaves id
            // empty.
            if (view.getId() != View.NO_ID) id = view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException generatedId) {
            // ids made at run time have no name
        }
        if (view.getVisibility() == View.VISIBLE && (!id.isEmpty() || view instanceof TextView)) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text
                    + (view.isEnabled() ? "" : " (disabled)"));
        } else if (!id.isEmpty()) {
            System.out.println(indent + id + " hidden");
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
