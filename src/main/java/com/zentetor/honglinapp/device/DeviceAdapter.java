/*
 * Shows tiles of an icon and a label from two lists matched by index, and passes the tapped
 * position to a listener. recycleTag 1 lays the tiles out in one row, splitting the parent's width
 * evenly among all items and using its full height. Any other value gives each tile a quarter of
 * the parent's width and a fixed height worked out from dp values.
 */
package com.zentetor.honglinapp.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.util.ArrayList;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.MyViewHolder> {
    private Context mContext;
    private ArrayList<String> nameArr;
    private ArrayList<Integer> imgArr;
    /**
     * 1 selects the single-row sizing in onCreateViewHolder; any other value selects the
     * four-across sizing.
     */
    private int recycleTag;

    private OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public DeviceAdapter(Context mContext, ArrayList<String> nameArr, ArrayList<Integer> imgArr, int recycleTag) {
        this.mContext = mContext;
        this.nameArr = nameArr;
        this.imgArr = imgArr;
        this.recycleTag=recycleTag;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(mContext).inflate(R.layout.device_item, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(mView);
        int myViewHolderWidth = parent.getMeasuredWidth();
        int myViewHolderHeight = parent.getMeasuredHeight();

        ViewGroup.LayoutParams layoutParams = myViewHolder.itemView.getLayoutParams();
        if (recycleTag==1){
            // For example, a parent 1080 px wide with 3 names gives tiles 360 px wide, and integer
            // division drops any remainder. With no names getItemCount is 0, so no holder is
            // created and this division does not run.
            layoutParams.width = myViewHolderWidth / nameArr.size();
            layoutParams.height = myViewHolderHeight;
        }else{
            layoutParams.width = myViewHolderWidth / 4;
            // The height is the 20dp value subtracted from the 240dp value, both converted by
            // dp2px, then divided by 3.
            layoutParams.height = (UniversalMethod.dp2px(mContext,240)-UniversalMethod.dp2px(mContext,20)) / 3;
        }

        return myViewHolder;
    }

    //    Item中数据
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.textView.setText(nameArr.get(position));
        // imgArr is read at the same position, so it needs at least as many entries as nameArr.
        holder.imageView.setImageResource(imgArr.get(position));
//        Item点击事件
        if (mOnItemClickLitener!=null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position passed on is the one captured when the row was bound.
                    mOnItemClickLitener.onItemClick(v,position);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return nameArr.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView imageView;
        public MyViewHolder(View itemView) {
            super(itemView);
            textView =itemView.findViewById(R.id.item_name);
            imageView=itemView.findViewById(R.id.item_image);
        }
    }

    public   interface OnItemClickLitener{
        void onItemClick(View view, int position);
    }
}
