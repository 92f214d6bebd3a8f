/*
 * Stand-in for the Facebook SDK: only the members this project calls. A LikeView holds a
 * LikeButton in a LinearLayout; a tap on the button likes or unlikes the object (kept in memory,
 * no sign-in, nothing sent to Facebook).
 */
package com.facebook.share.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.share.internal.LikeButton;

import java.util.HashSet;
import java.util.Set;

public class LikeView extends FrameLayout {

	public enum ObjectType {
		UNKNOWN,
		OPEN_GRAPH,
		PAGE
	}

	private static final Set<String> likedObjects = new HashSet<>();

	private final LikeButton likeButton;
	private String objectId;

	public LikeView(Context context) {
		super(context);
		LinearLayout container = new LinearLayout(context);
		likeButton = new LikeButton(context, false);
		likeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLike();
			}
		});
		container.addView(likeButton);
		addView(container);
	}

	public void setObjectIdAndType(String objectId, ObjectType objectType) {
		this.objectId = objectId;
		synchronized (likedObjects) {
			likeButton.setSelected(likedObjects.contains(objectId));
		}
	}

	private void toggleLike() {
		if (objectId == null)
			return;
		synchronized (likedObjects) {
			if (!likedObjects.remove(objectId))
				likedObjects.add(objectId);
			likeButton.setSelected(likedObjects.contains(objectId));
		}
	}
}
