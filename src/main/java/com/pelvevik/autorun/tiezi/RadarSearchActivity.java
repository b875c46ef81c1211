/*
 * Opens a search screen that hosts one RadarSearchFragment, with a back button and a link to a
 * disclaimer page. Callers start it with or without a keyword, which travels as the SEARCH_KEY
 * extra. onCreate sets the layout and wires the views and the fragment; a tap on the disclaimer
 * opens a web page.
 */
package com.pelvevik.autorun.tiezi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.WebViewActivity;
import com.pelvevik.autorun.tiezi.config.ConstValue2;

public class RadarSearchActivity extends BaseSwipeBackActivity implements View.OnClickListener {

	private static final String TAG = RadarSearchActivity.class.getSimpleName();

	public final static String SEARCH_KEY = "search_key";

	public static
	void start( Activity activity ) {
		// Same as startWithKeyword with no keyword, so the intent carries no SEARCH_KEY extra.
		startWithKeyword(activity, null);
	}

	public static
	void startWithKeyword( Activity activity, String keyword ) {
		try {
			Intent intent = new Intent(activity, RadarSearchActivity.class);
			// The extra is added only for a non-empty keyword, so code reading SEARCH_KEY gets no
			// value for null or "".
			if( !TextUtils.isEmpty(keyword) ) {
				intent.putExtra(SEARCH_KEY, keyword);
			}
			activity.startActivity(intent);
		} catch ( Exception exp ) {
			exp.printStackTrace();
		}
	}

	private LinearLayout backLayout;
	private TextView titleView;
	private View disclaimerView;

	private FragmentManager fragmentManager;
	private Fragment currentFragment;
	private RadarSearchFragment searchFragment;


	public static void openDisclaimer(Activity activity) {
		try {
			String disclaimerUrl = ConstValue2.DISCLAIMER_URL;
			// When the configured disclaimer address is empty, a built-in address is opened
			// instead; the page title comes from the mian_ze_shengming string.
			if( TextUtils.isEmpty(disclaimerUrl)) {
				disclaimerUrl = "http://app.example/duty/";
			}
			WebViewActivity.launch(activity, disclaimerUrl, activity.getString(R.string.mian_ze_shengming));
		} catch ( Exception exp ) {
			exp.printStackTrace();
		}
	}

	private void initViews() {
		try {

			titleView = (TextView) findViewById(R.id.head_title);
			backLayout = (LinearLayout) findViewById(R.id.head_back);
			disclaimerView = findViewById(R.id.bottomShengMing);

			titleView.setText(R.string.resources_search);
			backLayout.setOnClickListener(this);
			disclaimerView.setOnClickListener(this);

			// init fragments
			searchFragment = new RadarSearchFragment();

			{
				fragmentManager = this.getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				currentFragment = searchFragment;
				// replace places the single search fragment in video_search_content; nothing
				// switches it later, so currentFragment stays searchFragment.
				transaction.replace(R.id.video_search_content, currentFragment);
				transaction.commit();
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.head_back:
					finish();
					break;
				case R.id.bottomShengMing:
					openDisclaimer(this);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void
	onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_search);

		// initViews catches every exception, so a missing view leaves the screen partly set up
		// instead of crashing.
		initViews();
	}
}
