/*
 * Defines a Binder call interface with two operations, reading a boolean switch state and toggling
 * it, in the shape Android's AIDL tooling produces. A service subclasses Stub and implements both
 * methods. A client passes the IBinder it receives to Stub.asInterface and calls the object that
 * comes back. Across processes, the Proxy writes the interface token into a Parcel and sends the
 * transaction code. The remote Stub.onTransact then checks the token, runs the method and writes
 * the reply.
 */
package mobi.rennovik.taskmanager.addon;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISwitch extends IInterface {
	public abstract boolean isSwitchOn() throws RemoteException;

	public abstract void toogleSwitch() throws RemoteException;

	public static abstract class Stub extends Binder implements ISwitch {
		private static final String DESCRIPTOR = "mobi.rennovik.taskmanager.addon.ISwitch";
		/**
		 * Proxy and onTransact share these transaction codes. Both sides must use the same
		 * numbers, or a call reaches the wrong method or falls to the default branch.
		 */
		static final int TRANSACTION_isSwitchOn = 1;
		static final int TRANSACTION_toogleSwitch = 2;

		public Stub() {
			attachInterface(this, "mobi.rennovik.taskmanager.addon.ISwitch");
		}

		public static ISwitch asInterface(IBinder obj) {
			if (obj == null)
				return null;
			// When the binder lives in the same process, the local object is returned directly and
			// no Parcel marshalling happens. Otherwise a Proxy forwards each call.
			IInterface localIInterface = obj.queryLocalInterface("mobi.rennovik.taskmanager.addon.ISwitch");
			if ((localIInterface != null) && ((localIInterface instanceof ISwitch)))
				return (ISwitch) localIInterface;
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			boolean bool = true;
			switch (code) {
			// INTERFACE_TRANSACTION is the framework's descriptor query. Answering it tells
			// callers which interface this binder implements.
			case INTERFACE_TRANSACTION:
				reply.writeString("mobi.rennovik.taskmanager.addon.ISwitch");
				break;
			case TRANSACTION_isSwitchOn:
				data.enforceInterface("mobi.rennovik.taskmanager.addon.ISwitch");
				boolean result;
				result = isSwitchOn();
				reply.writeNoException();
				// The boolean travels as an int, 1 for true and 0 for false, matching the Proxy's
				// readInt check.
				reply.writeInt(result ? 1 : 0);

				break;
			case TRANSACTION_toogleSwitch:
				data.enforceInterface("mobi.rennovik.taskmanager.addon.ISwitch");
				toogleSwitch();
				reply.writeNoException();
				break;
			default:
				bool = super.onTransact(code, data, reply, flags);
			}

			return bool;
		}

		private static class Proxy implements ISwitch {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return "mobi.rennovik.taskmanager.addon.ISwitch";
			}

			@Override
			public boolean isSwitchOn() throws RemoteException {
				boolean result = true;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("mobi.rennovik.taskmanager.addon.ISwitch");
					mRemote.transact(TRANSACTION_isSwitchOn, _data, _reply, 0);
					// Rethrows any exception the remote side recorded in the reply, so readInt
					// runs only after a normal return.
					_reply.readException();

					result = _reply.readInt() == 0 ? false : true;
				}
				finally
				{
					// Both Parcels go back to the pool whether or not transact or readException
					// throws.
					_reply.recycle();
					_data.recycle();
				}

				return result;
			}

			@Override
			public void toogleSwitch() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("mobi.rennovik.taskmanager.addon.ISwitch");
					mRemote.transact(TRANSACTION_toogleSwitch, _data, _reply, 0);
					_reply.readException();

				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}

			}

		}
	}
}
