/*
 * Edits a single event reminder, with its text and a date and time to the minute, for the event
 * list screen. The host passes "isEdit", "position" and, when editing, the EventModel under "data"
 * as arguments. onActivityCreated reads these and prefills the form. The time comes from a picker
 * limited to the next two years. Saving checks the text and time, builds a new EventModel and
 * hands it, along with the original position, to the SucListener before navigating back.
 */
package com.zentetor.honglinapp.device;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.device.deviceModel.EventModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EventRemindFragment extends BaseFragment implements View.OnClickListener {

    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    /**
     * Not read anywhere in the code shown.
     */
    private byte[] dataBytes;
    private EventModel mEventModel;
    private int isEdit;
    private SucListener mSucListener;
    private EditText contentText;
    private EditText countText;
    /**
     * The chosen moment. It is set by the picker, or in edit mode by parsing the prefilled text,
     * and setEventMode reads it when saving.
     */
    private Date selDate;
    private TextView eventTime;
    /**
     * Returned unchanged to the listener so the host knows which list entry to replace.
     */
    private int currentPosition;


    public void setSucListener(SucListener mSucListener) {
        this.mSucListener = mSucListener;
    }

    /**
     * Called once per successful save with a fresh model, never the model passed in, together with
     * the position argument.
     */
    public interface SucListener {
        void setReminderSuc(EventModel model,int position);
    }

    public EventRemindFragment() {
        // Required empty public constructor
    }



    public static EventRemindFragment newInstance(String param1, String param2) {
        EventRemindFragment fragment = new EventRemindFragment();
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
        View view=inflater.inflate(R.layout.fragment_event_remind, container, false);

        TextView title = view.findViewById(R.id.nav_title);
        title.setText(getString(R.string.Event));

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.back();
            }
        });
        view.findViewById(R.id.time_view).setOnClickListener(this);
        eventTime=view.findViewById(R.id.time_text);

        contentText=view.findViewById(R.id.content_text);
        countText=view.findViewById(R.id.count_text);

        countText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every touch empties the field. Returning false lets the EditText still handle
                // the touch for focus and the cursor.
                countText.setText("");
                return false;
            }
        });

        view.findViewById(R.id.set_event).setOnClickListener(this);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assumes the host set arguments. Both places that open this fragment in EventFragment do
        // so before committing.
        Bundle bundle=getArguments();
        // A missing key reads as 0, which means add mode.
        isEdit=bundle.getInt("isEdit");
        currentPosition=bundle.getInt("position");
        if (isEdit==1){
            mEventModel=bundle.getParcelable("data");
            if (mEventModel!=null){
                contentText.setText(mEventModel.event);
                // Rebuilds the time with zero padding and parses it back. For example, 2025, 3,
                // 15, 8, 30 becomes "2025-03-15 08:30", so saving without reopening the picker
                // keeps the same time.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String dateText=mEventModel.year + "-"
                        +String.format("%02d",mEventModel.month) + "-"
                        + String.format("%02d",mEventModel.day) + " "
                        + String.format("%02d",mEventModel.h) + ":"
                        + String.format("%02d",mEventModel.m);
                try {
                    selDate=sdf.parse(dateText);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                eventTime.setText(dateText);
            }
        }


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.time_view:
                // startDate only has its date set, so it keeps the current time of day. The range
                // runs from now to the same calendar day two years later.
                Calendar selectedDate = Calendar.getInstance();
                Calendar startDate = Calendar.getInstance();
                Calendar endDate = Calendar.getInstance();
                endDate.setTime(new Date(System.currentTimeMillis()));
                int year = endDate.get(Calendar.YEAR);
                int month = endDate.get(Calendar.MONTH);
                int day = endDate.get(Calendar.DAY_OF_MONTH);
                startDate.set(year, month, day);
                endDate.set(year + 2, month, day);
                TimePickerView pvTime = new TimePickerBuilder(getContext(), new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {

                        selDate = date;
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        // Uses the same "yyyy-MM-dd HH:mm" format as the edit-mode prefill.
                        eventTime.setText(sdf.format(date));

                    }
                })
                        .setCancelText(getString(R.string.cancel))//取消按钮文字
                        .setSubmitText(getString(R.string.OK))//确认按钮文字
                        .setDate(selectedDate)// 如果不设置的话，默认是系统时间
                        .setRangDate(startDate, endDate)//起始终止年月日设定
                        .setTextColorCenter(Color.parseColor("#FB0000"))
                        .setType(new boolean[]{true, true, true, true, true, false})
                        .setLabel(getString(R.string.Year), getString(R.string.Month), getString(R.string.Day), getString(R.string.Hour), getString(R.string.Minute), null)
                        .build();
                pvTime.show();
                break;
            case R.id.set_event:

                setEventMode();

                break;
        }
    }

    private void setEventMode() {

        // Validates the text first, then checks that a time has been shown in eventTime.
        if (contentText.getText().toString().length()==0){
            Toast.makeText(getContext(), getString(R.string.enter_reminder_content), Toast.LENGTH_LONG).show();
        }else if(eventTime.getText().toString().length()==0){
            Toast.makeText(getContext(), getString(R.string.Reminder_Time), Toast.LENGTH_LONG).show();
        }else {
            String content=contentText.getText().toString();
            EventModel eventModel=new EventModel();
            // Placeholder value. The host renumbers every event after sorting.
            eventModel.event_id=0;
            Calendar selectedDate = Calendar.getInstance();
            selectedDate.setTime(selDate);
            eventModel.event=content;
            eventModel.year=selectedDate.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so adding 1 gives March as 3, the form the host packs
            // into its 4-bit month field.
            eventModel.month=selectedDate.get(Calendar.MONTH)+1;
            eventModel.day=selectedDate.get(Calendar.DAY_OF_MONTH);
            eventModel.h=selectedDate.get(Calendar.HOUR_OF_DAY);
            eventModel.m=selectedDate.get(Calendar.MINUTE);


            if (mSucListener!=null){
                mSucListener.setReminderSuc(eventModel,currentPosition);
            }

            // Goes back only after the listener has updated the host list, so the list screen is
            // current when it reappears.
            mActivity.back();
        }
    }
}
