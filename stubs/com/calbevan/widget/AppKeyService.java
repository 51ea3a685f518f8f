/*
 * Stand-in for the AppKey app's bound service, which lives in another program. It answers
 * verifyKey from the app ids that a test's own call has activated, and no others: by default
 * AppKey is inactive for every app.
 */
package com.calbevan.widget;

import java.util.HashSet;
import java.util.Set;

public class AppKeyService extends IAppKeyService.AppKeyServiceStub {

    private final Set<String> activeAppIds = new HashSet<String>();

    /** Makes AppKey active for this app id; only a test calls it. */
    public synchronized void activate(String appId) {
        activeAppIds.add(appId);
    }

    @Override
    public synchronized boolean verifyKey(String access) {
        return activeAppIds.contains(access);
    }
}
