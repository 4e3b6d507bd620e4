/*
 * Binder IPC contract with one call that returns a message id string. A Stub subclass implements
 * getMessageId in the serving process, and its onTransact reads each incoming transaction by code
 * and writes the answer into the reply parcel. asInterface hands callers the local Stub when the
 * binder lives in the same process, and otherwise wraps it in a Proxy that marshals the call
 * across processes. Both sides must agree on the descriptor string and the transaction code. When
 * the remote side does not handle the call, the Proxy can fall back to a process-wide default
 * implementation.
 */
package com.evtavia.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 获取IEnhancedData回调
 *
 */
public interface EnhancedDataCallback extends IInterface {
    /**
     * 返回消息ID
     * @return MessageId
     * @throws RemoteException
     */
    String getMessageId() throws RemoteException;

    /**
     * 服务端Stub
     */
    public static abstract class Stub extends Binder implements EnhancedDataCallback {
        /**
         * Written as the interface token by Proxy and checked by Stub, so every caller must use
         * exactly this string.
         */
        private static final String DESCRIPTOR = "com.mcs.aidl.IEnhancedDataCallback";
        /**
         * FIRST_CALL_TRANSACTION is the lowest code available for user calls; Stub and Proxy must
         * both use this value for getMessageId.
         */
        static final int TRANSACTION_getMessageId = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            // Registers this object under the descriptor, which lets queryLocalInterface find it
            // when the caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static EnhancedDataCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Non-null only when the binder is a local object registered with this descriptor; in
            // that case calls skip parceling entirely.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((iInterface == null) || (!(iInterface instanceof EnhancedDataCallback))) {
                return new EnhancedDataCallback.Stub.Proxy(binder);
            }
            return ((EnhancedDataCallback) iInterface);
        }

        public static EnhancedDataCallback getDefaultImpl() {
            return EnhancedDataCallback.Stub.Proxy.defaultImpl;
        }

        public static boolean setDefaultImpl(EnhancedDataCallback defaultImpl) {
            // Set-once: only the first non-null implementation is stored, and every later call
            // returns false.
            if ((EnhancedDataCallback.Stub.Proxy.defaultImpl == null) && (defaultImpl != null)) {
                EnhancedDataCallback.Stub.Proxy.defaultImpl = defaultImpl;
                return true;
            }
            return false;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without calling any implementation
                // method.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getMessageId:
                    // Throws SecurityException if the token written by the caller differs from
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    String messageId = getMessageId();
                    // The order, no-exception marker first and then the string, must match the
                    // Proxy's readException followed by readString.
                    reply.writeNoException();
                    reply.writeString(messageId);
                    return true;
            }

            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * 客户端Proxy
         */
        private static class Proxy implements EnhancedDataCallback {
            private IBinder remote;

            /**
             * Static, so one fallback is shared by every Proxy in the process.
             */
            public static  EnhancedDataCallback defaultImpl;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getMessageId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String messageId;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // transact returns false when the remote side did not handle the code; the
                    // default implementation is then used if one is set, and otherwise the reply
                    // is read anyway.
                    if (!remote.transact(Stub.TRANSACTION_getMessageId, data, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getMessageId();
                        }
                    }

                    // Rethrows any exception the remote side wrote, before the string is read.
                    reply.readException();
                    messageId = reply.readString();
                } finally {
                    // Runs on the early fallback return and on exceptions too, so both parcels are
                    // always recycled.
                    reply.recycle();
                    data.recycle();
                }

                return messageId;
            }
        }
    }
}
