// Stand-in for the HighLight guide library (zhy, obfuscated names): a rectangular light around the
// highlighted view, grown by dx/dy, with rounded corners rx/ry and an optional blurred edge.
package zhy.com.highlight.e;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class d_2 {
    private final float dx;
    private final float dy;
    private final float blurRadius;
    private final float rx;
    private final float ry;

    public d_2(float dx, float dy, float blurRadius, float rx, float ry) {
        this.dx = dx;
        this.dy = dy;
        this.blurRadius = blurRadius;
        this.rx = rx;
        this.ry = ry;
    }

    public void draw(Canvas canvas, RectF rect, Paint clearPaint) {
        if (blurRadius > 0) {
            clearPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.SOLID));
        }
        canvas.drawRoundRect(new RectF(rect.left - dx, rect.top - dy, rect.right + dx, rect.bottom + dy), rx, ry, clearPaint);
    }
}
