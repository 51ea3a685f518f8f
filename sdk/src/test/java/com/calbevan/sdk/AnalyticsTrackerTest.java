/*
 * Builds AnalyticsTrackers that differ only in application name, sends them hits and reads the
 * query strings that reach a fresh CollectServer, checking how fields are named, encoded, omitted
 * and kept. Each test uses its own name, so awaitHit, matching on an=, picks only that test's hits
 * even if a slower hit from another test arrives.
 */
package com.calbevan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import analytics.CollectServer;
import android.content.Context;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the query that AnalyticsTracker builds, read from the collect stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    private Context context;
    private CollectServer collect;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        collect = new CollectServer();
    }

    @After
    public void tearDown() {
        collect.stop();
    }

    private AnalyticsTracker tracker(String applicationName) {
        return new AnalyticsTracker(context, "UA-1", applicationName, "com.calbevan.sdk", "7", "rules_prefs", false);
    }

    /**
     * Builds the hit as an inner instance of this tracker. Dimensions keep their order, and a null
     * entry keeps its slot.
     */
    private AnalyticsTracker.AppViewHit appView(AnalyticsTracker tracker, String screenName, String... dimensions) {
        AnalyticsTracker.AppViewHit hit = tracker.new AppViewHit();
        hit.screenName = screenName;
        hit.customDimensions = dimensions;
        return hit;
    }

    @Test
    public void queryCarriesCampaignAndCustomDimensions() throws Exception {
        AnalyticsTracker tracker = tracker("campaign");
        tracker.setCampaign("spring sale", null, "launch");
        // With dimensions "a", null, "b" the numbering follows array position: "a" becomes cd1 and
        // "b" becomes cd3, and the null slot yields no cd2 rather than shifting "b" down.
        tracker.sendAppView(appView(tracker, "HOME", "a", null, "b"));
        String hit = collect.awaitHit(5000, "an=campaign", "t=appview");
        assertNotNull(hit);
        assertTrue(hit, hit.contains("&cs=spring+sale&cn=launch&t=appview&cd=HOME&cd1=a&cd3=b"));
        assertFalse(hit, hit.contains("&cm=") || hit.contains("&cd2="));
    }

    @Test
    public void timingAndExceptionTextsAreEncodedIntoTheirOwnFields() throws Exception {
        AnalyticsTracker tracker = tracker("texts");
        AnalyticsTracker.TimingHit timing = tracker.new TimingHit();
        timing.timingCategory = "funnel steps";
        // The & and = in "a&b=c" must be percent-encoded to %26 and %3D, or they would split the
        // query into false fields.
        timing.timingVariable = "a&b=c";
        timing.timingValue = "42";
        tracker.sendTiming(timing);
        AnalyticsTracker.ExceptionHit exception = tracker.new ExceptionHit();
        exception.exceptionDescription = "lookup failed";
        // No fatal flag is set on this exception, and the hit is expected to carry no exf at all.
        tracker.sendException(exception);
        String timingHit = collect.awaitHit(5000, "an=texts", "t=timing");
        assertNotNull(timingHit);
        assertTrue(timingHit, timingHit.contains("&utc=funnel+steps&utv=a%26b%3Dc&utt=42"));
        String exceptionHit = collect.awaitHit(5000, "an=texts", "t=exception");
        assertTrue(exceptionHit, exceptionHit.contains("&exd=lookup+failed"));
        assertFalse(exceptionHit, exceptionHit.contains("&exf="));
    }

    @Test
    public void clientIdIsKeptAcrossTrackers() throws Exception {
        AnalyticsTracker first = tracker("first");
        first.sendAppView(appView(first, "HOME"));
        AnalyticsTracker second = tracker("second");
        second.sendAppView(appView(second, "HOME"));
        String firstHit = collect.awaitHit(5000, "an=first");
        String secondHit = collect.awaitHit(5000, "an=second");
        // The regex keeps only the cid value, so "...&cid=abc&t=x" yields "abc". The two trackers
        // share every constructor argument except the name.
        String cid = firstHit.replaceAll(".*&cid=([^&]+).*", "$1");
        assertTrue(firstHit, cid.length() > 10);
        assertEquals(cid, secondHit.replaceAll(".*&cid=([^&]+).*", "$1"));
    }

    @Test
    public void appViewWithoutScreenNameIsDropped() throws Exception {
        AnalyticsTracker tracker = tracker("unnamed");
        tracker.sendAppView(appView(tracker, null, "a"));
        // Nothing should arrive, so this waits only 1.5 seconds and expects null.
        assertNull(collect.awaitHit(1500, "an=unnamed"));
    }
}
