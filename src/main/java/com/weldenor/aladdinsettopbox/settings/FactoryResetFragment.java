/*
 * Shows the factory-reset settings page: a single OK row whose click opens a confirmation dialog.
 * The dialog reports the user's choice back through onDialogAction, where a cancel dismisses it
 * and a long click asks the application to perform the reset.
 */
package com.weldenor.aladdinsettopbox.settings;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.Utils;
import com.weldenor.aladdinsettopbox.dialog.ConfirmationDialog;
import com.weldenor.aladdinsettopbox.dialog.ConfirmationDialogWithLongPress;

import java.lang.ref.WeakReference;

public class FactoryResetFragment extends BaseSettingsFragment implements ConfirmationDialog.MessageDialogListener {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_factory_reset, container, false);
		
		TextView reset = (TextView) view.findViewById(R.id.factory_reset);
		reset.setText(Utils.prepareTextWithIcon(getActivity(), R.string.SettingsFactoryResetLabel, R.drawable.settings_icon_ok, "OK"));
		// A direct click and a click forwarded by SettingsActivity both end in onClickEvent, so
		// either one opens the same dialog.
		reset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickEvent();
			}
		});
		reset.setOnHoverListener(this);
		
		return view;
	}

	@Override
	public void onClickEvent() {
		showConfirmationDialog();
	}
	
	private void showConfirmationDialog() {
		ConfirmationDialog info = new ConfirmationDialogWithLongPress();
		// The dialog calls back into onDialogAction through this listener.
		info.setListener(new WeakReference<ConfirmationDialog.MessageDialogListener>(this));
		info.setTitleText(getActivity().getString(R.string.SettingsFactoryReset));
		info.setMessageText(Utils.prepareTextWithIcons(getActivity(), R.string.SettingsFactoryResetDialogMessage, 
				SettingsActivity.DIALOG_ICONS, SettingsActivity.DIALOG_STRINGS_TO_REPLACE));
        
		info.show(getFragmentManager(), "Test");
		// show only queues a transaction, so it is run now; getDialog() would otherwise not yet
		// return the created dialog on the next line.
		getFragmentManager().executePendingTransactions();
		// The dialog window takes the activity's system UI visibility flags, so bars hidden in the
		// activity stay hidden while the dialog is open.
		info.getDialog().getWindow().getDecorView().setSystemUiVisibility(
				getActivity().getWindow().getDecorView().getSystemUiVisibility());
		// Clearing FLAG_NOT_FOCUSABLE lets the dialog window take key focus, so remote keys reach
		// it.
		info.getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}

	@Override
	public String getName() {
		return "Factory Reset";
	}

	@Override
	public void onDialogAction(DialogFragment dialog, int actionCode) {
		// Only ACTION_CANCEL and ACTION_LONG_CLICK are handled, and any other code is ignored.
		// ACTION_LONG_CLICK starts the reset without dismissing the dialog.
		switch(actionCode) {
		case ConfirmationDialog.ACTION_CANCEL:
			dialog.dismiss();
			break;
		case ConfirmationDialog.ACTION_LONG_CLICK:
			AladdinApplication.getInstance().performFactoryReset();
			break;
		}
	}
}
