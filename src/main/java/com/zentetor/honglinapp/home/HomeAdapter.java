/*
 * Feeds a RecyclerView of health summary cards: heart rate, blood pressure and blood oxygen always
 * fill positions 0 to 2, and a sports record card is added at position 3 once a SportsModel is
 * supplied. The setters store the latest readings and call notifyDataSetChanged, so
 * onBindViewHolder rebuilds each card from these fields on the next layout pass. A registered item
 * listener receives card clicks with their position.
 */
package com.zentetor.honglinapp.home;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.sports.sportsModel.SportsModel;
import com.zentetor.honglinapp.util.UniversalMethod;

public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.HomeViewHolder> {

    private Context mContext;
    /**
     * Readings start at 0 and are shown as 0 until their setter is called.
     */
    private int xinlvValue;
    private int lowXueyaValue;
    private int highXueyaValue;
    private int xueyangValue;
    private String nowDay;
    private SportsModel sportsModel;
    /**
     * 3 without sports data and 4 with it; only setSportsModel changes it.
     */
    private int itemCount=3;

    public HomeAdapter(Context context,String nowDay) {
        mContext=context;
        this.nowDay=nowDay;
    }
    class HomeViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView dayText;
        ImageView imageView;
        TextView valueText;
        TextView unitText;
        CardView cardView;
        RelativeLayout sportsView;
        ImageView sportsImg;
        TextView sportsType;
        public HomeViewHolder(View view) {
            super(view);
            nameText=view.findViewById(R.id.item_title);
            dayText=view.findViewById(R.id.time);
            imageView=view.findViewById(R.id.item_img);
            valueText=view.findViewById(R.id.item_value);
            unitText=view.findViewById(R.id.item_unit);
            cardView=view.findViewById(R.id.home_card);
            sportsView=view.findViewById(R.id.sports_view);
            sportsImg=view.findViewById(R.id.sports_img);
            sportsType=view.findViewById(R.id.sports_text);

        }
    }

    @Override
    public HomeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.home_item,null);
        return new HomeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HomeViewHolder holder, final int position) {
        // Every card shows nowDay, its icon and the white card, except the sports card, which
        // replaces them with its own start time, sport icon and green card.
        holder.dayText.setText(nowDay);
        holder.imageView.setVisibility(View.VISIBLE);
        holder.cardView.setCardBackgroundColor(Color.WHITE);
        // Recycled holders keep whatever a previous binding set, so each branch sets every text
        // and the visibility of sportsView again.
        if(position==0) {
            holder.nameText.setText(mContext.getString(R.string.heart_rate));
            holder.imageView.setImageResource(R.mipmap.xinlv);
            holder.valueText.setText(xinlvValue+"");
            holder.unitText.setText("BPM");
            holder.sportsView.setVisibility(View.GONE);
        }else if(position==1){
            holder.nameText.setText(mContext.getString(R.string.blood_pressure));
            holder.imageView.setImageResource(R.mipmap.xueya);
            // The high value is printed first, so high 120 and low 80 give "120/80".
            holder.valueText.setText(highXueyaValue+"/"+lowXueyaValue);
            holder.unitText.setText("mmHG");
            holder.sportsView.setVisibility(View.GONE);
        }else if(position==2){
            holder.nameText.setText(mContext.getString(R.string.blood_oxygen));
            holder.imageView.setImageResource(R.mipmap.xueyang);
            holder.valueText.setText(xueyangValue+"");
            holder.unitText.setText("%");
            holder.sportsView.setVisibility(View.GONE);
        }else if(position==3){
            // Keeps characters 5 to 15 of beginTime, 11 in all, and swaps dashes for slashes; a
            // beginTime shorter than 16 characters makes substring throw
            // StringIndexOutOfBoundsException.
            String showTime=sportsModel.beginTime.substring(5,16);
            holder.dayText.setText(showTime.replace("-","/"));
            holder.nameText.setText(mContext.getString(R.string.sport_record));
            holder.unitText.setText("kcal");
            holder.valueText.setText(sportsModel.kll+"");
            holder.imageView.setVisibility(View.GONE);
            holder.sportsView.setVisibility(View.VISIBLE);
            holder.cardView.setCardBackgroundColor(Color.parseColor("#1000B845"));
            // Types 1 to 5 choose walk, run, ride, basketball or mountain climbing; any other
            // value leaves the icon and label from the holder's previous binding.
            if(sportsModel.sportsType==1){
                holder.sportsImg.setImageResource(R.mipmap.buxing);
                holder.sportsType.setText(mContext.getString(R.string.walk));
            }else if(sportsModel.sportsType==2){
                holder.sportsImg.setImageResource(R.mipmap.paobu);
                holder.sportsType.setText(mContext.getString(R.string.run));
            }else if(sportsModel.sportsType==3){
                holder.sportsImg.setImageResource(R.mipmap.qixing);
                holder.sportsType.setText(mContext.getString(R.string.ride));
            }else if(sportsModel.sportsType==4){
                holder.sportsImg.setImageResource(R.mipmap.lanqiu);
                holder.sportsType.setText(mContext.getString(R.string.basketball));
            }else if(sportsModel.sportsType==5){
                holder.sportsImg.setImageResource(R.mipmap.pashan);
                holder.sportsType.setText(mContext.getString(R.string.mountain_climbing));
            }
        }

        // The listener is attached only if one was registered before this card was bound; a
        // listener registered later reaches only cards bound afterwards, for example after a
        // setter calls notifyDataSetChanged.
        if (mOnItemClickLitener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks for which UniversalMethod.isFastClick() returns true are dropped
                    // without notifying the listener.
                    if (UniversalMethod.isFastClick()) {
                        return;
                    }
                    // position is the value captured when the card was bound, not re-read from the
                    // holder.
                    mOnItemClickLitener.onItemClick(view, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    public void setXinlvValue(int xinlvValue) {
        this.xinlvValue = xinlvValue;
        notifyDataSetChanged();
    }

    /**
     * Both values are stored before the single refresh, so the pressure card is redrawn with a
     * matching pair.
     */
    public void setXueyaValue(int highXueyaValue,int lowXueyaValue) {
        this.highXueyaValue = highXueyaValue;
        this.lowXueyaValue = lowXueyaValue;
        notifyDataSetChanged();
    }

    public void setXueyangValue(int xueyangValue) {
        this.xueyangValue = xueyangValue;
        notifyDataSetChanged();
    }

    /**
     * A null model hides the sports card by dropping the count to 3, but the field still holds the
     * previous model.
     */
    public void setSportsModel(SportsModel sportsModel) {
        if(sportsModel!=null){
            itemCount=4;
            this.sportsModel = sportsModel;
        }else{
            itemCount=3;
        }
        notifyDataSetChanged();
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }
    private OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }
}
