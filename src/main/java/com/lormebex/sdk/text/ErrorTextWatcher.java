/*
 * Clears a TextView's error message each time the watched field's text changes. The other two
 * TextWatcher hooks do nothing.
 */
package com.lormebex.sdk.text;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Clears the error text as soon as the user types.
 */
public class ErrorTextWatcher implements TextWatcher {

    private final TextView errorView;

    public ErrorTextWatcher(TextView errorView) {
        this.errorView = errorView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The length check skips setText when the error is already empty, so no redundant update
        // is made.
        if (errorView.length() > 0) {
            errorView.setText("");
        }
    }
}
