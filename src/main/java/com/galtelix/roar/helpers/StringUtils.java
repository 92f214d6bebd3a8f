/*
 * String helpers for resolving URLs against a base and for turning underlined text ranges into
 * clickable ones. Also sets up a US-locale number format with exactly two decimal places.
 */
package com.galtelix.roar.helpers;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class StringUtils
{
	private static NumberFormat decimalFormat;
	
	/**
	 * A null url returns base; a full web URL is returned as is; anything else, such as img/a.png,
	 * is joined to base with no separator added.
	 */
	public static String resolveUrl(String base, String url)
	{
		if (url == null)
			return base;

		if (Patterns.WEB_URL.matcher(url).matches())
			return url;

		return base + url;
	}
	
	public static void replaceSpan(SpannableStringBuilder ssb, UnderlineSpan span, ClickableSpan clickableSpan) {
		int start = ssb.getSpanStart(span);
		int end = ssb.getSpanEnd(span);
		// The clickable span takes the exact range of the underline span, which is then removed,
		// so only the click span remains.
		ssb.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.removeSpan(span);
	}

	static {
		// US locale fixes the separators, so 3.5 formats as "3.50" and 1234.567 as "1,234.57".
		decimalFormat = DecimalFormat.getNumberInstance(Locale.US);
		decimalFormat.setMinimumFractionDigits(2);
		decimalFormat.setMaximumFractionDigits(2);
	}
}
