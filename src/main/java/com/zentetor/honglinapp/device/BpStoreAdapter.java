/*
 * Fills a RecyclerView of watch-face entries: each row loads the model's preview image with Glide,
 * using a placeholder, and shows its title and install status. A row counts as installed when the
 * "Bp" string saved in the "login" preferences (default "0") equals the model's pointer_number.
 * Installed rows get a disabled, translucent button and no click handler; other rows report clicks
 * through OnItemClickLitener. setModelList swaps in the list that getItemCount and
 * onBindViewHolder read.
 */
package com.zentetor.honglinapp.device;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.jsonClass.BiaopanJsonBean;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.util.ArrayList;
import java.util.List;

public class BpStoreAdapter extends RecyclerView.Adapter<BpStoreAdapter.BiaopanHolder> {

    private  Context mContext;
    private List<BiaopanJsonBean.BiaopanModel> modelList = new ArrayList<>();
    private String anZhuangStr;

    public BpStoreAdapter(Context mContext) {
        this.mContext = mContext;
    }

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener)
    {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }
    private OnItemClickLitener mOnItemClickLitener;
    public interface OnItemClickLitener
    {
        void onItemClick(View view, int position);
    }

    @NonNull
    @Override
    public BiaopanHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.bp_store_item,viewGroup,false);
        return new BiaopanHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final BiaopanHolder biaopanHolder, final int position) {
        final BiaopanJsonBean.BiaopanModel model = modelList.get(position);
        Glide.with(mContext).load(model.preview_url).centerCrop().placeholder(R.mipmap.bp_defalt).into(biaopanHolder.bpImg);
        biaopanHolder.nameText.setText(model.title);
        // The preference is read again on every bind, so a newly stored "Bp" value shows up the
        // next time rows are bound.
        anZhuangStr = mContext.getSharedPreferences("login", Context.MODE_PRIVATE)
                .getString("Bp", "0");
        // For example, with "Bp" stored as "3" and a model whose pointer_number is "3", the row
        // reads 已安装 and its button uses the same orange at 0x80 alpha.
        if(anZhuangStr.equals( model.pointer_number)){
            biaopanHolder.bpSatus.setText("已安装");
            biaopanHolder.bpSatus.setEnabled(false);
            biaopanHolder.bpSatus.setBackgroundColor(Color.parseColor("#80ff7e00"));
            // 复用的视图可能带有之前的点击监听
            biaopanHolder.itemView.setOnClickListener(null);

        }else {
            biaopanHolder.bpSatus.setText("未安装");
            // 复用的视图可能处于已安装状态，需要恢复
            biaopanHolder.bpSatus.setEnabled(true);
            biaopanHolder.bpSatus.setBackgroundColor(Color.parseColor("#ff7e00"));
            // The click is attached only if a listener was set before this row was bound; a
            // listener set later reaches only rows bound after that.
            if (mOnItemClickLitener != null)
            {
                biaopanHolder.itemView.setOnClickListener(v->{
                    // The position is captured when the row is bound, so if rows move without
                    // being rebound, the callback gets the old index.
                    mOnItemClickLitener.onItemClick(v, position);

                });

            }
        }

    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }
    class BiaopanHolder extends RecyclerView.ViewHolder{
        TextView nameText;
        ImageView bpImg;
        Button bpSatus;

        public BiaopanHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.bp_name);
            bpImg = itemView.findViewById(R.id.bp_img);
            bpSatus = itemView.findViewById(R.id.bp_status);
            // This is only the colour a new holder starts with; onBindViewHolder sets the colour
            // again on every bind.
            bpSatus.setBackgroundColor(Color.parseColor("#ff7e00"));
            bpSatus.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                        //修改圆角度数
                    int cornerRadius = UniversalMethod.dp2px(mContext, 9);
                        //左上右下
                        //这里需要填充为正数才能使得轮廓大小适应于View（重要）
                        // 在大多数情况下，您应该设置将轮廓要作用于的边界：
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });
                //按轮廓裁剪视图:
            bpSatus.setClipToOutline(true);
        }
    }

    public void setModelList(List<BiaopanJsonBean.BiaopanModel> modelList) {
        this.modelList = modelList;
    }
}
