/*
 * Decides whether this app may unlock features by checking that an external key app is installed,
 * that its service is running and that the service verifies this app's id, then reports allow or
 * deny through a callback. checkAccess checks installation and running state itself. When binding
 * succeeds, WidgetConnection asks the service to verify the key, and a background thread allows
 * access if no connection arrives in time. Every outcome is stored in lastResult, which promptUser
 * reuses to choose between a store-install dialog and the key app's home screen. Funnel steps go
 * to AKTracker only when analytics is enabled.
 */
package com.calbevan.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import static com.calbevan.sdk.AppKeyCheckerCallback.REASON_APPKEY_ACTIVE;
import static com.calbevan.sdk.AppKeyCheckerCallback.REASON_APPKEY_CHECK_FAILED;
import static com.calbevan.sdk.AppKeyCheckerCallback.REASON_APPKEY_INACTIVE;
import static com.calbevan.sdk.AppKeyCheckerCallback.REASON_APPKEY_NOT_INSTALLED;
import static com.calbevan.sdk.AppKeyCheckerCallback.REASON_APPKEY_NOT_RUNNING;

import com.calbevan.sdk.AKTracker.FunnelSteps;
import com.calbevan.widget.IAppKeyService;

import java.util.Iterator;
import java.util.List;

/**
 * One instance holds one app id, one pending callback and the latest result, so separate checks
 * through the same instance share that state.
 */
public class AppKeyChecker {

	/**
	 * Set from the binder in onServiceConnected and cleared to null when the service disconnects.
	 */
	private IAppKeyService appKeyService;
	private boolean bound = false;
	private WidgetConnection connection;
	/**
	 * Used for three things: verifyKey receives it, it is appended to the store link, and the
	 * tracker is given it.
	 */
	private String appId = "";
	private final Context mContext;
    private String dialogTitleOverride = null;
    private String dialogMessageOverride = null;
    private String positiveButtonOverride = null;
    private String negativeButtonOverride = null;
    /**
     * Static, so it is shared by every instance; its value is passed into each AKTracker when that
     * tracker is built.
     */
    private static boolean LOGD = false;
    private static final String TAG = "AppKeySdk";
    /**
     * Analytics setting that the two-argument constructor passes on.
     */
    private static boolean analyticsDefault = true;
    private boolean analyticsEnabled;
    private AKTracker tracker;
    private AKTracker.Logger logger;
    private AppKeyCheckerCallback callback;
    /**
     * 99 marks that no check has finished yet; promptUser runs a fresh check only while this value
     * is still 99.
     */
    private int lastResult = 99;
    /**
     * Volatile because onServiceConnected writes it and the timer thread started by checkAccess
     * reads it.
     */
    private volatile boolean callbackReceived = false;
    /**
     * showPrompt appends appId to this prefix to build the store link.
     */
    private String marketUrlPrefix = "market://details?id=com.calbevan.widget&referrer=utm_medium%3Dsdk%26utm_source%3D";

    public AppKeyChecker(Context context, String appId) {
        this(context, appId, analyticsDefault);
    }

	public AppKeyChecker(Context context, String appId, boolean analyticsEnabled) {

	    this.appId = appId;

		// The application context lives as long as the process, so binding and launching later do
		// not depend on the caller's Activity.
		mContext = context.getApplicationContext();

        // Set this instance's analytics based on INTERNET permission
        if(analyticsEnabled && mContext.checkCallingOrSelfPermission( "android.permission.INTERNET") == PackageManager.PERMISSION_GRANTED) {
            // Both conditions must hold: for example, analytics requested but INTERNET not granted
            // gives false, and no steps are tracked.
            this.analyticsEnabled = true;
        } else {
            this.analyticsEnabled = false;
        }

        // The tracker receives the caller's original context, not the application context stored
        // above.
        tracker = new AKTracker(context, this.appId, this.analyticsEnabled, LOGD);
        logger = tracker.new Logger();

        logger.debugWithTag(TAG, "appId=" + appId);

		// Track new installations ASAP
		this.trackStep(FunnelSteps.NEWUSER);

	}

