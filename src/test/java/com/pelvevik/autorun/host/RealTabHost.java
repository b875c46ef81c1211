package com.pelvevik.autorun.host;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * In place of Robolectric's own TabHost shadow, which keeps tabs to itself (no indicators, every
 * content shown): the real TabHost runs, as on a phone (robolectric.properties names both).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
