/*
 * Stand-in for the Facebook SDK: the button inside LikeView; it is selected while the object is
 * liked.
 */
package com.facebook.share.internal;

import android.content.Context;
import android.widget.Button;

public class LikeButton extends Button {

	public LikeButton(Context context, boolean isLiked) {
		super(context);
		setText("Like");
		setSelected(isLiked);
	}
}
