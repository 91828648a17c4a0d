/*
 * Shows a feedback form with a three-way type choice, a description box and a contact box, and
 * checks both boxes when the confirm button is pressed. onCreateView finds the views and wires the
 * back button, the radio group and the confirm button; the button goes through this fragment's
 * onClick. The radio group keeps problemType in step with whichever option is checked. onClick
 * rejects a description under 10 characters or an empty contact with a long toast. Otherwise it
 * shows a success toast and leaves through mActivity.back(). newInstance packs two strings into
 * the arguments bundle, which onCreate reads back.
 */
package com.zentetor.honglinapp.my;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.R;

/**
 * 意见反馈
 */
public class FeedbackFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bundle keys shared by newInstance and onCreate; renaming one without the other leaves
     * mParam1 and mParam2 null.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;



    public FeedbackFragment() {

    }


    /**
     * The strings go in through setArguments rather than fields, so they are kept when the system
     * re-creates the fragment.
     */
    public static FeedbackFragment newInstance(String param1, String param2) {
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is made with the no-argument constructor instead of
        // newInstance, and both params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }
    private RadioGroup typeRg;
    private RadioButton problemRb;
    private RadioButton adviceRb;
    private RadioButton otherRb;
    private EditText describeEditText;
    private EditText contactEditText;
    private Button confirmBt;
    /**
     * Holds 0, 1 or 2 for problem_type_0, _1 or _2; it starts at 0, so with no selection change
     * the first type is assumed.
     */
    private int problemType = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_feeback, container, false);
        TextView navTitleView = view.findViewById(R.id.nav_title);
        navTitleView.setText(getString(R.string.Feedback));

        // mActivity comes from BaseFragment; back() is the same exit used after a successful
        // submit.
        View navBackView = view.findViewById(R.id.back);
        navBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               mActivity.back();
            }
        });

        typeRg = view.findViewById(R.id.problem_type_title);
        problemRb = view.findViewById(R.id.problem_type_0);
        adviceRb = view.findViewById(R.id.problem_type_1);
        otherRb = view.findViewById(R.id.problem_type_2);

        describeEditText = view.findViewById(R.id.problem_describe);
        contactEditText = view.findViewById(R.id.problem_contact);
        confirmBt = view.findViewById(R.id.confirm_bt);
        // The fragment itself is the listener, so onClick must check the view id before acting.
        confirmBt.setOnClickListener(this);

        typeRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // An id outside the three known options leaves problemType unchanged.
                if (checkedId == R.id.problem_type_0)
                    problemType = 0;
                else if (checkedId == R.id.problem_type_1)
                    problemType = 1;
                else if (checkedId == R.id.problem_type_2)
                    problemType = 2;
            }
        });

        return view;
    }

    @Override
    public void onClick(View view) {
        // Only the confirm button is handled; clicks from any other view are ignored.
        if (view.getId() == R.id.confirm_bt) {
            // length() counts UTF-16 chars, including spaces, so a 9-character entry such as
            // "abcdefghi" is rejected and any 10-character entry passes.
            if (describeEditText.getText().toString().length() < 10){
                Toast.makeText(getContext(),"请输入不少于10个字符",Toast.LENGTH_LONG).show();
                return;
            }

            // Only an empty field is rejected; a single space counts as a contact.
            if (contactEditText.getText().toString().length() == 0){
                Toast.makeText(getContext(),"请输入联系方式",Toast.LENGTH_LONG).show();
                return;
            }

            // Reached only after both checks pass; the toast shows before navigating back.
            Toast.makeText(getContext(),"提交成功",Toast.LENGTH_LONG).show();
            mActivity.back();

        }
    }
}
