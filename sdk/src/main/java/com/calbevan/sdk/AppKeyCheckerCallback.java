/*
 * Defines a two-way callback: allow() for success, or dontAllow() carrying an int reason code from
 * the REASON_ constants.
 */
package com.calbevan.sdk;

public interface AppKeyCheckerCallback {
    /**
     * The reason codes are distinct consecutive ints, 0 through 4.
     */
    public static final int REASON_APPKEY_NOT_INSTALLED  = 0;
    public static final int REASON_APPKEY_NOT_RUNNING    = 1;
    public static final int REASON_APPKEY_INACTIVE       = 2;
    public static final int REASON_APPKEY_ACTIVE         = 3;
    public static final int REASON_APPKEY_CHECK_FAILED   = 4;
    
    void allow();
    void dontAllow(int reason);
}
