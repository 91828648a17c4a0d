/*
 * Supplies the horizontal tab strip of sport titles on the sports screen. Each tab takes an equal
 * share of the parent's width, and only the tab at selIndex is drawn with an underline and
 * full-white text. A click stores the new index and passes it to the registered listener, which is
 * expected to call notifyDataSetChanged so the highlight is redrawn.
 */
package com.zentetor.honglinapp.sports;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.honglinapp.R;

import java.util.ArrayList;

public class SportsHeadAdapter extends RecyclerView.Adapter<SportsHeadAdapter.MyViewHolder> {
    private ArrayList<String> titleArr;
    private Context mContext;
    /**
     * Index of the highlighted tab, starting at the first; it changes only through a click.
     */
    private int selIndex = 0;

    public SportsHeadAdapter(Context context, ArrayList<String>dataArr){
        mContext = context;
        titleArr = dataArr;
    }

    //创建监听事件
    public interface OnItemClickLitener
    {
        void onItemClick(View view, int position);
    }

    private OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener)
    {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.sports_head_item, parent, false);
        MyViewHolder viewHolder = new MyViewHolder(view);
        // Divides the parent's measured width evenly, so with two titles and a parent 1080 px wide
        // each tab is 540 px.
        int layoutWidth = parent.getMeasuredWidth() / titleArr.size();
        viewHolder.itemView.getLayoutParams().width = layoutWidth;

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.titleText.setText(titleArr.get(position));
        if (selIndex == position){
            holder.line.setVisibility(View.VISIBLE);
            holder.titleText.setTextColor(Color.parseColor("#ffffff"));
        }else{
            holder.line.setVisibility(View.GONE);
            // Unselected titles use white at about half alpha (0x80).
            holder.titleText.setTextColor(Color.parseColor("#80ffffff"));
        }

        // Without a listener registered before binding, tabs get no click handler and the
        // selection cannot change.
        if (mOnItemClickLitener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is stored before the callback, so a notifyDataSetChanged inside
                    // the callback rebinds with the new highlight.
                    selIndex = position;
                    mOnItemClickLitener.onItemClick(v, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return titleArr.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder{
        TextView titleText;
        View line;
        public MyViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.item_text);
            line = itemView.findViewById(R.id.bottom_line);
        }
    }
}
