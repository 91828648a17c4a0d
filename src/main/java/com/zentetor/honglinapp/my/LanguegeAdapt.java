/*
 * Lists language name strings in a RecyclerView, drawing each row with rounded, clipped corners
 * and giving the row at selIndex a different text colour. The caller owns the list, the selection
 * index and the click listener, and the adapter reads them only when rows are bound.
 */
package com.zentetor.honglinapp.my;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.util.ArrayList;

public class LanguegeAdapt extends RecyclerView.Adapter<LanguegeAdapt.LanguegeHold>{
  public  interface  OnItemClickLitener {
        void onItemClick(View view, int position);
}
    private OnItemClickLitener mOnItemClickLitener;
    private Context mContext;
    private ArrayList<String> itemArr;
    /**
     * -1 matches no position, so no row is highlighted at first; the adapter does not rebind by
     * itself when this changes, so the caller must trigger a refresh for the colour to update.
     */
    public int selIndex = -1;


    public LanguegeAdapt(Context context, ArrayList<String> arrayList) {

        mContext = context;
        // The list is kept by reference, not copied, so caller edits appear after a rebind, and a
        // null list makes getItemCount throw.
        itemArr = arrayList;
    }

    public void setOnItemClickLitener(OnItemClickLitener onItemClickLitener) {
        mOnItemClickLitener = onItemClickLitener;
    }

    @Override
    public LanguegeHold onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.languege_item,null);
        itemView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is rebuilt from the view's current width and height, with a corner
                // radius from UniversalMethod.dp2px(mContext, 5).
                outline.setRoundRect(0,0,view.getWidth(),view.getHeight(), UniversalMethod.dp2px(mContext,5));
            }
        });
        // Without clipping, the rounded outline would only shape shadows and not the drawn
        // content.
        itemView.setClipToOutline(true);
        return new LanguegeHold(itemView);
    }

    @Override
    public void onBindViewHolder(LanguegeHold holder, final int position) {
        holder.textView.setText(itemArr.get(position));

        // With selIndex 2, only the third row gets the selected colour; every other bound row gets
        // the default one.
        if (selIndex == position)
            holder.textView.setTextColor(Color.parseColor("#ff4c00"));
        else
            holder.textView.setTextColor(Color.parseColor("#787878"));


        // The listener is attached only if it was set before this row was bound; rows bound
        // earlier get no click handling until they are bound again.
        if (mOnItemClickLitener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position captured when this row was bound.
                    mOnItemClickLitener.onItemClick(v,position);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return itemArr.size();
    }
    /**
     * Every row reports id 0, whatever its position.
     */
    public long getItemId(int position) {
        return 0;
    }

    class LanguegeHold extends RecyclerView.ViewHolder{
        TextView textView;
        public LanguegeHold(View itemView) {
            super(itemView);
            // Caches the row's text view once so onBindViewHolder does not search for it on every
            // bind.
            textView = itemView.findViewById(R.id.item_text);
        }
    }
}
