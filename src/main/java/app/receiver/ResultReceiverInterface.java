/*
 * Binder interface for one-way result callbacks, using the IResultReceiver descriptor string. The
 * stub reads transaction code 1 as an int result code, then a presence flag and an optional
 * Bundle, and calls onReceiveResult. asInterface returns the local stub when the binder lives in
 * this process and a proxy otherwise.
 */
package app.receiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResultReceiverInterface extends IInterface {
	void onReceiveResult(int resultCode, Bundle resultData);

	abstract class ResultReceiverStub extends Binder implements ResultReceiverInterface {
		public ResultReceiverStub() {
			attachInterface(this, "android.support.v4.os.IResultReceiver");
		}

		public static ResultReceiverInterface asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}

			// A binder from this process yields the stub itself, so calls skip parcel marshalling.
			IInterface iface = binder.queryLocalInterface("android.support.v4.os.IResultReceiver");

			if ((iface != null) && (iface instanceof ResultReceiverInterface)) {
				return (ResultReceiverInterface) iface;
			}
			return new ResultReceiverProxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// Answers descriptor queries with the same string passed to attachInterface.
				case INTERFACE_TRANSACTION:
					reply.writeString("android.support.v4.os.IResultReceiver");
					return true;

				case 1:
					data.enforceInterface("android.support.v4.os.IResultReceiver");
					int i = data.readInt();
					// A non-zero int flags that a Bundle follows; zero means the result data is
					// null.
					Bundle b = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
					onReceiveResult(i, b);
					return true;
			}

			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class ResultReceiverProxy implements ResultReceiverInterface {
			private IBinder binder;

			ResultReceiverProxy(IBinder binder) {
				this.binder = binder;
			}

			public IBinder asBinder() {
				return binder;
			}

			public void onReceiveResult(int resultCode, Bundle resultData) {

			}
		}
	}
}
