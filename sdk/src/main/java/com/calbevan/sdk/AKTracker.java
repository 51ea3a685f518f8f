/*
 * Records install-funnel steps as analytics hits, keeping per-install state in the "appkey_prefs"
 * shared preferences so each step is sent at most once. The constructor builds an AnalyticsTracker
 * whose campaign source is the app id. trackStep reads the stored TRACKUSER state and classifies
 * the install on its first NEWUSER call. It then sends an app view and, for later steps, a timing
 * hit measured from the stored start time. Logger gates its output on a static debug flag and
 * reports errors as exception hits when analytics is enabled.
 */
package com.calbevan.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.Date;

class AKTracker {

    public enum FunnelSteps {NEWUSER, AWARE, INTERESTED, INSTALLED, UNLOCKED, PRIORUSER};

    private static final String LOG_TAG = "AppKeySdk";

    private static final String TRACKING_ID = "UA-00000000-0";
    private static final String PACKAGE_NAME = "com.calbevan.sdk";
    private static final String SDK_VERSION = "7";
    private static final String PREFS_NAME = "appkey_prefs";
    private static final String CAMPAIGN_MEDIUM = "sdk";

    private AnalyticsTracker gaTracker;
    /**
     * Static, so each constructor call or setDebugLogging call changes it for every instance and
     * every Logger at once.
     */
    private static boolean debugEnabled = false;
    private Context mContext;
    private String appId;
    private boolean analyticsEnabled;
    private Logger logger;

    public AKTracker(Context context, String appId, boolean analyticsEnabled, boolean debugEnabled) {
        this.mContext = context;
        AKTracker.debugEnabled = debugEnabled;
        this.appId = appId;
        this.analyticsEnabled = analyticsEnabled;

        this.logger = new Logger();

        this.gaTracker = new AnalyticsTracker(context, TRACKING_ID, LOG_TAG,
                PACKAGE_NAME, SDK_VERSION, PREFS_NAME, debugEnabled);

        // Add campaign variables
        this.gaTracker.setCampaign(this.appId, CAMPAIGN_MEDIUM, null);
    }

    public class Logger {

        private final String logTag = LOG_TAG;

        public void debug(String message) {
            // Logs when the flag is set, or when the platform log level for the SDK tag already
            // allows DEBUG.
            if (debugEnabled || Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, message);
            }
        }

        /**
         * The level check uses the SDK tag, not otherTag, so otherTag only changes where the line
         * appears.
         */
        public void debugWithTag(String otherTag, String message) {
            if(debugEnabled || Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(otherTag, message);
            }
        }

        public void info(String message) {
            if(debugEnabled || Log.isLoggable(logTag, Log.INFO)) {
                Log.i(logTag, message);
            }
        }

        /**
         * A true condition forces the line out whatever the flag or log level.
         */
        public void infoIf(String message, boolean condition) {
            if(condition || debugEnabled || Log.isLoggable(logTag, Log.INFO)) {
                Log.i(logTag, message);
            }
        }

        public void infoWithTag(String otherTag, String message) {
            if(debugEnabled || Log.isLoggable(logTag, Log.INFO)) {
                Log.i(otherTag, message);
            }
        }

