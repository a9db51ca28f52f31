/*
 * Completes billing setup once the store's service binds: it stores the service proxy on the
 * helper, checks billing API 3 for "inapp" and "subs", sets setupDone only on success and reports
 * exactly one result to the setup listener.
 */
package test.animbuttonstest.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * The billing service connection that ShopActivity binds with: once connected it checks that the
 * store supports billing API 3 for "inapp" items, marks the helper set up and reports to the
 * setup listener.
 */
public class IabHelper$1 implements ServiceConnection {
    final IabHelper helper;
    final IabHelper.OnIabSetupFinishedListener listener;

    public IabHelper$1(IabHelper helper, IabHelper.OnIabSetupFinishedListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        helper.service = IInAppBillingService.Stub.asInterface(binder);
        String packageName = helper.context.getPackageName();
        try {
            // Any nonzero answer ends setup with that code and leaves setupDone false.
            int response = helper.service.isBillingSupported(3, packageName, "inapp");
            if (response != 0) {
                listener.onIabSetupFinished(new IabResult(response, "Store does not support billing v3 for in-app items."));
                return;
            }
            // Subscription support is only recorded; its absence does not fail setup.
            helper.subscriptionsSupported = helper.service.isBillingSupported(3, packageName, "subs") == 0;
            helper.setupDone = true;
        } catch (RemoteException e) {
            // -1001 is the helper's code for a failed remote call.
            listener.onIabSetupFinished(new IabResult(-1001, "Store call failed during billing setup."));
            return;
        }
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the proxy is cleared; setupDone keeps its value.
        helper.service = null;
    }
}
