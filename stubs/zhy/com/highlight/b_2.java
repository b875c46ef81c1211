// Stand-in for the HighLight guide library (zhy, obfuscated names): a dimmed overlay over the
// activity's content with a light around each given view and a tip layout placed next to it.
// Tapping the overlay calls the callback and, with k(true), removes the overlay.
package zhy.com.highlight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import zhy.com.highlight.c.a_2;

public class b_2 {
    /** Margins of a tip view: a top, b left, c right, d bottom. */
    public static class d_2 {
        public float a;
        public float b;
        public float c;
        public float d;
    }

    private static class Item {
        int viewId;
        int layoutId;
        zhy.com.highlight.d.a_2 position;
        zhy.com.highlight.e.d_2 shape;
        RectF rect = new RectF();
        View tip;
    }

    private final Activity activity;
    private final List<Item> items = new ArrayList<>();
    private boolean intercept = true;
    private boolean autoRemove = true;
    private a_2.a_3 clickCallback;
    private FrameLayout overlay;

    public b_2(Context context) {
        activity = (Activity) context;
    }

    /** Whether a tap on the overlay stops there (false: it also reaches the views below). */
    public b_2 i(boolean intercept) {
        this.intercept = intercept;
        return this;
    }

    /** Whether a tap removes the overlay. */
    public b_2 k(boolean autoRemove) {
        this.autoRemove = autoRemove;
        return this;
    }

    public b_2 u(a_2.a_3 callback) {
        clickCallback = callback;
        return this;
    }

    public b_2 f(int viewId, int decorLayoutId, zhy.com.highlight.d.a_2 position, zhy.com.highlight.e.d_2 shape) {
        Item item = new Item();
        item.viewId = viewId;
        item.layoutId = decorLayoutId;
        item.position = position;
        item.shape = shape;
        items.add(item);
        return this;
    }

    public boolean m() {
        return overlay != null;
    }

    /** Shows the overlay; the lights and tips are placed once the content is laid out. */
    public void a() {
        if (overlay != null) {
            return;
        }
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        overlay = new FrameLayout(activity) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
                canvas.drawColor(0xCC000000);
                for (Item item : items) {
                    item.shape.draw(canvas, item.rect, clear);
                }
                canvas.restoreToCount(save);
                super.dispatchDraw(canvas);
            }
        };
        for (Item item : items) {
            item.tip = LayoutInflater.from(activity).inflate(item.layoutId, overlay, false);
            overlay.addView(item.tip);
        }
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (clickCallback != null) {
                        clickCallback.a();
                    }
                    if (autoRemove) {
                        remove();
                    }
                }
                return intercept;
            }
        });
        content.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.post(new Runnable() {
            @Override
            public void run() {
                place(content);
            }
        });
    }

    private void place(ViewGroup content) {
        if (overlay == null) {
            return;
        }
        int[] origin = new int[2];
        int[] at = new int[2];
        content.getLocationInWindow(origin);
        for (Item item : items) {
            View view = activity.findViewById(item.viewId);
            if (view == null) {
                continue;
            }
            view.getLocationInWindow(at);
            float left = at[0] - origin[0];
            float top = at[1] - origin[1];
            item.rect.set(left, top, left + view.getWidth(), top + view.getHeight());
            d_2 margin = new d_2();
            item.position.b(content.getWidth() - item.rect.right, content.getHeight() - item.rect.bottom, item.rect, margin);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) item.tip.getLayoutParams();
            lp.gravity = (margin.c != 0 ? Gravity.RIGHT : Gravity.LEFT) | (margin.d != 0 ? Gravity.BOTTOM : Gravity.TOP);
            lp.setMargins((int) margin.b, (int) margin.a, (int) margin.c, (int) margin.d);
            item.tip.setLayoutParams(lp);
        }
        overlay.invalidate();
    }

    private void remove() {
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
    }
}
