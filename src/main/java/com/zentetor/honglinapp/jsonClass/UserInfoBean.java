/*
 * Carries a user-profile envelope of status, code, msg and result that can be passed between
 * Android components as a Parcel. The three classes nest: UserInfoBean holds a Result, which holds
 * a UserInfo. Each writeToParcel hands the next level to writeParcelable, and each protected
 * constructor reads it back with readParcelable and that class's loader. Here, instances are built
 * only from a Parcel, through the public static CREATOR fields that the Parcelable contract
 * requires by that exact name. Reads and writes are positional, so every constructor must consume
 * values in exactly the order its writeToParcel produced them.
 */
package com.zentetor.honglinapp.jsonClass;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfoBean  implements Parcelable {

    public int status;
    public int code;
    public String msg;
    public Result result;

    /**
     * Reads the int, int, string, parcelable sequence that writeToParcel writes; Result's own
     * class loader is passed so the nested type can be resolved when unparcelling.
     */
    protected UserInfoBean(Parcel in) {
        status = in.readInt();
        code = in.readInt();
        msg = in.readString();
        result = in.readParcelable(Result.class.getClassLoader());
    }

    /**
     * Returns 0 because none of these classes flag special contents such as file descriptors; the
     * same holds for Result and UserInfo.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Passes the caller's flags through to the nested Result so the whole tree is written with the
     * same flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeInt(code);
        dest.writeString(msg);
        dest.writeParcelable(result, flags);
    }

    /**
     * newArray returns an array of nulls of the requested size, which the platform fills when
     * unparcelling arrays of this type.
     */
    public static final Creator<UserInfoBean> CREATOR = new Creator<UserInfoBean>() {
        @Override
        public UserInfoBean createFromParcel(Parcel in) {
            return new UserInfoBean(in);
        }

        @Override
        public UserInfoBean[] newArray(int size) {
            return new UserInfoBean[size];
        }
    };

    /**
     * Static nested so it can declare its own static CREATOR and be rebuilt without an outer
     * UserInfoBean.
     */
    public static class Result implements Parcelable {
        public UserInfo userinfo;

        /**
         * A single nested parcelable is read with UserInfo's class loader, matching the single
         * writeParcelable in writeToParcel.
         */
        protected Result(Parcel in) {
            userinfo = in.readParcelable(UserInfo.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(userinfo, flags);
        }

        public static final Creator<Result> CREATOR = new Creator<Result>() {
            @Override
            public Result createFromParcel(Parcel in) {
                return new Result(in);
            }

            @Override
            public Result[] newArray(int size) {
                return new Result[size];
            }
        };
    }

    /**
     * The user's profile fields, and several switch and option values are Strings rather than
     * booleans, so readers compare text. Only sex, status, shank_level, screen_light_duration and
     * the four *_plan fields are ints.
     */
    public static class UserInfo implements Parcelable{
        public String user_id;
        public String username;
        public String nickname;
        public String qq;
        public String weixin;
        public String email;
        public String phone;
        public int sex;
        public String birthday;

        public String height_british;
        public String weight_british;
        public int shank_level;
        public String skin_color;

        public String address;
        public int status;
        public String head_pic;
        public String mac;
        public String nation;
        public String area_code;
        public String stride;
        public String height;

        public int steps_plan;
        public int calorie_plan;
        public int distance_plan;
        public int sleep_plan;

        public String calorie_switch_on;
        public String distance_switch_on;
        public String sleep_switch_on;

        public int screen_light_duration;
        public String is_call_mute;
        public String show_contacts_info;
        public String show_stranger_call;
        public String bt_camere_switch;
        public String is_right_hand;

        public String has_AMPM;
        public String unit;
        public String temp_unit;
        public String device_code;
        public String device_name;


        /**
         * The read order differs from the declaration order: address comes before height_british,
         * shank_level after the switch strings, and skin_color near the end. It does match
         * writeToParcel line by line. A new field must be read and written at the same position in
         * both. For example, if a new string were written after device_name but read before it,
         * the new field would receive device_name's text and device_name would read past the data.
         */
        protected UserInfo(Parcel in) {
            user_id = in.readString();
            username = in.readString();
            nickname = in.readString();
            qq = in.readString();
            weixin = in.readString();
            email = in.readString();
            phone = in.readString();
            // sex is read with readInt between two readString calls; changing its type means
            // changing the matching write at the same slot.
            sex = in.readInt();
            birthday = in.readString();
            address = in.readString();
            status = in.readInt();
            head_pic = in.readString();
            mac = in.readString();
            nation = in.readString();
            area_code = in.readString();
            stride = in.readString();
            height = in.readString();

            height_british = in.readString();
            weight_british = in.readString();

            // Reads the four int plan targets, then the three switch strings, in the same order as
            // the block in writeToParcel.
            steps_plan = in.readInt();
            calorie_plan = in.readInt();
            distance_plan = in.readInt();
            sleep_plan = in.readInt();
            calorie_switch_on = in.readString();
            distance_switch_on = in.readString();
            sleep_switch_on = in.readString();

            // shank_level and screen_light_duration are the two ints read here, followed by five
            // option strings.
            shank_level = in.readInt();
            screen_light_duration = in.readInt();
            is_call_mute = in.readString();
            show_contacts_info = in.readString();
            show_stranger_call = in.readString();
            bt_camere_switch = in.readString();
            is_right_hand = in.readString();

            skin_color = in.readString();

            has_AMPM = in.readString();
            unit = in.readString();
            temp_unit = in.readString();
            device_code = in.readString();
            device_name = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(user_id);
            dest.writeString(username);
            dest.writeString(nickname);
            dest.writeString(qq);
            dest.writeString(weixin);
            dest.writeString(email);
            dest.writeString(phone);
            dest.writeInt(sex);
            dest.writeString(birthday);
            dest.writeString(address);
            dest.writeInt(status);
            dest.writeString(head_pic);
            dest.writeString(mac);
            dest.writeString(nation);
            dest.writeString(area_code);
            dest.writeString(stride);
            dest.writeString(height);

            dest.writeString(height_british);
            dest.writeString(weight_british);

            dest.writeInt(steps_plan);
            dest.writeInt(calorie_plan);
            dest.writeInt(distance_plan);
            dest.writeInt(sleep_plan);
            dest.writeString(calorie_switch_on);
            dest.writeString(distance_switch_on);
            dest.writeString(sleep_switch_on);

            dest.writeInt(shank_level);
            dest.writeInt(screen_light_duration);
            dest.writeString(is_call_mute);
            dest.writeString(show_contacts_info);
            dest.writeString(show_stranger_call);
            dest.writeString(bt_camere_switch);
            dest.writeString(is_right_hand);

            dest.writeString(skin_color);

            dest.writeString(has_AMPM);
            dest.writeString(unit);
            dest.writeString(temp_unit);
            dest.writeString(device_code);
            dest.writeString(device_name);
        }

        /**
         * Public static CREATOR used by readParcelable above to rebuild each UserInfo from its
         * slot in the parcel.
         */
        public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
            @Override
            public UserInfo createFromParcel(Parcel in) {
                return new UserInfo(in);
            }

            @Override
            public UserInfo[] newArray(int size) {
                return new UserInfo[size];
            }
        };

        public Object[] notifyArr;
    }
}
