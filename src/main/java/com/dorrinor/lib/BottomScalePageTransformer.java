/*
 * Scales each page by how far it is from the centre: 1.2 at centre, falling linearly to 1 at one
 * page away.
 */
package com.dorrinor.lib;

import android.os.Build;
import android.view.View;

public class BottomScalePageTransformer extends BasePageTransformer {

    private static final float maxScale = 1.2f;
    private static final float minScale = 1;

    @Override
    public void transformPage(View view, float position) {
        // Clamping to [-1, 1] keeps pages further away at the minimum scale.
        position = position < -1 ? -1 : position;
        position = position > 1 ? 1 : position;


        // Gives 1 at the centre and 0 at ±1; for example, position -0.5 gives 0.5, so the scale is
        // 0.5 * 0.2 + 1 = 1.1.
        float scaleFactor = position < 0 ? position + 1.0f : 1.0f - position;

        float scale = scaleFactor * (maxScale - minScale) + minScale;//计算缩放比例

        float pivotX = view.getWidth() / 2f;

        view.setPivotX(pivotX);//设置view内部的缩放中心，参照点为x轴中心
        // With the pivot at the top, pages grow downward and sideways.
        view.setPivotY(0);//参照点为顶部

        view.setScaleX(scale);//设置缩放比例
        view.setScaleY(scale);//设置缩放比例
        if (Build.VERSION.SDK_INT < 19) {
            view.getParent().requestLayout();
        }

    }
}
