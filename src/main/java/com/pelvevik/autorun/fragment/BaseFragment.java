/*
 * Keeps the host activity in a private field when attached and adds nothing else to Fragment.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment {
    private Activity activity;
    private View rootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
}
