/*
 * Holds one clock setting (hour, minute, on/off text and a weekday array) and carries it across
 * Android Parcel boundaries. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them, because a Parcel stores values without names.
 */
package com.zentetor.honglinapp.device.deviceModel;

import android.os.Parcel;
import android.os.Parcelable;

public class ClockModel implements Parcelable {
	
	public String clock_id;
	
	public String user_id = "12";
	
	/** 小时 */
	public int h;
	
	/** 分钟 */
	public int m;
	
	/** 开关 */
	public String switch_on;

	/** 星期多选 */
	public int[] week_arr;
	
	public ClockModel() {}
	
	/**
	 * Reads the six values in the same order writeToParcel wrote them; reordering either side
	 * shifts every later field.
	 */
	public ClockModel(Parcel in) {
		clock_id = in.readString();
		user_id = in.readString();
		h = in.readInt();
		m = in.readInt();
		switch_on = in.readString();
		week_arr = in.createIntArray();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(clock_id);
		dest.writeString(user_id);
		dest.writeInt(h);
		dest.writeInt(m);
		dest.writeString(switch_on);
		dest.writeIntArray(week_arr);
	}
	
	public static final Creator<ClockModel> CREATOR = new Creator<ClockModel>() {

		@Override
		public ClockModel createFromParcel(Parcel source) {
			return new ClockModel(source);
		}

		@Override
		public ClockModel[] newArray(int size) {
			return new ClockModel[size];
		}
	};

}
