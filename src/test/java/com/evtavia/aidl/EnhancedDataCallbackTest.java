/*
 * Tests the binder plumbing of EnhancedDataCallback.Stub under Robolectric. In the same process,
 * asInterface hands back the local stub itself. A binder with no local interface is wrapped in a
 * proxy, whose calls travel as transactions into a real stub. When no remote handles a call, the
 * static default implementation answers instead.
 */
package com.evtavia.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnhancedDataCallbackTest {

    /**
     * Builds a stub whose only answer is the given message id, so each test can tell which object
     * served a call.
     */
    private static EnhancedDataCallback.Stub answering(String messageId) {
        return new EnhancedDataCallback.Stub() {
            @Override
            public String getMessageId() {
                return messageId;
            }
        };
    }

    @Test
    public void inTheSameProcessTheLocalObjectAnswers() throws RemoteException {
        EnhancedDataCallback.Stub service = answering("m-1");
        assertSame(service, EnhancedDataCallback.Stub.asInterface(service));
        assertEquals("m-1", EnhancedDataCallback.Stub.asInterface(service).getMessageId());
        assertNull(EnhancedDataCallback.Stub.asInterface(null));
    }

    @Test
    public void aRemoteBinderIsCalledThroughTheProxy() throws RemoteException {
        EnhancedDataCallback.Stub service = answering("m-2");
        // A binder of another process: no local interface, each call is a transaction.
        Binder remote = new Binder() {
            // Returning null here makes asInterface skip its local shortcut and build a proxy, as
            // it would for a binder from another process.
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Hands the proxy's parcels to the real stub, whose transact decodes the call and
                // writes the reply, so both marshalling sides take part in the round trip.
                return service.transact(code, data, reply, flags);
            }
        };
        EnhancedDataCallback proxy = EnhancedDataCallback.Stub.asInterface(remote);
        assertNotSame(service, proxy);
        assertSame(remote, proxy.asBinder());
        assertEquals("m-2", proxy.getMessageId());
    }

    @Test
    public void theFirstDefaultImplAnswersWhenTheRemoteDoesNotHandleTheCall() throws RemoteException {
        EnhancedDataCallback first = answering("default");
        // A null impl is refused, the first non-null one is accepted and any later one is
        // rejected, so the order of these three calls matters.
        assertFalse(EnhancedDataCallback.Stub.setDefaultImpl(null));
        assertTrue(EnhancedDataCallback.Stub.setDefaultImpl(first));
        assertFalse(EnhancedDataCallback.Stub.setDefaultImpl(answering("other")));
        assertSame(first, EnhancedDataCallback.Stub.getDefaultImpl());
        // A bare Binder has no local interface and does not handle the method's code, and the test
        // expects the proxy to fall back to the default impl for it.
        assertEquals("default", EnhancedDataCallback.Stub.asInterface(new Binder()).getMessageId());
    }
}
