/*
 * Builds the account tab, which shows the user's name, ID and cached photo and sends taps on to
 * other screens. Login state and profile text come from the "login" shared preferences. When the
 * user is signed in, a request fetches fresh user info; parseJSONWithGSON stores it in
 * userInfoBean and copies the goal values onto the host activity. Each further screen is pushed
 * into main_container with a back stack entry, after the tab bar is hidden through mActivity.
 * getMyInfo runs once the activity exists, and again after each login the activity reports through
 * its login listener.
 */
package com.zentetor.honglinapp.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.OkHttpManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.jsonClass.UserInfoBean;
import com.zentetor.honglinapp.util.NotificationUtil;
import com.zentetor.honglinapp.util.PermissionPageUtils;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * A simple {@link BaseFragment} subclass.
 * Use the {@link MyFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyFragment extends BaseFragment implements View.OnClickListener{
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Keys under which newInstance stores its two strings and onCreate reads them back into
     * mParam1 and mParam2.
     */
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * View references bound in onCreateView; getMyInfo and the logout branch of onClick rewrite
     * the two text views.
     */
    private TextView nameText,userIdText;
    private ImageView userImg;
    private LinearLayout ll_friendBt,ll_targetBt;
    private ListView listView;
    /**
     * Last profile parsed from a getUserinfo response whose status was 1, handed on to
     * mActivity.userInfo; it stays null until such a response arrives.
     */
    private UserInfoBean userInfoBean;

    public MyFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MyFragment.
     */
    public static MyFragment newInstance(String param1, String param2) {
        // Arguments kept in a Bundle are restored by the framework when the fragment is recreated,
        // which plain constructor arguments would not be.
        MyFragment fragment = new MyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the empty constructor, and then both
        // params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        view.findViewById(R.id.set_user_info).setOnClickListener(this);
        view.findViewById(R.id.login_out_item).setOnClickListener(this);
        ll_friendBt = view.findViewById(R.id.ll_friend);
        ll_friendBt.setOnClickListener(this);
        ll_targetBt = view.findViewById(R.id.ll_target);
        ll_targetBt.setOnClickListener(this);

        userImg = view.findViewById(R.id.user_photo);
        // Rounds the photo's corners with a 32dp radius converted to pixels by
        // UniversalMethod.dp2px; a 64dp square view would therefore appear circular.
        userImg.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UniversalMethod.dp2px(getContext(),32));
            }
        });
        // Without clipping, the outline would only shape the shadow, not the drawn image.
        userImg.setClipToOutline(true);
        // Default picture shown until getMyInfo finds a decodable cached photo.
        userImg.setImageResource(R.mipmap.default_user);

        nameText = view.findViewById(R.id.user_name);
        userIdText = view.findViewById(R.id.user_id);

        listView = view.findViewById(R.id.my_listview);
        // Insertion order is the contract with onItemClick, which dispatches on position: 0
        // Wechat_Sport, 1 permissions, 2 notifications, 3 system settings, 4 feedback. Inserting
        // an entry shifts every branch below it.
        ArrayList<String> lists = new ArrayList<>();
        lists.add(getString(R.string.Wechat_Sport));
        lists.add(getString(R.string.Permission_Settings));
        lists.add(getString(R.string.Permission_Notify));
        lists.add(getString(R.string.System_Settings));
        lists.add(getString(R.string.Feedback));
        MyAdpter adpter = new MyAdpter(getContext(), lists,0);
        listView.setAdapter(adpter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0){//微信同步
                    mActivity.showTabBar(false);
                    WXSportsFragment wxSportsFragment = new WXSportsFragment();
                    // Uses add rather than replace, so this fragment's view stays under the new
                    // screen and pressing back pops straight back to it.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .addToBackStack(null)
                            .add(R.id.main_container,wxSportsFragment)
                            .commit();
                }else if(position == 1){//权限设置
                    // Permission and notification entries open external settings pages, so the tab
                    // bar stays visible.
                    new PermissionPageUtils(getContext()).jumpPermissionPage();
                }else if(position == 2){//通知设置
                    NotificationUtil.toNotificationSetting(mActivity);
                }else if(position == 3){//系统设置
                    mActivity.showTabBar(false);
                    SetFragment setFragment = new SetFragment();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .addToBackStack(null)
                            .add(R.id.main_container,setFragment)
                            .commit();

                }else if(position == 4){//意见反馈
                    mActivity.showTabBar(false);
                    FeedbackFragment feedbackFragment = new FeedbackFragment();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .addToBackStack(null)
                            .add(R.id.main_container,feedbackFragment)
                            .commit();
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called here rather than in onCreateView because getMyInfo needs both the inflated views
        // and mActivity.
        getMyInfo();
        mActivity.setLoginListener(new MainActivity.LoginListener() {
            @Override
            public void loginSuc() {
                // The listener's calling thread isn't assumed, so the refresh is posted to the UI
                // thread before it touches views.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getMyInfo();
                    }
                });
            }
        });
    }

    //获取用户信息
    private void getMyInfo(){
        // A missing loginStatu key counts as logged out; the cached nickName and userID are shown
        // at once, before the network refresh.
        SharedPreferences preferences = getActivity().getSharedPreferences("login",Context.MODE_PRIVATE);
        boolean loginStatu =preferences.getBoolean("loginStatu",false);
        if(loginStatu){
            nameText.setText(preferences.getString("nickName",null));
            userIdText.setText("ID:"+preferences.getString("userID",null));
            //加载更新的用户信息
            final String url = getResources().getString(R.string.basic_url)+"api/user/getUserinfo";
            // The network call is started from a new thread and its results come back through the
            // OkHttp Callback. UI work in onFailure is therefore posted back with runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    okhttp3.RequestBody params = null;
                    OkHttpManager.getInstance().postOkHttpRequest(getContext(), url, params, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The fragment may be detached by the time the failure
                                    // arrives; the toast is then skipped.
                                    if (!isAdded()) return;
                                    Toast.makeText(mActivity,mActivity.getString(R.string.network_error),Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // string() reads the whole body and closes it, so the body can only be
                            // consumed once.
                            String responseData = response.body().string();
                            parseJSONWithGSON(responseData);
                            // Only a successfully parsed profile is published; if parsing fails
                            // and userInfoBean is still null, mActivity.userInfo is left as it
                            // was.
                            if(userInfoBean != null){
                                mActivity.userInfo = userInfoBean;
                            }
                        }
                    });
                }
            }).start();

        }else{
            // When logged out, the name row shows the login prompt string and the ID row is
            // cleared.
            nameText.setText(getString(R.string.login));
            userIdText.setText("");
        }

        // The photo is read from the app's external files directory under cache/pics regardless of
        // login state. decodeFile yields null for a missing or unreadable file, which keeps the
        // default picture.
        File file = new File(getContext().getExternalFilesDir(null).getAbsolutePath()+"/cache/pics/userPhoto.jpg");
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if(bitmap != null){
            // Glide center-crops the decoded bitmap into the rounded view, showing default_user as
            // a placeholder while it loads.
            Glide.with(getContext()).load(bitmap).centerCrop().placeholder(R.mipmap.default_user).into(userImg);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.set_user_info:{//更新用户信息
                // Editing the profile and setting targets both require a connected BLE device;
                // when connectDevice is null, a toast is shown and nothing else happens.
                if(MyBleManager.getInstance().connectDevice == null){
                    Toast.makeText(getContext(), getString(R.string.device_disconnect_first_connect), Toast.LENGTH_LONG).show();
                    return;
                }
                SharedPreferences preferences = getActivity().getSharedPreferences("login",Context.MODE_PRIVATE);
                boolean loginStatu =preferences.getBoolean("loginStatu",false);
                // A signed-in user gets MyInfoFragment and anyone else gets LoginFragment. replace
                // destroys this fragment's view, so going back re-runs onCreateView.
                if(loginStatu){
                    mActivity.showTabBar(false);
                    MyInfoFragment myInfoFragment = new MyInfoFragment();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .addToBackStack(null)
                            .replace(R.id.main_container,myInfoFragment)
                            .commit();
                }else{
                    mActivity.showTabBar(false);
                    //跳转到登录界面
                    LoginFragment loginFragment = new LoginFragment();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .addToBackStack(null)
                            .replace(R.id.main_container,loginFragment)
                            .commit();
                }
            }break;
            case R.id.ll_friend:
                break;
            case R.id.ll_target:{//目标设置
                // Same device check as the profile button, but the target screen is added over
                // this one instead of replacing it.
                if(MyBleManager.getInstance().connectDevice == null){
                    Toast.makeText(getContext(), getString(R.string.device_disconnect_first_connect), Toast.LENGTH_LONG).show();
                    return;
                }
                mActivity.showTabBar(false);
                TargetFragment targetFragment =new TargetFragment();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .addToBackStack(null)
                        .add(R.id.main_container,targetFragment)
                        .commit();
            }break;
            case R.id.login_out_item://退出登陆
                // The activity handles the logout request, and the labels are reset locally right
                // away rather than waiting for a preference reload.
                mActivity.youkeLogoutRequest();
                nameText.setText(getString(R.string.login));
                userIdText.setText("");
                break;
        }
    }

    //解析JSON数据
    private void parseJSONWithGSON(String jsonData){
        // Text that isUGoodJson rejects returns early, so no goals change and no login request is
        // made.
        if(!UniversalMethod.isGoodJson(jsonData)){
            return;
        }
        Gson gson = new Gson();
        // Gson reads untyped JSON numbers in a Map as Double, so status and code are cast to
        // Double and truncated with intValue; for example "status":1 becomes 1.0, then 1.
        Type type = new TypeToken<Map>() {}.getType();  //将json转换成map
        Map resultMap = gson.fromJson(jsonData,type);
        Double status_number = (Double) resultMap.get("status");
        int status = status_number.intValue();
        // Status 1 is the success case, in which the same text is parsed a second time into the
        // typed UserInfoBean.
        if(status == 1){//没有错误
            Type beanType = new TypeToken<UserInfoBean>() {}.getType();
            userInfoBean = gson.fromJson(jsonData,beanType);
            // Only positive plans overwrite the activity's goals, so a zero or negative value from
            // the server keeps the current target. For example, steps_plan 8000 sets bushuTaget to
            // 8000, while 0 leaves it unchanged.
            if(userInfoBean.result.userinfo.steps_plan>0)
                    mActivity.bushuTaget = userInfoBean.result.userinfo.steps_plan;
            if(userInfoBean.result.userinfo.calorie_plan>0)
                    mActivity.kllTarget = userInfoBean.result.userinfo.calorie_plan;
            if(userInfoBean.result.userinfo.distance_plan>0)
                mActivity.distanceTarget = userInfoBean.result.userinfo.distance_plan;
            if(userInfoBean.result.userinfo.sleep_plan>0)
                mActivity.sleepTarget = userInfoBean.result.userinfo.sleep_plan;
        }

        // Code is checked whatever the status was; any positive code triggers youkeLoginRequest on
        // the activity.
        Double code_number = (Double) resultMap.get("code");
        int code = code_number.intValue();
        if(code > 0){
            mActivity.youkeLoginRequest();
        }
    }
}
