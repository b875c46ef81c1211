/*
 * Shows a full-window dialog listing eight local text slots that the user can edit, clear or pick,
 * each stored in a preferences file under its index as key. The constructor loads the slots once
 * into a list that show() shares with a ClipboardAdapter. Edits in the list write straight back to
 * both the item and the preferences, so memory and store stay in step without reloading. Tapping a
 * filled slot's copy button passes its text to the OnClipSelectListener and calls dismiss(), which
 * drops the dialog and title view so a later show() rebuilds them. While the dialog is open, the
 * title follows whichever row has focus.
 */
package com.pelvevik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地剪贴板对话框
 */
public class ClipboardHelper {
    private static final String TAG = "b";
    /**
     * Preferences file holding the slots; its keys are the slot indexes "0" to "7", as built by
     * ClipItem(int).
     */
    private static final String CLIPBOARD_PREFS = "local_clipboard";
    private Context context;
    /**
     * Set by show() and cleared by dismiss() or a failed show(), so it is non-null only while a
     * dialog built here exists.
     */
    private AlertDialog dialog = null;
    /**
     * Set only while the dialog is built; once dismiss() clears it, updateTitle does nothing.
     */
    private TextView titleView;
    /**
     * Shared by reference with the adapter; its ClipItem objects are changed in place by editing
     * and clearing, and the list itself is not rebuilt after loadItems.
     */
    private List<ClipItem> items;
    private OnClipSelectListener listener = null;

    public ClipboardHelper(Context context, OnClipSelectListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = new ArrayList<>();
        this.loadItems();
    }

