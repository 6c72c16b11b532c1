/*
 * Holds one incoming call as a phone number and a call time in milliseconds, and makes it
 * Parcelable so P2PService can hand its recent-call list to clients in another process.
 * writeToParcel writes the number and then the time, and CREATOR reads them back in that same
 * order, so the two orders must change together.
 */
package com.brinotro.diandian.logic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 来电呼叫记录
 */
public final class CallRecord implements Parcelable {

	/**
	 * 创建来电呼叫记录对象
	 * @param number 电话号码
	 * @param time 呼叫时间（毫秒数）
	 */
	public CallRecord(String number, long time) {
		this.number = number;
		this.time = time;
	}

	/**
	 * @see Parcelable#describeContents()
	 */
	@Override
	public final int describeContents() {
		return 0;
	}

	/**
	 * @see Parcelable#writeToParcel(Parcel,int)
	 */
	@Override
	public final void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(number);
		parcel.writeLong(time);
	}
	
	/**
	 * 电话号码
	 */
	public String number;
	
	/**
	 * 呼叫时间，毫秒数
	 */
	public long time;

	/**
	 * Parcel readers such as createTypedArrayList use this to rebuild each record through the
	 * constructor.
	 */
	public static final Parcelable.Creator<CallRecord> CREATOR = new Parcelable.Creator() {
		/**
		 * @see Parcelable.Creator#createFromParcel(Parcel)
		 */
		@Override
		public final Object createFromParcel(Parcel parcel) {
			String number = parcel.readString();
			long time = parcel.readLong();
			return new CallRecord(number, time);
		}
		/**
		 * @see Parcelable.Creator#newArray(int)
		 */
		@Override
		public final Object[] newArray(int size) {
			return new CallRecord[size];
		}
	};

}
