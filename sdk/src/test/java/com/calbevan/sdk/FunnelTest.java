/*
 * Follows the funnel that AppKeyChecker reports when built with true as its third argument. It
 * sends appview hits named by cd for steps such as NEWUSER, AWARE, INTERESTED, INSTALLED and
 * UNLOCKED, each tagged with the app id as cd1, plus timing hits for later steps.
 * AppKeyCheckerTest's helpers build AppKey's state, and each test reads a fresh CollectServer
 * using its own app id, so cd1 keeps the tests' hits apart.
 */
package com.calbevan.sdk;

import static com.calbevan.sdk.AppKeyCheckerTest.idleMainLooper;
import static com.calbevan.sdk.AppKeyCheckerTest.installAppKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import analytics.CollectServer;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Funnel steps and the hits they send, read from the collect stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FunnelTest {

    private Application context;
    private CollectServer collect;
    /**
     * allow is recorded as 3 beside the reasons, so the lists below compare as plain numbers such
     * as "[1]".
     */
    private final List<Integer> results = new ArrayList<Integer>();

    private final AppKeyCheckerCallback recorder = new AppKeyCheckerCallback() {
        @Override public void allow() { results.add(3); }
        @Override public void dontAllow(int reason) { results.add(reason); }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        collect = new CollectServer();
    }

    @After
    public void tearDown() {
        collect.stop();
    }

    private String awaitStep(String appId, String step) throws InterruptedException {
        return collect.awaitHit(5000, "t=appview", "cd=" + step, "cd1=" + appId);
    }

    @Test
    public void constructionSendsNewUserHit() throws Exception {
        // Granted first, because without INTERNET no hit is sent.
        shadowOf(context).grantPermissions("android.permission.INTERNET");
        new AppKeyChecker(context, "com.example.app", true);
        assertNotNull(collect.awaitHit(5000, "t=appview", "cd=NEWUSER", "cd1=com.example.app",
                "cs=com.example.app", "cm=sdk"));
    }

    @Test
    public void newUserSendsEachLaterStepOnceWithItsTiming() throws Exception {
        String appId = "com.example.journey";
        shadowOf(context).grantPermissions("android.permission.INTERNET");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppKeyChecker checker = new AppKeyChecker(context, appId, true);
        // Let time pass after NEWUSER, so that each later step has a timing
        Thread.sleep(5);

        // Showing the install prompt is expected to send AWARE, and pressing its positive button
        // to send INTERESTED.
        AlertDialog dialog = AppKeyCheckerTest.promptForInstall(checker, activity);
        assertNotNull(awaitStep(appId, "AWARE"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertNotNull(awaitStep(appId, "INTERESTED"));

        // Activating before the check makes it find AppKey installed and active, which is expected
        // to send INSTALLED, UNLOCKED and a timing hit labelled UNLOCKED.
        AppKeyCheckerTest.serveAppKey(context).activate(appId);
        checker.checkAccess(recorder);
        idleMainLooper();
        assertNotNull(awaitStep(appId, "INSTALLED"));
        assertNotNull(awaitStep(appId, "UNLOCKED"));
        String timing = collect.awaitHit(5000, "t=timing", "utl=UNLOCKED", "cd1=" + appId);
        assertNotNull(timing);
        // The regex keeps the utt digits. The time since NEWUSER must lie between 1 ms and one
        // hour, which the 5 ms pause above makes reachable.
        long millis = Long.parseLong(timing.replaceAll(".*&utt=(\\d+).*", "$1"));
        assertTrue(String.valueOf(millis), millis > 1 && millis < 3600000);

        // The same steps again send nothing
        checker.checkAccess(recorder);
        idleMainLooper();
        // Waits a second so that any repeated hit from a background thread would arrive before the
        // counts are taken.
        Thread.sleep(1000);
        assertEquals(1, collect.hits("t=appview", "cd=INSTALLED", "cd1=" + appId).size());
        assertEquals(1, collect.hits("t=appview", "cd=UNLOCKED", "cd1=" + appId).size());
        assertEquals(1, collect.hits("t=timing", "utl=INSTALLED", "cd1=" + appId).size());
    }

    @Test
    public void priorUserIsSentOnceAndNoStepAfterIt() throws Exception {
        String appId = "com.example.prior";
        shadowOf(context).grantPermissions("android.permission.INTERNET");
        installAppKey(context);
        // AppKey is installed before construction, so this checker is expected to report PRIORUSER
        // instead of NEWUSER.
        AppKeyChecker checker = new AppKeyChecker(context, appId, true);
        assertNotNull(awaitStep(appId, "PRIORUSER"));
        checker.checkAccess(recorder);
        // No idling was needed: with the service not running, reason 1 comes back within
        // checkAccess.
        assertEquals("[1]", results.toString());
        assertNull(collect.awaitHit(1500, "cd=INSTALLED", "cd1=" + appId));
        assertEquals(0, collect.hits("cd=NEWUSER", "cd1=" + appId).size());
    }

    @Test
    public void analyticsOffSendsNoHitsAndLeavesOtherCheckersOn() throws Exception {
        String appId = "com.example.off";
        // INTERNET not granted
        new AppKeyChecker(context, appId, true).checkAccess(recorder);
        shadowOf(context).grantPermissions("android.permission.INTERNET");
        new AKTracker(context, appId, false, false).trackStep(AKTracker.FunnelSteps.NEWUSER);
        AppKeyChecker on = new AppKeyChecker(context, "com.example.on", true);
        new AppKeyChecker(context, appId, false).checkAccess(recorder);
        // Three setups keep appId's hits away: no INTERNET permission, an AKTracker with both
        // flags false, and a checker built with false. None of them may reach the server within
        // 1.5 seconds.
        assertNull(collect.awaitHit(1500, "cd1=" + appId));
        installAppKey(context);
        // The on checker, built among the off ones, still sends INSTALLED, so turning analytics
        // off for appId did not turn it off for other checkers.
        on.checkAccess(recorder);
        assertNotNull(awaitStep("com.example.on", "INSTALLED"));
    }

    @Test
    public void loggedErrorSendsExceptionHit() throws Exception {
        String appId = "com.example.error";
        shadowOf(context).grantPermissions("android.permission.INTERNET");
        installAppKey(context);
        AppKeyCheckerTest.runAppKeyService(context);
        // The binding connects with no service behind it, so verifyKey fails
        new AppKeyChecker(context, appId, true).checkAccess(recorder);
        idleMainLooper();
        // The NullPointerException from the broken binding is expected to give reason 4 and an
        // exception hit whose exd names its class.
        assertEquals("[4]", results.toString());
        String hit = collect.awaitHit(5000, "t=exception", "cd1=" + appId);
        assertNotNull(hit);
        assertTrue(hit, hit.contains("&exd=NullPointerException"));
    }
}
