/*
 * Builds Google Analytics hits as query strings and posts each one from its own background thread.
 * The constructor assembles a fixed prefix holding the collect URL, protocol version, property id,
 * a client id kept in SharedPreferences, app name and version, language and, when they can be
 * found, the package and installer names. Each send method appends the current campaign
 * parameters, a hit type and the fields for that type to the prefix. It then hands the full URI to
 * dispatch, which starts a thread running postHit. setCampaign may be called at any time and
 * affects every later hit.
 */
package com.calbevan.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

class AnalyticsTracker
{
    // classes to encapsulate hits of different types

    public class AppViewHit
    {
        /**
         * sendAppView drops the whole hit when this is null. The value is otherwise sent
         * URL-encoded as the cd parameter.
         */
        public String screenName = null;

        /**
         * Entry i is sent as cd(i+1). buildParams skips null entries and ignores entries beyond
         * the 20th, and customMetrics is handled the same way with cm.
         */
        public String[] customDimensions = null;

        public String[] customMetrics = null;
    }

    /**
     * The hit classes are inner (non-static) classes, so they are created through a tracker, e.g.
     * tracker.new EventHit(). sendEvent drops an event unless both category and action are
     * non-null.
     */
    public class EventHit
    {
        public String category = null;

        public String action = null;

        public String[] customDimensions = null;

        public String[] customMetrics = null;
    }

    /**
     * When exceptionDescription is null, sendException builds the text from this exception through
     * describeException instead.
     */
    public class ExceptionHit
    {
        public Exception exception = null;

        public String exceptionDescription = null;

        public String[] customDimensions = null;

        public String[] customMetrics = null;
    }

    /**
     * All timing fields are optional. Each non-null one is URL-encoded as given, timingValue
     * included, so nothing checks that it is a number.
     */
    public class TimingHit
    {
        public String timingCategory = null;

        public String timingVariable = null;

        public String timingValue = null;

        public String label = null;

        public String[] customDimensions = null;

        public String[] customMetrics = null;
    }

    // internal constants
    
    private static final String COLLECT_URL = "http://www.google-analytics.com/collect";
    private static final String TAG = "NanoGA";
    /**
     * With the loop test total <= MAX_RETRIES, a hit gets at most two attempts. After the first
     * attempt total is 1, and the loop repeats unless the status was 200. After the second, total
     * is 2 and the loop stops.
     */
    private static final int MAX_RETRIES = 1;
    /**
     * Used for both the socket timeout and the connection timeout in postHit, in milliseconds.
     */
    private static final int CONNECTION_TIMEOUT_MS = 5000;
    private static final String PROTOCOL_VERSION = "1";
    /**
     * Debug messages depend on the static debugLogging flag, while error messages are always
     * written.
     */
    private static class Logger
    {
        public static void debug(String message)
        {
            if (AnalyticsTracker.debugLogging)
            {
                Log.d(TAG, message);
            }
        }

        public static void error(String message, Exception ex)
        {
            Log.e(TAG, message, ex);
        }
    }

    // internal state
    private static boolean debugLogging = false;
    private Context mContext = null;
    /**
     * Fixed start of every hit URI, built once in the constructor. The send methods append to a
     * copy of it and never change it.
     */
    private String hitPrefix = null;
    private String prefsName = null;
    private String packagePrefix = "";
    /**
     * Starts empty, so hits carry no campaign fields until setCampaign is called.
     */
    private String campaignParams = "";

