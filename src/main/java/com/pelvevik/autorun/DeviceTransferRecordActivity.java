/*
 * Shows a transfer-record screen with two tabs, each backed by a DeviceTransferRecordFragment
 * whose "type" argument is 1 for the first tab and 2 for the second. onCreate builds the header,
 * collects the tab views from the layout, creates one fragment per tab, reads an optional starting
 * tab from the intent, then highlights that tab and places its fragment. Tapping a tab moves the
 * highlight and swaps fragments by hiding and adding or showing, so a tab visited earlier keeps
 * its instance. The analytics session is paused and resumed along with the activity.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.autorun.fragment.DeviceTransferRecordFragment;
import com.umeng.analytics.MobclickAgent;

public class DeviceTransferRecordActivity extends BaseSwipeBackActivity
    implements View.OnClickListener
{
  /**
   * Intent extra key, written only by startAtIndex and read by readShowIndex.
   */
  private static final String SHOW_INDEX_EXTRA = "show_index";
  private final String tag = DeviceTransferRecordActivity.class.getSimpleName();
  private TextView titleView;
  private View backButton;
  private TextView rightButton;
  private View[] menuViews;
  private TextView[] menuTexts;
  private View[] menuLines;
  private LinearLayout menuLayout;
  private Fragment[] fragments;
  private Fragment currentFragment;
  private FragmentManager fragmentManager;
  private final int defaultIndex = 0;
  /**
   * Index of the tab on screen: 0 unless the intent extra sets it, then updated by switchFragment.
   */
  private int currentIndex = 0;

  private void initFragments()
  {
    try
    {
      // Sized from menuViews, so initMenu must already have run.
      fragments = new Fragment[menuViews.length];

      for (int i = 0; i < menuViews.length; i++) {
        fragments[i] = new DeviceTransferRecordFragment();
        Bundle args = new Bundle();
        // Tab 0 gets type 1 and tab 1 gets type 2; any further tab keeps type 1.
        int type = 1;
        if (i == 0)
          type = 1;
        else if (i == 1) {
          type = 2;
        }
        args.putInt("type", type);
        fragments[i].setArguments(args);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void readShowIndex() {
    try {
      // The extra's value is used as-is, since onCreate indexes fragments with it directly.
      Intent intent = DeviceTransferRecordActivity.this.getIntent();
      if (intent.hasExtra(SHOW_INDEX_EXTRA))
        currentIndex = intent.getIntExtra(SHOW_INDEX_EXTRA, 0);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void initHeader()
  {
    try {
      titleView = (TextView) findViewById(R.id.head_title);
      backButton = findViewById(R.id.head_back);
      rightButton = (TextView) findViewById(R.id.head_button);

      titleView.setText(R.string.transfer_record);
      // Hidden but still laid out; clicks on it reach onClick, which ignores everything except
      // head_back.
      rightButton.setVisibility(View.INVISIBLE);

      backButton.setOnClickListener(this);
      rightButton.setOnClickListener(this);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void initMenu()
  {
    try {
      menuLayout = (LinearLayout) findViewById(R.id.menuLay);
      // The arrays are sized by the child count of menuLay, while only slots 0 and 1 are filled
      // from fixed ids below.
      int menuCount = menuLayout.getChildCount();
      menuViews = new View[menuCount];
      menuTexts = new TextView[menuCount];
      menuLines = new View[menuCount];

      menuViews[0] = findViewById(R.id.menu1);
      menuTexts[0] = (TextView) findViewById(R.id.menu1Text);
      menuLines[0] = findViewById(R.id.menu1Line);
      menuViews[1] = findViewById(R.id.menu2);
      menuTexts[1] = (TextView) findViewById(R.id.menu2Text);
      menuLines[1] = findViewById(R.id.menu2Line);

      for (int i = 0; i < menuViews.length; i++) {
        // The tag holds the tab position so the click handler can recover which tab was tapped.
        menuViews[i].setTag(i);
        menuViews[i].setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v) {
            try {
              int index = (Integer) v.getTag();
              DeviceTransferRecordActivity.this.updateMenuSelection(index);
              DeviceTransferRecordActivity.this.switchFragment(fragments[index], index);
            }
            catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void initViews() {
    // Order matters: initFragments reads menuViews.length, which initMenu sets.
    initHeader();
    initMenu();
    initFragments();
  }

  private void updateMenuSelection(int selectIndex) {
    for (int i = 0; i < menuViews.length; i++)
      if (i == selectIndex) {
        menuTexts[i].setSelected(true);
        // INVISIBLE rather than GONE, so hidden underlines still keep their space.
        menuLines[i].setVisibility(View.VISIBLE);
      } else {
        menuTexts[i].setSelected(false);
        menuLines[i].setVisibility(View.INVISIBLE);
      }
  }

  public static void start(Activity activity)
  {
    // Passing -1 adds no extra, so the screen opens on tab 0.
    startAtIndex(activity, -1);
  }

  public static void startAtIndex(Activity activity, int index) {
    if (activity != null) {
      Intent intent = new Intent(activity, DeviceTransferRecordActivity.class);
      // Index 0 also adds no extra, which gives the same result because currentIndex defaults to
      // 0.
      if (index > 0) {
        intent.putExtra(SHOW_INDEX_EXTRA, index);
      }
      activity.startActivity(intent);
    }
  }

  private void switchFragment(Fragment targetFragment, int targetIndex) {
    try {
      // Tapping the tab already shown does nothing.
      if (currentFragment != targetFragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // On a first visit the fragment is added to the container. Later visits show the instance
        // already added, so its views survive switching.
        if (!targetFragment.isAdded())
        {
          transaction.hide(currentFragment).add(R.id.fragmentContainer, targetFragment);
        }
        else
        {
          transaction.hide(currentFragment).show(targetFragment);
        }

        transaction.commit();
        currentFragment = targetFragment;
        currentIndex = targetIndex;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void onClick(View v)
  {
    try {
      int id = v.getId();
      if (id == R.id.head_back)
        finish();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_device_transfer_record);
    initViews();
    // Runs after initViews and before the selection below, so a passed index picks both the
    // highlight and the first fragment.
    readShowIndex();

    try {
      updateMenuSelection(currentIndex);
      // Assigned here, before any tab click can reach switchFragment.
      fragmentManager = getSupportFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      currentFragment = fragments[currentIndex];
      // The first fragment is put in with replace, so it becomes the currentFragment that
      // switchFragment later hides.
      transaction.replace(R.id.fragmentContainer, currentFragment);
      transaction.commit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void onPause()
  {
    super.onPause();
    // Pauses the analytics session, paired with the resume call in onResume.
    MobclickAgent.onPause(this);
  }

  protected void onResume()
  {
    super.onResume();
    MobclickAgent.onResume(this);
  }
}
