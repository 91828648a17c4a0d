/*
 * Supplies a fixed row of seven ring-progress cells, each showing one value against a shared
 * maximum, with an optional text label. Callers set the label and value lists and the maximum,
 * then must refresh the RecyclerView themselves, because the setters only store what they receive.
 */
package com.zentetor.honglinapp.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.util.GradientRoundProgress;

import java.util.ArrayList;

public class YuanProAdapter extends RecyclerView.Adapter<YuanProAdapter.MyViewHolder> {

    private Context mContext;
    private ArrayList<Integer> valueArr;
    private ArrayList<String> dayStrArr = new ArrayList<>();
    private int maxValue;

    public YuanProAdapter(Context context){
        mContext = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(mContext).inflate(R.layout.yuan_pro_item, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(mView);
        int width = parent.getWidth();
        // Each cell takes a seventh of the parent's width as measured when the cell is created, so
        // seven cells fill the row.
        myViewHolder.itemView.getLayoutParams().width = width / 7;
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // All rings share maxValue; valueArr must be set with at least seven entries before
        // binding, while labels are applied only when their list is non-empty.
        holder.gradientRoundProgress.setMax(maxValue);
        holder.gradientRoundProgress.setProgress(valueArr.get(position));
        if (dayStrArr.size() > 0) {
            holder.timeText.setText(dayStrArr.get(position));
        }

    }

    @Override
    public int getItemCount() {
        // The count stays at seven whatever the sizes of the lists.
        return 7;
    }

    /**
     * Keeps the caller's lists by reference and does not notify the adapter of the change.
     */
    public void setDayStrArrAndValueArr(ArrayList<String> dayStrArr,ArrayList<Integer> valueArr){
        this.dayStrArr = dayStrArr;
        this.valueArr = valueArr;
    }

    public void setMaxValue(int maxValue){
        this.maxValue = maxValue;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        GradientRoundProgress gradientRoundProgress;
        public MyViewHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.time_text);
            gradientRoundProgress = itemView.findViewById(R.id.gra_progress);
        }
    }
}
