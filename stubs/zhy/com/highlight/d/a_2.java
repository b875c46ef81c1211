// Stand-in for the HighLight guide library (zhy, obfuscated names): places a tip view next to the
// highlighted view. b gets the highlighted view's distance to the right and bottom edges and its
// rect, and sets the tip's margins; a is the offset given at construction.
package zhy.com.highlight.d;

import android.graphics.RectF;

import zhy.com.highlight.b_2;

public abstract class a_2 {
    protected float a;

    public a_2(float offset) {
        a = offset;
    }

    public abstract void b(float rightMargin, float bottomMargin, RectF rectF, b_2.d_2 marginInfo);
}
