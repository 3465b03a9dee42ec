/*
 * Changes an EditText's length limit without dropping its other input filters.
 */
package com.sydelix.lcm.base.utils;

import android.text.InputFilter;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class EditTextUtils {

    /**
     * Limits the text to maxLength characters, keeping the field's other input filters.
     */
    public static void setMaxLength(EditText editText, int maxLength) {
        // Old LengthFilters are left out so only the new limit applies; keeping one with a smaller
        // max would still cut the text there.
        List<InputFilter> filters = new ArrayList<>();
        for (InputFilter filter : editText.getFilters()) {
            if (!(filter instanceof InputFilter.LengthFilter)) {
                filters.add(filter);
            }
        }
        filters.add(new InputFilter.LengthFilter(maxLength));
        editText.setFilters(filters.toArray(new InputFilter[0]));
    }
}
