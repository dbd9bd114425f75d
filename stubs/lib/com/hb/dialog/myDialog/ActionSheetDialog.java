// Stand-in for hb dialog's ActionSheetDialog (com.hb.dialog): a plain list dialog (android.app.AlertDialog).
package com.hb.dialog.myDialog;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Items are listed in the order added, with a cancel button below; an item's colour is not applied. */
public class ActionSheetDialog {
    private final Context context;
    private String title;
    private final List<String> items = new ArrayList<>();
    private final List<OnSheetItemClickListener> listeners = new ArrayList<>();

    public interface OnSheetItemClickListener {
        /** which: the item's position, from 0. */
        void onClick(int which);
    }

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public ActionSheetDialog addSheetItem(String text, Integer color, OnSheetItemClickListener listener) {
        items.add(text);
        listeners.add(listener);
        return this;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                    if (listeners.get(which) != null) listeners.get(which).onClick(which);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
