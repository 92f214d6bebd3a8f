/*
 * Compound view that inflates its own layout into itself and shows a status icon whose image level
 * reflects a quality value. The icon starts at level 1, and setLevel passes any value straight to
 * the icon to pick its image.
 */
package com.galtelix.roar.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.uc.alchemy.R;

/**
 * Custom view for UDT Marker quality status.
 */
public class UdtMarkerQualityView extends LinearLayout {
    private ImageView statusIcon;

    public UdtMarkerQualityView(Context context) {
        this(context, null);
    }

    public UdtMarkerQualityView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public UdtMarkerQualityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {

        LayoutInflater.from(context).inflate(R.layout.udt_marker_quality_widget, this, true);

        statusIcon = (ImageView) findViewById(R.id.status_icon);
        statusIcon.setImageLevel(1);
    }

    public void setLevel(int level) {
        statusIcon.setImageLevel(level);
    }
}
