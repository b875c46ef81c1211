/*
 * Shows the device's non-system installed apps as a single-choice list. onAttach stores the
 * activity, casts it to ListItem.OnItemSelectListener and builds the Handler. onCreateView then
 * wires the list and load view, and each onResume calls loadInstalledApps. That method scans
 * PackageManager on a new thread and posts message 202 with the built items, or 201 if the scan
 * throws. The Handler refills fileList, which the adapter shares, and marks the pick kept in
 * selectedInfo again, while a click or resetSelection changes which item that is.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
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

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.FileSelectAdapter;
import com.pelvevik.autorun.model.ListItem;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user-installed apps and lets one be picked. The picked item is marked by setting its
 * selected flag to true, and the host activity is told through ListItem.OnItemSelectListener.
 */
public class AppInstalledFragment extends Fragment {
    private final String tag = AppInstalledFragment.class.getSimpleName();
    /**
     * Set in onAttach and used for the package manager, the adapter's context and the finished
     * check in the Handler.
     */
    private Activity activity;
    private View rootView;
    private ListView listView;
    private CommonLoadAnimView loadView;
    private FileSelectAdapter adapter;
    /**
     * The same list object is given to the adapter in initView, so it is cleared and refilled in
     * place; assigning a new list here would leave the adapter showing the old one.
     */
    private List<ListItem> fileList;
    /**
     * Created in onAttach on the main thread, so the worker thread's messages are handled there,
     * where views may be touched.
     */
    private Handler handler;
    /**
     * The picked item, or null when nothing is picked; a refresh points it at the matching object
     * in the new list.
     */
    private ListItem selectedInfo = null;
    private ListItem.OnItemSelectListener listener = null;

    /**
     * Must run before any scan, because the worker thread posts to handler; onAttach calls it
     * before onResume can start one.
     */
    private void initHandler() {
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    // A result that arrives after NetUtil.isActivityFinished reports the activity gone
                    // is dropped, so no view is touched.
                    if (NetUtil.isActivityFinished(activity)) {
                        return;
                    }

                    switch (msg.what) {
                        // Sent only when the whole scan throws; the fail view's retry button runs
                        // loadInstalledApps again.
                        case 201: {
                            loadView.showFailView();
                            break;
                        }
                        case 202: {
                            //加载文件
                            hideLoading();
                            if (fileList != null) {
                                fileList.clear();
                            }

                            Object obj = msg.obj;
                            // obj is the ArrayList built by the worker thread, so the unchecked
                            // cast matches what was sent.
                            List<ListItem> fileInfos = obj == null ? null : (List<ListItem>) obj;
                            if (fileInfos != null && fileInfos.size() > 0) {
                                fileList.addAll(fileInfos);
                            }

                            // A reload builds new objects. The one matching the current pick is marked
                            // again and becomes selectedInfo, so the choice survives the refresh.
                            for (ListItem item : fileList) {
                                item.selected = item.isSameItem(selectedInfo);
                                if (item.selected) {
                                    selectedInfo = item;
                                }
                            }

                            // Called after the marks are set, so one redraw shows both the new
                            // rows and the picked one.
                            adapter.notifyDataSetChanged();

                            // Reached when the scan found no non-system apps, since a failed scan
                            // sends 201 instead.
                            if (fileList.size() <= 0) {
                                loadView.showDefaultEmpty();
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void initView() {
        try {
            // Looks views up in rootView, so this must run after the layout is inflated in
            // onCreateView.
            listView = (ListView) rootView.findViewById(R.id.listView);
            loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            loadView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadInstalledApps();
                }
            });
            // Kept hidden until showLoading runs at the start of a scan.
            loadView.setVisibility(View.INVISIBLE);

            fileList = new ArrayList<>();
            adapter = new FileSelectAdapter(activity.getApplicationContext(), fileList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
                    // Only one item carries selected == true, because the previous pick is
                    // cleared before the new one is marked.
                    if (selectedInfo != null) {
                        selectedInfo.selected = false;
                    }

                    // position indexes fileList directly because the adapter was built over this
                    // same list.
                    selectedInfo = fileList.get(position);
                    selectedInfo.selected = true;
                    adapter.notifyDataSetInvalidated();

                    if (listener != null) {
                        listener.onItemSelected(selectedInfo);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new thread on each call, so a resume and a retry that overlap each post a 202, and
     * the list from the last message handled is the one shown.
     */
    private void loadInstalledApps() {
        Logger.print(tag, "start getInstalledApp");
        showLoading();

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    PackageManager packageManager = activity.getPackageManager();
                    List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(0);
                    List<ListItem> appConfigInfos = new ArrayList<>();
                    ListItem info;
                    for (ApplicationInfo appInfo : installedApps) {
                        // 非系统应用
                        if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                            continue;
                        }

                        String packageName = appInfo.packageName;
                        String packageSource = appInfo.publicSourceDir;
                        // The File is used only to read the APK size for fileSize.
                        File file = new File(packageSource);

                        // If the label or package lookup throws, label stays "" and version stays
                        // null, and the item is still added.
                        String version = null;
                        String label = "";
                        try {
                            label = packageManager.getApplicationLabel(appInfo).toString();
                            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 32768);
                            // Concatenating with "" turns a null versionName into the text "null"
                            // rather than leaving version null.
                            version = "" + packageInfo.versionName;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        info = new ListItem();
                        info.isFile = false;
                        // name holds the display label and packageName the package name; the other
                        // fragments fill ListItem the same way.
                        info.name = label;
                        info.packageName = packageName;
                        // fileSize is filled with the APK file size in bytes.
                        info.fileSize = file.length();
                        info.key = packageSource;
                        info.version = version;
                        // Lies outside the inner try, so an exception here ends the whole scan and
                        // the Handler gets 201 instead of a list.
                        info.icon = packageManager.getApplicationIcon(info.packageName);
                        // The mark for the current pick is set on the UI thread when the list arrives.
                        info.selected = false;

                        appConfigInfos.add(info);
                    }

                    // The list crosses to the main thread only inside this message; fileList
                    // itself is never touched on the worker thread.
                    Message message = new Message();
                    message.what = 202;
                    message.obj = appConfigInfos;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(201);
                }
            }
        }).start();
    }

    private void showError() {
        if (loadView != null) {
            loadView.showFailView();
        }
    }

    /**
     * The null checks cover calls made before initView has set loadView.
     */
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // Throws ClassCastException if the host activity does not implement
        // ListItem.OnItemSelectListener.
        listener=(ListItem.OnItemSelectListener)activity;
        initHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_app_installed_layout, container, false);
        initView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.print(tag, "onResume");

        // Rescans on each resume, so apps installed or removed while away show up when the
        // fragment comes back.
        loadInstalledApps();
    }

    /**
     * Keeps this list in step with a pick made elsewhere: the same object as selectedInfo changes
     * nothing; otherwise the local mark is cleared and selectedInfo dropped, and newSelection
     * itself is not stored.
     */
    public void resetSelection(ListItem newSelection){
        if(newSelection==selectedInfo){
            return;
        }

        if(selectedInfo!=null&&selectedInfo.selected){
            Logger.print(tag,"选中的文件不一样，需要更新");
            selectedInfo.selected=false;
            // The adapter is only told to redraw when a visible mark was actually removed.
            adapter.notifyDataSetChanged();
        }
        selectedInfo=null;
    }
}
