/*
 * Backs an ExpandableListView with a map whose keys become group headers and whose values, each an
 * ArrayList of PhoneModel, become the rows under each header. Group order is fixed once, from the
 * map's key order in the constructor. Row lists are read from the map on every call, so flipping a
 * model's isSel and redrawing its group is enough to update its mark. Both view methods reuse
 * recycled rows through holder objects kept in the view tag.
 */
package com.zentetor.honglinapp.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.device.deviceModel.PhoneModel;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhoneContactAdapter extends BaseExpandableListAdapter{


    private LayoutInflater mInflater;
    //数据源
    private Map dataMap = new LinkedHashMap();// 存放A-Z
    /**
     * Snapshot of the map's keys: the index in this list is the group position, so it sets header
     * order.
     */
    private List<String> keyArr = new ArrayList<String>();
    private Context mContext;

    public PhoneContactAdapter(Context context, Map dataMap) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // Keys added to or removed from the map after construction are not seen here, but row
        // lists are always looked up in the map itself.
        keyArr = new ArrayList<String>(dataMap.keySet());
        this.dataMap = dataMap;
    }



    @Override
    public int getGroupCount() {
        return keyArr.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An empty key list gives 0 rows; otherwise groupPosition must be below keyArr.size() or
        // get throws.
        if (keyArr.size() > 0) {
            String key = keyArr.get(groupPosition);
            return ((ArrayList)dataMap.get(key)).size();
        }
        return 0;
    }

    /**
     * Returns null, and both ids below return 0: the view methods read keyArr and dataMap directly
     * instead of going through these.
     */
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
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHoldGroup viewHoldGroup = null;
        // A new row is inflated only when no recycled view is offered; its holder is stored in the
        // tag so later calls skip findViewById.
        if(convertView == null){
            // 加载布局
            viewHoldGroup = new ViewHoldGroup();
            convertView = mInflater.inflate(R.layout.phone_groupview, null);
            viewHoldGroup.firstLett= convertView.findViewById(R.id.firstLett);
            convertView.setTag(viewHoldGroup);
        } else {
            viewHoldGroup = (ViewHoldGroup) convertView.getTag();
        }
        // Skips setting text if the position is past the key snapshot, leaving whatever the
        // recycled view showed.
        if (groupPosition < keyArr.size()) {
            viewHoldGroup.firstLett.setText(keyArr.get(groupPosition));
        }
        return convertView;
    }

    // 为ListView或者GridView设置item内容 返回给指定组指定位置的viewHoldChild.
    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHoldChild viewHoldChild = null;
        if(convertView == null){
            viewHoldChild = new ViewHoldChild();
            convertView = mInflater.inflate(R.layout.phone_childview, null);
            viewHoldChild.name = convertView.findViewById(R.id.name);
            viewHoldChild.phone= convertView.findViewById(R.id.phone);
            viewHoldChild.selImg= convertView.findViewById(R.id.sel_img);
            // The row height is set to 62 dp here because inflating with a null parent drops the
            // layout root's own size attributes.
            convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UniversalMethod.dp2px(mContext,62)));
            convertView.setTag(viewHoldChild);
        } else {
            viewHoldChild = (ViewHoldChild) convertView.getTag();
        }
        String key = keyArr.get(groupPosition);
        // The value must be an ArrayList holding PhoneModel objects, or the casts throw
        // ClassCastException.
        PhoneModel phoneModel = (PhoneModel) ((ArrayList)dataMap.get(key)).get(childPosition);
        viewHoldChild.name.setText(phoneModel.name);
        viewHoldChild.phone.setText(phoneModel.telPhone);
        // Each bind sets one of the two images, so a recycled row never keeps the previous
        // contact's mark.
        if (phoneModel.isSel) {
            viewHoldChild.selImg.setImageResource(R.mipmap.phone_sel);
        }else {
            viewHoldChild.selImg.setImageResource(R.mipmap.phone_no_sel);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows must be selectable for the fragment's OnChildClickListener to receive taps.
        return true;
    }

    // 组元素绑定器
    class ViewHoldGroup {
        TextView firstLett;
    }

    // 子元素绑定器
    class ViewHoldChild {
        TextView name;
        TextView phone;
        ImageView selImg;
    }
}
