/*
 * Keeps the install prompt's copy in one DialogTextSet, built once and returned by getTextSet on
 * every call, so every caller shares the same final strings. The caller fills the message's single
 * %s with its benefit, and AppKeyChecker's dialog setters can replace any of the four texts.
 */
package com.calbevan.sdk;

/**
 * Copy of the prompt that asks the user to install AppKey.
 */
final class DialogText {

    static final class DialogTextSet {
        final String title;
        // Holds one %s, replaced by the benefit the app offers
        final String messageFormat;
        final String positiveButton;
        final String negativeButton;

        DialogTextSet(String title, String messageFormat, String positiveButton, String negativeButton) {
            this.title = title;
            this.messageFormat = messageFormat;
            this.positiveButton = positiveButton;
            this.negativeButton = negativeButton;
        }
    }

    private static final DialogTextSet INSTALL_PROMPT = new DialogTextSet(
            "Unlock with AppKey",
            "Install AppKey to unlock %s.",
            "Install",
            "Not now");

    static DialogTextSet getTextSet() {
        return INSTALL_PROMPT;
    }
}
