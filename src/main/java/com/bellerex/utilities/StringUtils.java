/*
 * Wraps a plain string so the whole text renders in bold.
 */
package com.bellerex.utilities;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

public class StringUtils {

    public static SpannableStringBuilder makeBold(String toBold) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(toBold);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        // The span covers index 0 to the text length, so an empty string gets a zero-length span.
        ssb.setSpan(boldSpan, 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }
}
