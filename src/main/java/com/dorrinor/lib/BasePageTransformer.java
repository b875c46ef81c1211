/*
 * Abstract base for the library's page transformers; adds no members.
 */
package com.dorrinor.lib;

import android.support.v4.view.ViewPager;

public abstract class BasePageTransformer implements ViewPager.PageTransformer {
}
