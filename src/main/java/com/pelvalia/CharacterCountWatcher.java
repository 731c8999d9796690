/*
 * Keeps ShareSocialActivity's remaining-character counter in step with its message field, and
 * enables the share button only for messages of 1 to 110 characters.
 */
package com.pelvalia;

import android.text.Editable;
import android.text.TextWatcher;

import com.pelvalia.player.R;

class CharacterCountWatcher implements TextWatcher {
    final private ShareSocialActivity activity;
    private int normalColor;
    private int errorColor;

    CharacterCountWatcher(ShareSocialActivity activity) {
        this.activity = activity;
        normalColor = this.activity.getResources().getColor(R.color.details_text_color);
        errorColor = this.activity.getResources().getColor(R.color.error);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the field itself rather than s, so the count reflects the whole current text.
        int textLength = activity.messageText.getText().length();
        // Example: 120 characters gives -10, shown in the error colour with the button disabled;
        // an empty field gives 110 and still disables the button.
        int limitCount = 110 - textLength;
        activity.messageLimit.setText(Integer.toString(limitCount));
        if (limitCount < 0) {
            activity.messageLimit.setTextColor(errorColor);
        } else {
            activity.messageLimit.setTextColor(normalColor);
        }
        activity.updateShareButton(textLength > 0 && limitCount >= 0);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
