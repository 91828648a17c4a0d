/*
 * Checks the server for newer firmware than the connected BLE device reports, and lets the user
 * download it and send it to the device over BLE. onActivityCreated starts requestFirmWareData.
 * That fills otaBean and shows the update button when the server version is newer. A click leads
 * to downLoadOTAFile, which saves otaFile and messages the handler. The handler runs startOTA,
 * which sends the init command, multi-packet control and the first data packet. Each
 * acknowledgement in bleLckData then calls doAsyncCode to send the next chunk. All of these share
 * the MyBleCmdManager singleton's otaSubDataIndex, otaDatas and otaSubDataArr, plus sendCommand,
 * so only one transfer can run at a time.
 */
package com.zentetor.honglinapp.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Outline;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleCmdManager;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.OkHttpManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.jsonClass.OTABean;
import com.zentetor.honglinapp.util.CommandModel;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 固件升级（OTA升级）
 */
public class FirmwareUpdateFragment extends BaseFragment {

    /**
     * Written by parseJSONWithGSON on the network callback thread. It supplies the version
     * compared on the UI thread, the download url and the target file name. It stays null when the
     * response is not valid JSON.
     */
    private OTABean otaBean;
    private LinearLayout loadingView;
    private TextView firmwareNo, macID;
    private TextView updateText;
    private Button updateBt;
    /**
     * Created in onActivityCreated; sends each following data packet off the thread that delivered
     * the acknowledgement.
     */
    private ExecutorService executorService;
    private RelativeLayout updateProgressView;
    private TextView progressText;
    /**
     * The command model that doAsyncCode writes every data packet with; startOTA finally points it
     * at the model switched to command 2.
     */
    private CommandModel sendCommand;
    /**
     * Created in downLoadOTAFile; the download thread sends it an empty message so that startOTA
     * runs on this handler's looper.
     */
    private Handler handler;
    /**
     * Called with no null check once every packet is acknowledged, so the host must set it before
     * an update can finish.
     */
    private OtaLitener otaLitener;
    /**
     * Download target and the file startOTA reads; set only after the path is confirmed to lie
     * inside the OTA directory.
     */
    private File otaFile;

    public void setOtaLitener(OtaLitener otaLitener) {
        this.otaLitener = otaLitener;
    }