    /**
     * Blanks the text of the eight slots in memory without removing them, so the adapter still
     * shows eight empty rows; if fewer items were loaded, get throws, the error is printed and the
     * loop stops there.
     */
    private void clearItems() {
        try {
            int size = 8;
            for (int i = 0; i < size; i++) {
                items.get(i).text = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates one ClipItem per index 0 to 7 and fills its text only when the preferences hold that
     * key, so a slot never saved keeps a null text rather than the "" default; if a read throws,
     * the items already added stay and the rest are missing.
     */
    private void loadItems() {
        try {
            int size = 8;
            for (int i = 0; i < size; i++) {
                ClipItem item = new ClipItem(i);
                if (PrefUtils.contains(context, CLIPBOARD_PREFS, item.key)) {
                    item.text = (String) PrefUtils.get(context, CLIPBOARD_PREFS, item.key, "");
                    Logger.e(TAG, "read clip:" + item.key + "," + item.text);
                }
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A positive style is a 1-based slot number formatted into clip_board_title and parsed as
     * HTML, while zero or less restores the plain title; for example, focus on row 2 calls
     * updateTitle(3).
     */
    private void updateTitle(int style) {
        if (titleView != null) {
            if (style > 0) {
                String content = context.getString(R.string.clip_board_title, style);
                titleView.setText(Html.fromHtml(content));
            } else {
                titleView.setText(R.string.clip_board);
            }
        }
    }

    /**
     * Can be called when nothing is showing; it always resets both fields, so tapping outside the
     * content, picking a slot or a call from the owner all leave the helper ready for the next
     * show().
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        titleView = null;
    }

    /**
     * Builds a new dialog each time, sharing the already loaded items, and passes the orientation
     * choice to the adapter so the rows match the dialog layout; any exception leaves dialog null.
     */
    public void show(final Activity activity) {
        try {
            dialog = new AlertDialog.Builder(activity).create();
            View rootView;
            int rotation = activity.getRequestedOrientation();
            boolean landscape;

            // Only an explicit portrait request counts as portrait; for example,
            // SCREEN_ORIENTATION_UNSPECIFIED takes this landscape branch.
            if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT != rotation) {
                landscape = true;
                rootView = LayoutInflater.from(activity).inflate(R.layout.dlg_player_clipboard_layout_l, null);
            } else {
                landscape = false;
                rootView = LayoutInflater.from(activity).inflate(R.layout.dlg_player_clipboard_layout, null);
            }

            // If inflating the chosen layout returned null, falls back to the portrait layout and
            // flag.
            if (rootView == null) {
                landscape = false;
                rootView = LayoutInflater.from(activity).inflate(R.layout.dlg_player_clipboard_layout, null);
            }
            View contentView = rootView.findViewById(R.id.contentLay);
            titleView = (TextView) rootView.findViewById(R.id.titleView);
            TextView clearView = (TextView) rootView.findViewById(R.id.clearView);
            ListView listView = (ListView) rootView.findViewById(R.id.listView);

            titleView.setText(R.string.clip_board);
            // The adapter works on the same items list, so clearItems and row edits see each
            // other's changes.
            final ClipboardAdapter adapter = new ClipboardAdapter(activity.getApplicationContext(), items, landscape);
            listView.setAdapter(adapter);
            //点击内容区域之外关闭对话框
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            //拦截内容区域的点击
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            //清空剪贴板
            clearView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes every stored slot first, then blanks the in-memory items and
                    // refreshes the rows, so both the file and the visible list end up empty.
                    PrefUtils.clear(activity.getApplicationContext(), CLIPBOARD_PREFS);
                    clearItems();
                    adapter.notifyDataSetChanged();
                }
            });
            // The root view is set on the window after show(), because AlertDialog installs its
            // own layout when first shown and would replace earlier content; MATCH_PARENT makes
            // the root view's outside-click area cover the screen.
            dialog.show();
            final Window window = dialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setContentView(rootView);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText rows inside the dialog bring up the
            // soft keyboard.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        } catch (Exception e) {
            dialog = null;
            e.printStackTrace();
        }
    }

    /**
     * One slot; text is null when never saved or after clearing.
     */
    static class ClipItem {
        public String key;
        public String text;

        public ClipItem(String key) {
            this.key = key;
        }

        public ClipItem(int index) {
            this.key = String.valueOf(index);
        }
    }

    /**
     * Receives the text of a tapped slot, which can be null or empty when the slot holds nothing.
     */
    public interface OnClipSelectListener {
        void onSelect(String text);
    }

    /**
     * 描述：剪贴板列表Adapter.
     */
    class ClipboardAdapter extends BaseAdapter {
        private Context context;
        private List<ClipItem> items;
        private boolean isLandscape = false;
        /**
         * Position of the row whose EditText last gained focus, or -1 before any; with recycled
         * landscape rows it decides which reused EditText may keep focus.
         */
        private int focusedPosition = -1;

        public ClipboardAdapter(Context context, List<ClipItem> items, boolean landscape) {
            this.context = context;
            this.items = items;
            this.isLandscape = landscape;
        }

        /**
         * Bounds-checked lookup returning null past the end, in which case getView shows an empty,
         * unselected row.
         */
        private ClipItem getClipItem(int position) {
            if (items != null && items.size() > position) {
                return items.get(position);
            }
            return null;
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows read their data through getClipItem, not through this method.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            try {
                ClipItemHolder holder;
                // A new row is inflated when there is nothing to recycle or the recycled view
                // carries no holder tag.
                if (convertView == null || convertView.getTag() == null) {
                    if (this.isLandscape) {
                        convertView = LayoutInflater.from(context)
                                .inflate(R.layout.listview_clipboard_item_l, parent, false);
                    } else {
                        convertView = LayoutInflater.from(context)
                                .inflate(R.layout.listview_clipboard_item, parent, false);
                    }
                    holder = new ClipItemHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (ClipItemHolder) convertView.getTag();
                    // 横屏时复用的输入框只在记录的焦点位置保留焦点
                    if (this.isLandscape) {
                        // When a recycled landscape row now shows another position, focus moves to
                        // the parent and the title resets so they don't follow the view to a
                        // different slot; the row at focusedPosition gets focus back.
                        if (focusedPosition != position) {
                            if (holder.editText.hasFocus()) {
                                parent.requestFocus();
                                updateTitle(0);
                            }
                        } else {
                            holder.editText.requestFocus();
                        }
                    }
                }
                // The watcher from the last bind is kept as the EditText tag and removed before
                // setText; otherwise setting this position's text would fire the old watcher and
                // save it under the previous slot's key.
                final TextWatcher editWatcher = (TextWatcher) holder.editText.getTag();
                holder.editText.removeTextChangedListener(editWatcher);
                final ClipItem item = getClipItem(position);
                if (item != null) {
                    holder.editText.setText(item.text);
                    if (!TextUtils.isEmpty(item.text)) {
                        int length = item.text.length();
                        // Puts the cursor at the end; for example, text "abc" gives selection 3.
                        holder.editText.setSelection(length);
                        setItemSelected(holder.clipView, true);
                    } else {
                        setItemSelected(holder.clipView, false);
                    }
                } else {
                    holder.editText.setText("");
                    setItemSelected(holder.clipView, false);
                }
                final ClipItemHolder currentHolder = holder;
                final ClipItem clipItem = item;
                // Each bind adds a fresh watcher tied to this position's ClipItem; every edit
                // writes the whole text to the item and to preferences, and the copy button's look
                // follows whether the text is empty.
                TextWatcher textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String data = currentHolder.editText.getText().toString();
                        clipItem.text = data;
                        Logger.e(TAG, "save data=" + data + ",key=" + clipItem.key + ",pos=" + position);
                        PrefUtils.put(context, CLIPBOARD_PREFS, clipItem.key, clipItem.text);
                        setItemSelected(currentHolder.clipView, !TextUtils.isEmpty(data));
                    }
                };
                holder.editText.addTextChangedListener(textWatcher);
                // Stored so the next bind of this recycled view can remove it.
                holder.editText.setTag(textWatcher);
                // Hands the slot's current text to the listener and closes the dialog, even when
                // that text is null or empty.
                holder.clipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String value = clipItem.text;
                        if (listener != null) {
                            listener.onSelect(value);
                        }
                        dismiss();
                    }
                });
                // Gaining focus records the position and shows its 1-based number in the title;
                // focusing the same row again does not refresh it.
                holder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        Logger.e(TAG, position + "onFocusChange：" + b);
                        if (b) {
                            if (focusedPosition != position) {
                                focusedPosition = position;
                                updateTitle(position + 1);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * The selected state and background bg2 mark a filled slot, and bg1 marks an empty one.
         */
        private void setItemSelected(View view, boolean isSelected) {
            if (isSelected) {
                view.setSelected(true);
                view.setBackgroundResource(R.drawable.listview_clipboard_item_copy_view_bg2);
            } else {
                view.setSelected(false);
                view.setBackgroundResource(R.drawable.listview_clipboard_item_copy_view_bg1);
            }
        }

        /**
         * 列表项Holder.
         */
        class ClipItemHolder {
            EditText editText;
            View clipView;

            public ClipItemHolder(View itemView) {
                editText = (EditText) itemView.findViewById(R.id.editText);
                clipView = itemView.findViewById(R.id.clip);
            }
        }
    }
}
