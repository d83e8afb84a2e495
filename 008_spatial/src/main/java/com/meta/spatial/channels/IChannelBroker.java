/*
 * Carries channel registration, lookup and capability discovery calls between processes over
 * Android Binder. A caller turns an IBinder into an IChannelBroker with Stub.asInterface, which
 * hands back the local object when the binder lives in the same process and otherwise wraps it in
 * a Proxy. Each Proxy method writes the interface token and its arguments into a Parcel and sends
 * it with a transaction code. On the receiving side, Stub.onTransact reads the arguments back in
 * the same order, calls the implementation and writes the reply. The two sides must agree on
 * codes, argument order and DESCRIPTOR.
 */
package com.meta.spatial.channels;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

// Binder interface for registering, looking up and discovering channels across processes.
public interface IChannelBroker extends IInterface {
  /**
   * Sent as the interface token with every call and used as the key for queryLocalInterface, so
   * both ends must hold the same string.
   */
  String DESCRIPTOR = "com.meta.spatial.channels.IChannelBroker";

  /**
   * Proxy writes channelId, msgr and typeToken in this order and Stub reads them in the same
   * order, so changing the parameter order means changing both.
   */
  void registerChannel(ChannelId channelId, android.os.Messenger msgr, String typeToken) throws RemoteException;
  void unregisterChannel(ChannelId channelId) throws RemoteException;
  /**
   * May yield null: Stub writes the result with writeTypedObject, which records a null marker, and
   * Proxy's readTypedObject turns that marker back into null.
   */
  android.os.Messenger lookupChannel(ChannelId channelId) throws RemoteException;
  // Discovery
  List<ChannelId> discoverByType(String typeToken) throws RemoteException;
  List<ChannelId> discoverByCapability(String capability) throws RemoteException;
  void advertiseCapability(ChannelId channelId, String capability) throws RemoteException;
  void removeCapability(ChannelId channelId, String capability) throws RemoteException;

