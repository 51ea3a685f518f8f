/*
 * Shows which answer AppKey gives for this app's id. onCreate makes one TextView the whole content
 * and asks an AppKeyChecker for access. Either callback writes its name, with the reason on a
 * denial, into that view through show, and a denial also asks the same checker to prompt the user,
 * offering "ad-free reading".
 */
package com.example.host;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import com.calbevan.sdk.AppKeyChecker;
import com.calbevan.sdk.AppKeyCheckerCallback;

/** A host app's screen: asks AppKey for access, shows the outcome and prompts on a denial. */
public class HostActivity extends Activity {

    static final String APP_ID = "com.example.host";

    TextView outcome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        outcome = new TextView(this);
        setContentView(outcome);
        final AppKeyChecker checker = new AppKeyChecker(this, APP_ID);
        checker.checkAccess(new AppKeyCheckerCallback() {
            @Override public void allow() {
                show("allow()");
            }

            @Override public void dontAllow(int reason) {
                show("dontAllow(" + reason + ")");
                checker.promptUser(HostActivity.this, "ad-free reading");
            }
        });
    }

    private void show(final String result) {
        // Callbacks may arrive off the main thread, so the text is set through runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                outcome.setText(result);
            }
        });
    }
}
