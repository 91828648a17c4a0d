/*
 * Parcelable form of a workout. writeToParcel writes the eight scalar fields, then the two track
 * lists, and the Parcel constructor reads them back in exactly that order. A field added to one
 * must be added at the same place in the other. CREATOR is what Bundle.getParcelable uses to
 * rebuild the object.
 */
package com.zentetor.honglinapp.sports.sportsModel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One workout: dayTime "yyyy-MM-dd", beginTime (dayTime, a space, then the start time as
 * H:mm:ss), duration in seconds, sportsType, step, kll (kcal), distance (m), peisu (pace, s/km),
 * and the track as longitude and latitude lists in degrees x 100. Passed between screens as the
 * Parcelable "model".
 */
public class SportsModel implements Parcelable {
    public String dayTime;
    public String beginTime;
    public int duration;
    public int sportsType;
    public int step;
    public int kll;
    public int distance;
    public int peisu;
    /**
     * Initialised here so the Parcel constructor can readList into them, and so a new model starts
     * with empty tracks rather than null.
     */
    public ArrayList<Integer> lngArr = new ArrayList<>();
    public ArrayList<Integer> latArr = new ArrayList<>();

    public SportsModel() {
    }

    protected SportsModel(Parcel in) {
        dayTime = in.readString();
        beginTime = in.readString();
        duration = in.readInt();
        sportsType = in.readInt();
        step = in.readInt();
        kll = in.readInt();
        distance = in.readInt();
        peisu = in.readInt();
        // readList appends into the existing list, using Integer's class loader to rebuild the
        // boxed values.
        in.readList(lngArr, Integer.class.getClassLoader());
        in.readList(latArr, Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dayTime);
        dest.writeString(beginTime);
        dest.writeInt(duration);
        dest.writeInt(sportsType);
        dest.writeInt(step);
        dest.writeInt(kll);
        dest.writeInt(distance);
        dest.writeInt(peisu);
        dest.writeList(lngArr);
        dest.writeList(latArr);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Creator<SportsModel> CREATOR = new Creator<SportsModel>() {
        @Override
        public SportsModel createFromParcel(Parcel in) {
            return new SportsModel(in);
        }

        @Override
        public SportsModel[] newArray(int size) {
            return new SportsModel[size];
        }
    };
}
