/*
 * Parcelable callback target that crosses process boundaries as a binder. Writing it to a parcel
 * lazily creates a local binder stub. Incoming results on that stub are posted to the handler when
 * one is set, or passed to deliverResult on the calling thread otherwise. Reading it back wraps
 * the received binder via asInterface. deliverResult is the hook subclasses override to consume
 * results.
 */
package app.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultReceiver implements Parcelable {
	public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>() {
		@Override
		public ResultReceiver createFromParcel(Parcel in) {
			return new ResultReceiver(in);
		}

		@Override
		public ResultReceiver[] newArray(int size) {
			return new ResultReceiver[size];
		}
	};
	ResultReceiverInterface remote;
	/**
	 * The parcel constructor sets these to false and null, so a receiver built from a parcel never
	 * posts to a handler.
	 */
	final boolean immediate;
	final Handler handler;

	ResultReceiver(Parcel source) {
		immediate = false;
		handler = null;
		remote = ResultReceiverInterface.ResultReceiverStub.asInterface(source.readStrongBinder());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int i) {
		// Synchronized so concurrent writes create at most one binder and every parcel carries the
		// same one.
		synchronized (this) {
			if (remote == null) {
				remote = new ResultReceiverBinder();
			}
			dest.writeStrongBinder(remote.asBinder());
		}
	}


	class ResultReceiverBinder extends ResultReceiverInterface.ResultReceiverStub {


		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			if (handler != null) {
				handler.post(new ResultReceiver.ResultRunnable(resultCode, resultData));
			} else {
				deliverResult(resultCode, resultData);
			}
		}
	}

	/**
	 * Empty here; results are dropped unless a subclass overrides this.
	 */
	protected void deliverResult(int resultCode, Bundle resultData) {

	}

	class ResultRunnable implements Runnable {
		final int resultCode;
		final Bundle resultData;

		ResultRunnable(int resultCode, Bundle resultData) {
			this.resultCode = resultCode;
			this.resultData = resultData;
		}


		@Override
		public void run() {
			deliverResult(resultCode, resultData);
		}
	}

}
