/*
 * Shows the detail screen for a ride, basketball or climbing record. onCreateView inflates the
 * layout and keeps references to the title, header value and unit, image and grid.
 * onActivityCreated then reads the SportsModel stored under the "model" argument, fills the header
 * according to sportsType, and hands the same model to OtherSportsAdapter in a two-column grid.
 * The back button defers to the host activity's back().
 */
package com.zentetor.honglinapp.sports;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.sports.sportsModel.SportsModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class OtherSportsFragment extends BaseFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private TextView navTitle;
    private RecyclerView recyclerView;
    private SportsModel sportsModel;

    private TextView valueText;
    private TextView unitText;
    private ImageView bottomImg;

    private int type;

    public OtherSportsFragment() {
        // Required empty public constructor
    }

    /**
     * Puts only param1 and param2 into the arguments; the "model" parcelable that
     * onActivityCreated requires has to be added to the arguments before the fragment reaches that
     * callback.
     */
    public static OtherSportsFragment newInstance(String param1, String param2) {
        OtherSportsFragment fragment = new OtherSportsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional at this point, so both strings stay null when none were set.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_other_sports, container, false);
        navTitle = rootView.findViewById(R.id.nav_title);
        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.back();
            }
        });

        recyclerView = rootView.findViewById(R.id.data_list);
        valueText = rootView.findViewById(R.id.value_text);
        unitText = rootView.findViewById(R.id.unit_text);
        bottomImg = rootView.findViewById(R.id.bottom_img);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments are not null-checked here: missing arguments or a missing "model" entry throw
        // a NullPointerException on the next line.
        sportsModel = getArguments().getParcelable("model");
        type = sportsModel.sportsType;

        // Types 3 and 4 show calories in kcal in the header. Every other type, including type 5,
        // shows distance instead, so a distance of 2500 appears as "2.50" next to the kilometer
        // unit.
        if(type == 3) {         //骑行
            navTitle.setText(getString(R.string.ride));
            valueText.setText(sportsModel.kll + "");
            unitText.setText("kcal");
            bottomImg.setImageResource(R.mipmap.other_bike);
        } else if(type == 4) {  //篮球
            navTitle.setText(getString(R.string.basketball));
            valueText.setText(sportsModel.kll + "");
            unitText.setText("kcal");
            bottomImg.setImageResource(R.mipmap.other_bas);
        } else {                //爬山
            navTitle.setText(getString(R.string.mountain_climbing));

            DecimalFormat df=new DecimalFormat("0.00");
            df.setRoundingMode(RoundingMode.HALF_UP);
            BigDecimal b=new BigDecimal(String.valueOf(sportsModel.distance / 1000.0));
            valueText.setText(df.format(b.doubleValue()));
            unitText.setText(getString(R.string.kilometer));

            bottomImg.setImageResource(R.mipmap.other_pashan);
        }

        // With two columns, the adapter's 6 cells for type 3 fill three rows, the 2 cells for type
        // 4 fill one row, and 3 cells leave the second row half filled.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is created only after sportsModel has been read, because its constructor
        // reads sportsType right away to size the grid.
        OtherSportsAdapter adapter = new OtherSportsAdapter(getContext(), sportsModel);
        recyclerView.setAdapter(adapter);


    }


}
