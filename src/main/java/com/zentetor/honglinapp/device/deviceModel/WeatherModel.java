/*
 * Holds one weather snapshot (temperatures, air values, pressure, sunrise and sunset) stamped with
 * a date and time, and passes it through an Android Parcel as fourteen ints.
 */
package com.zentetor.honglinapp.device.deviceModel;

import android.os.Parcel;
import android.os.Parcelable;

public class WeatherModel implements Parcelable {

	public int sunrise = 0;
	
	public int sunset = 0;
	
	public int weather_id = 0;
	
	/** 最高温 */
	public int mWenDuMax = 0;
	
	/** 最低温 */
	public int mWenDuMin = 0;
	
	/** 当前温度 */
	public int mWenDuCurrent = 0;
	
	/** 空气质量 */
	public int mKongQiZhiLiang = 0;
	
	/** 空气指数 */
	public int mKongQiZhiShu = 0;
	
	/** 压强值 */
	public int mYaQiang = 0;
	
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
	 * Every field starts at zero, so an unset snapshot reads as zero rather than missing.
	 */
	public WeatherModel() {}
	
	/**
	 * Reads the time and date first (h, m, year, month, day), then the weather values, matching
	 * writeToParcel one int at a time; one swap would give each later field its neighbour's value.
	 */
	public WeatherModel(Parcel in) {
		h = in.readInt();
		m = in.readInt();
		year = in.readInt();
		month = in.readInt();
		day = in.readInt();
		sunrise = in.readInt();
		sunset = in.readInt();
		weather_id = in.readInt();
		mWenDuMax = in.readInt();
		mWenDuMin = in.readInt();
		mWenDuCurrent = in.readInt();
		mKongQiZhiLiang = in.readInt();
		mKongQiZhiShu = in.readInt();
		mYaQiang = in.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the ints with no tag or length, so a new field must go at the same position here and
	 * in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(h);
		dest.writeInt(m);
		dest.writeInt(year);
		dest.writeInt(month);
		dest.writeInt(day);
		dest.writeInt(sunrise);
		dest.writeInt(sunset);
		dest.writeInt(weather_id);
		dest.writeInt(mWenDuMax);
		dest.writeInt(mWenDuMin);
		dest.writeInt(mWenDuCurrent);
		dest.writeInt(mKongQiZhiLiang);
		dest.writeInt(mKongQiZhiShu);
		dest.writeInt(mYaQiang);
	}
	
	public static final Creator<WeatherModel> CREATOR = new Creator<WeatherModel>() {

		@Override
		public WeatherModel createFromParcel(Parcel source) {
			return new WeatherModel(source);
		}

		@Override
		public WeatherModel[] newArray(int size) {
			return new WeatherModel[size];
		}
	};
}
