package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for Material's AppBarLayout, which no registry here serves: a vertical bar holding the
 * toolbar. Collapsed, it is moved up out of sight by its own height; expanded, it is back in place.
 */
public class AppBarLayout extends LinearLayout {
	public AppBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setExpanded(boolean expanded) {
		setTranslationY(expanded ? 0 : -getHeight());
	}
}
