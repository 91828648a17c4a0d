/*
 * Fills a list view with BLE devices from the given list, showing each device's name in dark 15dp
 * text above its MAC in grey 11dp text. A device with no name shows its MAC alone. Each call to
 * getView inflates a new row. getItem returns null and getItemId returns 0, so callers look
 * devices up in the list by position.
 */
package com.zentetor.honglinapp.device;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.clj.fastble.data.BleDevice;
import com.zentetor.honglinapp.R;

import java.util.ArrayList;

public class DevListConnectAdapt extends BaseAdapter {
    Context mContext;
    /**
     * The list is kept by reference, so getCount follows its current size.
     */
    ArrayList<BleDevice> arrayList;

    public DevListConnectAdapt(Context mContext, ArrayList<BleDevice> arrayList) {
        this.mContext = mContext;
        this.arrayList = arrayList;

    }
    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View itemView=LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.device_connect_item,null);
        TextView tv=itemView.findViewById(R.id.item_text);

        BleDevice bleDevice=arrayList.get(position);

        if (bleDevice.getName() != null) {
            // The name's length marks where the styling changes. For a 4-character name,
            // characters 0 to 3 are dark and large, and the grey small span from index 4 covers
            // the line break and the MAC.
            SpannableString nameAndMac = new SpannableString(bleDevice.getName() + "\n" + bleDevice.getMac() );
            //设置前景色
            nameAndMac.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, bleDevice.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            //设置字体大小（单位：dp）
            nameAndMac.setSpan(new AbsoluteSizeSpan(15, true), 0, bleDevice.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            //设置前景色
            nameAndMac.setSpan(new ForegroundColorSpan(Color.parseColor("#a6a6a6")), bleDevice.getName().length(), nameAndMac.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            //设置字体大小（单位：dp）
            nameAndMac.setSpan(new AbsoluteSizeSpan(11, true), bleDevice.getName().length(), nameAndMac.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(nameAndMac);
        }else{
            // Without a name only the MAC is shown, with no spans, so it takes the TextView's own
            // style.
            tv.setText(bleDevice.getMac());
        }

        return itemView;
    }
}
