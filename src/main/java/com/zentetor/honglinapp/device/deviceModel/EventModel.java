/*
 * Holds one dated event (text, hour, minute, year, month, day) with its IDs, and flattens it into
 * an Android Parcel and back.
 */
package com.zentetor.honglinapp.device.deviceModel;

import android.os.Parcel;
import android.os.Parcelable;

public class EventModel implements Parcelable {

	/** 事件ID */
	public int event_id;
	
	/** 用户ID */
	public String user_id = "12";
	
	/** 事件 */
	public String event = "";
	
	/** 时 */
	public int h;
	
	/** 分 */
	public int m;
	
	/** 年 */
	public int year;
	
	/** 月 */
	public int month;
	
	/** 日 */
	public int day;

	/**
	 * Leaves user_id at its "12" default and event at an empty string rather than null.
	 */
	public EventModel() {}
	
	/**
	 * Read order is user_id, event, event_id, then the five time fields, not the field declaration
	 * order; it must match writeToParcel exactly.
	 */
	public EventModel(Parcel in) {
		user_id = in.readString();
		event = in.readString();
		event_id = in.readInt();
		h = in.readInt();
		m = in.readInt();
		year = in.readInt();
		month = in.readInt();
		day = in.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(user_id);
		dest.writeString(event);
		dest.writeInt(event_id);
		dest.writeInt(h);
		dest.writeInt(m);
		dest.writeInt(year);
		dest.writeInt(month);
		dest.writeInt(day);
	}
	
	public static final Creator<EventModel> CREATOR = new Creator<EventModel>() {

		@Override
		public EventModel createFromParcel(Parcel source) {
			return new EventModel(source);
		}

		@Override
		public EventModel[] newArray(int size) {
			return new EventModel[size];
		}
	};
}
