/*
 * Supplies list rows, each a text label with a switch. The switch state comes from one of two
 * sources chosen by the constructor's type. With type 1, every row is checked when laidianValue is
 * above zero. With any other type, each row shows one bit of switchBytes. When the user toggles a
 * switch, the listener receives 1 or 0 and the row position. The setters only store values, and
 * getView reads them each time a row is drawn.
 */
package com.zentetor.honglinapp.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.util.ArrayList;

public class SwitchAdapter extends BaseAdapter {
    public interface SwitchListener{
        void switchValueChange(int switchValue,int position);
    }
    /**
     * Raw list; getView casts each element to String, so every element must be a String.
     */
    private ArrayList arrayList;
    private int type;
    private Context mContext;
    private byte[] switchBytes;
    private int laidianValue;
    private SwitchListener mSwitchListener;

    public void setSwitchListener(SwitchListener switchListener) {
        mSwitchListener = switchListener;
    }

    public SwitchAdapter(Context context, ArrayList list, int type) {
        this.arrayList = list;
        this.mContext = context;
        this.type = type;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call, and the recycled view argument is ignored, so
        // each row starts from the layout's default switch state.
        View itemView = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.switch_item, null);
        TextView switchText = itemView.findViewById(R.id.switch_text);
        switchText.setText((String)arrayList.get(position));
        final Switch myswith = itemView.findViewById(R.id.my_switch);
        // In type 1 mode, all rows share the single laidianValue, so they are all checked or all
        // left at the layout default.
        if(type==1 ){
            if(laidianValue>0){
                myswith.setChecked(true);
            }
        }else{
            // switchBytes needs at least 3 bytes. Position 0 reads index 7 of the first byte and
            // position 7 reads index 0. Positions 8..15 do the same with the second byte, and
            // 16..23 with the third.
            if(switchBytes!=null){
                byte byt1 = switchBytes[0];
                byte byt2 = switchBytes[1];
                byte byt3 = switchBytes[2];
                int valueInt=0;
                int postionInto = 0;
                if(position<8){
                    postionInto = 7-position;
                    valueInt =UniversalMethod.getBits(byt1, postionInto, 1);
                }else if(position >7 && position<16){
                    postionInto = 15-position;
                    valueInt =UniversalMethod.getBits(byt2, postionInto, 1);
                }else{
                    postionInto = 23-position;
                    valueInt =UniversalMethod.getBits(byt3, postionInto, 1);
                }
                if(valueInt==1){
                    myswith.setChecked(true);
                }else{
                    myswith.setChecked(false);
                }
            }
        }

        // The listener is attached after setChecked, so setting the initial state does not report
        // a change. setSwitchListener must have been called before the user toggles a row.
        myswith.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int switchValue = isChecked ? 1 : 0;
               mSwitchListener.switchValueChange(switchValue,position);
            }
        });
        return itemView;
    }

    /**
     * Read only in type 1 mode, and it takes effect the next time rows are drawn.
     */
    public void setLaidianValue(int laidianValue) {
        this.laidianValue = laidianValue;
    }

    /**
     * Read only when type is not 1. The array needs at least three bytes, one per group of eight
     * rows.
     */
    public void setSwitchBytes(byte[] switchBytes) {
        this.switchBytes = switchBytes;
    }
}
