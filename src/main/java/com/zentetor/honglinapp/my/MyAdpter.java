/*
 * Builds the rows for several settings lists from one BaseAdapter, choosing layout and content by
 * listType. Types 0 and 3 are plain and toggle lists, 1 and 4 mix stored settings with gray header
 * rows, 2 flattens nested sections into one list with gray separators, and 5 shows target values
 * with fallbacks. The caller fills display state through the setters, and getView reads that
 * state, plus per-device preferences keyed by MAC, each time it builds a row. Setters do not
 * redraw by themselves, so new values appear only when getView runs again.
 */
package com.zentetor.honglinapp.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.util.ArrayList;

public class MyAdpter extends BaseAdapter {
    Context mContext;
    /**
     * Chooses the branch in getView; values 0 to 5 are handled. For any other value, getView
     * returns the view it was passed, untouched.
     */
    int listType;
    /**
     * 0 shows the 12-hour label; any other value shows the 24-hour label. It defaults to 1, so
     * 24-hour is shown until setTimeType changes it.
     */
    int timeType = 1;
    private int jiuzuoFlag;
    private int heshuiFlag;
    private int chiyaoFlag;
    private int shijianFlag;
    private String wuRaoTime;
    private String xinlvCheckTime;
    private String lpTime;
    private int xinlvWarningFlag;
    private int handFlag;
    private int bushuValue;
    private int kllValue;
    private int distanceValue;
    private int sleepValue;
    private int alertFlag;
    /**
     * Holds plain strings for every type except 2. For type 2, each element is itself an ArrayList
     * of strings forming one section.
     */
    ArrayList arrayList;
    /**
     * Running totals of section sizes for type 2. For example, sections of sizes 3, 2 and 4 give
     * 3, 5 and 9, so each entry is one past the last flat index of its section.
     */
    ArrayList sectionCount = new ArrayList();
    ArrayList<String> questionData;
    /**
     * For type 2, the sections are copied into questionData once here. Later changes to the passed
     * list do not change the type 2 rows, while the other types read arrayList live.
     */
    public MyAdpter(Context context,ArrayList arrayList,int listType){
        this.mContext = context;
        this.arrayList = arrayList;
        this.listType = listType;
        if (listType == 2){
            questionData = new ArrayList<>();
            int index = 0;
            for (int i = 0;i<this.arrayList.size();i++){
                ArrayList section = (ArrayList) this.arrayList.get(i);
                index += section.size();
                sectionCount.add(index);
                for (int j = 0; j<section.size();j++){
                    questionData.add((String) section.get(j));
                }
            }
        }

    }
    @Override
    public int getCount() {
        if (listType == 2){
            return questionData.size();
        }else {
            return arrayList.size();
        }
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
    public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on each call instead of reusing the passed view. The separator
            // line is hidden for this list type.
            if (listType == 0){
                view = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.my_list_item,null);
                TextView textView = view.findViewById(R.id.textView3);
                textView.setText((String) arrayList.get(i));
                View lineView = view.findViewById(R.id.item_sepline);
                lineView.setVisibility(View.GONE);
            }else if (listType == 1) {
                // Positions 3 and 5 are gray rows 65dp high showing only their text. Other
                // positions use the standard row with an optional right-hand value.
                if (i == 3||i==5){
                    view = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.gray_item,null);
                    TextView textView = view.findViewById(R.id.textView3);
                    textView.setText((String) arrayList.get(i));
                    ViewGroup.LayoutParams rowParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UniversalMethod.dp2px(mContext,65));
                    view.setLayoutParams(rowParams);
                }else {
                    view = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.my_list_item,null);
                    TextView textView = view.findViewById(R.id.textView3);
                    textView.setText((String) arrayList.get(i));
                    TextView rightTV = view.findViewById(R.id.right_text);
                    if (i == 0){
                        rightTV.setText("中文");
                        // Reads the same preference file and key that LanguegeFragment writes
                        // after a confirmed change. Without a device or a stored name, the
                        // hard-coded default set just above stays.
                        if (MyBleManager.getInstance().connectDevice != null){
                            SharedPreferences sharedPreferences = mContext.getSharedPreferences(MyBleManager.getInstance().connectDevice.getMac(),Context.MODE_PRIVATE);
                            if (sharedPreferences.getString("languege",null)!=null){
                                rightTV.setText(sharedPreferences.getString("languege",null));
                            }
                        }

                    }else if (i == 1){
                        if (timeType == 0){
                            rightTV.setText("12"+ mContext.getString(R.string.hour));
                        }else {
                            rightTV.setText("24"+mContext.getString(R.string.hour));
                        }

                    }
                }
            }else if (listType == 2){
                // Gives a gray, 77dp row to the last index of every section except the final one.
                // With totals 3, 5 and 9, indices 2 and 4 are gray, index 8 is not, and returning
                // here skips the standard row.
                for (int j = 0; j < sectionCount.size(); j++) {
                    if (i == ((int)sectionCount.get(j)-1) && i != ((int)sectionCount.get(sectionCount.size()-1)-1)){
                        view = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.gray_item, null);
                        TextView textView = view.findViewById(R.id.textView3);
                        textView.setText(questionData.get(i));
                        ViewGroup.LayoutParams rowParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UniversalMethod.dp2px(mContext, 77));
                        view.setLayoutParams(rowParams);
                        return view;
                    }
                }
                // Rows that are not section ends use the standard layout at 62dp.
                view = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.my_list_item, null);
                TextView textView = view.findViewById(R.id.textView3);
                textView.setText(questionData.get(i));
                ViewGroup.LayoutParams rowParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UniversalMethod.dp2px(mContext, 62));
                view.setLayoutParams(rowParams);
            }else if (listType == 3){
                // Toggle list: rows are 77dp with 15dp text. Positions 1 to 4 read jiuzuoFlag,
                // heshuiFlag, chiyaoFlag and shijianFlag in that order; 1 shows the on text in
                // orange, and any other value shows the off text in gray.
                view = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.my_list_item,null);
                TextView textView = view.findViewById(R.id.textView3);
                textView.setText((String) arrayList.get(i));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
                ViewGroup.LayoutParams rowParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UniversalMethod.dp2px(mContext,77));
                view.setLayoutParams(rowParams);


                TextView rightText = view.findViewById(R.id.right_text);
                if (i == 0){
                    if (alertFlag == 1){
                        rightText.setText(R.string.turned_on);
                        rightText.setTextColor(Color.parseColor("#ff4c00"));
                    }else {
                        rightText.setText(mContext.getString(R.string.turned_off));
                        rightText.setTextColor(Color.parseColor("#787878"));
                    }
                    rightText.setText("");
                }else if (i == 1){
                    if (jiuzuoFlag == 1){
                        rightText.setText(R.string.turned_on);
                        rightText.setTextColor(Color.parseColor("#ff4c00"));
                    }else {
                        rightText.setText(mContext.getString(R.string.turned_off));
                        rightText.setTextColor(Color.parseColor("#787878"));
                    }
                }else if (i == 2){
                    if (heshuiFlag == 1){
                        rightText.setText(R.string.turned_on);
                        rightText.setTextColor(Color.parseColor("#ff4c00"));
                    }else {
                        rightText.setText(mContext.getString(R.string.turned_off));
                        rightText.setTextColor(Color.parseColor("#787878"));
                    }
                }else if (i == 3){
                    if (chiyaoFlag == 1){
                        rightText.setText(R.string.turned_on);
                        rightText.setTextColor(Color.parseColor("#ff4c00"));
                    }else {
                        rightText.setText(mContext.getString(R.string.turned_off));
                        rightText.setTextColor(Color.parseColor("#787878"));
                    }
                }else if (i == 4){
                    if (shijianFlag == 1){
                        rightText.setText(R.string.turned_on);
                        rightText.setTextColor(Color.parseColor("#ff4c00"));
                    }else {
                        rightText.setText(mContext.getString(R.string.turned_off));
                        rightText.setTextColor(Color.parseColor("#787878"));
                    }
                }
            }else if (listType ==4){

                // Position 5 is a gray 75dp row with lpTime on the right. Every other position is
                // a 60dp standard row whose right text depends on its position.
                if (i == 5){
                    view = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.gray_item,null);
                    TextView textView = view.findViewById(R.id.textView3);
                    textView.setText((String) arrayList.get(i));
                    TextView timeRightText = view.findViewById(R.id.right_text);
                    timeRightText.setText(lpTime);
                    ViewGroup.LayoutParams rowParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UniversalMethod.dp2px(mContext,75));
                    view.setLayoutParams(rowParams);
                }else {
                    view = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.my_list_item,null);
                    ViewGroup.LayoutParams rowParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UniversalMethod.dp2px(mContext,60));
                    view.setLayoutParams(rowParams);
                    TextView textView = view.findViewById(R.id.textView3);
                    textView.setText((String) arrayList.get(i));
                    TextView rightText = view.findViewById(R.id.right_text);

                    if (i ==0){
                        // A null time string stands for off; any non-null string, even an empty
                        // one, is shown as it is.
                        if (xinlvCheckTime != null){
                            rightText.setText(xinlvCheckTime);
                        }else {
                            rightText.setText(mContext.getString(R.string.turned_off));
                            rightText.setTextColor(Color.parseColor("#787878"));
                        }
                    }else if (i == 1){
                        if (xinlvWarningFlag == 1){
                            rightText.setText(R.string.turned_on);
                            rightText.setTextColor(Color.parseColor("#ff4c00"));
                        }else {
                            rightText.setText(mContext.getString(R.string.turned_off));
                            rightText.setTextColor(Color.parseColor("#787878"));
                        }
                    }else if (i ==2){
                        // 0 shows Left; any other value of handFlag shows Right.
                        if (handFlag == 0){
                            rightText.setText(mContext.getString(R.string.Left));
                        }else {
                            rightText.setText(mContext.getString(R.string.Right));
                        }
                    }else if (i ==3){
                        if (wuRaoTime != null){
                            rightText.setText(wuRaoTime);
                        }else {
                            rightText.setText(mContext.getString(R.string.turned_off));
                            rightText.setTextColor(Color.parseColor("#787878"));
                        }
                    }else if (i == 4){
                        // Reads the "zhendong" level from the per-device preferences. A positive
                        // level is shown with a text suffix, while 0 or a missing key shows the
                        // off text in gray.
                        if (MyBleManager.getInstance().connectDevice == null){
                            Toast.makeText(mContext,mContext.getString(R.string.Not_connected),Toast.LENGTH_SHORT).show();
                        }else if (MyBleManager.getInstance().connectDevice != null){
                            SharedPreferences sharedPreferences = mContext.getSharedPreferences(MyBleManager.getInstance().connectDevice.getMac(),Context.MODE_PRIVATE);
                            if (sharedPreferences.getInt("zhendong",0) > 0){
                                rightText.setText(sharedPreferences.getInt("zhendong",0)+"级振动");
                            }else {
                                rightText.setText(mContext.getString(R.string.turned_off));
                                rightText.setTextColor(Color.parseColor("#787878"));
                            }
                        }
                    }
                }

            }else if (listType ==5){
                // Target list: every right-hand value is orange, and a value of zero or below is
                // replaced by a fixed default text for that row.
                view = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.my_list_item,null);
                ViewGroup.LayoutParams rowParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UniversalMethod.dp2px(mContext,60));
                view.setLayoutParams(rowParams);
                TextView textView = view.findViewById(R.id.textView3);
                textView.setText((String) arrayList.get(i));
                TextView rightText = view.findViewById(R.id.right_text);
                rightText.setTextColor(Color.parseColor("#ff4c00"));
                if (i == 0){
                    if (bushuValue > 0){
                        rightText.setText(String.valueOf(bushuValue));
                    }else {
                        rightText.setText("1000");
                    }

                }else if (i == 1){
                    if (kllValue > 0){
                        rightText.setText(kllValue+"cal");
                    }else {
                        rightText.setText("1000cal");
                    }

                }else if (i == 2){
                    if (distanceValue > 0){
                        rightText.setText(distanceValue+"km");
                    }else {
                        rightText.setText("5km");
                    }
                }else if (i == 3){
                    if (sleepValue > 0){
                        // Divides by 60.0 to get a decimal figure, so 450 shows as 7.5 followed by
                        // the hour string. 0 or less falls back to 8.0.
                        rightText.setText((sleepValue/60.0) + mContext.getString(R.string.hour));
                    }else {
                        rightText.setText("8.0"+mContext.getString(R.string.hour));
                    }

                }
            }

        return view;
    }
    /**
     * Only stored; the row-1 label of type 1 changes on the next getView call.
     */
    public void setTimeType(int type){
        timeType = type;
    }

    /**
     * Argument order matches type 3 positions 1, 2, 3 and 4.
     */
    public void setOpenFlag(int jiuzuoFlag,int heshuiFlag,int chiyaoFlag,int shijianFlag){
        this.jiuzuoFlag = jiuzuoFlag;
        this.heshuiFlag = heshuiFlag;
        this.chiyaoFlag = chiyaoFlag;
        this.shijianFlag = shijianFlag;
    }
    public void setWuraoTime(String time){
        wuRaoTime = time;
    }
    public void setXinlvChekTime(String time){
        xinlvCheckTime = time;
    }
    public void setHandFlag(int flag){
        handFlag = flag;
    }
    public void setLpTime(String time){
        lpTime = time;
    }
    public void setXinlvWarningFlag(int flag){
        xinlvWarningFlag = flag;
    }
    public void setBushuValue(int bushu){
        bushuValue = bushu;
    }
    public void setKllValue(int kll){
        kllValue = kll;
    }
    public void setDistanceValue(int distance){
        distanceValue = distance;
    }
    public void setSleepValue(int sleep){
        sleepValue = sleep;
    }
    /**
     * Sets all four targets at once, with the same effect as calling the four single setters.
     */
    public void setTargetData(int bushu,int kll,int distance,int sleep){
        bushuValue = bushu;
        kllValue = kll;
        distanceValue = distance;
        sleepValue = sleep;
    }
}