    public FirmwareUpdateFragment() {
    }

    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FirmwareUpdateFragment.
     */
    public static FirmwareUpdateFragment newInstance(String param1, String param2) {
        FirmwareUpdateFragment fragment = new FirmwareUpdateFragment();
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
        View v = inflater.inflate(R.layout.fragment_firmware_update, container, false);
        ((TextView) v.findViewById(R.id.nav_title)).setText(getString(R.string.Firmware_Update));
        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.back();
            }
        });
        loadingView = v.findViewById(R.id.loading_view);
        firmwareNo = v.findViewById(R.id.firmware_no);
        macID = v.findViewById(R.id.mac_id);
        updateText = v.findViewById(R.id.update_text);
        updateBt = v.findViewById(R.id.update_bt);
        updateBt.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UniversalMethod.dp2px(getContext(), 5.0F));
            }
        });
        updateBt.setClipToOutline(true);
        updateBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String OTAPath = null;
                try {
                    OTAPath = UniversalMethod.isExistDir(getContext(), "OTA");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The server's version string becomes the file name. The containment check rejects
                // names that escape the directory: "../x" under ".../OTA" resolves to ".../x",
                // which fails the prefix test. If isExistDir threw, OTAPath is null, and
                // isInsideDir also rejects, so the toast appears.
                File target = new File(OTAPath, otaBean.result.versionNumber);
                if (!isInsideDir(OTAPath, target)) {
                    Toast.makeText(getContext(), "失败请稍后再试", Toast.LENGTH_LONG).show();
                    return;
                }
                otaFile = target;
                //删除已下载的OTA文件
                SharedPreferences sp = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
                File file = new File(OTAPath, sp.getString("OTAVersion", "0"));
                if (isInsideDir(OTAPath, file) && file.exists()) {
                    file.delete();
                }

                downLoadOTAFile();
            }
        });

        updateProgressView = v.findViewById(R.id.update_progress_view);
        progressText = v.findViewById(R.id.progress_text);


        return v;
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. The trailing separator
     * stops a sibling such as "/a/OTA2/f" from passing as inside "/a/OTA". Returns false for a
     * null directory or when either path cannot be made canonical.
     */
    private static boolean isInsideDir(String dir, File file) {
        try {
            if (dir == null) {
                return false;
            }
            String base = new File(dir).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Loads the whole image, resets the shared packet index to 0 and hands the bytes to
     * MyBleCmdManager before anything is sent. The init command (name, 1, 13) goes out at once
     * with an empty payload and packet number 0. The later steps are delayed by 300 ms and 600 ms
     * so the device gets the three writes in order.
     */
    private void startOTA() throws IOException {
        byte[] otaData = UniversalMethod.doRead(otaFile);
        MyBleCmdManager.getInstance().otaSubDataIndex = 0;
        MyBleCmdManager.getInstance().setOtadata(otaData, true);
        final CommandModel commandModel = new CommandModel("OTA初始化", 1, 13);
        sendCommand = commandModel;
        byte[] otaHeader = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(commandModel, new byte[0]);
        byte[] data = MyBleCmdManager.getInstance().appendBleHeaderData(otaHeader, 0, false);
        MyBleManager.getInstance().writeBleMsg(commandModel, data);

        // The delayed steps reuse and change the same commandModel. Because sendCommand refers to
        // that same object, doAsyncCode later writes with command 2 and the "OTA传输" name.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                commandModel.name = "多包控制";
                commandModel.command = 2;
                MyBleManager.getInstance().writeBleMsg(commandModel, MyBleCmdManager.getInstance().duobaoController());
            }
        }, 300);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                commandModel.name = "OTA传输";
                commandModel.command = 2;
                sendCommand = commandModel;
                byte[] data = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(sendCommand, MyBleCmdManager.getInstance().otaDatas);
                // The first data packet is numbered otaSubDataIndex + 1, which is 1 here.
                // doAsyncCode continues the numbering from its acknowledgement.
                byte[] packet = MyBleCmdManager.getInstance().appendBleHeaderData(data, MyBleCmdManager.getInstance().otaSubDataIndex + 1, false);
                MyBleManager.getInstance().writeBleMsg(sendCommand, packet);
            }
        }, 600);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        executorService = Executors.newCachedThreadPool();
        // This version string is shown here and is also the baseline the server version is
        // compared against.
        firmwareNo.setText(mActivity.nowOTAVersion);
        if (MyBleManager.getInstance().connectDevice != null) {
            macID.setText(MyBleManager.getInstance().connectDevice.getMac());
        }
        requestFirmWareData();

        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {
            @Override
            public void bleValueData(int group, int cmd, byte[] data) {

            }

            @Override
            public void bleLckData(int state, int leng, int group, int cmd) {
                // Acknowledgements can arrive after the fragment is detached, when getContext and
                // these views can no longer be used, so those callbacks are ignored.
                if (!isAdded()) {
                    return;
                }
                // A state-1, zero-length acknowledgement on group 13 command 2 asks for the next
                // chunk. The progress text is the index plus one over the chunk count, for example
                // "3/40".
                if (group == 13 && cmd == 2 && state == 1 && leng == 0) {
                    doAsyncCode(state, leng);
                    progressText.setText(MyBleCmdManager.getInstance().otaSubDataIndex + 1 + "/" + MyBleCmdManager.getInstance().getOtaSubDataArr().size());
                } else if (cmd == 2 && group == 13 && state == 2 && leng == 0) {
                    Log.i("11", "otaSubDataIndex=" + MyBleCmdManager.getInstance().otaSubDataIndex + "~" + MyBleCmdManager.getInstance().getOtaSubDataArr().size());

                    // Completion needs both a state-2 acknowledgement and an index equal to the
                    // chunk count, which doAsyncCode reaches after the last chunk. The shared
                    // buffers and index are then cleared so a later update starts fresh.
                    if (MyBleCmdManager.getInstance().otaSubDataIndex == MyBleCmdManager.getInstance().getOtaSubDataArr().size()) {
                        MyBleCmdManager.getInstance().otaSubDataIndex = 0;
                        updateProgressView.setVisibility(View.GONE);
                        otaLitener.firmwareUpdateSuc();
                        MyBleCmdManager.getInstance().otaDatas = null;
                        MyBleCmdManager.getInstance().otaSubDataArr = null;
                        mActivity.back();
                    }

                } else if (cmd == 3 && group == 13 && state == 2 && leng == 0) {

                    Log.i("520", "woaini");
                } else if (cmd == 1 && group == 13 && state == 2 && leng == 0) {
                    Toast.makeText(getContext(), "初始化成功", Toast.LENGTH_LONG).show();
                } else if (leng > 0) {
                    Toast.makeText(getContext(), "失败请稍后再试", Toast.LENGTH_LONG).show();
                    MyBleCmdManager.getInstance().otaDatas = null;
                    MyBleCmdManager.getInstance().otaSubDataArr = null;
                    updateProgressView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 查询固件信息
     */
    private void requestFirmWareData() {
        loadingView.setVisibility(View.VISIBLE);
        final String url = getResources().getString(R.string.basic_url) + "api/device/getLatestFirmware";
        final RequestBody body = (new FormBody.Builder())
                .add("deviceSn", mActivity.deviceSn != null ? mActivity.deviceSn : "1.0.0.1")
                .build();

        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpManager.getInstance().postOkHttpRequest(getContext(), url, body, new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.setVisibility(View.GONE);
                                Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                            }
                        });

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Parsed on the callback thread before switching, so otaBean is already
                        // set when the UI runnable checks it.
                        String str = response.body().string();
                        parseJSONWithGSON(str);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.setVisibility(View.GONE);
                                if (otaBean == null || otaBean.result == null) {
                                    return;
                                }
                                // Only the first two dot-separated parts are compared, and both
                                // strings need at least two numeric parts. Server "2.1.0" against
                                // device "2.0.5": majors equal and 1 > 0, so the button shows.
                                // "2.0.9" against "2.0.5" leaves it hidden.
                                String[] nowArr = otaBean.result.versionNumber.split("\\.");
                                String[] macArr = mActivity.nowOTAVersion.split("\\.");
                                if (Integer.parseInt(nowArr[0]) > Integer.parseInt(macArr[0]) ||
                                        (Integer.parseInt(nowArr[0]) == Integer.parseInt(macArr[0])
                                                && Integer.parseInt(nowArr[1]) > Integer.parseInt(macArr[1]))) {
                                    updateBt.setVisibility(View.VISIBLE);
                                    updateText.setText(mActivity.getString(R.string.New_firmware_version_found) + "（" + otaBean.result.versionNumber + "）");
                                }

                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Each call advances the shared index, then sends the chunk at the new index as packet index +
     * 1. With 3 chunks, the first acknowledgement sends chunk 1 as packet 2 and the next sends
     * chunk 2 as packet 3. The third brings the index to 3 and sends nothing, leaving the state-2
     * branch to finish.
     */
    private void doAsyncCode(final int state, final int leng) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                MyBleCmdManager.getInstance().otaSubDataIndex++;
                if (MyBleCmdManager.getInstance().otaSubDataIndex == MyBleCmdManager.getInstance().otaSubDataArr.size()) {
                    return;
                }
                byte[] data = MyBleCmdManager.getInstance().getOtaSubDataArr().get(MyBleCmdManager.getInstance().otaSubDataIndex);
                byte[] value = MyBleCmdManager.getInstance().appendBleHeaderData(data, MyBleCmdManager.getInstance().otaSubDataIndex + 1, false);
                MyBleManager.getInstance().writeBleMsg(sendCommand, value);
            }
        });

    }

    /**
     * 下载OTA升级文件
     */
    private void downLoadOTAFile() {
        // Fetches the image from otaBean.result.url with no request body and streams it into
        // otaFile.
        updateProgressView.setVisibility(View.VISIBLE);
        progressText.setText("下载中...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpManager.getInstance().postOkHttpRequest(getContext(), otaBean.result.url, null, new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateProgressView.setVisibility(View.GONE);
                                Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-success HTTP status closes the response and takes the same path as
                        // a network failure, so the user sees the same toast.
                        if (!response.isSuccessful()) {
                            response.close();
                            onFailure(call, new IOException("HTTP " + response.code()));
                            return;
                        }
                        FileOutputStream fos = null;
                        InputStream is = null;
                        byte[] buf = new byte[2048];
                        int len = 0;
                        try {
                            is = response.body().byteStream();
                            long total = response.body().contentLength();
                            fos = new FileOutputStream(otaFile);
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                            fos.flush();
                            // The version is saved only after the whole body is written and
                            // flushed, so the next click deletes this file before downloading
                            // again.
                            SharedPreferences sp = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
                            sp.edit().putString("OTAVersion", otaBean.result.versionNumber).apply();
                            // The message carries no data; receiving it is the signal to start the
                            // BLE transfer.
                            handler.sendMessage(new Message());

                        } catch (Exception e) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgressView.setVisibility(View.GONE);
                                }
                            });

                            e.printStackTrace();

                        } finally {
                            // Both streams are closed whatever happened, and errors while closing
                            // are ignored.
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                }
                            }
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                }
                            }
                        }

                    }
                });
            }
        }).start();
        // Bound to the looper of the thread calling this method, the main thread when reached from
        // the click. startOTA and the Handlers it posts to therefore run there.
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    startOTA();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };


    }

    /**
     * GSON 解析固件信息
     *
     * @param jsonData
     */
    private void parseJSONWithGSON(String jsonData) {
        // Text that is not valid JSON leaves otaBean unchanged, so the UI callback returns early
        // while it is null.
        if (!UniversalMethod.isGoodJson(jsonData)) {
            return;
        }
        Gson gson = new Gson();
        otaBean = gson.fromJson(jsonData, new TypeToken<OTABean>() {
        }.getType());

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Implemented by the host to learn that the device has acknowledged every firmware packet.
     */
    public interface OtaLitener {
        void firmwareUpdateSuc();

    }


}
