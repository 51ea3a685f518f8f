/*
 * Exercises IAppKeyService's stub and proxy binding within one process. A stub answers verifyKey
 * true only for "com.example.active", and a plain Binder forwards every transaction to it.
 * asInterface therefore treats that Binder as remote and wraps it in a proxy that must marshal
 * each call through Parcels.
 */
package com.calbevan.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IAppKeyServiceTest {

    private final IAppKeyService.AppKeyServiceStub service = new IAppKeyService.AppKeyServiceStub() {
        @Override public boolean verifyKey(String access) {
            return "com.example.active".equals(access);
        }
    };

    /** A binder from another process: not local, it only forwards transactions. */
    private final IBinder remote = new Binder() {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return service.transact(code, data, reply, flags);
        }
    };

    @Test
    public void asInterfaceGivesNullTheLocalStubOrAProxy() {
        // null gives null, and the stub is found as its own local interface and returned
        // unchanged. The forwarding Binder, which has no local interface attached, gets a proxy
        // that keeps it as its binder.
        assertNull(IAppKeyService.AppKeyServiceStub.asInterface(null));
        assertSame(service, IAppKeyService.AppKeyServiceStub.asInterface(service));
        IAppKeyService proxy = IAppKeyService.AppKeyServiceStub.asInterface(remote);
        assertNotSame(service, proxy);
        assertSame(remote, proxy.asBinder());
    }

    @Test
    public void proxyRoundTripsVerifyKeyThroughOnTransact() throws RemoteException {
        IAppKeyService proxy = IAppKeyService.AppKeyServiceStub.asInterface(remote);
        assertTrue(proxy.verifyKey("com.example.active"));
        assertFalse(proxy.verifyKey("com.example.other"));
    }

    @Test
    public void wrongInterfaceTokenIsRefused() throws RemoteException {
        // Parcels come from a pool, so both are recycled in finally whatever the outcome.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.example.IOtherService");
        data.writeString("com.example.active");
        try {
            // As across processes, the refusal travels back in the reply
            remote.transact(IAppKeyService.AppKeyServiceStub.TRANSACTION_verifyKey, data, reply, 0);
            reply.readException();
            // fail throws an AssertionError, which the SecurityException catch below does not
            // swallow.
            fail("a wrong interface token was accepted");
        } catch (SecurityException expected) {
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
