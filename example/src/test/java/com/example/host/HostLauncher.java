/*
 * Runs HostActivity twice under Robolectric and prints the callback text, the install dialog and
 * the hits the collect server receives. The first launch finds no AppKey package, so a denial
 * shows the install dialog. Before the second launch, the package, its home activity, a running
 * service entry and a binding to an AppKeyService with no app id active are added to the shadows,
 * so the denial is expected to start that home activity instead. main runs the single test through
 * JUnit so that failures are printed.
 */
package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import analytics.CollectServer;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import com.calbevan.widget.AppKeyService;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs HostActivity under Robolectric, the Android host here, doing only the device's part.
 * Not a test: it prints what happens and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class HostLauncher {

    public static void main(String[] args) {
        for (Failure failure : JUnitCore.runClasses(HostLauncher.class).getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exits with 0 whatever failed. The exit also ends the JVM if a failure skipped
        // collect.stop and left the server's threads running.
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        CollectServer collect = new CollectServer();
        Application device = RuntimeEnvironment.getApplication();
        // Without INTERNET no hits are sent, as FunnelTest expects, so the printed hit list would
        // stay empty.
        shadowOf(device).grantPermissions("android.permission.INTERNET");

        System.out.println("First run: AppKey not installed");
        HostActivity first = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Idling the main looper runs the work the checker posted there, such as a service
        // connection or the dialog's showing, before the outcome is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  callback: " + first.outcome.getText());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("  dialog title: " + shadowOf(dialog).getTitle());
        System.out.println("  dialog message: " + shadowOf(dialog).getMessage());

        System.out.println("Second run: AppKey installed, its service running and inactive");
        PackageInfo appKey = new PackageInfo();
        appKey.packageName = "com.calbevan.widget";
        shadowOf(device.getPackageManager()).installPackage(appKey);
        shadowOf(device.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.calbevan.widget", "com.calbevan.app.HomeActivity"));
        ComponentName service = new ComponentName("com.calbevan.widget", "com.calbevan.widget.AppKeyService");
        RunningServiceInfo running = new RunningServiceInfo();
        running.service = service;
        running.started = true;
        shadowOf((ActivityManager) device.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // Binding to this component now returns the in-process AppKeyService, whose verifyKey is
        // false for every app id until activate is called.
        shadowOf(device).setComponentNameAndServiceForBindService(service, new AppKeyService());
        HostActivity second = Robolectric.buildActivity(HostActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  callback: " + second.outcome.getText());
        Intent started = shadowOf(second).getNextStartedActivity();
        System.out.println("  started: " + started.getComponent().flattenToShortString() + " " + started.getExtras());

        // Hits are sent from background threads
        collect.awaitHit(5000, "cd=INSTALLED");
        // The extra half second lets hits sent after INSTALLED arrive before the list is printed.
        Thread.sleep(500);
        System.out.println("Hits received by the collect stand-in:");
        for (String hit : collect.hits()) {
            System.out.println("  " + hit);
        }
        collect.stop();
    }
}