    // Checks whether AppKey grants access and reports the result through the callback
    public final synchronized void checkAccess(final AppKeyCheckerCallback callback) {
        logger.debugWithTag(TAG, "Called");

        // Kept in a field because WidgetConnection and the timer thread report later through it; a
        // second call replaces the callback of the first.
        this.callback = callback;
        final Runnable connectTimer;

        // Stays CHECK_FAILED when an unexpected exception skips every other assignment.
        int result = REASON_APPKEY_CHECK_FAILED;
        boolean connected = false;

        try {
            // Try and figure out if the AppKey application is installed on this device
            // If it is, attempt to bind to its service
            logger.debugWithTag(TAG, "Checking PackageManager to see if AppKey is installed");

            // Throws NameNotFoundException when the package is absent, which jumps straight to the
            // NOT_INSTALLED catch.
            mContext.getPackageManager().getPackageInfo("com.calbevan.widget", 0);

            logger.debugWithTag(TAG, "AppKey is installed on this device");

            trackStep(FunnelSteps.INSTALLED);

            logger.debugWithTag(TAG, "Scanning ActivityManager to see if AppKeyService is running");

            boolean appKeyRunning = false;
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service, so the search below cannot miss it
            // because of a limit.
            List<RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
            Iterator<RunningServiceInfo> i = runningServices.iterator();
            while(i.hasNext()) {
                RunningServiceInfo runningService = i.next();
                // Only a started service counts; an instance that is merely bound by other clients
                // leaves appKeyRunning false.
                if("com.calbevan.widget.AppKeyService".equals(runningService.service.getClassName()) && runningService.started) {
                    appKeyRunning = true;
                    break;
                }
            }

            logger.debugWithTag(TAG, "appKeyRunning="+appKeyRunning);

            if(!appKeyRunning) {
                // No bind is attempted when the service is not running.
                result = REASON_APPKEY_NOT_RUNNING;
            } else {

                connection = new WidgetConnection();

                final Intent intent = new Intent();
                intent.setClassName("com.calbevan.widget", "com.calbevan.widget.AppKeyService");

                logger.debugWithTag(TAG, "About to bindService");

                // With flags 0 (no BIND_AUTO_CREATE) binding does not create the service, which is
                // why the running check comes first.
                bound  = mContext.bindService(intent, connection, 0);

                logger.debugWithTag(TAG, ".bindService(intent, mConnection, 0)="+bound);

                if (bound) {
                    logger.debugWithTag(TAG, "Bound to AppKeyService");
                    // From here the result arrives asynchronously through WidgetConnection or the
                    // timer, not through the synchronous dontAllow below.
                    connected = true;
                } else {
                    logger.debugWithTag(TAG, "Unable to bind to AppKeyService");
                    mContext.unbindService(connection);
                    result = REASON_APPKEY_CHECK_FAILED;
                }
            }
        } catch (NameNotFoundException e) {
            logger.debugWithTag(TAG, "AppKey is NOT installed on this device. message=" + e.getMessage());
            // The missing package is reported as its own reason, which later makes showPrompt
            // offer the store dialog.
            result = REASON_APPKEY_NOT_INSTALLED;
        } catch (Exception e) {
            // Any other failure keeps the CHECK_FAILED default and is reported as a denial below.
            logger.error("Exception occured while binding. message="+e.getMessage(), e);
        }

        // Fall back to allowing access if the service does not answer within five seconds
        if(connected) {
            // Captures this call's connection so the timer unbinds it even if a later call
            // replaces the connection field.
            final WidgetConnection timedConnection = connection;
            try
            {
                connectTimer = new Runnable() {
                    @Override public void run() {
                        logger.debug("Waiting for Callback");

                        try {
                            Thread.sleep(5000);
                        }
                        catch (InterruptedException e) {
                            logger.error("Exception waiting for CallbackGuarantee", e);
                        }

                        // If onServiceConnected has not run by the time the wait ends, the check
                        // grants access: it unbinds, calls allow and records CHECK_FAILED.
                        if(!callbackReceived) {
                            logger.infoIf("AIDL unresponsive", true);
                            try {
                                mContext.unbindService(timedConnection);
                            } catch (Exception ex) {
                                logger.error("Exception while unbinding", ex);
                            }
                            AppKeyChecker.this.callback.allow();
                            // Recorded as CHECK_FAILED even though allow was called, so a later
                            // promptUser without a new check shows the key app with that code.
                            lastResult = REASON_APPKEY_CHECK_FAILED;
                        }

                        logger.debug("Done waiting for callback. Connected "+callbackReceived);
                    }
                };

                // A separate thread keeps the synchronized checkAccess from blocking for the whole
                // wait.
                new Thread(connectTimer).start();
            } catch (Exception ex) {
                logger.error("Exception waiting to connect to service", ex);
            }

        } else {
            // Not installed, not running and failed binding are all reported synchronously, before
            // checkAccess returns.
            callback.dontAllow(result);
            lastResult = result;
        }
	}

