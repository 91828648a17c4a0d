/*
 * Binds a list of EventModel entries to event_item rows, showing each entry's time as two-digit
 * hours and minutes, its date with 年/月/日 markers and its event text. Taps on a row's content view
 * or on its delete view are passed, with the row's position, to the single OnItemClickLitener
 * registered through the setter.
 */
package com.zentetor.honglinapp.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.device.deviceModel.EventModel;

import java.util.ArrayList;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.MyViewHolder> {
    private Context mContext;
    private OnItemClickLitener mOnItemClickLitener;
    private ArrayList<EventModel> dataArr;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    /**
     * The list is held, not copied, so after changing it the owner must notify the adapter for the
     * rows to update.
     */
    public EventAdapter(Context context,ArrayList<EventModel> dataArr) {
        this.mContext = context;
        this.dataArr = dataArr;
    }
    @NonNull
    @Override
    public EventAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //创建ViewHolder，返回每一项的布局
        View rootView= LayoutInflater.from(mContext).inflate(R.layout.event_item, parent, false);

        return new MyViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull EventAdapter.MyViewHolder myViewHolder, final int position) {
        EventModel model = dataArr.get(position);
        // Hours and minutes are zero-padded: h 7 and m 5 show as 07:05.
        myViewHolder.timeText.setText(String.format("%02d",model.h) + ":" + String.format("%02d",model.m));
        // Month and day are padded the same way, so 3 shows as 03; the year is printed as it is.
        myViewHolder.dayText.setText(model.year + "年" + String.format("%02d",model.month) + "月" + String.format("%02d",model.day) + "日");
        myViewHolder.eventDetailText.setText(model.event);

        // Click handlers are attached only if a listener was set before this row was bound; rows
        // bound earlier get none until they are bound again.
        if(mOnItemClickLitener!=null){
            myViewHolder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is captured at bind time, not re-read at click time.
                    mOnItemClickLitener.onItemClick(view, position);
                }
            });
            myViewHolder.delectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickLitener.onItemDelect(view, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return dataArr.size();
    }

    /**
     * onItemDelect fires from the delete view, onItemClick from the rest of the row's content
     * view.
     */
    public interface OnItemClickLitener
    {
        void onItemClick(View view, int position);

        void onItemDelect(View view,int position);
    }

    /**
     * 必须自定义类MyViewHolder，继承RecyclerView.ViewHolder，成为ViewHolder，为布局控件赋值
     */
    class MyViewHolder extends RecyclerView.ViewHolder{
        RelativeLayout contentView;
        TextView timeText;
        TextView dayText;
        TextView eventDetailText;
        TextView delectView;
        //必须继承 然后指定View对象id是多少 需要填入相应的id，按照自己的数据类型填写对应的Widget
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.contentView);
            timeText = itemView.findViewById(R.id.event_time);
            dayText = itemView.findViewById(R.id.event_day);
            eventDetailText = itemView.findViewById(R.id.event_detail);
            delectView = itemView.findViewById(R.id.txt_delete);
        }
    }


}
