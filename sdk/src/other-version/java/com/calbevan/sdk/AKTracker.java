package com.calbevan.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * Records install-funnel steps as analytics hits, keeping per-install state in the "appkey_prefs"
 * shared preferences so each step is sent at most once.
 */
final class AKTracker {
	
	AnalyticsTracker tracker;
	private Context mContext;
	String appId;
	boolean analyticsEnabled;
	
	//analytics
	private final static String PREFS_NAME = "appkey_prefs";
	private final static String GA_TRACKING_ID = "UA-00000000-0";
	private final static String LOG_TAG = "AppKeySdk";
	private final static String PACKAGE_NAME = "com.calbevan.sdk";
	private final static String SDK_VERSION = "6";
	private final static String CATEGORY = "sdk";
	static boolean debugLogging;
	private static String TAG = "AppKeySdk";
	
	private Logger logger;
	
	public AKTracker(Context context, String appId, boolean analyticsEnabled, boolean debugLogging){
		mContext = context;
    	// The flag is static, so each new instance overwrites the setting for every instance.
    	AKTracker.debugLogging = debugLogging;
    	this.appId = appId;
    	this.analyticsEnabled = analyticsEnabled;
		
		logger = new Logger(this);
		
    	tracker = new AnalyticsTracker(context, GA_TRACKING_ID, LOG_TAG,
                PACKAGE_NAME, SDK_VERSION, PREFS_NAME, AKTracker.debugLogging);	
    	
        tracker.configure(null, appId, CATEGORY);
	}
	
	public static void setDebugLogging(boolean value) {
		debugLogging = value;
	}

	
	/* Analytics Tracking */
	
	public enum FunnelSteps {
		NEWUSER,
		AWARE,
		INTERESTED,
		INSTALLED,
		UNLOCKED,
		PRIORUSER,
	}
	
	/*
	 * Reports each funnel step once per install.
	 * NEWUSER - first time through the funnel; if AppKey is already installed
	 * 			the user is reported as PRIORUSER instead.
	 * Later steps are only reported for users who started as new users, together
	 * with the time elapsed since NEWUSER.
	 */
	public final void trackStep(FunnelSteps step) {
		
		logger.debug( TAG, "step=" + step.name() );
		
		try {
					
			// Initialize our preferences
		    SharedPreferences settings = mContext.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		    
		    // Let's see if this is a new user and if AppKey is already installed
		    int trackUser = settings.getInt( "TRACKUSER", 0 );
		    boolean priorUser = false;
		    
		    // TRACKUSER holds 0 until the first NEWUSER call classifies the install as 1 (new
		    // user) or 2 (prior user); after that it never changes here.
		    if (trackUser == 0 && step == FunnelSteps.NEWUSER) {
	    		
	    		// See if AppKey is already installed
		    	boolean installed = isAppKeyInstalled();
		    	if (installed) {
		    		// Once 2 is stored, every later call returns at the check below, so a prior
		    		// user is reported only on this one call.
		    		this.putIntPref("TRACKUSER", 2);
		    		trackUser = 2;
		    		priorUser = true;
		    	} else {
		    		this.putIntPref("TRACKUSER", 1);
		    		trackUser = 1;

		    		Date now = new Date();
		    	
		    		// Store the NEWUSER time for when they first land
		    		this.putLongPref( "NEWUSER_TIME", now.getTime() );
		    	}
	    	}
		    
		    // Only track with analytics enabled, and only new users, or a prior user on the first visit
		    if (!analyticsEnabled || (trackUser != 1 && !priorUser)) return;

		    // See if we have already tracked this node
		    boolean pref = this.getBooleanPref( step.toString(), false );

    		// If we already have tracked this don't do it again
    		if (pref) return;
    		
    		logger.debug(TAG, "Sending appview to GA");
			
		    // Otherwise send the step and add it to our pref table
    		AnalyticsTracker.ScreenViewHit hit = tracker.new ScreenViewHit();    		
			// A prior user is sent as PRIORUSER, but the sent flag below is stored under the
			// step's own name.
			hit.screenName = priorUser ? FunnelSteps.PRIORUSER.name() : step.name();
			hit.productSkus = new String[]{appId};
			
            tracker.send(hit);
    		
    		// Set only after send returns, so a throwing send leaves the step to be retried on a
    		// later call.
    		this.putBooleanPref( step.toString(), true );
		    
    		// If we aren't at the first node then track the time for the current session
    		if (step == FunnelSteps.NEWUSER) return;
    		
    		
    		// Now track the incremental time from the NEWUSER event until now
		    // With no stored start time this is 0, the delta becomes the full epoch time and the
		    // hour check below drops it.
		    long firstSeen = this.getLongPref( "NEWUSER_TIME", 0 );
		    
	    	Date now = new Date();
    		long current = now.getTime();
    		long delta = current - firstSeen;
    		
    		// Skip a difference of a millisecond or less, or of an hour or more
    		if (delta <= 1 || delta >= DateUtils.HOUR_IN_MILLIS) return;
    		

    		AnalyticsTracker.EventHit elapsedTimeHit = tracker.new EventHit();
			elapsedTimeHit.label = step.name();
			// Sent as elapsed milliseconds in decimal, e.g. a step 30 minutes after NEWUSER sends
			// "1800000".
			elapsedTimeHit.eventValue = Long.toString(delta);
			elapsedTimeHit.productSkus = new String[]{appId};
			
            tracker.send(elapsedTimeHit);
	        
		} catch (Exception e) {
			logger.error("Exception sending event", e);
		}
		
	}
	
	/**
	 * Any lookup error other than not-found is logged and also counts as not installed.
	 */
	private boolean isAppKeyInstalled() {
		
		// Determine if AppKey is already installed
        boolean appInstalled = false;
        
        try { 
        	PackageManager p = mContext.getPackageManager();
        	p.getPackageInfo("com.calbevan.widget", 0);
        	appInstalled = true;
        } catch(NameNotFoundException e) {
        	appInstalled = false;
        } catch (Exception e) {
        	logger.error("Exception checking for AppKey package", e);
        }
        
        return appInstalled;
	}
	
	/*
	 * Preferences
	 */
	
	private boolean getBooleanPref(String prefName, boolean defaultValue) {
	    SharedPreferences settings = mContext.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean( prefName, false );
	}
	
	private void putBooleanPref(String prefName, boolean prefValue) {

		SharedPreferences settings = mContext.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean( prefName, true );
	    editor.commit();
		
	}
	
	private int getIntPref(String prefName, int defaultValue) {
	    SharedPreferences settings = mContext.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt( prefName, 0 );
	}
	
	private void putIntPref(String prefName, int prefValue) {

		SharedPreferences settings = mContext.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt( prefName, prefValue );
	    editor.commit();
		
	}
	
	private long getLongPref(String prefName, long defaultValue) {
	    SharedPreferences settings = mContext.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getLong( prefName, defaultValue );
	}
	
	private void putLongPref(String prefName, long prefValue) {

		SharedPreferences settings = mContext.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putLong( prefName, prefValue );
	    editor.commit();
		
	}

}
