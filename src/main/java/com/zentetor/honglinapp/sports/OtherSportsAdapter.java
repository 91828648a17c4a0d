/*
 * Fills the cells of a statistics grid for a ride, basketball or climbing record, each cell a
 * value above a label. The constructor fixes the cell count from sportsModel.sportsType.
 * onBindViewHolder then picks each cell's content by position, and position 0 is the duration for
 * every type. Values come from the model's duration in seconds, its distance (divided by 1000 and
 * labelled with the kilometer string), its peisu in seconds per km, and characters 11 to 15 of
 * beginTime.
 */
package com.zentetor.honglinapp.sports;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.sports.sportsModel.SportsModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class OtherSportsAdapter extends RecyclerView.Adapter<OtherSportsAdapter.OtherViewHolder> {

    private Context mContext;
    private SportsModel sportsModel;
    private int itemCount;

    public OtherSportsAdapter(Context context, SportsModel sportsModel) {
        this.mContext = context;
        this.sportsModel = sportsModel;
        // Type 3 gets six cells: duration, calories, distance, start time, pace and speed. Type 4
        // gets duration and start time. Any other type gets three cells, which type 5 fills with
        // duration, calories and start time; other types set text only at position 0.
        if (this.sportsModel.sportsType == 3) {
            itemCount = 6;
        } else if(this.sportsModel.sportsType == 4) {
            itemCount = 2;
        } else {
            itemCount = 3;
        }
    }

    @Override
    public OtherViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // With a null parent, the layout_* attributes on the item layout's root are not applied,
        // so RecyclerView supplies default layout params for the cell.
        View view = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.other_sports_item, null);
        return new OtherViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OtherViewHolder otherViewHolder, int position) {

        // Example: duration 3725 gives h = 1, m = (3725 - 3600) / 60 = 2 and s = 5, shown as
        // "01:02:05". Hours are not capped, so %02d simply widens past 99.
        if(position == 0) {
            int h = sportsModel.duration / 3600;  // 计算剩余小时
            int m = (sportsModel.duration - h * 3600) / 60;  // 计算剩余分钟
            int s = sportsModel.duration % 60;  // 计算剩余秒
            otherViewHolder.topText.setText(String.format("%02d",h) + ":" + String.format("%02d",m) + ":" + String.format("%02d",s));
            otherViewHolder.bottomText.setText("时长");
        }
        if(sportsModel.sportsType == 3) {        //骑行
            if(position == 1) {
                // Concatenating with "" turns kll into text before it reaches setText.
                otherViewHolder.topText.setText("" + sportsModel.kll);
                otherViewHolder.bottomText.setText(mContext.getString(R.string.calorie));
            } else if (position == 2) {
                // Example: distance 1500 becomes 1.5 and is shown as "1.50"; DecimalFormat always
                // prints two decimals and rounds half up.
                DecimalFormat df=new DecimalFormat("0.00");
                df.setRoundingMode(RoundingMode.HALF_UP);
                BigDecimal b=new BigDecimal(String.valueOf(sportsModel.distance / 1000.0));
                otherViewHolder.topText.setText(df.format(b.doubleValue()));
                otherViewHolder.bottomText.setText(mContext.getString(R.string.kilometer));
            } else if (position == 3){
                // Takes characters 11 through 15 of beginTime; a beginTime shorter than 16
                // characters throws StringIndexOutOfBoundsException.
                otherViewHolder.topText.setText(sportsModel.beginTime.substring(11,16));
                otherViewHolder.bottomText.setText(mContext.getString(R.string.Start_Time));
            } else if (position == 4) {
                // With a zero distance the top text is left as it was.
                if(sportsModel.distance > 0) {
                    // peisu is already seconds per km. Example: peisu 300 is shown as 05'00".
                    int peisu = sportsModel.peisu;
                    int m = peisu / 60;
                    int s = peisu % 60;
                    otherViewHolder.topText.setText(String.format("%02d",m) + "'" + String.format("%02d", s) + "\"");
                }
                otherViewHolder.bottomText.setText(mContext.getString(R.string.Pace));
            } else if (position == 5) {
                DecimalFormat df=new DecimalFormat("0.00");
                df.setRoundingMode(RoundingMode.HALF_UP);
                // Speed is 3600 / peisu; for example, peisu 300 gives "12.00". The guard keeps a
                // zero pace out of the division, because the resulting "Infinity" string would be
                // rejected by the BigDecimal constructor.
                if (sportsModel.peisu > 0) {
                    BigDecimal b=new BigDecimal(String.valueOf(3600.0 / sportsModel.peisu));
                    otherViewHolder.topText.setText(df.format(b.doubleValue()));
                }
                otherViewHolder.bottomText.setText("时速");
            }
        } else if(sportsModel.sportsType == 4) {    //篮球
            // Only position 1 needs content here, since position 0 was bound above and the count
            // for this type is 2.
            if(position == 1) {
                otherViewHolder.topText.setText(sportsModel.beginTime.substring(11,16));
                otherViewHolder.bottomText.setText(mContext.getString(R.string.Start_Time));
            }
        } else if(sportsModel.sportsType == 5) {    //爬山
            if(position == 1) {
                otherViewHolder.topText.setText("" + sportsModel.kll);
                otherViewHolder.bottomText.setText(mContext.getString(R.string.calorie));
            } else if(position == 2) {
                otherViewHolder.topText.setText(sportsModel.beginTime.substring(11,16));
                otherViewHolder.bottomText.setText(mContext.getString(R.string.Start_Time));
            }
        }
    }

    /**
     * Returns the count fixed in the constructor; it does not follow later changes to
     * sportsModel.sportsType.
     */
    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Looks up the two TextViews once per inflated cell, so that rebinding a recycled cell does
     * not search the view tree again.
     */
    class OtherViewHolder extends RecyclerView.ViewHolder {

        TextView topText;
        TextView bottomText;

        public OtherViewHolder(View itemView) {
            super(itemView);

            topText = itemView.findViewById(R.id.top_text);
            bottomText = itemView.findViewById(R.id.bottom_text);

        }
    }

}
