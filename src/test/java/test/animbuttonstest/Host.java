package test.animbuttonstest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.Camera;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part that Android and the phone would give: a back camera, playable raw sounds and
 * the Play Store's billing service. Used by the start command and the tests.
 */
public final class Host {
    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private Host() {}

    /** A back camera whose mounting matches the display, and media info for every sound. */
    public static void phone() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 0;
        ShadowCamera.addCameraInfo(0, back);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** Makes the given store answer the app's bind to the com.android.vending billing service. */
    public static void installStore(Application app, IInAppBillingService.Stub store) {
        Intent bind = new Intent(BILLING_BIND).setPackage("com.android.vending");
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = name.getPackageName();
        info.serviceInfo.name = name.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, store);
    }
}
