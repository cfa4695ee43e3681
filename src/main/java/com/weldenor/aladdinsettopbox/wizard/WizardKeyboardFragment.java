/*
 * Collects one text with an on-screen keyboard built in code, then checks it, stores it in the
 * activity and selects the next step. onCreateView builds the key rows from KEY_ROWS plus a row of
 * shift, space and delete, all of which edit one buffer, mText, that mValue mirrors. Hardware keys
 * reach onKeyboardKeyEvent through the activity's listener field, which onResume sets. onNext
 * checks the length by type; for the Wi-Fi password it also posts the network to the gateway and
 * moves on only when the reply's status is "OK". onStart and onResume rely on fields set in
 * onCreateView.
 */
package com.weldenor.aladdinsettopbox.wizard;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.WizardActivity;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.RequestUtils;
import com.weldenor.aladdinsettopbox.application.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Wizard step for entering a text with the remote. The "type" argument picks the text: 0 PPPoE
 * login, 1 PPPoE password, 2 Wi-Fi name, 3 Wi-Fi password. An on-screen keyboard of buttons is
 * driven with the D-pad (OK types the focused key); keys with a character, such as the remote's
 * number keys, type it directly.
 */
public class WizardKeyboardFragment extends BaseFragment implements WizardActivity.KeyboardListener {
    private static final int TYPE_PPPOE_LOGIN = 0;
    private static final int TYPE_PPPOE_PASSWORD = 1;
    private static final int TYPE_WIFI_NAME = 2;
    private static final int TYPE_WIFI_PASSWORD = 3;

    private static final String[] NAMES = {"PPPoELogin", "PPPoEPassword", "WifiName", "WifiPassword"};
    private static final int[] TITLES = {R.string.WizardKeyboardPppoeLoginTitle, R.string.WizardKeyboardPppoePasswordTitle,
            R.string.WizardKeyboardWifiNameTitle, R.string.WizardKeyboardWifiPasswordTitle};

    /**
     * Each of the five rows has exactly ten characters, so with equal weights all keys in these
     * rows get the same width. Letters are stored lowercase; shift changes only their labels.
     */
    private static final String[] KEY_ROWS = {"1234567890", "qwertyuiop", "asdfghjkl@", "zxcvbnm.-_", "!#$%&*+=?/"};

    /**
     * Wi-Fi names are 1 to 32 characters long; WPA passwords 8 to 63.
     */
    private static final int WIFI_NAME_MAX = 32;
    private static final int WIFI_PASSWORD_MIN = 8;
    private static final int WIFI_PASSWORD_MAX = 63;

    private WizardActivity mActivity;
    private int mType;
    private TextView mValue;
    /**
     * The buffer holds the text itself; mValue only displays it. It is emptied in onCreateView so
     * a recreated view starts from the stored value instead of appending to the old buffer.
     */
    private final StringBuilder mText = new StringBuilder();
    /**
     * Only letter keys are kept here, so shift never changes the labels of digits, symbols or the
     * bottom row.
     */
    private final ArrayList<Button> mLetterKeys = new ArrayList<Button>();
    private boolean mUpperCase;
    /**
     * Set to the first key of the first row, the "1" key, which takes the focus in onStart.
     */
    private Button mFirstKey;