    /***
     * {@summary constructor}
     * @param applicationContext the application's android context
     * @param googleAnalyticsProperty Google Analytics property id (UA-XXXX-Y)
     * @param applicationName the application name
     * @param packagePrefix the package prefix of your app
     * @param applicationVersion the application version
     * @param prefsName shared preferences repository to use for persisting state
     * @param debuggingEnabled enable/disable debugging from within nanoGA
     */
    public AnalyticsTracker(Context applicationContext,
            String googleAnalyticsProperty, String applicationName,
            String packagePrefix, 
            String applicationVersion, String prefsName, boolean debuggingEnabled)
    {
        // mContext and prefsName must be set before hitPrefix is built, because generateClientId
        // reads and writes SharedPreferences through them.
        this.mContext = applicationContext;
        // debugLogging is static, so the most recently constructed tracker decides debug logging
        // for every instance.
        AnalyticsTracker.debugLogging = debuggingEnabled;
        this.prefsName = prefsName;        
        this.packagePrefix = packagePrefix;
        
        // Example: property UA-1-1, app Demo at version 2.0 and an English locale give
        // ?v=1&tid=UA-1-1&cid=<stored id>&an=Demo&av=2.0&ul=en, followed by the optional aid and
        // aiid.
        this.hitPrefix = COLLECT_URL + "?" + "v=" + PROTOCOL_VERSION + "&tid="
                + googleAnalyticsProperty + "&cid=" + generateClientId()
                + "&an=" + applicationName + "&av=" + applicationVersion
                + "&ul=" + Locale.getDefault().getLanguage();
  
        String packageName = null;
        // A failure here only leaves out aid, but it also skips the installer lookup below, which
        // needs the package name.
        try
        {
            packageName = applicationContext.getPackageName();
        }
        catch (Exception ex)
        {
            packageName = null;
        }
        if (packageName != null){
            this.hitPrefix += "&aid=" + packageName;
        }

        String installerPackageName = null;
        try
        {
            if (packageName != null){
                installerPackageName = applicationContext.getPackageManager().getInstallerPackageName(packageName);
            }
        }
        catch (Exception ex)
        {
            installerPackageName = null;
        }
        // aiid is appended only when the package manager reports an installer. A null result or
        // any exception leaves it out.
        if (installerPackageName != null){
            this.hitPrefix += "&aiid=" + installerPackageName;
        }
    }
    
    /***
     * {@summary Manually set campaign details}
     * 
     * @param campaignSource
     * @param campaignMedium
     * @param campaignName
     */
    public void setCampaign(String campaignSource, String campaignMedium, String campaignName)
    {
        // Reset first, so that passing nulls or empty strings clears earlier campaign values
        // instead of keeping them.
        this.campaignParams = "";

        if (campaignSource != null && !campaignSource.isEmpty()){
            this.campaignParams += "&cs=" + urlEncode(campaignSource);
        }

        if (campaignMedium != null && !campaignMedium.isEmpty()){
            this.campaignParams += "&cm=" + urlEncode(campaignMedium);
        }

        if (campaignName != null && !campaignName.isEmpty()){
            this.campaignParams += "&cn=" + urlEncode(campaignName);
        }
    }
    

    /***
     * {@summary Send an AppView}
     * The current campaign information is always attached to the Appview
     * @param hit An AppViewHit that contains all appview fields
     */
    public void sendAppView(AppViewHit hit)
    {
        Logger.debug("NanoGA.send (appview) called");

        String params = "";

        // screenName is the only required field. Without it nothing is sent, and only a debug
        // message records why.
        if (hit.screenName == null)
        {
            Logger.debug("NanoGA.send (appview) exiting, screenName is required");
            return;
        }

        // handle campaign data
        params += this.campaignParams;

        // Parameter order is prefix, campaign fields, hit type, screen name, then custom
        // dimensions and metrics.
        params += "&t=appview";

        params += "&cd=" + urlEncode(hit.screenName);

        if (hit.customDimensions != null)
        {
            params += buildParams("cd", hit.customDimensions);
        }

        if (hit.customMetrics != null)
        {
            params += buildParams("cm", hit.customMetrics);
        }

        // Returns as soon as the worker thread starts, so the caller never learns whether the post
        // succeeded.
        dispatch(this.hitPrefix + params);
    }

    /***
     * {@summary Send an Event}
     * The current campaign information is always attached to the Event
     * @param hit An EventHit that contains all event fields
     */
    public void sendEvent(EventHit hit)
    {
        Logger.debug("NanoGA.send (event) called");

        String params = "";

        // A missing category or action drops the hit, with only the debug log to show it.
        if (hit.category == null || hit.action == null)
        {
            Logger.debug("NanoGA.send (event) exiting, both category and action are required");
            return;
        }

        // handle campaign data
        params += this.campaignParams;

        params += "&t=event";

        params += "&ec=" + urlEncode(hit.category);
        params += "&ea=" + urlEncode(hit.action);

        if (hit.customDimensions != null)
        {
            params += buildParams("cd", hit.customDimensions);
        }

        if (hit.customMetrics != null)
        {
            params += buildParams("cm", hit.customMetrics);
        }

        dispatch(this.hitPrefix + params);
    }

