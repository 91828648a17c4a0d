/*
 * Feeds an ExpandableListView with sports history grouped under string keys. keyArr fixes the
 * order of the groups and supplies the header text, and dataMap maps each key to an ArrayList of
 * SportsModel records that become the children. getChildView reads a record to pick the sport icon
 * and label, the distance divided by 1000 with two decimals, the start time and the month-day.
 * setMyData swaps both collections, queues a redraw through the handler, and then opens every
 * group.
 */
package com.zentetor.honglinapp.sports;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.sports.sportsModel.SportsModel;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SportsHisAdapter extends BaseExpandableListAdapter {

    private List<String> keyArr = new ArrayList<>();
    /**
     * The values are expected to be ArrayList<SportsModel>; the casts in getChildrenCount and
     * getChildView rely on this.
     */
    private Map dataMap = new LinkedHashMap();
    private Context mContext;
    private LayoutInflater mInflater;

    public SportsHisAdapter(Context context, Map data, List<String> keyArr){
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.keyArr = keyArr;
        dataMap = data;
    }

    @Override
    public int getGroupCount() {
        return keyArr.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        // With no keys, a group has no children rather than the code indexing an empty list.
        if (keyArr.size() > 0){
            String key = keyArr.get(groupPosition);
            ArrayList<SportsModel> models = (ArrayList<SportsModel>)dataMap.get(key);
            count = models.size();
        }
        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        ViewHoldGroup viewHoldGroup;
        // Views are recycled: a new row is inflated and its holder stored as the tag only when no
        // convertView is given.
        if (convertView == null) {
            viewHoldGroup = new ViewHoldGroup();
            view = mInflater.inflate(R.layout.sports_his_groupview, null);
            viewHoldGroup.monthText = view.findViewById(R.id.month_text);
            viewHoldGroup.upDownImg = view.findViewById(R.id.group_img);
            view.setTag(viewHoldGroup);
        } else {
            viewHoldGroup = (ViewHoldGroup) convertView.getTag();
            view = convertView;
        }

        if (groupPosition < keyArr.size()) {
            viewHoldGroup.monthText.setText(keyArr.get(groupPosition));
        }

        // The arrow image follows the expanded state of each group.
        if (isExpanded) {
            viewHoldGroup.upDownImg.setImageResource(R.mipmap.up_arrow);
        } else {
            viewHoldGroup.upDownImg.setImageResource(R.mipmap.down_arrow);
        }

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view;
        ViewHoldChild viewHoldChild;
        if (convertView == null){
            viewHoldChild = new ViewHoldChild();
            view = mInflater.inflate(R.layout.sports_his_childview, null);
            viewHoldChild.sportsImg = view.findViewById(R.id.sports_img);
            viewHoldChild.sportsType = view.findViewById(R.id.sports_type);
            viewHoldChild.distanceText = view.findViewById(R.id.distance_text);
            viewHoldChild.beiginText = view.findViewById(R.id.begin_text);
            viewHoldChild.monthDayText = view.findViewById(R.id.monthDay_text);

            // Each new child row gets a fixed height of 90 dp converted to pixels, set before it
            // is stored for reuse.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UniversalMethod.dp2px(mContext, 90));
            view.setLayoutParams(params);
            view.setTag(viewHoldChild);
        }else{
            view = convertView;
            viewHoldChild = (ViewHoldChild)view.getTag();
        }

        String key = keyArr.get(groupPosition);
        ArrayList<SportsModel> models = (ArrayList<SportsModel>)dataMap.get(key);
        SportsModel model = models.get(childPosition);
        // Type codes 1 to 5 select the icon and label; any other code leaves the image and text
        // that a recycled row already had.
        if (model.sportsType == 1){
            viewHoldChild.sportsImg.setImageResource(R.mipmap.buxing);
            viewHoldChild.sportsType.setText(mContext.getString(R.string.walk));
        }else if (model.sportsType == 2){
            viewHoldChild.sportsImg.setImageResource(R.mipmap.paobu);
            viewHoldChild.sportsType.setText(mContext.getString(R.string.run));
        }else if (model.sportsType == 3){
            viewHoldChild.sportsImg.setImageResource(R.mipmap.qixing);
            viewHoldChild.sportsType.setText(mContext.getString(R.string.ride));
        }else if (model.sportsType == 4){
            viewHoldChild.sportsImg.setImageResource(R.mipmap.lanqiu);
            viewHoldChild.sportsType.setText(mContext.getString(R.string.basketball));
        }else if (model.sportsType == 5){
            viewHoldChild.sportsImg.setImageResource(R.mipmap.pashan);
            viewHoldChild.sportsType.setText(mContext.getString(R.string.mountain_climbing));
        }
        // For example, a distance of 2500 becomes 2.5 and is shown as "2.50", and a distance of 0
        // or less leaves the field blank.
        float distance = (float) (model.distance / 1000.0);
        DecimalFormat df = new DecimalFormat("0.00");//格式化小数
        df.setRoundingMode(RoundingMode.HALF_UP);
        BigDecimal bd = new BigDecimal(String.valueOf(distance));
        if (distance > 0){
            viewHoldChild.distanceText.setText(df.format(bd.doubleValue()));
        } else {
            viewHoldChild.distanceText.setText("");
        }
        // beginTime is split at spaces: the second part is shown as the start time, and the first
        // part is the date.
        String[] beiginArr = model.beginTime.split(" ");
        if (beiginArr.length > 1){
            viewHoldChild.beiginText.setText(beiginArr[1]);
        }

        String date = beiginArr[0];
        // Characters 5 to 9 of a date written as yyyy-MM-dd give the MM-dd part; the date string
        // must have at least 10 characters.
        viewHoldChild.monthDayText.setText(date.substring(5, 10));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Built with the thread's default looper, so notifyDataSetChanged runs as a later message on
     * that thread rather than within setMyData.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            notifyDataSetChanged();
            super.handleMessage(msg);
        }
    };

    /**
     * After the data swap and the queued redraw, each new group is collapsed and expanded again,
     * so the list opens with every group expanded. With no groups, group 0 is still collapsed and
     * then expanded.
     */
    public void setMyData(Map data, List<String> keyArr, ExpandableListView listView){
        // The groups of the data shown so far are collapsed first, so the list keeps no expanded
        // group that the new data lacks.
        for (int i = 0; i < this.keyArr.size(); i++) {
            listView.collapseGroup(i);
        }
        this.keyArr = keyArr;
        dataMap = data;
        handler.sendMessage(new Message());

        for (int i = 0; i< this.keyArr.size(); i++) {
            listView.collapseGroup(i);
            listView.expandGroup(i);
        }

        if (this.keyArr.size() == 0){
            listView.collapseGroup(0);
            listView.expandGroup(0);
        }
    }

    class ViewHoldGroup {
        ImageView upDownImg;
        TextView monthText;
    }

    class ViewHoldChild{
        ImageView sportsImg;
        TextView sportsType;
        TextView distanceText;
        TextView beiginText;
        TextView monthDayText;
    }
}
