// Stand-in for Android-PickerView (com.bigkoo.pickerview): receives the picked date.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    /** v is the view given to show; null here, as show() takes none. */
    void onTimeSelect(Date date, View v);
}
