/*
 * Assembles the Home tab from three sources: byte buffers pushed by MainActivity's
 * SleepOrAcBleValueListener under flags 0 to 5, the sports database for the latest workout, and
 * nowDay, fixed once in onCreate. onCreate builds the HomeAdapter and its card routing.
 * onCreateView binds the summary views, registers both MainActivity listeners and draws from
 * cached fields. updateUI redraws the same way later. Every detail screen is added over
 * main_container on the back stack with the tab bar hidden, and receives nowDay plus any cached
 * data in a Bundle.
 */
package com.zentetor.honglinapp.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.sports.OtherSportsFragment;
import com.zentetor.honglinapp.sports.RunDetailFragment;
import com.zentetor.honglinapp.sports.sportsModel.SportsModel;
import com.zentetor.honglinapp.util.MyDBManager;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Home tab: today's activity and sleep summaries, and the HomeAdapter cards (heart rate, blood
 * pressure, SpO2, last sport). Each opens its detail screen. It receives today's values from
 * MainActivity through SleepOrAcBleValueListener.
 */
public class HomeFragment extends BaseFragment {

    /**
     * Computed once in onCreate, so the fragment keeps that date for as long as it lives.
     */
    private String nowDay;
    private HomeAdapter homeAdapter;
    /**
     * Latest workout, or null when none is stored; refreshed by showSportsItem and read when card
     * 3 is tapped.
     */
    private SportsModel sportsModel;
    /**
     * Copies of the last values from MainActivity, which clears its own buffers on the next
     * request. sleepData is [score, N, (h, m, type) x N] and is never empty.
     */
    private ArrayList<Byte> activityData = new ArrayList<>();
    private ArrayList<Integer> sleepData = new ArrayList<>();
    /**
     * Written by the LatAndLonListener registered in onCreateView; the parameters shadow these
     * fields there.
     */
    private double lng;
    private double lat;

    private TextView bushuText;
    private TextView kllText;
    private TextView distanceText;
    private TextView sleepScoreText;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the default locale; this same string is passed to every detail screen as "nowDay".
        nowDay = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Seeds score 0 and count 0, so sleepData.get(0) and the count slot exist before any sleep
        // reply arrives.
        sleepData.add(0);
        sleepData.add(0);
        homeAdapter = new HomeAdapter(getContext(), nowDay);
        // Set before setAdapter: the adapter attaches the click handler only at bind time.
        homeAdapter.setOnItemClickLitener(new HomeAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                Bundle bundle = new Bundle();
                bundle.putString("nowDay", nowDay);
                // Positions follow HomeAdapter's fixed card order: 0 heart rate, 1 blood pressure,
                // 2 SpO2, 3 last sport.
                if (position == 0) {
                    openFragment(new XinlvFragment(), bundle);
                } else if (position == 1) {
                    openFragment(new XueyaFragment(), bundle);
                } else if (position == 2) {
                    openFragment(new XueyanFragment(), bundle);
                } else if (position == 3) {
                    bundle.putParcelable("model", sportsModel);
                    // Walk and run have a track; the other types show their grid.
                    if (sportsModel.sportsType == 1 || sportsModel.sportsType == 2) {
                        bundle.putBoolean("isInSports", false);
                        openFragment(new RunDetailFragment(), bundle);
                    } else {
                        openFragment(new OtherSportsFragment(), bundle);
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        bushuText = view.findViewById(R.id.home_bushu);
        kllText = view.findViewById(R.id.home_kll);
        distanceText = view.findViewById(R.id.home_distance);
        sleepScoreText = view.findViewById(R.id.home_sleep_score);

        view.findViewById(R.id.home_activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("nowDay", nowDay);
                // The list object itself goes into the Bundle. The listener later swaps in a new
                // list rather than changing this one, so the opened screen keeps the data it was
                // given.
                bundle.putSerializable("activityData", activityData);
                openFragment(new ActivityFragment(), bundle);
            }
        });
        view.findViewById(R.id.home_sleep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("nowDay", nowDay);
                bundle.putSerializable("sleepData", sleepData);
                openFragment(new SleepFragment(), bundle);
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.home_list);
        // A one-column grid, which lays the cards out as a plain vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(homeAdapter);

        // MainActivity calls both listeners without a null check, so they are set while Home is
        // created, before any watch reply or location fix.
        mActivity.setSleepBleValueListener(new MainActivity.SleepOrAcBleValueListener() {
            @Override
            public void mySleepOrAcValue(ArrayList<Byte> b, int flag) {
                // Flag 0 is activity, 1 sleep, 2 heart rate, 3 SpO2, 4 blood pressure. Flag 5
                // ignores b and only reloads the latest sport from the database.
                if (flag == 0) {
                    activityData = new ArrayList<>(b);
                    showActivity();
                } else if (flag == 1) {
                    ArrayList<Integer> values = new ArrayList<>();
                    for (int i = 0; i < b.size(); i++) {
                        // Masking turns signed bytes into 0..255, e.g. byte -56 becomes 200.
                        values.add(b.get(i) & 0xff);
                    }
                    // Pads a short reply so the score and count slots exist: an empty reply
                    // becomes [0, 0], and [s] becomes [s, 0, 0].
                    if (values.size() < 2) {
                        values.add(0);
                        values.add(0);
                    }
                    sleepData = values;
                    sleepScoreText.setText(sleepData.get(0) + "");
                } else if (flag == 2) {
                    homeAdapter.setXinlvValue(lastValue(b));
                } else if (flag == 3) {
                    homeAdapter.setXueyangValue(lastValue(b));
                } else if (flag == 4) {
                    // 4 header bytes, then (high, low) pairs; the last measured pair is shown.
                    for (int i = b.size() - 2; i >= 4; i -= 2) {
                        if ((b.get(i) & 0xff) > 0) {
                            homeAdapter.setXueyaValue(b.get(i) & 0xff, b.get(i + 1) & 0xff);
                            break;
                        }
                    }
                } else if (flag == 5) {
                    showSportsItem();
                }
            }
        });
        mActivity.setLatAndLonListener(new MainActivity.LatAndLonListener() {
            @Override
            public void startRequestWeather(double lng, double lat) {
                // HomeFragment.this is needed because the parameters have the same names as the
                // fields.
                HomeFragment.this.lng = lng;
                HomeFragment.this.lat = lat;
            }
        });

        // The fields outlive the view, so a recreated view redraws from them at once instead of
        // waiting for the next watch reply.
        showActivity();
        sleepScoreText.setText(sleepData.get(0) + "");
        showSportsItem();
        return view;
    }