        /**
         * Local logging depends only on debugEnabled, not on the platform log level, while the
         * exception hit depends only on analyticsEnabled.
         */
        public void error(String detailMessage, Exception e) {
            if(debugEnabled) {
                Log.e(logTag, detailMessage, e);
            }
            if(analyticsEnabled) {
                AnalyticsTracker.ExceptionHit exceptionHit = gaTracker.new ExceptionHit();
                exceptionHit.exception = e;
                exceptionHit.customDimensions = new String[] { appId };
                gaTracker.sendException(exceptionHit);
            }
        }
    }

    public void setDebugLogging(boolean enabled) {
        debugEnabled = enabled;
    }

    public void trackStep(FunnelSteps step) {
        logger.debugWithTag(LOG_TAG, "step=" + step.name());
        boolean priorUser = false;

        final String TRACKUSER = "TRACKUSER";
        final int NOTTRACKING = 0;
        final int TRACKINGUSER = 1;
        final int PRIORTRACKINGUSER = 2;
        final String NEWUSER_TIME = "NEWUSER_TIME";

        try
        {
            // TRACKUSER holds 0 until the first NEWUSER call stores 1 (new user) or 2 (prior
            // user); nothing here changes it after that.
            int trackingUser = readInt(TRACKUSER, NOTTRACKING);

            // Only NEWUSER can classify, so later steps called before it leave the state at 0 and
            // send nothing.
            if(trackingUser == NOTTRACKING && step == FunnelSteps.NEWUSER) {
                if(isAppKeyInstalled()) {
                    // AppKey was already present: count this user as a prior user
                    trackingUser = PRIORTRACKINGUSER;
                    // priorUser is true only on this classifying call; later calls read 2 and fail
                    // the send check, so a prior user is reported once.
                    priorUser = true;
                    writeInt(TRACKUSER, trackingUser);
                } else {
                    trackingUser = TRACKINGUSER;
                    writeInt(TRACKUSER, trackingUser);

                    // Also write the "start" time of their journey
                    writeLong(NEWUSER_TIME, new Date().getTime());
                }
            }

            // Send a tracking update for this step (with analytics enabled, and if it's the first time we've ever done this for this user)
            if(analyticsEnabled && (trackingUser == TRACKINGUSER || priorUser)) {
                // The sent flag is keyed by the step name, so a prior user's PRIORUSER view is
                // recorded under NEWUSER.
                if(!readBoolean(step.toString(), false)) {
                    // Send GA App View event
                    logger.debug("Sending appview to GA");
                    AnalyticsTracker.AppViewHit appViewHit = gaTracker.new AppViewHit();
                    appViewHit.screenName = priorUser? FunnelSteps.PRIORUSER.name() : step.name();
                    appViewHit.customDimensions = new String[] { appId };
                    gaTracker.sendAppView(appViewHit);

                    // Written only after sendAppView returns, so a throwing send leaves the step
                    // unmarked and it can be sent on a later call.
                    writeBoolean(step.toString(), true);

                    // Send GA Timing event
                    if(step != FunnelSteps.NEWUSER) {
                        // With no stored start time this is 0, the difference becomes the full
                        // epoch time and the hour check drops it.
                        long newUserTime = readLong(NEWUSER_TIME, 0);
                        long diff = new Date().getTime() - newUserTime;
                        // A step 30 minutes after NEWUSER sends "1800000"; a step two hours later
                        // sends no timing hit.
                        if(diff > 1 && diff < DateUtils.HOUR_IN_MILLIS) {
                            AnalyticsTracker.TimingHit timingHit = gaTracker.new TimingHit();
                            timingHit.label = step.name();
                            timingHit.timingValue = String.valueOf(diff);
                            timingHit.customDimensions = new String[] { appId };
                            gaTracker.sendTiming(timingHit);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            // Exceptions from preferences or sending are passed to Logger.error instead of
            // propagating to the caller.
            logger.error("Exception sending event", ex);
        }
    }

    /**
     * Any lookup failure other than not-found is logged and also counts as not installed.
     */
    private boolean isAppKeyInstalled() {
        boolean result = false;
        try {
            mContext.getPackageManager().getPackageInfo("com.calbevan.widget", 0);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        } catch (Exception ex) {
            logger.error("Exception checking for AppKey package", ex);
        }
        return result;
    }

    /**
     * Each helper looks up the same preferences file by name on every call.
     */
    private boolean readBoolean(String key, boolean defaultVal) {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(key, defaultVal);
    }
    private void writeBoolean(String key, boolean val) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, val);
        // commit writes synchronously, so the stored value is already saved when trackStep moves
        // to its next step.
        editor.commit();
    }

    private int readInt(String key, int defaultVal) {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, defaultVal);
    }
    private void writeInt(String key, int val) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(key, val);
        editor.commit();
    }

    private long readLong(String key, long defaultVal) {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(key, defaultVal);
    }
    private void writeLong(String key, long val) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(key, val);
        editor.commit();
    }
}
