/*
 * Lists the files ending in ".apk" found directly in the external storage root, read with
 * PackageManager.getPackageArchiveInfo, as a single-choice list. The flow matches the
 * installed-app list: onAttach takes the activity as listener and builds the Handler, onCreateView
 * wires the views, and each onResume calls searchApks. searchApks scans on a new thread and posts
 * 202 with the items or 201 on failure. The Handler refills the shared fileList and marks the
 * current pick again. With no APKs it shows a message naming the scanned directory.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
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
 * Lists the APK files in the external storage root. Picking works as in AppInstalledFragment: the
 * chosen item gets selected set to true, and the host activity is told through
 * ListItem.OnItemSelectListener.
 */
public class AppUninstalledFragment extends Fragment {
    private final String tag = AppUninstalledFragment.class.getSimpleName();
    private Activity activity;
    private View rootView;
    private ListView listView;
    private CommonLoadAnimView loadView;
    private FileSelectAdapter adapter;
    private List<ListItem> fileList;
    private Handler handler;
    private ListItem selectedInfo = null;
    private ListItem.OnItemSelectListener listener = null;

    /**
     * Both the scan and the empty-list message go through this, so the message always names the
     * directory that was searched.
     */
    private File getExternalDir() {
        return Environment.getExternalStorageDirectory();
    }

    private String getExternalPath() {
        return getExternalDir().toString();
    }

    private void initHandler() {
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    if (NetUtil.isActivityFinished(activity)) {
                        return;
                    }

                    switch (msg.what) {
                        case 201: {
                            // Sent only when the scan as a whole throws; an unreadable single APK
                            // is skipped instead.
                            loadView.showFailView();
                            break;
                        }
                        case 202: {
                            //加载文件
                            hideLoading();
                            // Refilling in place matters because the adapter holds this same list
                            // object.
                            if (fileList != null) {
                                fileList.clear();
                            }

                            Object obj = msg.obj;
                            List<ListItem> fileInfos = obj == null ? null : (List<ListItem>) obj;
                            if (fileInfos != null && fileInfos.size() > 0) {
                                fileList.addAll(fileInfos);
                            }

                            for (ListItem item : fileList) {
                                // Only a matching item is set to true; the others keep the false
                                // set by the worker thread, so at most one row is marked when the
                                // new items do not repeat a match.
                                if (item.isSameItem(selectedInfo)) {
                                    item.selected = true;
                                    selectedInfo = item;
                                }
                            }

                            adapter.notifyDataSetChanged();

                            if (fileList.size() <= 0) {
                                // The scanned path is filled into the resource text with
                                // String.format.
                                String empty = getString(R.string.no_upload_file_tips);
                                empty = String.format(empty, getExternalPath());
                                loadView.showEmptyText(empty);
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
            listView = (ListView) rootView.findViewById(R.id.listView);
            loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            loadView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry from the fail view reruns the same scan.
                    searchApks();
                }
            });
            loadView.setVisibility(View.INVISIBLE);

            fileList = new ArrayList<>();
            adapter = new FileSelectAdapter(activity.getApplicationContext(), fileList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
                    if (selectedInfo != null) {
                        selectedInfo.selected = false;
                    }

                    // position indexes fileList directly because the adapter was built over this
                    // list.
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

    /**
     * Each call starts its own thread; when scans overlap, the list in the last 202 handled is the
     * one shown.
     */
    private void searchApks() {
        Logger.print(tag, "start getUninstallApk");
        showLoading();

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    PackageManager pm = activity.getPackageManager();
                    List<ListItem> apkfileInfos = new ArrayList<>();
                    File externalDirectory = getExternalDir();
                    // listFiles reads only the top level, so APKs in subfolders are not found; it
                    // returns null for an unreadable directory, which ends in an empty list with
                    // 202 rather than 201.
                    File[] files = externalDirectory.listFiles();
                    Logger.print(tag, "searchFile path=" + getExternalPath());
                    if (files != null && files.length > 0) {
                        for (File file : files) {
                            String path = file.getAbsolutePath();
                            // 扫描文件
                            if (file.isFile() && file.getName().endsWith(".apk")) {
                                try {
                                    // getPackageArchiveInfo returns null for an archive it cannot
                                    // parse; reading applicationInfo then throws, the inner catch
                                    // skips that file and the scan goes on.
                                    PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
                                    ApplicationInfo appInfo = info.applicationInfo;
                                    // Pointing publicSourceDir at the file lets loadLabel and
                                    // loadIcon read the archive's own resources.
                                    appInfo.publicSourceDir = path;

                                    ListItem apkfileInfo = new ListItem();
                                    apkfileInfo.isFile = false;
                                    // The fields are used as in the installed list: name is the
                                    // display label, packageName the package name, fileSize the file
                                    // size in bytes.
                                    apkfileInfo.name = appInfo.loadLabel(pm).toString();
                                    apkfileInfo.packageName = appInfo.packageName;
                                    apkfileInfo.version = info.versionName;
                                    apkfileInfo.icon = appInfo.loadIcon(pm);
                                    // The absolute path is the key, so two copies of one app in
                                    // different files stay separate rows.
                                    apkfileInfo.key = path;
                                    apkfileInfo.fileSize = file.length();
                                    // The selection is marked again on the main thread when the
                                    // list is replaced.
                                    apkfileInfo.selected = false;

                                    apkfileInfos.add(apkfileInfo);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // The list reaches the main thread only through this message.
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // Throws ClassCastException if the host activity does not implement the listener.
        listener = (ListItem.OnItemSelectListener) activity;
        // Built here, on the main thread, before onResume starts the first scan.
        initHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the installed-app layout, so the listView and common_loadview ids are the same.
        rootView = inflater.inflate(R.layout.fragment_app_installed_layout, container, false);
        initView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.print(tag, "onResume");

        // Rescans each time the fragment resumes, so APKs added while away appear.
        searchApks();
    }

    /**
     * Leaves selectedInfo alone only when newSelection is that same object; otherwise the local
     * mark is cleared, the list redrawn if needed, and nothing is left picked here.
     */
    public void resetSelection(ListItem newSelection) {
        if (newSelection == selectedInfo) {
            return;
        }

        if (selectedInfo != null && selectedInfo.selected) {
            Logger.print(tag, "选中的文件不一样，需要更新");
            selectedInfo.selected = false;
            adapter.notifyDataSetChanged();
        }

        selectedInfo = null;
    }
}
