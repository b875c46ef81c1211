/*
 * Lets the user pick one file through the system content picker and shows it as a one-row list. A
 * click on chooseView calls openFilePicker, which starts ACTION_GET_CONTENT from the given
 * activity with FileUploadSelectActivity.REQUEST_CODE_PICK_FILE. The public loadFileInfo takes a
 * path, builds a single ListItem on a new thread and posts 202 with it, or 201 on failure, to a
 * MessageHandler that has this fragment as its MessageCallback. Unlike the other lists, a
 * successful load picks the first row itself and tells the listener, as a click would.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvevik.autorun.FileUploadSelectActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.FileSelectAdapter;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.ListItem;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地選擇檔案界面
 */
public class ChooseFileFragment extends Fragment implements MessageCallback{
    private static final String tag = ChooseFileFragment.class.getSimpleName();
    private Activity activity;
    private View rootView;
    /**
     * The tappable area that opens the system file picker.
     */
    private View chooseView;
    private ListView listView;
    private CommonLoadAnimView loadView;
    private FileSelectAdapter adapter;
    private List<ListItem> fileList;
    /**
     * Built around this fragment as its MessageCallback and set at construction, so unlike the
     * other fragments nothing in onAttach has to create it before a load.
     */
    private Handler handler = new MessageHandler(this);
    private ListItem selectedInfo = null;
    private ListItem.OnItemSelectListener listener = null;

    private boolean isFileAccepted(String fileName) {
        return true;
    }

