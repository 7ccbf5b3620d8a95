/*
 * Stand-in for libMDCore, the app's native core (and the SQLite it loads), which is absent from
 * the project. Robolectric routes MotordataCore's native methods here (robolectric.properties
 * names this shadow) and makes System.loadLibrary a no-op. It records what the core receives, in
 * order, and refuses every purchase check.
 */
package stubs;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.cyderix.obd.MotordataCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MotordataCore.class)
public class NativeCoreShadow {
    /** UI messages, "backButtonPressed" and "setGoogleAccountName:<name>", in arrival order. */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** How often the Java side handed a line to the core's log. */
    public static final AtomicInteger logLines = new AtomicInteger();

    @Implementation
    protected void InitCoreThread(Context activity, Context application) {
    }

    @Implementation
    protected void writeLog(String fileName, String data) {
        logLines.incrementAndGet();
    }

    @Implementation
    protected void InterfaceMsgReceiver(String event) {
        received.add(event);
    }

    @Implementation
    protected void backButtonPressed() {
        received.add("backButtonPressed");
    }

    @Implementation
    protected void setGoogleAccountName(String accountName) {
        received.add("setGoogleAccountName:" + accountName);
    }

    @Implementation
    protected boolean deactivateExpiredSubscriptions(List<Purchase> purchases) {
        return false;
    }

    @Implementation
    protected boolean verifyAllPurchases(List<Purchase> purchases) {
        return false;
    }

    @Implementation
    protected String generateDeveloperPayload(String gmail) {
        return null;
    }

    @Implementation
    protected boolean verifyPurchase(String purchase, String signature) {
        return false;
    }

    @Implementation
    protected boolean verifyDeveloperPayload(String purchase, Purchase productPurchase) {
        return false;
    }
}