	/**
	 * One-shot connection: on connect it verifies the key, reports exactly one result and unbinds.
	 */
	private class WidgetConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder service) {
	        logger.debugWithTag(TAG, "Connected");

            // Set before verifyKey so the timer stops waiting even if the remote call then throws.
            callbackReceived = true;

	        try
	        {
	          appKeyService = IAppKeyService.AppKeyServiceStub.asInterface(service);
	          // Calls the remote service over the binder; any exception from the call leads to a
	          // CHECK_FAILED denial.
	          boolean returnValue = appKeyService.verifyKey(appId);

	          logger.debugWithTag(TAG, "returned: " + returnValue);

	          if (returnValue) {
	              callback.allow();
	              lastResult = REASON_APPKEY_ACTIVE;
	        	  trackStep(FunnelSteps.UNLOCKED);
	          } else {
	              callback.dontAllow(REASON_APPKEY_INACTIVE);
	              lastResult = REASON_APPKEY_INACTIVE;
	          }
	        }
	        catch (Exception ex) {
		    	logger.error("Exception in .onServiceConnected", ex);
		    	callback.dontAllow(REASON_APPKEY_CHECK_FAILED);
                lastResult = REASON_APPKEY_CHECK_FAILED;
		    }

        // Unbinds after every outcome, so each checkAccess makes a fresh binding.
        try {
            mContext.unbindService(this);
          } catch (Exception ex) {
        	logger.error("Exception while unbinding", ex);
          }
		}

		public void onServiceDisconnected(ComponentName className) {
            logger.debugWithTag(TAG, "Disconnected");
            // Drops the binder; the next connection sets it again.
            appKeyService = null;
        }
	}

	/**
	 * All funnel tracking goes through here so disabled analytics sends nothing.
	 */
	private void trackStep(FunnelSteps step) {
		if(analyticsEnabled) {
			tracker.trackStep(step);
		}
	}

	// UI-based implementation
	public void promptUser(final Activity activity, final String benefit) {

        // Without a known result, check access first and prompt only if access is denied
        if(lastResult == 99) {
            // The anonymous callback ignores allow, so a granted check never shows anything.
            checkAccess(new AppKeyCheckerCallback() {
                @Override
                public void allow() {
                    // Do nothing - activate prompt only if a resolution is required
                }

                @Override
                public void dontAllow(int numericCode) {
                    // Access denied: show the prompt
                    showPromptOnUiThread(activity, numericCode, benefit);
                }
            });
        } else {
            // Reuses the stored code without rechecking; any code other than NOT_INSTALLED,
            // including ACTIVE, opens the key app's home screen.
            showPromptOnUiThread(activity, lastResult, benefit);
        }
	}

    /**
     * dontAllow can run on the caller's thread or inside onServiceConnected, so the prompt is
     * posted to the UI thread before any dialog is built.
     */
    private void showPromptOnUiThread(final Activity activity, final int numericCode, final String benefit) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override public void run() {
                        showPrompt(activity, numericCode, benefit);
                    }
                }
        );
    }

    private void showPrompt(final Activity activity, final int numericCode, final String benefit) {
        try
        {

            // Get dialog copy
            DialogText.DialogTextSet dialogCopy = DialogText.getTextSet();

            // Set dialog string values
            final String dialogTitle = dialogTitleOverride != null ? dialogTitleOverride : dialogCopy.title;
            // benefit is inserted with String.format into the default message; an override message
            // is used as it stands and ignores benefit.
            final String dialogMessage = dialogMessageOverride != null ? dialogMessageOverride : String.format(dialogCopy.messageFormat, benefit);
            final String dialogPositiveButton = positiveButtonOverride != null ? positiveButtonOverride : dialogCopy.positiveButton;
            final String dialogNegativeButton = negativeButtonOverride != null ? negativeButtonOverride : dialogCopy.negativeButton;

            // Only NOT_INSTALLED shows the in-app dialog; every other code hands off to the
            // installed key app.
            if(numericCode == REASON_APPKEY_NOT_INSTALLED) {

                final String marketUrl = marketUrlPrefix + appId;
                final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                // Clears the opened store screen from this task when the task is reset.
                marketIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                // AWARE is tracked when the dialog is built, before the user responds.
                trackStep(FunnelSteps.AWARE);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

                // Set Dialog Title
                alertDialog.setTitle(dialogTitle);

                // Set Icon
                alertDialog.setIcon(loadIcon(activity));

                // Set Dialog Message
                alertDialog.setMessage(dialogMessage);

                // On pressing the positive button
                alertDialog.setPositiveButton(dialogPositiveButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            logger.debugWithTag(TAG, "Launching intent - " + marketUrl);
                            activity.startActivity(marketIntent);
                        } catch (ActivityNotFoundException e) {
                            // Logged straight to Log; INTERESTED is still tracked below even when
                            // no store app handles the link.
                            Log.e(TAG, "startActivity failed for Intent: " + marketIntent.toString());
                        }
                        trackStep(FunnelSteps.INTERESTED);
                    }
                });

                // on pressing cancel button
                alertDialog.setNegativeButton(dialogNegativeButton, new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                // Show Alert Message
                alertDialog.show();

            } else {
                final Intent intent = new Intent();
                // Explicit component; the extras pass the caller marker, the denial code and the
                // benefit text to the key app.
                intent.setComponent(new ComponentName("com.calbevan.widget", "com.calbevan.app.HomeActivity"));
                intent.putExtra("CALLERID", "SDK");
                intent.putExtra("REASON", numericCode);
                intent.putExtra("BENEFIT", benefit);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // Open AppKey only if it can be resolved
                if(activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    activity.startActivity(intent);
                }
            }
        } catch (Exception ex) {
            logger.error("Exception while prompting user", ex);
        }
    }

    /**
     * Opens the key app's home screen directly, with no check or prompt.
     */
    public void openAppKey() {
        try {
            final Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.calbevan.widget", "com.calbevan.app.HomeActivity"));
            intent.putExtra("CALLERID", "OPENUNLOCKED");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            // Required because the application context is not an Activity and cannot start an
            // activity in an existing task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // new activity without a parent "stack"
            // Determine whether AppKey can be opened
            if(mContext.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                // A Toast needs a Looper, so off the main thread the failure is only logged.
                mContext.startActivity(intent);
            } else if(Looper.myLooper() == Looper.getMainLooper()) {
                // On the main thread a Toast can be shown
                Toast.makeText(mContext, "AppKey not installed", Toast.LENGTH_SHORT).show();
            } else {
                logger.info("AppKey not installed");
            }
        } catch (Exception e) {
            logger.error("Exception while trying to open AppKey", e);
        }
    }


    /**
     * Override setters take effect at the next showPrompt; null restores the default text from
     * DialogText.
     */
    public void setDialogTitle(String dialogTitle) {
        this.dialogTitleOverride = dialogTitle;
    }

    public void setDialogMessage(String dialogMessage) {
        this.dialogMessageOverride = dialogMessage;
    }

    public void setDialogPositiveButton(String dialogPositiveButton) {
        this.positiveButtonOverride = dialogPositiveButton;
    }

    public void setDialogNegativeButton(String dialogNegativeButton) {
        this.negativeButtonOverride = dialogNegativeButton;
    }

    /**
     * Changes the static flag for every instance, plus this instance's tracker.
     */
    public void setDebugLogging(boolean debugLogging) {
        LOGD = debugLogging;
        tracker.setDebugLogging(debugLogging);
    }

    /**
     * Decodes the embedded Base64 icon into a bitmap; below Gingerbread it returns null and the
     * dialog shows no icon.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private Drawable loadIcon(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            byte[] iconBytes = Base64.decode(IconData.getIconBase64(), Base64.DEFAULT);
            Bitmap iconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
            // Marking the bitmap as extra-high density makes the drawable scale it to the device's
            // screen density.
            iconBitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
            return new BitmapDrawable(context.getResources(), iconBitmap);
        } else {
            return null;
        }
    }
}
