/*
 * Feeds a RecyclerView from a shared list of ClockModel alarms. onCreateViewHolder inflates
 * clock_item, and onBindViewHolder fills the time and repeat text and sets three fresh listeners
 * on each row. Every user action goes to the single OnItemClickLitener as an adapter position
 * only. Any change to the alarm is therefore made by the listener's owner, not here.
 */
package com.zentetor.honglinapp.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.device.deviceModel.ClockModel;

import java.util.ArrayList;

/**
 * Alarm rows: time, repeat days, an on/off switch and a delete view revealed by sliding.
 */
public class ClockAdapter extends RecyclerView.Adapter<ClockAdapter.MyViewHolder> {
    private Context mContext;
    /**
     * Optional: every callback checks it for null, so taps and toggles are dropped until it is
     * set.
     */
    private OnItemClickLitener mOnItemClickLitener;
    private ArrayList<ClockModel> dataArr;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public ClockAdapter(Context context, ArrayList<ClockModel> dataArr) {
        this.mContext = context;
        // Kept by reference, so the caller's changes show after a notify call.
        this.dataArr = dataArr;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.clock_item, parent, false);
        return new MyViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, final int position) {
        ClockModel model = dataArr.get(position);
        // Hours and minutes are zero-padded to two digits, e.g. h=7, m=5 gives "07:05".
        myViewHolder.timeText.setText(String.format("%02d", model.h) + ":" + String.format("%02d", model.m));
        myViewHolder.repeatText.setText(weekText(model.week_arr));

        // The listener is removed while the recycled switch is set, so only a user's toggle is
        // reported.
        myViewHolder.mySwitch.setOnCheckedChangeListener(null);
        // Only the exact string "YES" turns the switch on; null or any other value leaves it off.
        myViewHolder.mySwitch.setChecked("YES".equals(model.switch_on));
        myViewHolder.mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mOnItemClickLitener != null) {
                    mOnItemClickLitener.switchIsChanged(isChecked, position);
                }
            }
        });
        myViewHolder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickLitener != null) {
                    mOnItemClickLitener.onItemClick(view, position);
                }
            }
        });
        // Taps on the slide-revealed delete view go only to onItemDelect, never to onItemClick.
        myViewHolder.delectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickLitener != null) {
                    mOnItemClickLitener.onItemDelect(view, position);
                }
            }
        });
    }

    /**
     * The same label ClockAddFragment shows: the selected days Monday to Sunday, "每天" for all
     * seven, "turned off" for none.
     */
    private String weekText(int[] weekArr) {
        if (weekArr == null || weekArr.length == 0) {
            return mContext.getString(R.string.turned_off);
        }
        // Index 0 is Monday through index 6 Sunday, and each name carries a leading space, e.g.
        // [1,0,1,0,0,0,0] gives " 周一 周三".
        String[] names = {" 周一", " 周二", " 周三", " 周四", " 周五", " 周六", " 周日"};
        String selWeek = "";
        int count = 0;
        // Only a value of exactly 1 selects a day, and entries past index 6 are ignored, so a
        // longer array never indexes past names.
        for (int j = 0; j < weekArr.length && j < 7; j++) {
            if (weekArr[j] == 1) {
                selWeek = selWeek + names[j];
                count++;
            }
        }
        // All seven days collapse to the single word. A non-empty array with no 1 in it returns
        // the empty string.
        if (count == 7) {
            selWeek = "每天";
        }
        return selWeek;
    }

    @Override
    public int getItemCount() {
        return dataArr.size();
    }

    /**
     * onItemDelect fires for the delete view, switchIsChanged for the switch, onItemClick for the
     * rest of the row.
     */
    public interface OnItemClickLitener {
        void onItemClick(View view, int position);

        void onItemDelect(View view, int position);

        void switchIsChanged(boolean isChecked, int position);
    }

    /**
     * Looks up the clock_item child views once per inflated row, so rebinding a recycled row needs
     * no findViewById calls.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout contentView;
        TextView timeText;
        TextView repeatText;
        Switch mySwitch;
        TextView delectView;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.contentView);
            timeText = itemView.findViewById(R.id.clock_time);
            repeatText = itemView.findViewById(R.id.clock_repeat);
            mySwitch = itemView.findViewById(R.id.clock_switch);
            delectView = itemView.findViewById(R.id.txt_delete);
        }
    }
}
