/*
 * Hosts the settings screen: seven menu rows on the left and one page fragment in a container
 * beside them. Focusing or first clicking a row builds a fresh page, marks that row selected and
 * updates the description texts. A click on the row that is already selected goes to the page's
 * onClickEvent instead. Hover and focus only change highlighting, except that focus on an
 * unselected row also switches the page.
 */
package com.weldenor.aladdinsettopbox.settings;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.BaseActivity;
import com.weldenor.aladdinsettopbox.wizard.BaseFragment;

public class SettingsActivity extends BaseActivity implements View.OnFocusChangeListener, View.OnHoverListener {
	
	// style of the Drawable elements inside the Dialogs
	public static final int[] DIALOG_ICONS = {R.drawable.settings_icon_ok_big, R.drawable.settings_icon_back_big};
	/**
	 * Listed in the same order as DIALOG_ICONS, OK then BACK; FactoryResetFragment passes both
	 * arrays together to Utils.prepareTextWithIcons.
	 */
	public static final String[] DIALOG_STRINGS_TO_REPLACE = {"OK", "BACK"};
	
	private TextView mAppearance;
	private TextView mSystemInfo;
	private TextView mNetwork;
	private TextView mWifi;
	private TextView mDevices;
	private TextView mFirmwareUpdates;
	private TextView mFactoryReset;
	
	private TextView mDescriptionTitle;
	private TextView mDescription;
	
	/**
	 * The page last created by setSettingFragment; the click listener casts it to
	 * BaseSettingsFragment to forward clicks.
	 */
	private Fragment currentFragment;
	