    private final View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The key's current label is what gets typed, so after shift the "q" key shows and
            // types "Q".
            type(((Button) v).getText().toString());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_keyboard, container, false);
        if (getActivity() instanceof WizardActivity) {
            mActivity = (WizardActivity) getActivity();
        }
        mType = getArguments().getInt("type");

        ((TextView) view.findViewById(R.id.wizard_text)).setText(TITLES[mType]);
        mValue = (TextView) view.findViewById(R.id.wizard_keyboard_value);

        // The text entered earlier in this wizard is shown again for editing.
        mText.setLength(0);
        String value = getValue();
        if (value != null) {
            mText.append(value);
        }
        mValue.setText(mText);

        LinearLayout keys = (LinearLayout) view.findViewById(R.id.wizard_keyboard_keys);
        // Both lists are reset so that a second onCreateView on the same instance does not keep
        // buttons of an earlier view.
        mLetterKeys.clear();
        mFirstKey = null;
        for (String keyRow : KEY_ROWS) {
            LinearLayout row = addRow(keys);
            for (int i = 0; i < keyRow.length(); i++) {
                char c = keyRow.charAt(i);
                Button key = addKey(row, String.valueOf(c));
                key.setOnClickListener(keyClickListener);
                // Of the fifty characters, only the twenty-six letters pass; "@", ".", "-", "_"
                // and the symbols do not.
                if (Character.isLetter(c)) {
                    mLetterKeys.add(key);
                }
                if (mFirstKey == null) {
                    mFirstKey = key;
                }
            }
        }
        // The bottom row's keys have their own listeners and are not in mLetterKeys, so their
        // labels are not changed by shift.
        LinearLayout row = addRow(keys);
        addKey(row, getString(R.string.WizardKeyboardShift)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUpperCase(!mUpperCase);
            }
        });
        addKey(row, getString(R.string.WizardKeyboardSpace)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type(" ");
            }
        });
        addKey(row, getString(R.string.WizardKeyboardDelete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLast();
            }
        });
        // Resets the shift state, which a reused instance could still hold as true, and makes the
        // letter labels match it.
        setUpperCase(false);

        Button next = (Button) view.findViewById(R.id.wizard_next_btn);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        // Focus is taken once the view is in the window.
        mFirstKey.requestFocus();
        super.onStart();
    }

    @Override
    public void onResume() {
        // Every step change clears the listener, so it is set again whenever this step shows.
        mActivity.mKeyboardListener = this;
        super.onResume();
    }

    private LinearLayout addRow(LinearLayout keys) {
        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        keys.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private Button addKey(LinearLayout row, String label) {
        Button key = new Button(getActivity());
        key.setText(label);
        // Without this the button style could draw labels in capitals, and the shown case would no
        // longer match what a click types.
        key.setAllCaps(false);
        key.setFocusable(true);
        // A width of 0 with weight 1 splits the row evenly: ten keys take a tenth each, the three
        // bottom keys a third each.
        row.addView(key, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return key;
    }

    private void setUpperCase(boolean upperCase) {
        mUpperCase = upperCase;
        for (Button key : mLetterKeys) {
            String label = key.getText().toString();
            // Locale.US keeps the mapping the same on every device language; under a Turkish
            // locale "i" would otherwise become a dotted capital I.
            key.setText(upperCase ? label.toUpperCase(Locale.US) : label.toLowerCase(Locale.US));
        }
    }

    private void type(String characters) {
        mText.append(characters);
        mValue.setText(mText);
    }

    private void deleteLast() {
        // Delete on an empty text does nothing.
        if (mText.length() > 0) {
            mText.setLength(mText.length() - 1);
            mValue.setText(mText);
        }
    }

    private String getValue() {
        switch (mType) {
            case TYPE_PPPOE_LOGIN:
                return mActivity.getPppoeLogin();
            case TYPE_PPPOE_PASSWORD:
                return mActivity.getPppoePassword();
            case TYPE_WIFI_NAME:
                return mActivity.getWifiName();
            // Type 3 ends here, and so would any other type value.
            default:
                return mActivity.getWifiPassword();
        }
    }

    private void onNext() {
        String text = mText.toString();
        switch (mType) {
            case TYPE_PPPOE_LOGIN:
                // PPPoE login and password only need to be non-empty; there is no upper limit.
                if (text.isEmpty()) {
                    Utils.showErrorToast(getActivity(), getString(R.string.WizardKeyboardEmpty));
                    return;
                }
                mActivity.setPppoeLogin(text);
                mActivity.selectFragment(WizardActivity.ID_PPPOE_PASSWORD);
                break;
            case TYPE_PPPOE_PASSWORD:
                if (text.isEmpty()) {
                    Utils.showErrorToast(getActivity(), getString(R.string.WizardKeyboardEmpty));
                    return;
                }
                // The waiting step sends the PPPoE configuration with the login and password.
                mActivity.setPppoePassword(text);
                mActivity.selectFragment(WizardActivity.ID_INTERNET_SETUP_WAITING);
                break;
            case TYPE_WIFI_NAME:
                // Length counts Java chars: 1 to 32 pass, an empty name or one of 33 chars shows
                // the error.
                if (text.isEmpty() || text.length() > WIFI_NAME_MAX) {
                    Utils.showErrorToast(getActivity(), getString(R.string.WizardKeyboardWifiNameLength));
                    return;
                }
                mActivity.setWifiName(text);
                mActivity.selectFragment(WizardActivity.ID_WIFI_SECURITY);
                break;
            case TYPE_WIFI_PASSWORD:
                // The bounds are inclusive: 7 chars are rejected, 8 and 63 pass, 64 are rejected.
                if (text.length() < WIFI_PASSWORD_MIN || text.length() > WIFI_PASSWORD_MAX) {
                    Utils.showErrorToast(getActivity(), getString(R.string.WizardKeyboardWifiPasswordLength));
                    return;
                }
                mActivity.setWifiPassword(text);
                // The password is stored in the activity first, because saveWifi reads name and
                // password back from it; the step only changes after the gateway answers "OK".
                saveWifi();
                break;
        }
    }

    /**
     * Saves the Wi-Fi network with the security chosen in the security step and the password, as
     * that step does for an open network, and moves on to the time zone on an "OK" status.
     */
    private void saveWifi() {
        // The JSON-RPC body is built as a string. Name and password go through JSONObject.quote,
        // which adds the quotes and escapes quotes and backslashes, e.g. a"b becomes "a\"b". The
        // first parameter is the literal true.
        String parameters = "{\"jsonrpc\": \"2.0\", \"method\": \"wifi.set\", \"params\":" +
                "[true, \"" + mActivity.getWifiSecurity() + "\", " + JSONObject.quote(mActivity.getWifiName()) + ", "
                + JSONObject.quote(mActivity.getWifiPassword()) + "], \"id\": 1}";
        JsonObjectRequest wifiRequest = new JsonObjectRequest(Request.Method.POST,
                RequestUtils.getUrl("/cgi-bin/luci/rpc-qbee/network"), RequestUtils.getParameters(parameters),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The reply may arrive after the fragment has left its activity; it is
                        // then ignored and no step is selected.
                        if (isAdded()) {
                            try {
                                JSONObject result = response.getJSONObject("result");
                                if (result.getString("status").equals("OK")) {
                                    mActivity.selectFragment(WizardActivity.ID_TIMEZONE);
                                } else {
                                    // A non-OK status keeps this step and shows the gateway's
                                    // message, or an empty text when it has none.
                                    Utils.showErrorToast(getActivity(), result.optString("result"));
                                }
                            } catch (JSONException e) {
                                // A reply without a result object or status ends here with a
                                // toast.
                                Utils.showToast(getActivity(), e);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && isAdded()) {
                    Utils.showToast(getActivity(), error);
                }
            }
        });
        AladdinApplication.getInstance().addToRequestQueue(wifiRequest);
    }

    @Override
    public void onKeyboardKeyEvent(KeyEvent event) {
        // Keys that carry a character (letters, digits, symbols) type it; DEL deletes. The D-pad
        // and OK are left to the on-screen keys.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            deleteLast();
            return;
        }
        // getUnicodeChar is 0 for keys without a character, such as the D-pad and OK, so they are
        // ignored here. ENTER's newline is a control character and a hardware space is whitespace,
        // so neither is typed; space comes only from the on-screen key.
        int c = event.getUnicodeChar();
        if (c != 0 && !Character.isISOControl(c) && !Character.isWhitespace(c)) {
            type(String.valueOf((char) c));
        }
    }

    @Override
    public String getName() {
        // Reads the argument directly rather than mType, so the name is available before
        // onCreateView has run.
        return NAMES[getArguments().getInt("type")];
    }
}