    private void initView() {
        try {
            chooseView=rootView.findViewById(R.id.chooseView);
            listView = (ListView) rootView.findViewById(R.id.listView);
            loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            loadView.setVisibility(View.INVISIBLE);

            // Passes false, so a tap always launches the picker whatever is already listed.
            chooseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFilePicker(false,activity);
                }
            });

            fileList = new ArrayList<>();
            adapter = new FileSelectAdapter(activity.getApplicationContext(), fileList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
                    if (selectedInfo != null) {
                        selectedInfo.selected = false;
                    }

                    // position indexes fileList directly because the adapter shares that list.
                    selectedInfo = fileList.get(position);
                    selectedInfo.selected = true;
                    // Redraws so the old row loses its mark and the new row shows it.
                    adapter.notifyDataSetInvalidated();

                    if (listener != null) {
                        // listener is the host activity cast in onAttach.
                        listener.onItemSelected(selectedInfo);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showError() {
        if (loadView != null) {
            loadView.showFailView();
        }
    }

    private void showLoading() {
        if (loadView != null) {
            loadView.showLoading();
        }
    }

    private void hideLoading() {
        if (loadView != null) {
            loadView.stopLoading();
        }
    }

    /**
     * Handles messages from loadFileInfo: 201 shows the fail view, and 202 replaces the list with
     * obj. Results that arrive after NetUtil.isActivityFinished reports the activity gone are dropped.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            if (NetUtil.isActivityFinished(activity)) {
                return;
            }

            switch (msg.what) {
                case 201: {
                    // 201 comes only from loadFileInfo's outer catch, after which the fail view is
                    // shown.
                    loadView.showFailView();
                    break;
                }
                case 202: {
                    //加载文件
                    hideLoading();
                    // Cleared in place because the adapter holds this same list object.
                    if (fileList != null) {
                        fileList.clear();
                    }

                    Object obj = msg.obj;
                    // obj is the ArrayList built in loadFileInfo, so the cast matches what was
                    // sent.
                    List<ListItem> fileInfos = obj == null ? null : (List<ListItem>) obj;
                    if (fileInfos != null && fileInfos.size() > 0) {
                        fileList.addAll(fileInfos);
                    }

                    adapter.notifyDataSetChanged();

                    if (fileList.size() <= 0) {
                        // An empty result shows the choose_file_invalid text in the load view.
                        String empty = getString(R.string.choose_file_invalid);
                        loadView.showEmptyText(empty);
                    } else {
                            // Each successful load makes row 0 the pick: the old mark is cleared,
                            // the new row is marked and the listener is told. Since loadFileInfo
                            // builds at most one item, row 0 is the file just loaded.
                            if (selectedInfo != null) {
                                selectedInfo.selected = false;
                            }

                            selectedInfo = fileList.get(0);
                            selectedInfo.selected = true;
                            adapter.notifyDataSetInvalidated();

                            if (listener != null) {
                                listener.onItemSelected(selectedInfo);
                            }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 选择文件
     */
    public void openFilePicker(boolean choseFile, Activity activity) {
        // With nothing picked and nothing listed, choseFile is forced to false, so
        // openFilePicker(true, a) on an empty fragment still opens the picker, while the same call
        // with a row listed does nothing.
        if (selectedInfo==null&&(fileList==null||fileList.isEmpty())) {
            choseFile = false;
        }

        if (!choseFile) {
                try {
                    // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for content that can be
                    // opened as a stream.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");

                    // Started on the activity passed in, so that activity's onActivityResult
                    // receives the result under REQUEST_CODE_PICK_FILE.
                    activity.startActivityForResult(intent, FileUploadSelectActivity.REQUEST_CODE_PICK_FILE);
                } catch (android.content.ActivityNotFoundException ex) {
                    // ActivityNotFoundException is raised when no installed app handles the
                    // request; the user gets a short toast instead.
                    Toast.makeText(activity.getApplicationContext(), "没有发现文件管理器啊！", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // Throws ClassCastException if the host activity does not implement
        // ListItem.OnItemSelectListener.
        listener=(ListItem.OnItemSelectListener)activity;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_choose_file_layout, container, false);
        initView();
        return rootView;
    }

    @Override
    public void onResume() {
        // Nothing is reloaded here, so the list keeps its row across pause and resume.
        super.onResume();
        Logger.print(tag, "onResume");
    }

    /**
     * Needs an attached activity, since the package manager is read from it on the calling thread
     * before the worker starts.
     */
    public void loadFileInfo(final String filePath){
        Logger.print(tag, "start loadFileInfo");
        showLoading();

        final PackageManager pm = activity.getPackageManager();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    List<ListItem> apkfileInfos = new ArrayList<ListItem>();
                    // The File is used for the display name and the size in bytes.
                    File file=new File(filePath);
                    String path=filePath;
                    Logger.print(tag, "searchFile path=" + filePath);
                    Logger.print(tag,"fileName="+file.getName());
                    if (isFileAccepted(file.getName())) {
                        ListItem apkfileInfo = new ListItem();
                        // A name not ending in ".apk" becomes a plain file entry with isFile =
                        // true and no package data; a parsed APK gets isFile = false.
                        if(!filePath.endsWith(".apk")){
                            apkfileInfo.isFile = true;
                            apkfileInfo.name = file.getName();
                            Logger.print(tag,"文件名："+apkfileInfo.name);
                            apkfileInfo.key = path;
                            apkfileInfo.fileSize = file.length();
                        } else {
                            try {
                                PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
                                ApplicationInfo appInfo = info.applicationInfo;
                                appInfo.publicSourceDir = path;
                                apkfileInfo.name = appInfo.loadLabel(pm).toString();
                                apkfileInfo.packageName = appInfo.packageName;
                                apkfileInfo.version = info.versionName;
                                apkfileInfo.icon = appInfo.loadIcon(pm);
                                apkfileInfo.key = path;
                                apkfileInfo.fileSize = file.length();
                                apkfileInfo.isFile=false;
                            } catch (Exception e) {
                                // An APK that cannot be parsed (getPackageArchiveInfo returns
                                // null) falls back to the same plain-file entry, with isFile =
                                // true.
                                e.printStackTrace();
                                apkfileInfo.isFile = true;
                                apkfileInfo.name = file.getName();
                                Logger.print(tag,"文件名："+apkfileInfo.name);
                                apkfileInfo.key = path;
                                apkfileInfo.fileSize = file.length();
                            }
                        }

                        // Carries the mark over when the loaded file matches the current pick;
                        // either way handleMessage then marks row 0 and notifies the listener.
                        if (apkfileInfo.isSameItem(selectedInfo)) {
                            apkfileInfo.selected = true;
                            selectedInfo = apkfileInfo;
                        } else {
                            apkfileInfo.selected = false;
                        }

                        apkfileInfos.add(apkfileInfo);
                    }

                    // The one-item list goes to the handler as 202; an exception anywhere above
                    // sends 201 instead.
                    Message message = new Message();
                    message.what = 202;
                    message.obj = apkfileInfos;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(201);
                }
            }
        }).start();
    }

    /**
     * The same object as selectedInfo changes nothing; otherwise this fragment clears its own
     * mark, redraws if a row was marked, and keeps no pick, and newSelection itself is not stored.
     */
    public void resetSelection(ListItem newSelection){
        if(newSelection==selectedInfo){
            return;
        }

        if(selectedInfo!=null&&selectedInfo.selected){
            Logger.print(tag,"选中的文件不一样，需要更新");
            selectedInfo.selected=false;
            adapter.notifyDataSetChanged();
        }
        selectedInfo=null;
    }
}