  abstract class Stub extends Binder implements IChannelBroker {
    /**
     * Codes 1 to 7 fall inside Binder's call range, so each one passes the token check in
     * onTransact. Proxy and Stub must map every method to the same number.
     */
    static final int TRANSACTION_registerChannel = 1;
    static final int TRANSACTION_unregisterChannel = 2;
    static final int TRANSACTION_lookupChannel = 3;
    static final int TRANSACTION_discoverByType = 4;
    static final int TRANSACTION_discoverByCapability = 5;
    static final int TRANSACTION_advertiseCapability = 6;
    static final int TRANSACTION_removeCapability = 7;
    /**
     * Registering this object under DESCRIPTOR is what lets asInterface find it through
     * queryLocalInterface and skip parceling for same-process callers.
     */
    public Stub() { this.attachInterface(this, DESCRIPTOR); }
    /**
     * A null binder gives null. A local Stub is returned as itself, so its calls run directly on
     * the caller's thread. Any other binder is wrapped in a Proxy that parcels every call.
     */
    public static IChannelBroker asInterface(IBinder obj) {
      if (obj == null) return null;
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && (iin instanceof IChannelBroker)) return (IChannelBroker) iin;
      return new Proxy(obj);
    }
    @Override public IBinder asBinder() { return this; }
    /**
     * Dispatches an incoming transaction by code. Each case reads its arguments, rejects leftover
     * bytes, calls the implementation, and then writes a success status followed by any result.
     */
    @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      String descriptor = DESCRIPTOR;
      // Every call transaction, known or not, must carry this interface's token.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch (code) {
        // INTERFACE_TRANSACTION lies outside the call range, so it skips the token check and
        // simply reports this interface's descriptor.
        case INTERFACE_TRANSACTION: reply.writeString(descriptor); return true;
        case TRANSACTION_registerChannel: {
          // The read order must mirror Proxy.registerChannel's write order. A mismatch would read
          // a Messenger from the bytes of a ChannelId.
          ChannelId _arg0 = data.readTypedObject(ChannelId.CREATOR);
          Messenger _arg1 = data.readTypedObject(Messenger.CREATOR);
          String _arg2 = data.readString();
          // Throws if unread bytes remain, for example when a caller sends more arguments than
          // this method takes.
          data.enforceNoDataAvail();
          this.registerChannel(_arg0, _arg1, _arg2);
          // The status goes into the reply before any result because Proxy calls readException
          // before it reads a return value.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unregisterChannel: {
          ChannelId _arg0 = data.readTypedObject(ChannelId.CREATOR);
          data.enforceNoDataAvail();
          this.unregisterChannel(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_lookupChannel: {
          ChannelId _arg0 = data.readTypedObject(ChannelId.CREATOR);
          data.enforceNoDataAvail();
          Messenger _result = this.lookupChannel(_arg0);
          reply.writeNoException();
          // PARCELABLE_WRITE_RETURN_VALUE marks the Messenger as a return value rather than an
          // argument.
          reply.writeTypedObject(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_discoverByType: {
          String _arg0 = data.readString();
          data.enforceNoDataAvail();
          List<ChannelId> _result = this.discoverByType(_arg0);
          reply.writeNoException();
          // A null list is written as length -1, and Proxy's createTypedArrayList turns that back
          // into null rather than an empty list.
          reply.writeTypedList(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_discoverByCapability: {
          String _arg0 = data.readString();
          data.enforceNoDataAvail();
          List<ChannelId> _result = this.discoverByCapability(_arg0);
          reply.writeNoException();
          reply.writeTypedList(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_advertiseCapability: {
          ChannelId _arg0 = data.readTypedObject(ChannelId.CREATOR);
          String _arg1 = data.readString();
          data.enforceNoDataAvail();
          this.advertiseCapability(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_removeCapability: {
          ChannelId _arg0 = data.readTypedObject(ChannelId.CREATOR);
          String _arg1 = data.readString();
          data.enforceNoDataAvail();
          this.removeCapability(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
      }
      // Codes this switch does not handle go to Binder's own handling, which covers system
      // transactions and returns false for the rest.
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements IChannelBroker {
      /**
       * The remote broker's binder; every call goes out through its transact.
       */
      private IBinder mRemote;
      Proxy(IBinder remote) { mRemote = remote; }
      @Override public IBinder asBinder() { return mRemote; }
      public String getInterfaceDescriptor() { return DESCRIPTOR; }
      @Override public void registerChannel(ChannelId channelId, Messenger msgr, String typeToken) throws RemoteException {
        // The data Parcel is obtained for the target binder, and the reply Parcel is a plain one.
        // The finally block recycles both even when transact throws.
        Parcel _data = Parcel.obtain(asBinder());
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeTypedObject(channelId, 0);
          _data.writeTypedObject(msgr, 0);
          _data.writeString(typeToken);
          // Flags 0 make this a blocking two-way call, so the reply is filled in before transact
          // returns.
          mRemote.transact(TRANSACTION_registerChannel, _data, _reply, 0);
          // Rethrows any exception status the remote side wrote, so a failure is not mistaken for
          // an empty result.
          _reply.readException();
        } finally { _reply.recycle(); _data.recycle(); }
      }
      @Override public void unregisterChannel(ChannelId channelId) throws RemoteException {
        Parcel _data = Parcel.obtain(asBinder());
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeTypedObject(channelId, 0);
          mRemote.transact(TRANSACTION_unregisterChannel, _data, _reply, 0);
          _reply.readException();
        } finally { _reply.recycle(); _data.recycle(); }
      }
      @Override public Messenger lookupChannel(ChannelId channelId) throws RemoteException {
        Parcel _data = Parcel.obtain(asBinder());
        Parcel _reply = Parcel.obtain();
        Messenger _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeTypedObject(channelId, 0);
          mRemote.transact(TRANSACTION_lookupChannel, _data, _reply, 0);
          _reply.readException();
          // Read only after readException has consumed the status that Stub writes ahead of the
          // Messenger.
          _result = _reply.readTypedObject(Messenger.CREATOR);
        } finally { _reply.recycle(); _data.recycle(); }
        return _result;
      }
      @Override public List<ChannelId> discoverByType(String typeToken) throws RemoteException {
        Parcel _data = Parcel.obtain(asBinder());
        Parcel _reply = Parcel.obtain();
        List<ChannelId> _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(typeToken);
          mRemote.transact(TRANSACTION_discoverByType, _data, _reply, 0);
          _reply.readException();
          // Returns null when the remote side returned a null list, as Default does.
          _result = _reply.createTypedArrayList(ChannelId.CREATOR);
        } finally { _reply.recycle(); _data.recycle(); }
        return _result;
      }
      @Override public List<ChannelId> discoverByCapability(String capability) throws RemoteException {
        Parcel _data = Parcel.obtain(asBinder());
        Parcel _reply = Parcel.obtain();
        List<ChannelId> _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(capability);
          mRemote.transact(TRANSACTION_discoverByCapability, _data, _reply, 0);
          _reply.readException();
          _result = _reply.createTypedArrayList(ChannelId.CREATOR);
        } finally { _reply.recycle(); _data.recycle(); }
        return _result;
      }
      /**
       * Writes the ChannelId and then the capability string. Stub's advertiseCapability case reads
       * them in that order.
       */
      @Override public void advertiseCapability(ChannelId channelId, String capability) throws RemoteException {
        Parcel _data = Parcel.obtain(asBinder());
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeTypedObject(channelId, 0);
          _data.writeString(capability);
          mRemote.transact(TRANSACTION_advertiseCapability, _data, _reply, 0);
          _reply.readException();
        } finally { _reply.recycle(); _data.recycle(); }
      }
      /**
       * Uses the same layout as advertiseCapability and differs only in its transaction code.
       */
      @Override public void removeCapability(ChannelId channelId, String capability) throws RemoteException {
        Parcel _data = Parcel.obtain(asBinder());
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeTypedObject(channelId, 0);
          _data.writeString(capability);
          mRemote.transact(TRANSACTION_removeCapability, _data, _reply, 0);
          _reply.readException();
        } finally { _reply.recycle(); _data.recycle(); }
      }
    }
  }

  /**
   * Every call does nothing and returns null. asBinder also returns null, so this object cannot be
   * sent to another process as a binder.
   */
  class Default implements IChannelBroker {
    @Override public void registerChannel(ChannelId channelId, Messenger msgr, String typeToken) throws RemoteException {}
    @Override public void unregisterChannel(ChannelId channelId) throws RemoteException {}
    @Override public Messenger lookupChannel(ChannelId channelId) throws RemoteException { return null; }
    @Override public List<ChannelId> discoverByType(String typeToken) throws RemoteException { return null; }
    @Override public List<ChannelId> discoverByCapability(String capability) throws RemoteException { return null; }
    @Override public void advertiseCapability(ChannelId channelId, String capability) throws RemoteException {}
    @Override public void removeCapability(ChannelId channelId, String capability) throws RemoteException {}
    public IBinder asBinder() { return null; }
  }
}
