/*
 * Shows a two-column grid of language names, records the tapped position, and on save sends that
 * position to the connected device as a one-byte command. Before writing, setDeviceLanguege
 * registers a reply handler on the activity. When that handler sees the matching confirmation, it
 * stores the chosen name in the device's preferences, goes back and notifies SucListener. The same
 * preference key fills the current-language label when the view is built, so a confirmed change
 * appears the next time the screen opens.
 */
package com.zentetor.honglinapp.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Outline;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleCmdManager;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.util.CommandModel;
import com.zentetor.honglinapp.util.SpaceItemDecoration;

import java.util.ArrayList;

public class LanguegeFragment extends BaseFragment {


    private TextView nowLan;
    /**
     * Position last tapped in the grid. It starts at 0, so saving without a tap sends 0 and stores
     * the first entry's name. The reply handler reads it again to pick the name to store, so it
     * must still match what was sent.
     */
    private int selIndex;
    private ArrayList<String> arrayList = new ArrayList<>();
    /**
     * Called directly after a confirmed reply, so it must be set before the user saves.
     */
    private SucListener mSucListener;
    public LanguegeFragment() {
        // Required empty public constructor
    }

    public void setSucListener(SucListener sucListener){
        mSucListener = sucListener;
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * The two strings travel in the arguments bundle, which the framework keeps across recreation.
     * onCreate reads them back from there.
     */
    public static LanguegeFragment newInstance(String param1, String param2) {
        LanguegeFragment fragment = new LanguegeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_languege, container, false);
        TextView textView = view.findViewById(R.id.nav_title);
        textView.setText("语言设置");
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.back();
            }
        });
        nowLan = view.findViewById(R.id.now_lan);
        // Rounds the label's outline with a 5dp radius taken from the view's current size.
        // setClipToOutline below is what makes the content actually clip to it.
        nowLan.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, android.graphics.Outline outline) {
                outline.setRoundRect(0, 0,
                        view.getWidth() , view.getHeight(), dp2px(getContext(),5));
            }
        });
        nowLan.setClipToOutline(true);
        // Preferences are kept in a file named by the device MAC, so each device keeps its own
        // language name. With no device or no stored value, the label keeps its layout text.
        if (MyBleManager.getInstance().connectDevice != null){
            SharedPreferences sharedPreferences = getContext().getSharedPreferences(MyBleManager.getInstance().connectDevice.getMac(),Context.MODE_PRIVATE);
            if (sharedPreferences.getString("languege",null)!=null){
                nowLan.setText(sharedPreferences.getString("languege",null));
            }
        }
        RecyclerView recyclerView = view.findViewById(R.id.languege_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),2,GridLayoutManager.VERTICAL,false));
        recyclerView.addItemDecoration(new SpaceItemDecoration(getContext(), 20,10,2));
        // Order matters: the position of an entry is the byte sent to the device in
        // setDeviceLanguege, so inserting or reordering entries changes the language code the
        // device receives. A view made again for this fragment fills the list anew.
        arrayList.clear();
        arrayList.add("英语");
        arrayList.add("中文简体");
        arrayList.add("中文繁体");
        arrayList.add("日语");
        arrayList.add("法语");
        arrayList.add("意大利语");
        arrayList.add("西班牙语");
        arrayList.add("俄罗斯语");
        arrayList.add("葡萄牙语");
        arrayList.add("马来语");
        arrayList.add("韩语");
        arrayList.add("波兰语");
        arrayList.add("泰语");
        arrayList.add("罗马尼亚语");
        arrayList.add("保加利亚语");
        arrayList.add("匈牙利语");
        arrayList.add("土耳其语");
        arrayList.add("捷克语");
        arrayList.add("斯洛伐克语");
        arrayList.add("丹麦语");
        arrayList.add("挪威语");
        arrayList.add("瑞典语");
        arrayList.add("菲律宾语");
        arrayList.add("乌克兰语");
        arrayList.add("越南语");
        arrayList.add("荷兰语");
        arrayList.add("克罗地亚语");
        arrayList.add("阿拉伯语");
        arrayList.add("印尼语");
        arrayList.add("希腊语");
        final LanguegeAdapt adapt = new LanguegeAdapt(getContext(),arrayList);
        recyclerView.setAdapter(adapt);
        adapt.setOnItemClickLitener(new LanguegeAdapt.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // Both copies of the index are updated: the adapter's for highlighting and the
                // fragment's for saving. notifyDataSetChanged redraws every cell so the old
                // highlight is cleared.
                adapt.selIndex = position;
                selIndex = position;
                adapt.notifyDataSetChanged();
            }
        });
        view.findViewById(R.id.save_languege).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDeviceLanguege();
            }
        });
        return view;
    }
    //设置语言
    public void setDeviceLanguege(){
        // Replaces whatever listener the activity held before. Value data is ignored here; only
        // the state reply matters.
        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {
            @Override
            public void bleValueData(int group, int cmd, byte[] value) {


            }

            @Override
            public void bleLckData(int state, int value, int group, int cmd) {
                // Only this exact reply counts as success. Cmd 33 is 0x21 and group 3 is
                // 0x03, the same values as the command built below. Any other reply leaves the
                // stored name and the screen unchanged.
                if (state == 2&&value==0&&group==3&&cmd==33){
                    if (MyBleManager.getInstance().connectDevice!= null){
                        SharedPreferences sharedPreferences = getContext().getSharedPreferences(MyBleManager.getInstance().connectDevice.getMac(),Context.MODE_PRIVATE);
                        // Stores the display name, not the index. MyAdpter and this fragment read
                        // this string back to show it.
                        sharedPreferences.edit().putString("languege",arrayList.get(selIndex)).apply();
                        mActivity.back();
                        mSucListener.setLanguageSuc();
                    }
                }

            }
        });
        CommandModel model = new CommandModel("设置语言", 0x21, 0x03);
        // The position is cast to a byte. All 30 entries fit, and choosing the fourth entry sends
        // 3.
        byte[] data = {(byte) selIndex};
        byte[] wData = MyBleCmdManager.getInstance().setCommandData3(model, data);
        // The header is appended after setCommandData3 has built the command frame, so these two
        // calls must stay in this order.
        wData = MyBleCmdManager.getInstance().appendBleHeaderData(wData, 0, false);
        MyBleManager.getInstance().writeBleMsg(model, wData);
    }
    /**
     * Converts dp to pixels, adding 0.5 before truncating so the result rounds to the nearest
     * pixel. For example, 5dp at density 2.75 gives 13.75 + 0.5 = 14.25, which becomes 14.
     */
    public int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5F);
    }
    public interface SucListener{
        void  setLanguageSuc();
    }
}
