/*
 * A Binder base that registers itself as the local interface for a descriptor and sends incoming
 * transactions to dispatchTransaction. Subclasses override that method; the default returns false,
 * which means the call was not handled.
 */
package com.google.android.gms.internal.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zab extends Binder implements IInterface {
    private static zad zac_2 = null;

    protected zab(String descriptor) {
        // After this, queryLocalInterface with the same descriptor returns this object, so callers
        // in the same process skip parceling.
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled;
        // Codes above 16777215 (0xFFFFFF) are outside the user call range and go to Binder's
        // built-in handling; a user code must first pass enforceInterface, which throws if the
        // caller's interface token doesn't match.
        if (code > 16777215) {
            handled = super.onTransact(code, data, reply, flags);
        } else {
            data.enforceInterface(getInterfaceDescriptor());
            handled = false;
        }
        // System codes that Binder did not handle still get a chance in dispatchTransaction.
        if (!handled) {
            return dispatchTransaction(code, data, reply, flags);
        }
        return true;
    }
}
