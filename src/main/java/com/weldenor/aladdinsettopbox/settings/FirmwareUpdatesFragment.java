/*
 * Shows whether a firmware update is available and, if one is, opens the upgrade screen on click.
 * Availability is read from the stored update configuration each time the fragment starts; that
 * one flag then drives the row's text, its colour, clicks and hover.
 */
package com.weldenor.aladdinsettopbox.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.application.Utils;
import com.weldenor.aladdinsettopbox.tile.FirmwareUpgradeTile;

public class FirmwareUpdatesFragment extends BaseSettingsFragment {
	private TextView mUpdate;
	/**
	 * Set in onStart and read by onClickEvent and onHover; false until the first onStart.
	 */
	private boolean isUpdateAvailable;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_firmware_updates, container, false);
		
		mUpdate = (TextView) view.findViewById(R.id.firmware_update);
		mUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickEvent();				
			}
		});
		mUpdate.setOnHoverListener(this);
		
		return view;
	}

	@Override
	public String getName() {
		return "Firmware Updates";
	}

	@Override
	public void onClickEvent() {
		// With no update the click is ignored, so no upgrade screen opens.
		if (isUpdateAvailable) {
			startActivity(FirmwareUpgradeTile.getFWUpgradeIntent(getActivity()));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// An update is available while its configuration is stored (the home screen's update tile).
		isUpdateAvailable = new Prefs(getActivity()).getUpdateConf() != null;
		
		// onStart can run without a created view; the text is then left alone.
		if (mUpdate != null) {
			if (isUpdateAvailable) {
				mUpdate.setText(Utils.prepareTextWithIcon(getActivity(), R.string.SettingsFirmwareUpdatesUpdateAvailable, R.drawable.settings_icon_ok, "OK"));
				setTextHighlighted(mUpdate, false);
			} else {
				// The grey colour is set directly and the base highlight is not used, so this row
				// does not look selectable.
				mUpdate.setText(R.string.SettingsFirmwareUpdatesNoUpdate);
				mUpdate.setTextColor(getResources().getColor(R.color.settings_normal_grey));
			}
		}
	}

	@Override
	public boolean onHover(View v, MotionEvent event) {
		// Hover is passed to the base class only while an update exists; returning false otherwise
		// leaves the grey row without hover highlighting.
		if (isUpdateAvailable) {
			return super.onHover(v, event);
		} else {
			return false;
		}
	}
}
