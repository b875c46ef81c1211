package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.fragment.AppInstalledFragment;
import com.pelvevik.autorun.fragment.ChooseFileFragment;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.ListItem;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.util.PathUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

/**
 * 待处理app选则
 */
public class FileUploadSelectActivity extends BaseSwipeBackActivity implements View.OnClickListener, ListItem.OnItemSelectListener {

  private final static String TAG = FileUploadSelectActivity.class.getSimpleName();

  private static final String EXTRA_DEVICE_ID = "device_id";
  
  public static final int REQUEST_CODE_PICK_FILE = 102;

  private View backView;
  private TextView titleView;
  private LinearLayout appMenu, fileMenu;
  private ImageView uploadView;
  private View clearView;

  private AppInstalledFragment appInstalledFragment;
  private ChooseFileFragment chooseFileFragment;
  private Fragment currentFragment;

  private FragmentManager fragmentManager;

  private int currentTab;
  private ListItem selectedItem;

  private String deviceId;
  private List<String> selectedPaths;
  
  // 批量推送远程app时，传给目标界面的变量
  private static List<String> pendingFilePaths;
  public static void launchForDevice(Activity context, DeviceInfo device) {
    try {
      launch(context, device.deviceId, null);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  public static void launch(Activity context, String deviceId, List<String> filePaths) {
    try {
      Intent intent = new Intent(context, FileUploadSelectActivity.class);
      intent.putExtra(EXTRA_DEVICE_ID, deviceId);
      pendingFilePaths = filePaths;
      context.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void initViews() {
    try {
      backView = findViewById(R.id.head_back);
      titleView = (TextView) findViewById(R.id.head_title);
      appMenu = (LinearLayout) findViewById(R.id.sub_menu1);
      fileMenu = (LinearLayout) findViewById(R.id.sub_menu2);
      uploadView = (ImageView) findViewById(R.id.uploadView);
      clearView = findViewById(R.id.clearView);

      titleView.setText(R.string.upload_app);

      backView.setOnClickListener(this);
      appMenu.setOnClickListener(this);
      fileMenu.setOnClickListener(this);
      uploadView.setOnClickListener(this);
      clearView.setOnClickListener(this);

      // init fragment
      fragmentManager = getSupportFragmentManager();
      FragmentTransaction ft = fragmentManager.beginTransaction();
      currentFragment = appInstalledFragment;
      selectTab(0);
      ft.replace(R.id.contentLay, currentFragment);
      ft.commit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void selectTab(int index) {
    try {
      if (0 == index) {
        appMenu.dispatchSetSelected(true);
        fileMenu.dispatchSetSelected(false);
      } else if (1 == index) {
        appMenu.dispatchSetSelected(false);
        fileMenu.dispatchSetSelected(true);
      } else if (2 == index) {
        appMenu.dispatchSetSelected(false);
        fileMenu.dispatchSetSelected(false);
      }
      currentTab = index;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void initIntentData() {
    try {
      Intent intent = getIntent();
      deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
      selectedPaths = pendingFilePaths;
      pendingFilePaths = null;
      if(selectedPaths != null) {
        Logger.log(TAG, "批量上传");
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_file_upload_select);

    initIntentData();
    initFragments();
    initViews();
  }
  
  private void initFragments() {
    appInstalledFragment = new AppInstalledFragment();
    chooseFileFragment = new ChooseFileFragment();
  }

  public void onClick(View v) {
    try {
      switch(v.getId()) {
      case R.id.head_back:
        finish();
        break;
      case R.id.sub_menu1:
        switchFragment(appInstalledFragment, 0);
        selectTab(0);
        break;
      case R.id.sub_menu2:
        switchFragment(chooseFileFragment, 1);
        selectTab(1);
        chooseFileFragment.openFilePicker(true, this);
        break;
      case R.id.uploadView:
        startUpload(selectedItem);
        break;
      case R.id.clearView:
				showClearDialog();
        break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
	private void showClearDialog() {
		DialogUtils.showConfirmDialog(this, R.string.notice, R.string.upload_clear_tips, new DialogUtils.DialogCallback() {
			@Override
			public void onConfirm(View v, AlertDialog dialog) {
				DialogUtils.dismissDialog(dialog);
				FileUploadSelectActivity.this.clearView.setVisibility(View.GONE);
				FileUploadingActivity.reportUploadResult(FileUploadSelectActivity.this.deviceId, String.valueOf(System.currentTimeMillis()), ApiClient.toJsonArray(selectedPaths));
			}

			@Override
			public void onCancel(View v, AlertDialog dialog) {
				DialogUtils.dismissDialog(dialog);
			}
		});
	}

  private void startUpload(final ListItem item) {
    if(item == null) {
      Toast.makeText(getApplicationContext(), R.string.please_select_upload_file, Toast.LENGTH_SHORT).show();
      return;
    }
    if(!NetUtil.isNetworkAvailable(getApplicationContext())) {
      Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
      return;
    }
    
    if (!NetUtil.isWifi(getApplicationContext())) {
      showWifiWarningAndUpload(this, item);
    } else {
      FileUploadingActivity.launch(FileUploadSelectActivity.this, item, deviceId, selectedPaths);
    }
  }

  private void showWifiWarningAndUpload(Activity context, final ListItem item) {
    DialogUtils.showConfirmDialog(context, R.string.notice, R.string.upload_not_in_wifi, new DialogUtils.DialogCallback() {
      @Override
      public void onConfirm(View v, AlertDialog dialog) {
        if (dialog != null) {
          dialog.dismiss();
        }
        FileUploadingActivity.launch(FileUploadSelectActivity.this, item, deviceId, selectedPaths);
      }

      @Override
      public void onCancel(View v, AlertDialog dialog) {
        if (dialog != null) {
          dialog.dismiss();
        }
      }
    });
  }

  private synchronized void switchFragment(Fragment targetFragment, int targetTab) {
    try {
      if (currentFragment != targetFragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // hide the old and add the target
        if (!targetFragment.isAdded()) {
          ft.hide(currentFragment).add(R.id.contentLay, targetFragment);
        } else { // hide the old and show the target
          ft.hide(currentFragment).show(targetFragment);
        }

        ft.commit();
        // set current fragment
        currentFragment = targetFragment;
        currentTab = targetTab;
      }
    }catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    MobclickAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  @Override
  public void onItemSelected(ListItem item) {
    selectedItem = item;
    if(appInstalledFragment != null) {
      appInstalledFragment.resetSelection(item);
    }
    if(chooseFileFragment != null) {
      chooseFileFragment.resetSelection(item);
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Logger.log(TAG, "onActivityResult:" + requestCode);
    Logger.log(TAG, "onActivityResult:" + resultCode);
    if(requestCode == REQUEST_CODE_PICK_FILE) {
      if(resultCode == RESULT_OK) {
        Logger.log(TAG, "file=" + data.getData().toString());
        String filePath = PathUtils.getFilePath(getApplicationContext(), data.getData());
        Logger.log(TAG, "file=" + filePath);
        if(TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
          Toast.makeText(getApplicationContext(), R.string.choose_file_invalid, Toast.LENGTH_SHORT).show();
        } else {
          if (chooseFileFragment != null) {
            chooseFileFragment.loadFileInfo(filePath);
          }
        }
      }
    }
    
    if (requestCode == FileUploadingActivity.REQUEST_CODE_UPLOADING) {
      if (resultCode == FileUploadingActivity.RESULT_UNFINISHED) {
        clearView.setVisibility(View.VISIBLE);
      } else {
        clearView.setVisibility(View.GONE);
      }
    }
  }
}
