/*
 * Lists watch dials fetched page by page from a server in a three-column grid and installs a
 * chosen dial on a Bluetooth device. Tapping a dial asks for confirmation, then reuses the file
 * saved under savePath or downloads it, and a Handler message starts the transfer. The transfer
 * runs through bleLckData: the acknowledgement of the initialisation command triggers the control
 * frame and the first data frame, each later acknowledgement sends the next packet, and a final
 * acknowledgement ends the install. The packet index and packet data live in the MyBleCmdManager
 * singleton, while bpFile, biaopanModel and sendCommand carry the chosen dial across the
 * asynchronous steps.
 */
package com.zentetor.honglinapp.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleCmdManager;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.OkHttpManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.jsonClass.BiaopanJsonBean;
import com.zentetor.honglinapp.util.CommandModel;
import com.zentetor.honglinapp.util.UniversalMethod;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A simple {@link BaseFragment} subclass.
 * Use the {@link BpStoreFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BpStoreFragment extends BaseFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private ProgressBar progressBar;
    private BpStoreAdapter bpStoreAdapter;
    private BiaopanJsonBean biaopanJsonBean;
    /**
     * Page counter sent to the server. parseJSONWithGSON replaces the list when it is 1 and
     * appends to it otherwise.
     */
    private int pageNum = 1;
    /**
     * Twenty-one items fill seven full rows of the three-column grid.
     */
    private int pageSize = 21;
    /**
     * Starts empty and is replaced by the server's list on page 1. The adapter is handed this
     * reference after every response.
     */
    private ArrayList<BiaopanJsonBean.BiaopanModel> biaopanModels = new ArrayList<>();
    private String savePath;
    /**
     * Download target and install source for the dial being installed, named by its pointer_number
     * inside savePath.
     */
    private File bpFile;
    private RelativeLayout azProgressView;
    private ExecutorService executorService;
    /**
     * One CommandModel object is created in startBpSendBle and then mutated and reused by every
     * later frame of the same transfer.
     */
    private CommandModel sendCommand;
    private TextView progressText;
    /**
     * Dial currently being installed. On completion its pointer_number is saved to preferences.
     */
    private BiaopanJsonBean.BiaopanModel biaopanModel;

    /**
     * Any message, whatever its content, starts the transfer on this Handler's looper. This moves
     * the start off the download thread. A failure to read the file is only printed.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                startBpSendBle();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };
    public BpStoreFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment BpStoreFragment.
     */
    public static BpStoreFragment newInstance(String param1, String param2) {
        BpStoreFragment fragment = new BpStoreFragment();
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
        View view = inflater.inflate(R.layout.fragment_bp_store, container, false);
        TextView title = view.findViewById(R.id.nav_title);
        title.setText(getString(R.string.Dial_Mall));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.back();
            }
        });
        RecyclerView recyclerView = view.findViewById(R.id.bp_store_list);
        // Three-column vertical grid
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(gridLayoutManager);
        bpStoreAdapter = new BpStoreAdapter(getContext());
        recyclerView.setAdapter(bpStoreAdapter);
        bpStoreAdapter.setOnItemClickLitener(new BpStoreAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int itemPosition) {
                AlertView alertView = new AlertView(getString(R.string.install_title), getString(R.string.install_content), null, new String[]{getString(R.string.cancel)},
                        new String[] {getString(R.string.install_title)},
                        getContext(), AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        // Index 1 is the install button, so cancel does nothing.
                        if (position == 1) {
                            anzhuangBp(itemPosition);
                        }
                    }
                });
                alertView.show();
            }
        });

        progressBar = view.findViewById(R.id.pro);
        RefreshLayout refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Resetting to page 1 makes the parser replace the list instead of appending
                // duplicates.
                pageNum = 1;
                requestBpData();
                refreshLayout.finishRefresh(true);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // The next page is appended to the existing list by parseJSONWithGSON.
                pageNum ++;
                requestBpData();
                refreshLayout.finishLoadMore(true);
            }
        });

        azProgressView = view.findViewById(R.id.anzhuang_progress_view);
        progressText = view.findViewById(R.id.progress_text);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dial list is fetched only when the saved login flag is true. Otherwise the grid
        // stays empty until a refresh.
        boolean statu = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE).getBoolean("loginStatu", false);
        if (statu) {
            requestBpData();
        }
        try {
            // If this fails, savePath stays null and isInsideDir then rejects every install.
            savePath = UniversalMethod.isExistDir(getContext(),"BpStore");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs each packet send of doAsyncCode off the callback thread.
        executorService =  Executors.newCachedThreadPool();
        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {
            @Override
            public void bleLckData(int ackStatus, int statusCode, int group, int cmd) {
                // Acknowledgements can arrive after the fragment is detached, and the branches
                // below need its views, context and activity.
                if (!isAdded()) {
                    return;
                }
                // Group 14 is the dial transfer. ackStatus 1 on cmd 2 means a packet was received
                // and more are expected.
                if (group == 14 && cmd == 2 && ackStatus == 1 && statusCode == 0) {
                    // Packet acknowledged: send the next one
                    doAsyncCode(ackStatus,statusCode);
                    progressText.setText((MyBleCmdManager.getInstance().otaSubDataIndex + 1) + "/" + MyBleCmdManager.getInstance().getOtaSubDataArr().size());
                } else if (cmd == 2 && group == 14 && ackStatus == 2 && statusCode == 0) {
                    Log.i("11", "otaSubDataIndex=" + MyBleCmdManager.getInstance().otaSubDataIndex + "~" + MyBleCmdManager.getInstance().getOtaSubDataArr().size());
                    // The final acknowledgement counts as success only once doAsyncCode has moved
                    // the index past the last packet. With 3 packets the index must read 3.
                    if (MyBleCmdManager.getInstance().otaSubDataIndex == MyBleCmdManager.getInstance().getOtaSubDataArr().size()) {
                        MyBleCmdManager.getInstance().otaSubDataIndex = 0;
                        azProgressView.setVisibility(View.GONE);
                        Toast.makeText(getContext(), "\u8868\u76d8\u5b89\u88c5\u6210\u529f", Toast.LENGTH_LONG).show();
                        // Records the installed dial under "Bp" in the login preferences before
                        // the grid is redrawn.
                        getActivity().getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("Bp", biaopanModel.pointer_number).apply();
                        bpStoreAdapter.notifyDataSetChanged();
                        // Clearing the shared packet data ends this transfer in the singleton.
                        MyBleCmdManager.getInstance().otaDatas = null;
                        MyBleCmdManager.getInstance().otaSubDataArr = null;
                    }
                } else if (cmd == 3 && group == 14 && ackStatus == 2 && statusCode == 0) {
                    // An acknowledgement of cmd 3 is only logged.
                    Log.i("520","woaini");
                } else if (cmd == 1 && group == 14 && ackStatus == 2 && statusCode == 0) {
                    // The device accepted the initialisation sent by startBpSendBle, so the data
                    // transfer can begin.
                    Toast.makeText(getContext(), "\u521d\u59cb\u5316\u6210\u529f", Toast.LENGTH_LONG).show();
                    sendBPDataToBle();
                } else if (cmd == 1 && group == 14 && statusCode > 0 ) {
                    MyBleCmdManager.getInstance().otaDatas = null;
                    MyBleCmdManager.getInstance().otaSubDataArr = null;
                    azProgressView.setVisibility(View.GONE);
                    Toast.makeText(getContext(), "\u5931\u8d25\u8bf7\u7a0d\u540e\u518d\u8bd5", Toast.LENGTH_LONG).show();
                } else if (statusCode > 0) {
                    MyBleCmdManager.getInstance().otaDatas = null;
                    MyBleCmdManager.getInstance().otaSubDataArr = null;
                    azProgressView.setVisibility(View.GONE);
                }
            }

            @Override
            public void bleValueData(int group, int cmd, byte[] bytes) {

            }
        });
    }


    private void requestBpData () {
        String url = getResources().getString(R.string.basic_url) + "api/device/watchPlate";
        RequestBody requestBody = new FormBody.Builder().add("deviceSn", mActivity.deviceSn != null ? mActivity.deviceSn : "1.0.0.1")
                .add("pageNum", String.valueOf(pageNum))
                .add("pageSize", String.valueOf(pageSize))
                .add("groupId", "1")
                .build();
        // The request is issued from a new thread. Its callbacks switch back to the UI thread
        // before touching views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpManager.getInstance().postOkHttpRequest(getContext(), url, requestBody, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String responseDataJson = response.body().string();
                        parseJSONWithGSON(responseDataJson);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                // The list must be handed over again because a page-1 response
                                // replaces the biaopanModels reference the adapter held.
                                bpStoreAdapter.setModelList(biaopanModels);
                                bpStoreAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        }).start();
    }

    private void anzhuangBp(int position) {
        // The adapter position indexes biaopanModels directly, so both must come from the same
        // list.
        biaopanModel = biaopanModels.get(position);
        // The file name comes from server data, so it is checked against savePath before any file
        // is written or read.
        bpFile = new File(savePath , biaopanModel.pointer_number);
        if (!isInsideDir(bpFile, savePath)) {
            return;
        }
        azProgressView.setVisibility(View.VISIBLE);
        // An existing file is reused without downloading, and the install starts at once through
        // the handler.
        if (bpFile.exists()) {
            progressText.setText("\u5b89\u88c5\u4e2d...");
            handler.sendMessage(new Message());
        } else {
            progressText.setText("\u4e0b\u8f7d\u4e2d...");
            downLoadBpFile(biaopanModel);
        }
    }

    /**
     * Returns true only when the file's canonical path lies strictly inside dir. A null dir, or
     * any IOException from resolving paths, gives false.
     */
    private static boolean isInsideDir(File file, String dir) {
        try {
            if (dir == null) {
                return false;
            }
            // Canonical paths resolve "..". With dir "/a/BpStore", the name "../x" resolves to
            // "/a/x", which fails the prefix test.
            String base = new File(dir).getCanonicalPath();
            String target = file.getCanonicalPath();
            // The trailing separator stops a sibling such as "/a/BpStore2/f" from passing the test
            // just because it shares the "/a/BpStore" prefix.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void downLoadBpFile(BiaopanJsonBean.BiaopanModel biaopanModel) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The dial URL from the list item is requested with no body. The response is
                // streamed into bpFile.
                OkHttpManager.getInstance().postOkHttpRequest(getContext(), biaopanModel.plate_download_url, null, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                azProgressView.setVisibility(View.GONE);
                                Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx reply is closed and sent through onFailure, which hides the
                        // overlay and shows the network error.
                        if (!response.isSuccessful()) {
                            response.close();
                            onFailure(call, new IOException("HTTP " + response.code()));
                            return;
                        }
                        InputStream inputStream = null;
                        FileOutputStream fileOutputStream = null;
                        // Copies the body 2048 bytes at a time until read returns -1 at the end of
                        // the stream.
                        byte[] buf= new byte[2048];
                        int len = 0;
                        try {
                            inputStream = response.body().byteStream();
                            response.body().contentLength();
                            fileOutputStream = new FileOutputStream(bpFile);
                            while ((len = inputStream.read(buf)) != -1) {
                                fileOutputStream.write(buf, 0, len);
                            }
                            fileOutputStream.flush();
                            // Once the file is flushed, the transfer is started on the handler's
                            // thread.
                            handler.sendMessage(new Message());
                        } catch (Exception e) {
                            // A cut-off download is not kept, or the next install would take it as whole.
                            bpFile.delete();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    azProgressView.setVisibility(View.GONE);
                                }
                            });
                            e.printStackTrace();
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                }
                            }
                            if (fileOutputStream != null) {
                                try {
                                    fileOutputStream.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the whole dial file and resets the packet index before sending the initialisation
     * command (type 14, command 1). The rest of the transfer only starts when the device
     * acknowledges with cmd 1 in bleLckData.
     */
    private void startBpSendBle() throws IOException {
        byte[] data = UniversalMethod.doRead(bpFile);
        // Resetting the index makes data packet numbering start again from the first packet.
        MyBleCmdManager.getInstance().otaSubDataIndex = 0;
        MyBleCmdManager.getInstance().setOtadata(data, true);
        CommandModel command = new CommandModel("\u8868\u76d8\u521d\u59cb\u5316", 1, 14);
        sendCommand = command;
        byte[] cmdBytes = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(command, new byte[0]);
        // The initialisation frame is sent with sequence 0. Data frames use otaSubDataIndex + 1,
        // so their numbering starts at 1.
        byte [] sendCmdBytes = MyBleCmdManager.getInstance().appendBleHeaderData(cmdBytes, 0, false);
        MyBleManager.getInstance().writeBleMsg(command, sendCmdBytes);
    }
    private void sendBPDataToBle() {
        // Multi-packet control
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Mutates the shared sendCommand, so later sends and the write call see command 2.
                sendCommand.name = "\u591a\u5305\u63a7\u5236";
                sendCommand.command = 2;
                MyBleManager.getInstance().writeBleMsg(sendCommand, MyBleCmdManager.getInstance().duobaoController());
            }
        }, 100);
        // Dial data transfer
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Sent 300 ms after the control frame. Both delays count from when the
                // initialisation acknowledgement was handled.
                sendCommand.name = "\u8868\u76d8\u4f20\u8f93";
                sendCommand.command = 2;
                byte[] sendCmdBytes = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(sendCommand, MyBleCmdManager.getInstance().otaDatas);
                // Sequence is otaSubDataIndex + 1, which is 1 here because startBpSendBle reset
                // the index to 0.
                byte[] data = MyBleCmdManager.getInstance().appendBleHeaderData(sendCmdBytes, MyBleCmdManager.getInstance().otaSubDataIndex + 1, false);
                MyBleManager.getInstance().writeBleMsg(sendCommand, data);
            }
        }, 400);
    }
    private void doAsyncCode(int ackStatus, int statusCode) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Each acknowledgement moves the shared index forward by one before the next
                // packet is picked.
                MyBleCmdManager.getInstance().otaSubDataIndex++;
                // With 3 packets, the third acknowledgement raises the index to 3 and nothing more
                // is sent. The bleLckData branch for ackStatus 2 then sees the matching count and
                // finishes the install.
                if (MyBleCmdManager.getInstance().otaSubDataIndex == MyBleCmdManager.getInstance().otaSubDataArr.size()) {
                    return;
                } else {
                    // Sends packet number index, labelled with sequence index + 1. For example,
                    // index 1 goes out as sequence 2.
                    byte[] data = MyBleCmdManager.getInstance().appendBleHeaderData(MyBleCmdManager.getInstance().getOtaSubDataArr().get(MyBleCmdManager.getInstance().otaSubDataIndex), MyBleCmdManager.getInstance().otaSubDataIndex + 1, false);
                    MyBleManager.getInstance().writeBleMsg(sendCommand, data);
                }
            }
        });
    }

    /**
     * Runs on the network callback thread. Page 1 replaces the list reference and later pages
     * append to it. Invalid JSON, or a reply without a result, leaves the current list untouched.
     */
    private void parseJSONWithGSON(String responseDataJson) {
        if (UniversalMethod.isGoodJson(responseDataJson)) {
            BiaopanJsonBean biaopanJsonBean = new Gson().fromJson(responseDataJson, new TypeToken<BiaopanJsonBean>(){}.getType());
            this.biaopanJsonBean = biaopanJsonBean;
            if (biaopanJsonBean.result == null) {
                return;
            }
            // pageNum is read here on the network thread, so its value at parse time decides
            // between replacing and appending.
            if (pageNum == 1) {
                biaopanModels = biaopanJsonBean.result.list;
            } else {
                biaopanModels.addAll(biaopanJsonBean.result.list);
            }
        }
    }
}
