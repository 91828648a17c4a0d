/*
 * Shows the event reminders stored on the connected device, lets the user add, edit or delete
 * them, and writes the whole list back over BLE after each change. On start it sends a read
 * request (group 4, cmd 0x0C) and decodes the reply into eventModeArr, the list that backs the
 * adapter and the "(n/5)" counter. Edits happen in an EventRemindFragment pushed on top; its
 * callback changes eventModeArr, and then resreshData re-sorts and renumbers the list before
 * eventBleCmd packs it and hands it to MyBleCmdManager. sendEventDataToBle then writes it, and
 * write acknowledgements arrive in bleLckData, which reports success or failure.
 */
package com.zentetor.honglinapp.device;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleCmdManager;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.device.deviceModel.ClockModel;
import com.zentetor.honglinapp.device.deviceModel.EventModel;
import com.zentetor.honglinapp.home.LoadingView;
import com.zentetor.honglinapp.jsonClass.CommBean;
import com.zentetor.honglinapp.jsonClass.EventBean;
import com.zentetor.honglinapp.util.CommandModel;
import com.zentetor.honglinapp.util.SlideRecyclerView;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventFragment extends BaseFragment implements View.OnClickListener {

    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    private ExecutorService executorService;



    /**
     * Set to this in onActivityCreated so that anonymous callbacks can hide this fragment when
     * they push the editor.
     */
    private EventFragment nowFragment;
    /**
     * Told with the value 3 when the device acknowledges the final write.
     */
    private ShuiOrYaoFragment.SucListener mSucListener;
    private EventAdapter eventAdapter;
    private SlideRecyclerView recyclerView;

    private TextView eventCount;

    private EventBean eventBean;
    private CommBean commBean;

    /**
     * The one list shared by the adapter, the BLE reply parser and the add, edit and delete
     * callbacks. Its order and event_id values are what gets sent to the device.
     */
    private ArrayList<EventModel> eventModeArr=new ArrayList<>();

    private LoadingView loadProgressBar;

    public void setSucListener(ShuiOrYaoFragment.SucListener mSucListener) {
        this.mSucListener = mSucListener;
    }




    public EventFragment() {
        // Required empty public constructor
    }


    /**
     * Stores the two strings as arguments, and onCreate reads them back into mParam1 and mParam2.
     */
    public static EventFragment newInstance(String param1, String param2) {
        EventFragment fragment = new EventFragment();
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
        View view=inflater.inflate(R.layout.fragment_event, container, false);

        TextView title = view.findViewById(R.id.nav_title);
        title.setText(getString(R.string.Event));
        eventCount=view.findViewById(R.id.event_count);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.back();
            }
        });

        loadProgressBar=view.findViewById(R.id.load_progressbar);

        view.findViewById(R.id.add_bt).setOnClickListener(this);

        recyclerView=view.findViewById(R.id.event_list);


        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        nowFragment=this;

        // Shows "(0/5)" until the device reply fills the list.
        eventCount.setText("("+eventModeArr.size()+"/5)");

        // A grid with one column, so it lays out as a plain vertical list.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        eventAdapter = new EventAdapter(getContext(), eventModeArr);
        recyclerView.setAdapter(eventAdapter);

        eventAdapter.setOnItemClickLitener(new EventAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                EventRemindFragment eventRemindFragment=new EventRemindFragment();
                Bundle data = new Bundle();
                // The editor gets the existing model plus its index, and hands that index back so
                // this callback can replace the right entry.
                data.putParcelable("data", eventModeArr.get(position));
                data.putInt("isEdit", 1);
                data.putInt("position",position);
                eventRemindFragment.setArguments(data);
                eventRemindFragment.setSucListener(new EventRemindFragment.SucListener() {
                    @Override
                    public void setReminderSuc(EventModel eventModel, int position) {
                        // Replaces the entry in place. resreshData then re-sorts, so the edited
                        // event may move if its time changed.
                        eventModeArr.set(position,eventModel);
                        resreshData();
                        eventBleCmd();
                    }
                });
                // Uses add plus hide rather than replace, so this fragment, its views and
                // eventModeArr survive while the editor is shown. The back stack entry lets back
                // return here.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .addToBackStack(null)
                        .add(R.id.main_container,eventRemindFragment)
                        .hide(nowFragment).commit();
            }

            @Override
            public void onItemDelect(View view, int position) {
                // Deleting re-sends the remaining list, an empty one as a count of 0.
                eventModeArr.remove(position);
                resreshData();
                eventBleCmd();
            }
        });

        // Cached pool used only by doAsyncCode to send follow-up packets off the callback thread.
        executorService = Executors.newCachedThreadPool();

        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {
            @Override
            public void bleValueData(int group, int cmd, byte[] data) {
                // This is the reply to the request in getShijianData: group 4 and cmd 0x0C, which
                // is 12.
                if (group==4&&cmd==12){
                    if (data==null||data.length<1){
                        loadProgressBar.setVisibility(View.GONE);
                        return;
                    }

                    // Worked record: data = [1, id, t0, t1, t2, t3, 3, 'a', 'b', 'c'] has length
                    // 10. At offset 1 the record needs 6 + 3 bytes, so the loop reads "abc" and
                    // moves offset to 10.
                    byte count=data[0];

                    int offset=1;
                    // count is a signed byte, so a count byte of 0x80 or more makes this loop run
                    // zero times.
                    for (int i=0;i<count;i++){
                        // A record needs at least the id, four time bytes and the length byte. A
                        // truncated reply stops parsing and keeps what was decoded so far.
                        if (offset+6>data.length){
                            break;
                        }
                        EventModel model=new EventModel();
                        byte[] temp=new byte[4];
                        // Skips the id byte at offset and reads the four time bytes after it.
                        System.arraycopy(data,offset+1,temp,0,4);
                        int timebit=UniversalMethod.bytesToInt(temp);
                        // The field positions mirror the packing in eventBleCmd. The year's 6 bits
                        // hold year minus 2000, so 25 decodes to 2025.
                        model.year=2000+UniversalMethod.getBits(timebit,26,6);

                        model.month=UniversalMethod.getBits(timebit,22,4);
                        model.day=UniversalMethod.getBits(timebit,17,5);
                        model.h=UniversalMethod.getBits(timebit,12,5);
                        model.m=UniversalMethod.getBits(timebit,6,6);
                        int eventLen=data[offset+5]&0xFF;
                        if (offset+6+eventLen>data.length){
                            break;
                        }
                        byte[] eventData=new byte[eventLen];
                        System.arraycopy(data,offset+6,eventData,0,eventLen);

                        model.event=new String(eventData, StandardCharsets.UTF_8);

                        offset=offset+6+eventLen;
                        // Parsed events are appended to whatever eventModeArr already holds.
                        eventModeArr.add(model);
                    }
                    loadProgressBar.setVisibility(View.GONE);
                    eventCount.setText("("+eventModeArr.size()+"/5)");
                    eventAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void bleLckData(int state, int leng, int group, int cmd) {
                // getString and Toast below need an attached fragment, so acknowledgements that
                // arrive after it is detached are ignored.
                if (!isAdded()){
                    return;
                }

                // state 1 with leng 0 means more packets are expected, and 2 with leng 0
                // means the write finished. Any nonzero leng means the write failed.
                if (state == 1 && leng == 0 && group == 3 && cmd == 12) {
                    //设置事件提醒还有下一个数据点
                    doAsyncCode(state,leng);
                } else if (state == 2 && leng == 0 && group == 3 && cmd == 12) {
                    //设置完成
                    Toast.makeText(mActivity, getString(R.string.Setting_success), Toast.LENGTH_LONG).show();

                    if (mSucListener != null) {
                        mSucListener.setReminderSuc(3);
                    }
                } else if ((state == 2 && leng != 0) || (state == 1 && leng != 0)) {
                    //设置失败
                    Toast.makeText(mActivity, getString(R.string.Setting_failed), Toast.LENGTH_LONG).show();
                }
                // Runs for every acknowledgement, including ones for other groups or commands.
                loadProgressBar.setVisibility(View.GONE);
            }
        });

        getShijianData();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.add_bt:
                // Adding is refused with a toast once five events exist, matching the "/5" shown
                // in the counter.
                if (eventModeArr.size()==5){
                    Toast.makeText(getContext(), "最多只能添加5个事件", Toast.LENGTH_LONG).show();
                }else {
                    EventRemindFragment eventRemindFragment=new EventRemindFragment();
                    Bundle data = new Bundle();
                    data.putInt("isEdit", 0);
                    // Passes the next free index. The add callback ignores it and appends, and the
                    // sort places the new event.
                    data.putInt("position",eventModeArr.size());
                    eventRemindFragment.setArguments(data);
                    eventRemindFragment.setSucListener(new EventRemindFragment.SucListener() {
                        @Override
                        public void setReminderSuc(EventModel eventModel, int position) {
                            eventModeArr.add(eventModel);
                            resreshData();
                            eventBleCmd();
                        }
                    });
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .addToBackStack(null)
                            .add(R.id.main_container,eventRemindFragment)
                            .hide(nowFragment).commit();
                }

                break;
        }
    }

    //获取事件提醒
    private void getShijianData() {
        // Read request with an empty payload. The reply comes back through bleValueData as group
        // 4, cmd 12.
        CommandModel cmdModel = new CommandModel("获取事件提醒", 0x0C, 4);
        byte[] bytes = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(cmdModel, new byte[]{});
        // Packet number 0 is used for this single, unsplit request.
        byte[] reqData = MyBleCmdManager.getInstance().appendBleHeaderData(bytes, 0, false);
        MyBleManager.getInstance().writeBleMsg(cmdModel, reqData);

        // Posted to the UI thread because getShijianData is called from a lifecycle method and
        // changes a view.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }


    private void delectEvent(int position) {

    }
    //刷新配置事件提醒列表
    private void resreshData() {
        // Orders ascending by year, then month, day, hour and minute. For example, 2025-03-15
        // 08:30 sorts before 2025-03-15 09:00, which sorts before 2025-04-01 07:00.
        Collections.sort(eventModeArr,(m1,m2)-> {
            return m2.year != m1.year ? m1.year - m2.year : (m2.month != m1.month ? m1.month - m2.month : (m2.day != m1.day ? m1.day - m2.day : (m2.h != m1.h ? m1.h - m2.h : (m1.m - m2.m))));
        });
        // Sets event_id to indexOf plus one, so ids follow the sorted order starting at 1. This
        // must run after the sort, because eventBleCmd sends these ids.
        for (EventModel model:eventModeArr){
            model.event_id=eventModeArr.indexOf(model)+1;
        }
        recyclerView.closeMenu();
        eventAdapter.notifyDataSetChanged();
        eventCount.setText("("+eventModeArr.size()+"/5)");

    }
    //编辑事件提醒
    private void editEventData(ClockModel mEditClock) {

    }

    /**
     * Both posts use a Handler on the calling thread's looper. The 100 ms optional control packet
     * therefore goes out before the 400 ms data write.
     */
    private void sendEventDataToBle() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The multi-packet control command is sent only when more than five events are
                // queued.
                if (eventModeArr.size()>5){
                    CommandModel cmdModel = new CommandModel("多包控制", 0x0C, 3);
                    MyBleManager.getInstance().writeBleMsg(cmdModel, MyBleCmdManager.getInstance().duobaoController());
                }
            }
        }, 100);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                //多包请求
                CommandModel cmdModel = new CommandModel("设置事件提醒", 0x0C, 3);
                byte[] bytes = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(cmdModel, MyBleCmdManager.getInstance().otaDatas);
                // Sends the packet numbered otaSubDataIndex + 1, which is 1 right after
                // eventBleCmd resets the index to 0.
                byte[] reqData = MyBleCmdManager.getInstance().appendBleHeaderData(bytes, MyBleCmdManager.getInstance().otaSubDataIndex + 1, false);
                MyBleManager.getInstance().writeBleMsg(cmdModel, reqData);
                // The list has gone out whole; phone notifications may go to the watch again.
                MyBleCmdManager.getInstance().otaDatas = null;

            }
        }, 400);

    }
    /**
     * Runs when the device acknowledges a packet and asks for the next one. It returns at once
     * unless the list holds six or more events.
     */
    private void doAsyncCode(int state, int leng) {
        if (eventModeArr.size()<6){
            return;
        }

        // Works on the executor thread and changes the shared otaSubDataIndex in MyBleCmdManager.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                //多包请求
                MyBleCmdManager.getInstance().otaSubDataIndex++;
                // Once the index reaches the number of sub-packets, nothing more is sent.
                if (MyBleCmdManager.getInstance().otaSubDataIndex == MyBleCmdManager.getInstance().otaSubDataArr.size()) {
                    return;
                }
                byte[] otaData = MyBleCmdManager.getInstance().getOtaSubDataArr().get(MyBleCmdManager.getInstance().otaSubDataIndex);
                // Each sub-packet is numbered with its index plus one, continuing the numbering
                // started by sendEventDataToBle.
                byte[] reqData = MyBleCmdManager.getInstance().appendBleHeaderData(otaData, MyBleCmdManager.getInstance().otaSubDataIndex + 1, false);

                CommandModel cmdModel = new CommandModel("设置事件提醒", 0x0C, 3);
                MyBleManager.getInstance().writeBleMsg(cmdModel, reqData);
            }
        });
    }
    //配置事件提醒
    private void eventBleCmd() {
        //0--事件id--1byte--
        //1--起始点--int--4byte--year 6bit| month 4bit|day 5bit|hour 5bit|min 6bit|sec 6bit--
        //2-名字--byte类型的长度byte+ 字符串byte数组--
        byte[] sendData = new byte[1];

        // Payload is [count][id, 4 time bytes high byte first, name length, name] per event; an
        // empty list is sent as the count 0 alone. Example: 2025-03-15 08:30 packs to 25<<26 | 3<<22
        // | 15<<17 | 8<<12 | 30<<6 = 0x64DE8780, sent as bytes 64 DE 87 80.
        {
            // sendData starts with one byte reserved for the count. Each record is appended by
            // copying into a longer array, so the total is 1 plus the sum of 6 plus the name
            // length. Names "a" and "bc" give 1 + 7 + 8 = 16 bytes.
            int eventSize=eventModeArr.size();

            for (int i = 0; i <eventSize; i++) {
                EventModel eventModel=eventModeArr.get(i);

                byte[] eventName=eventModel.event.getBytes(StandardCharsets.UTF_8);
                int eventLen=eventName.length;
                byte[] temp=new byte[6+eventLen];
                int eventid=eventModel.event_id;
                int year=eventModel.year;
                int month=eventModel.month;
                int day=eventModel.day;
                int hour=eventModel.h;
                int min=eventModel.m;


                // scriptType is 0, so bt0 adds no bits to date_long.
                int scriptType=0;
                int bt0 = (((scriptType & 0xf) << 28) | 0x00000000);
                // The year is masked to 6 bits after subtracting 2000, so only 2000 to 2063
                // round-trip unchanged.
                int year_s = (((year - 2000) & 0x3f) << 26);
                int month_s = ((month & 0xf) << 22);//month-start
                int day_s = ((day & 0x1f) << 17);//day-start
                int hour_s = ((hour & 0x1f) << 12);//hour-start
                int min_s = ((min & 0x3f) << 6);//min-start
                // Seconds are always sent as 0. The editor's picker has no seconds column.
                int seconds = 0x00 & 0x3f;//seconds

                int date_long=bt0 | year_s | month_s | day_s | hour_s |min_s|seconds ;

                temp[0]=(byte)eventid;
                // The four time bytes are written most significant first, in the order the parser
                // reads them back with bytesToInt.
                temp[1]= (byte) ((date_long >> 24) & 0xFF);
                temp[2]= (byte) ((date_long >> 16) & 0xFF);
                temp[3]= (byte) ((date_long >> 8) & 0xFF);
                temp[4]= (byte) ((date_long >> 0) & 0xFF);
                temp[5]=(byte)eventLen;

                for (int j = 0; j < eventName.length; j++) {
                    temp[j+6]=eventName[j];
                }

                byte[] dataTemp = new byte[sendData.length + temp.length];
                System.arraycopy(sendData, 0, dataTemp, 0, sendData.length);
                System.arraycopy(temp, 0, dataTemp, sendData.length, temp.length);
                sendData=dataTemp;
            }
            //第一个字节代表事件数量
            sendData[0]=(byte)eventSize;

            // Resets the sub-packet index before the new data is stored, so sending starts from
            // packet 1 and doAsyncCode continues from there.
            MyBleCmdManager.getInstance().otaSubDataIndex = 0;
            MyBleCmdManager.getInstance().setOtadata(sendData, false);

            sendEventDataToBle();
        }


    }

}