	/**
	 * Shared by all seven rows. Selection decides the outcome: the first click on a row opens its
	 * page, and a second click reaches that page.
	 */
	private final View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.isSelected()) {
				// the TextView is already selected, so its Fragment already exists and only receives the click
				((BaseSettingsFragment)currentFragment).onClickEvent();
			} else {
				// set the Fragment for the listened TextView
				setSettingFragment(v.getId());
			}
		}
	}; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_gateway);
		
		mAppearance = (TextView) findViewById(R.id.appearance);
		mSystemInfo = (TextView) findViewById(R.id.gateway_system_info);
		mNetwork =  (TextView) findViewById(R.id.gateway_network);
		mWifi = (TextView) findViewById(R.id.gateway_wifi);
		mDevices = (TextView) findViewById(R.id.gateway_devices);
		mFirmwareUpdates = (TextView) findViewById(R.id.gateway_firmware_updates);
		mFactoryReset = (TextView) findViewById(R.id.gateway_factory_reset);

		mDescriptionTitle = (TextView) findViewById(R.id.settings_gateway_desc_title);
		mDescription =  (TextView) findViewById(R.id.settings_gateway_desc);
		
		mAppearance.setOnFocusChangeListener(this);
		mSystemInfo.setOnFocusChangeListener(this);
		mNetwork.setOnFocusChangeListener(this);
		mWifi.setOnFocusChangeListener(this);
		mDevices.setOnFocusChangeListener(this);
		mFirmwareUpdates.setOnFocusChangeListener(this);
		mFactoryReset.setOnFocusChangeListener(this);
		
		mAppearance.setOnClickListener(listener);
		mSystemInfo.setOnClickListener(listener);
		mNetwork.setOnClickListener(listener);
		mWifi.setOnClickListener(listener);
		mDevices.setOnClickListener(listener);
		mFirmwareUpdates.setOnClickListener(listener);
		mFactoryReset.setOnClickListener(listener);
		
		mAppearance.setOnHoverListener(this);
		mSystemInfo.setOnHoverListener(this);
		mNetwork.setOnHoverListener(this);
		mWifi.setOnHoverListener(this);
		mDevices.setOnHoverListener(this);
		mFirmwareUpdates.setOnHoverListener(this);
		mFactoryReset.setOnHoverListener(this);
		
		// Appearance is the page shown when the screen opens.
		setSettingFragment(R.id.appearance);
	}

	/**
	 * Every call builds a new fragment, so the old page's state is dropped; returning to Network,
	 * for example, sends its requests again.
	 */
	private void setSettingFragment(int id) {
		// no fragment changes once the activity is finishing
		if (!isFinishing()) {
	    	mAppearance.setSelected(false);
	    	mSystemInfo.setSelected(false);
	    	mNetwork.setSelected(false);
	    	mWifi.setSelected(false);
	    	mDevices.setSelected(false);
	    	mFirmwareUpdates.setSelected(false);
	    	mFactoryReset.setSelected(false);
	    	
	    	// Hover is cleared too, so only the newly selected row looks active.
	    	mAppearance.setHovered(false);
	    	mSystemInfo.setHovered(false);
	    	mNetwork.setHovered(false);
	    	mWifi.setHovered(false);
	    	mDevices.setHovered(false);
	    	mFirmwareUpdates.setHovered(false);
	    	mFactoryReset.setHovered(false);
			
			// set the current Fragment
			switch (id) {
			case R.id.appearance: 
				mAppearance.setSelected(true);
				mDescriptionTitle.setText(R.string.SettingsAppearance);
				mDescription.setText(R.string.SettingsAppearanceDesc);
				currentFragment = new AppearanceFragment();
				break;
			case R.id.gateway_system_info: 
				mSystemInfo.setSelected(true);
				mDescriptionTitle.setText(R.string.SettingsSystemInfo);
				mDescription.setText(R.string.SettingsSystemInfoDesc);
				currentFragment = new SystemInfoFragment();
				break;
			case R.id.gateway_network: 
				mNetwork.setSelected(true);
				mDescriptionTitle.setText(R.string.SettingsNetwork);
				mDescription.setText(R.string.SettingsNetworkDesc);
				currentFragment = new NetworkFragment();
				break;
			case R.id.gateway_wifi: 
				mWifi.setSelected(true);
				mDescriptionTitle.setText(R.string.SettingsWifi);
				mDescription.setText(R.string.SettingsWifiDesc);
				currentFragment = new WifiFragment();
				break;
			case R.id.gateway_devices:
				mDevices.setSelected(true);
				mDescriptionTitle.setText(R.string.SettingsInput);
				mDescription.setText(R.string.SettingsInputDesc);
				currentFragment = new InputDevicesFragment();
				break;
			case R.id.gateway_firmware_updates:
				mDescriptionTitle.setText(R.string.SettingsFirmwareUpdates);
				mDescription.setText(R.string.SettingsFirmwareUpdatesDesc);
				mFirmwareUpdates.setSelected(true);
				currentFragment = new FirmwareUpdatesFragment();
				break;
			case R.id.gateway_factory_reset: 
				mDescriptionTitle.setText(R.string.SettingsFactoryReset);
				mDescription.setText(R.string.SettingsFactoryResetDesc);
				mFactoryReset.setSelected(true);
				currentFragment = new FactoryResetFragment();
				break;
			}
			
			if (currentFragment != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// replace removes the previous page from the container. The tag is the page's
				// getName(), e.g. "Network", and the commit runs asynchronously.
				ft.replace(R.id.gateway_container, currentFragment, ((BaseFragment)currentFragment).getName());
				ft.commit();
			}
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Gaining focus, for example by remote navigation, switches the page without a click; the
		// selected entry keeps its page. A later click on the focused entry then reaches the
		// page's onClickEvent.
		if (hasFocus && !v.isSelected()) {
			setSettingFragment(v.getId());
		}
		// Highlight follows focus on every change, whether or not the page switched.
		setTextHighlighted((TextView)v, hasFocus);
	}

	@Override
	public boolean onHover(View v, MotionEvent event) {
		// Enter highlights the row and exit clears it; other hover actions change nothing.
		switch (event.getAction()) {
		case MotionEvent.ACTION_HOVER_ENTER:
			setTextHighlighted((TextView)v, true);
			break;
		case MotionEvent.ACTION_HOVER_EXIT:
			setTextHighlighted((TextView)v, false);
			break;
		}
		
		// Returning false leaves the hover event unconsumed.
		return false;
	}
	
}