    /***
     * {@summary Send an Exception}
     * The current campaign information is always attached to the Exception
     * @param hit An ExceptionHit that contains all exception fields
     */
    public void sendException(ExceptionHit hit)
    {
        Logger.debug("NanoGA.send (exception) called");

        String params = "";

        // handle campaign data
        params += this.campaignParams;

        params += "&t=exception";

        // exd is always sent: the given description, else a summary of the exception, where a null
        // exception becomes the text "null exception".
        params += "&exd=" + urlEncode(hit.exceptionDescription != null ? hit.exceptionDescription
                : describeException(hit.exception, this.packagePrefix));

        if (hit.customDimensions != null)
        {
            params += buildParams("cd", hit.customDimensions);
        }

        if (hit.customMetrics != null)
        {
            params += buildParams("cm", hit.customMetrics);
        }

        dispatch(this.hitPrefix + params);
    }

    /***
     * {@summary Send an Timing}
     * The current campaign information is always attached to the Timing
     * @param hit A TimingHit that contains all Timing fields
     */
    public void sendTiming(TimingHit hit)
    {
        Logger.debug("NanoGA.send (timings) called");

        String params = "";

        // handle campaign data
        params += this.campaignParams;

        params += "&t=timing";

        // Each timing field is added only when non-null. A timing hit with none of them still goes
        // out with just the type and the campaign data.
        if (hit.timingCategory != null)
        {
        	params+= "&utc=" + urlEncode(hit.timingCategory);
        }
        
        if (hit.timingVariable != null)
        {
        	params+= "&utv=" + urlEncode(hit.timingVariable);
        }
        
        if (hit.timingValue != null)
        {
        	params+= "&utt=" + urlEncode(hit.timingValue);
        }
        
        if (hit.label != null)
        {
        	params+= "&utl=" + urlEncode(hit.label);
        }
        
        if (hit.customDimensions != null)
        {
            params += buildParams("cd", hit.customDimensions);
        }

        if (hit.customMetrics != null)
        {
            params += buildParams("cm", hit.customMetrics);
        }

        dispatch(this.hitPrefix + params);
    }
    
    private String buildParams(String paramPrefix, String[] paramValues)
    {
        String params = "";

        // Stops after 20 entries and numbers them from 1, and a null entry keeps its slot number.
        // Example: {"a", null, "b"} with prefix cd yields &cd1=a&cd3=b.
        for (int i = 0; i < Math.min(paramValues.length, 20); i++)
        {
            if (paramValues[i] != null)
            {
                params += "&" + paramPrefix + (i + 1) + "=" + urlEncode(paramValues[i]);
            }
        }

        return params;
    }
    
    private String urlEncode(String stringToEncode)
    {
        String encoded = "";

        try
        {
            // Any exception from encoding gives an empty value, so the parameter is still sent but
            // with nothing after the equals sign.
            encoded = URLEncoder.encode(stringToEncode, "UTF8");
        }
        catch (Exception ex)
        {
            encoded = "";
        }

        return encoded;
    }

    /***
     * {@summary Dispatch a hit using a separate worker thread}
     * 
     * @param uriString
     *            uri to dispatch
     */
    private void dispatch(String uriString)
    {
        try
        {
            // The URI is parsed on the calling thread, so a malformed one is logged and dropped
            // without starting a thread.
            final URI uri = new URI(uriString);
            // Starts one new thread per hit with no queue, so hits may be posted in a different
            // order than they were sent.
            new Thread()
            {
                public void run()
                {
                    postHit(uri);
                }
            }.start();
        }
        catch (URISyntaxException ex)
        {
            Logger.error("Unable to parse uriString", ex);
        }
    }

    /***
     * {@summary Dispatch a hit to Google Analytics}
     * 
     * @param uri
     *            uri to dispatch
     */
    private void postHit(URI uri)
    {
        try
        {
            // Creates a new client for every hit, with both timeouts set to CONNECTION_TIMEOUT_MS.
            HttpClient httpclient = new DefaultHttpClient();
            httpclient.getParams().setIntParameter("http.socket.timeout",
                    CONNECTION_TIMEOUT_MS);
            httpclient.getParams().setIntParameter("http.connection.timeout",
                    CONNECTION_TIMEOUT_MS);
            // All hit data travels in the URI query string; no entity is set on the POST.
            HttpPost request = new HttpPost(uri);
            HttpResponse response = null;
            request.setHeader("User-Agent", System.getProperty("http.agent"));

            // Stays 0 when a request throws, so a failed attempt counts as not 200 and is retried
            // if attempts remain.
            int responseStatusCode = 0;
            int total = 0;
            // Protocol and I/O errors are logged only in debug mode and do not end the loop; only
            // a 200 status or running out of attempts ends it.
            do
            {
                total++;
                Logger.debug("POSTing - " + uri.toString());
                try
                {

                    response = httpclient.execute(request);
                    StatusLine status = response.getStatusLine();
                    responseStatusCode = status.getStatusCode();

                    Logger.debug("Response StatusLine=" + status.toString()
                            + ", StatusCode=" + responseStatusCode);
                }
                catch (ClientProtocolException e)
                {
                    Logger.debug("Communication error - " + e.getMessage());
                }
                catch (IOException e)
                {
                    Logger.debug("Communication error - " + e.getMessage());
                }
            }
            while (responseStatusCode != HttpStatus.SC_OK && total <= MAX_RETRIES);
        }
        catch (Exception ex)
        {
            // Catches anything else, including unchecked exceptions, so the worker thread ends
            // with an error log instead of letting the exception escape run.
            Logger.error("Exception occured when sending hit to Google Analytics", ex);
        }
    }
    