    /**
     * Redraws home from the cached values and the database (called when the Home tab is shown).
     */
    public void updateUI() {
        showActivity();
        showSportsItem();
    }

    /**
     * The last non-zero sample after the 4 header bytes, 0 when there is none.
     */
    private int lastValue(ArrayList<Byte> b) {
        // Stops at index 4 so header bytes are never taken as a sample, e.g. [h,h,h,h,70,0,72,0]
        // returns 72. A buffer of 4 bytes or fewer returns 0.
        for (int i = b.size() - 1; i >= 4; i--) {
            if ((b.get(i) & 0xff) > 0) {
                return b.get(i) & 0xff;
            }
        }
        return 0;
    }

    /**
     * Step, kcal and distance totals of today's 24 hourly records, in the layout ActivityFragment
     * reads: [yy, MM, dd, ?, nLo, nHi], n steps, 2 bytes, n distances, 2 bytes, n kcal (int32 LE).
     */
    private void showActivity() {
        int bushu = 0;
        int kll = 0;
        int distance = 0;
        // With fewer than 6 bytes there is no record count, so all three totals stay 0.
        if (activityData.size() >= 6) {
            byte[] bytes = new byte[activityData.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = activityData.get(i);
            }
            // Little-endian record count, e.g. bytes 0x18, 0x00 give n = 24.
            int n = (bytes[4] & 0xff) | ((bytes[5] & 0xff) << 8);
            // Needs the 6-byte header, three blocks of 4n bytes and two 2-byte gaps, 10 + 12n in
            // all, e.g. 298 bytes for n = 24. A shorter buffer leaves every total at 0.
            if (bytes.length >= 10 + 12 * n) {
                for (int i = 0; i < n; i++) {
                    bushu += UniversalMethod.bytesToIntLittle(bytes, 6 + i * 4);
                    // For n = 24, steps sit at 6..101, distances at 104..199 and kcal at 202..297,
                    // each block skipping 2 bytes after the previous one.
                    distance += UniversalMethod.bytesToIntLittle(bytes, 6 + n * 4 + 2 + i * 4);
                    kll += UniversalMethod.bytesToIntLittle(bytes, 6 + n * 4 + 2 + n * 4 + 2 + i * 4);
                }
            }
        }
        bushuText.setText(bushu + "/" + mActivity.bushuTaget);
        kllText.setText(kll + "");
        // Divides by 1000 and keeps two decimals, e.g. 1234 shows as "1.23", with the default
        // locale's decimal separator.
        distanceText.setText(String.format("%.2f", distance / 1000.0));
    }

    /**
     * The latest stored sport, or no sports card when there is none.
     */
    private void showSportsItem() {
        // Only the first row of the result is used as the latest sport.
        ArrayList<SportsModel> list = MyDBManager.getInstance(getContext()).querySportsData("", 0, 3);
        sportsModel = list.size() > 0 ? list.get(0) : null;
        homeAdapter.setSportsModel(sportsModel);
    }

    private void openFragment(Fragment fragment, Bundle bundle) {
        fragment.setArguments(bundle);
        // Hides the tab bar while the detail screen covers the tab.
        mActivity.showTabBar(false);
        // add rather than replace keeps Home's view alive underneath, and addToBackStack lets back
        // remove only the detail screen.
        getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.main_container, fragment).commit();
    }
}
