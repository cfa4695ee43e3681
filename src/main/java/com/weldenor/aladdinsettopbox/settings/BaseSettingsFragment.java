package com.weldenor.aladdinsettopbox.settings;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.wizard.BaseFragment;

public abstract class BaseSettingsFragment extends BaseFragment implements View.OnHoverListener {

	public void onClickEvent() {
		// method placeholder  
	}

	/**
	 * Highlights text view
	 * @param view - to show if highlighted
	 * @param highlighted set to true if need to be highlighted
	 */
	protected void setTextHighlighted(TextView view, boolean highlighted) {
		if (highlighted) {
			view.setTextColor(getResources().getColor(R.color.yellow));
		} else {
			view.setTextColor(getResources().getColorStateList(R.drawable.settings_textview_color_selector));
		}
	}

	@Override
	public boolean onHover(View v, MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_HOVER_ENTER:
				setTextHighlighted((TextView) v, true);
				break;
			case MotionEvent.ACTION_HOVER_EXIT:
				setTextHighlighted((TextView) v, false);
				break;
		}
		return false;
	}
}