    // ******************************
    // PERSISTED STATE HELPERS
    // ******************************

    private String generateClientId()
    {
        String currentCID = null;
        String finalCID = null;

        String key = "CID";
        String defaultValue = "default";

        // On a first run no CID is stored and defaultValue comes back, so a UUID is generated and
        // committed. Later trackers using the same prefsName reuse that UUID, which keeps the
        // client id stable across launches.
        currentCID = readPref(key, defaultValue);

        if (currentCID == defaultValue){
            // No stored cid yet: generate a new UUID and persist it
            finalCID = UUID.randomUUID().toString();
            storePref(key, finalCID);
        }
        else{
            // A cid has been found
            finalCID = currentCID;
        }

        return finalCID;
    }

    private String readPref(String key, String defaultValue)
    {
        // The preferences are looked up on every call instead of being cached. prefsName picks the
        // file that readPref and storePref share.
        SharedPreferences trackerPreferences = this.mContext.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        return trackerPreferences.getString(key, defaultValue);
    }
    
    private void storePref(String key, String value)
    {
        SharedPreferences.Editor trackerPreferences = this.mContext.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit();
        trackerPreferences.putString(key, value);
        // commit writes synchronously, so the new CID is saved before the constructor finishes.
        trackerPreferences.commit();
    }
    
    // ******************************
    // EXCEPTION HELPERS
    // ******************************
    
    private String describeException(Exception e, String packagePrefix)
    {
        String exceptionInfo = "";

        try
        {
            // A null exception gives fixed text instead of failing. sendException depends on this
            // for hits that have neither a description nor an exception.
            if (e == null)
            {
                return "null exception";
            }

            // Follows getCause to the innermost cause. Only that cause's class name is used, while
            // the message and the stack frame come from the outer exception.
            Throwable rootThrowable = null;
            try
            {
                rootThrowable = e;
                while (rootThrowable.getCause() != null)
                {
                    rootThrowable = rootThrowable.getCause();
                }
            }
            catch (Exception ex)
            {
                rootThrowable = null;
            }

            String className = "";
            try
            {
                if (rootThrowable != null)
                {
                    className = rootThrowable.getClass().getSimpleName();
                }
            }
            catch (Exception ex)
            {
                className = "";
            }

            String message = "";
            try
            {
                message = e.getMessage();
            }
            catch (Exception ex)
            {
                message = null;
            }
            if (message == null)
            {
                message = "";
            }

            String stackTrace = null;
            // Takes the first frame of the outer exception whose class name starts with
            // packagePrefix. An empty prefix matches the top frame, and a null prefix throws and
            // falls to the outer catch.
            StackTraceElement[] traceElements = e.getStackTrace();
            for (int i = 0; i < traceElements.length; i++)
            {
                StackTraceElement stackElement = traceElements[i];
                String stackClassName = stackElement.getClassName();
                if (stackClassName.startsWith(packagePrefix))
                {
                    stackTrace = stackElement.toString();
                    break;
                }
            }
            if (stackTrace == null)
            {
                stackTrace = "no stack elements match package prefix";
            }

            // Example: a RuntimeException with message "load failed" that wraps an IOException
            // gives IOException:load failed, followed by the first matching frame in parentheses.
            exceptionInfo = className + ":" + message + " (" + stackTrace + ")";
        }
        catch (Exception ex)
        {
            exceptionInfo = "Exception while generating exception summary";
        }

        return exceptionInfo;
    }    
}
