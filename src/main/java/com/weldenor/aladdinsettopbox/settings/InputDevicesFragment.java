/*
 * Shows the Bluetooth remote page: a row to pair a remote and rows shown only while a remote is
 * bonded. The pair row's label and the Bluetooth rows follow RemoteManager's bonded state, read
 * once when the view is made and again on bus events. The fragment listens on AladdinEventBus only
 * between onStart and onStop, and pairing itself is delegated to the hosting BaseActivity.
 */
package com.weldenor.aladdinsettopbox.settings;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.BaseActivity;
import com.weldenor.aladdinsettopbox.application.Utils;
import com.weldenor.aladdinsettopbox.dialog.NotificationDialog;
import com.weldenor.aladdinsettopbox.remote.RemoteManager;

import java.util.Locale;

public class InputDevicesFragment extends BaseSettingsFragment implements EventListener {
	private TextView mBluetooth;
	private TextView mBluetoothLabel;
	private TextView mPair;
	private TextView mUnpair;
	
	private NotificationDialog dialog;
	
	/**
	 * Id returned by AladdinEventBus.register in onStart and needed to unregister the same
	 * listener in onStop.
	 */
	private int registeredID;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_input_device, container, false);
		
		mBluetooth = (TextView) view.findViewById(R.id.input_bluetooth);
		mBluetoothLabel = (TextView) view.findViewById(R.id.input_bluetooth_label);
		TextView keyboard = (TextView) view.findViewById(R.id.input_keyboard);
		TextView mouse = (TextView) view.findViewById(R.id.input_mouse);
		mPair = (TextView) view.findViewById(R.id.input_pair);
		mUnpair = (TextView) view.findViewById(R.id.input_unpair);
		// The unpair row starts hidden.
		mUnpair.setVisibility(View.GONE);
		mPair.setOnHoverListener(this);

		// A direct click and the click forwarded through onClickEvent both call pairRemote on the
		// activity.
		mPair.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseActivity)getActivity()).pairRemote();
			}
		});
		
		// Must run after mPair, mBluetooth and mBluetoothLabel are found, because it writes to all
		// three.
		updateBluetoothRemoteState();
		InputManager inputManager = (InputManager)getActivity().getSystemService(Context.INPUT_SERVICE);
		int[] inputs=inputManager.getInputDeviceIds();
		for(int i=0; i<inputs.length; i++) {
			String deviceName=inputManager.getInputDevice(inputs[i]).getName();
			
			if (deviceName.toLowerCase(Locale.US).contains("mouse")) {
				// mouse
			} else if (deviceName.toLowerCase(Locale.US).contains("keyboard")) {
				// keyboard
			}

		}
		
		return view;
	}

	@Override
	public String getName() {
		return "Input Devices";
	}

	@Override
	public void onClickEvent() {
		((BaseActivity)getActivity()).pairRemote();
	}
	
	private void unpairRemote() {
		RemoteManager.getInstance(getActivity()).unpair();
		((BaseActivity)getActivity()).showStartUnpairingNotification();
	}
	
	private void updateBluetoothRemoteState() {
		boolean remoteBonded = RemoteManager.getInstance(getActivity()).isRemoteBonded();
		// A bonded remote gives the label for adding another remote; with none bonded it is the
		// label for adding the first one.
		mPair.setText(Utils.prepareTextWithIcon(getActivity(), remoteBonded ? R.string.SettingsInputAddRemoteAdditional : R.string.SettingsInputAddRemoteFirst, R.drawable.settings_icon_ok, "OK"));
		// The Bluetooth row and its label appear together, and only while a remote is bonded.
		mBluetooth.setVisibility(remoteBonded ? View.VISIBLE : View.GONE);
		mBluetoothLabel.setVisibility(remoteBonded ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Registered here and removed in onStop, so events reach updateBluetoothRemoteState only
		// while the fragment is started and its views exist.
		registeredID = AladdinEventBus.register(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AladdinEventBus.unregister(registeredID);
	}

	@Override
	public void onEvent(int eventId, Bundle params, boolean isBroadcasted) {
		switch(eventId) {
		// Only ids 90 and 92 are handled; every other event is ignored.
		case 90:
			updateBluetoothRemoteState();
			break;
		case 92:
			((BaseActivity)getActivity()).showNotification(R.string.NotificationRemoteUnpairedTitle, R.string.NotificationRemoteUnpairedMessage, true);
			updateBluetoothRemoteState();
			break;
		}
	}
}
