/*
 * Checks AppKeyChecker against a device whose AppKey state each test builds through Robolectric's
 * shadows: whether the package is installed, whether its service shows as running, what binding to
 * it returns, and whether its home activity resolves. Outcomes go from a recorder callback into a
 * shared list. check clears that list, fills it and reads it after idling the main looper, where
 * connections and callbacks are posted. FunnelTest reuses the static helpers.
 */
package com.calbevan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import com.calbevan.widget.AppKeyService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppKeyCheckerTest {

    static final String APP_ID = "com.example.app";
    static final ComponentName SERVICE = new ComponentName("com.calbevan.widget", "com.calbevan.widget.AppKeyService");
    static final ComponentName HOME = new ComponentName("com.calbevan.widget", "com.calbevan.app.HomeActivity");

    private Application context;
    /**
     * Synchronized because a callback may be added from another thread while the test thread
     * polls, as in checkAccessAllowsWhenServiceNeverConnects.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    private final AppKeyCheckerCallback recorder = new AppKeyCheckerCallback() {
        @Override public void allow() { results.add("allow"); }
        @Override public void dontAllow(int reason) { results.add("dontAllow(" + reason + ")"); }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    // The device's part, set through Robolectric's shadows

    static void installAppKey(Context context) {
        PackageInfo appKey = new PackageInfo();
        appKey.packageName = "com.calbevan.widget";
        shadowOf(context.getPackageManager()).installPackage(appKey);
    }

    static void runAppKeyService(Context context) {
        RunningServiceInfo running = new RunningServiceInfo();
        running.service = SERVICE;
        running.started = true;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
    }

    /**
     * All three steps are needed for a check to reach a live service: the package is installed,
     * the service is listed as running, and bindService is answered with this instance, which
     * starts with no app id active.
     */
    static AppKeyService serveAppKey(Application context) {
        installAppKey(context);
        runAppKeyService(context);
        AppKeyService service = new AppKeyService();
        shadowOf(context).setComponentNameAndServiceForBindService(SERVICE, service);
        return service;
    }

    static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clearing first keeps each call's outcome apart when one checker is checked repeatedly.
     * Idling lets the posted connection and callback run before the list is read.
     */
    private String check(AppKeyChecker checker) {
        results.clear();
        checker.checkAccess(recorder);
        idleMainLooper();
        return results.toString();
    }

    /**
     * Idles the main looper so that work the prompt posted is done before the latest dialog is
     * read.
     */
    static AlertDialog promptForInstall(AppKeyChecker checker, Activity activity) {
        checker.promptUser(activity, "ad-free reading");
        idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void checkAccessWithoutAppKeyIsNotInstalled() {
        // No looper idling here: with the package absent, the test expects the denial during the
        // checkAccess call itself.
        new AppKeyChecker(context, APP_ID).checkAccess(recorder);
        assertEquals("[dontAllow(" + AppKeyCheckerCallback.REASON_APPKEY_NOT_INSTALLED + ")]", results.toString());
    }

    @Test
    public void checkAccessFollowsAppKeysState() {
        // One checker is reused through three states, so it is expected to read the device afresh
        // on each call. Installed only gives reason 1, running and bound but inactive gives 2, and
        // activated gives allow.
        AppKeyChecker checker = new AppKeyChecker(context, APP_ID);
        installAppKey(context);
        assertEquals("[dontAllow(1)]", check(checker));
        runAppKeyService(context);
        AppKeyService service = new AppKeyService();
        shadowOf(context).setComponentNameAndServiceForBindService(SERVICE, service);
        assertEquals("[dontAllow(2)]", check(checker));
        service.activate(APP_ID);
        assertEquals("[allow]", check(checker));
    }

    @Test
    public void checkAccessFailsWhenBindIsRefusedOrServiceIsBroken() {
        AppKeyChecker checker = new AppKeyChecker(context, APP_ID);
        installAppKey(context);
        runAppKeyService(context);
        // Connected, but with no working service behind the binding
        assertEquals("[dontAllow(4)]", check(checker));
        // Now bindService itself is refused, and the same reason 4 is expected.
        shadowOf(context).declareComponentUnbindable(SERVICE);
        assertEquals("[dontAllow(4)]", check(checker));
    }

    @Test
    public void checkAccessAllowsWhenServiceNeverConnects() throws Exception {
        AppKeyChecker checker = new AppKeyChecker(context, APP_ID);
        serveAppKey(context);
        // Polls up to 80 times at 100 ms each, eight seconds in all, for the checker's own answer
        // when no connection ever comes. The test expects that answer to be allow.
        checker.checkAccess(recorder);
        // The main looper is not idled, so onServiceConnected never runs
        for (int i = 0; i < 80 && results.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("[allow]", results.toString());
    }

    @Test
    public void promptUserWithoutAppKeyShowsInstallDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = promptForInstall(new AppKeyChecker(context, APP_ID), activity);
        assertEquals("Unlock with AppKey", shadowOf(dialog).getTitle().toString());
        // The message is the prompt's format with the benefit in place of %s: "Install AppKey to
        // unlock %s." becomes "Install AppKey to unlock ad-free reading.".
        assertEquals("Install AppKey to unlock ad-free reading.", shadowOf(dialog).getMessage().toString());
        assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        assertEquals("Not now", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Pressing the positive button is expected to open a market link for the AppKey package
        // whose referrer ends with this app's id.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString(), market.getDataString().startsWith("market://details?id=com.calbevan.widget&referrer="));
        assertTrue(market.getDataString(), market.getDataString().endsWith(APP_ID));
    }

    @Test
    public void promptUserWithAppKeyOpensHomeActivityOnlyWhenItResolves() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppKeyChecker checker = new AppKeyChecker(context, APP_ID);
        serveAppKey(context);
        // The check leaves reason 2, and the later prompt's REASON extra is expected to carry that
        // same value.
        assertEquals("[dontAllow(2)]", check(checker));
        // Without a resolvable home activity nothing is started. Both promptUser calls here run
        // without idling, so any start is expected within the call.
        checker.promptUser(activity, "ad-free reading");
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(context.getPackageManager()).addActivityIfNotPresent(HOME);
        checker.promptUser(activity, "ad-free reading");
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HOME, home.getComponent());
        assertEquals("SDK", home.getStringExtra("CALLERID"));
        assertEquals(2, home.getIntExtra("REASON", -1));
        assertEquals("ad-free reading", home.getStringExtra("BENEFIT"));
        // With AppKey present, the prompt goes to the home activity instead of the install dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void promptUserPromptsNothingWhenAccessIsAllowed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Activated before any check, so the prompt is expected to find access allowed and start
        // nothing even though the home activity resolves.
        serveAppKey(context).activate(APP_ID);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(HOME);
        new AppKeyChecker(context, APP_ID).promptUser(activity, "ad-free reading");
        idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void openAppKeyStartsHomeActivityOrToasts() {
        AppKeyChecker checker = new AppKeyChecker(context, APP_ID);
        // With no home activity a toast reports it. Once the activity resolves, it is started from
        // the checker's application context rather than an Activity, tagged OPENUNLOCKED.
        checker.openAppKey();
        assertEquals("AppKey not installed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(context).getNextStartedActivity());

        shadowOf(context.getPackageManager()).addActivityIfNotPresent(HOME);
        checker.openAppKey();
        Intent home = shadowOf(context).getNextStartedActivity();
        assertEquals(HOME, home.getComponent());
        assertEquals("OPENUNLOCKED", home.getStringExtra("CALLERID"));
    }

    @Test
    public void dialogOverridesReplaceTheCopy() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppKeyChecker checker = new AppKeyChecker(context, APP_ID);
        checker.setDialogTitle("Go premium");
        // The message override replaces the whole text: it holds no %s and is shown as given.
        checker.setDialogMessage("Get the key app");
        checker.setDialogPositiveButton("Get it");
        checker.setDialogNegativeButton("Later");
        AlertDialog dialog = promptForInstall(checker, activity);
        assertEquals("Go premium", shadowOf(dialog).getTitle().toString());
        assertEquals("Get the key app", shadowOf(dialog).getMessage().toString());
        assertEquals("Get it", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void debugLoggingShowsDebugLinesOnlyWhenOn() {
        AppKeyChecker checker = new AppKeyChecker(context, APP_ID);
        checker.checkAccess(recorder);
        // With logging off, a check must leave no DEBUG line under the AppKeySdk tag.
        assertFalse(hasDebugLine());
        checker.setDebugLogging(true);
        try {
            checker.checkAccess(recorder);
            assertTrue(hasDebugLine());
        } finally {
            // The flag is static: leave it off for the other tests
            checker.setDebugLogging(false);
        }
    }

    /**
     * Scans every log line Robolectric captured for the AppKeySdk tag and reports whether any was
     * at DEBUG level.
     */
    private static boolean hasDebugLine() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppKeySdk")) {
            if (item.type == Log.DEBUG) {
                return true;
            }
        }
        return false;
    }
}
