package com.calbevan.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import analytics.CollectServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppKeyCheckerTest {

    private Application context;
    private CollectServer collect;
    private final List<String> results = new ArrayList<String>();

    private final AppKeyCheckerCallback recorder = new AppKeyCheckerCallback() {
        @Override public void allow() { results.add("allow"); }
        @Override public void dontAllow(int reason) { results.add("dontAllow(" + reason + ")"); }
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

    @Test
    public void checkAccessWithoutAppKeyIsNotInstalled() {
        new AppKeyChecker(context, "com.example.app").checkAccess(recorder);
        assertEquals("[dontAllow(" + AppKeyCheckerCallback.REASON_APPKEY_NOT_INSTALLED + ")]", results.toString());
    }

    @Test
    public void constructionSendsNewUserHit() throws Exception {
        shadowOf(context).grantPermissions("android.permission.INTERNET");
        new AppKeyChecker(context, "com.example.app", true);
        assertEquals(true, collect.awaitHit(5000, "t=appview", "cd=NEWUSER", "cd1=com.example.app") != null);
    }
}
