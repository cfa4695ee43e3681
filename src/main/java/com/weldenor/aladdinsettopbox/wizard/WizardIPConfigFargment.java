package com.weldenor.aladdinsettopbox.wizard;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.WizardActivity;
import com.weldenor.aladdinsettopbox.application.Utils;

/**
 * Wizard step for entering one IPv4 address of a static configuration. The "type" argument picks
 * the address: 0 ip, 1 mask, 2 router, 3 dns. The address is entered as 12 digits (3 per part),
 * each a picker like the time and date digits: UP/DOWN step the focused digit, a number key sets
 * it and moves on, ENTER moves on; after the last digit comes the Next button. A digit changes
 * only if its part stays within 0..255.
 */
public class WizardIPConfigFargment extends BaseFragment implements WizardActivity.KeyboardListener,
        View.OnFocusChangeListener {
    private static final int TYPE_IP = 0;
    private static final int TYPE_MASK = 1;
    private static final int TYPE_ROUTER = 2;
    private static final int TYPE_DNS = 3;

    private static final String[] NAMES = {"IPConfig", "MaskConfig", "RouterConfig", "DNSConfig"};
    private static final int[] TITLES = {R.string.WizardIPConfigIpTitle, R.string.WizardIPConfigMaskTitle,
            R.string.WizardIPConfigRouterTitle, R.string.WizardIPConfigDnsTitle};
    /**
     * Shown when nothing was entered for the address yet. The DNS server defaults to the router.
     */
    private static final String[] DEFAULTS = {"192.168.1.2", "255.255.255.0", "192.168.1.1", "192.168.1.1"};

    private static final int DIGITS = 12;

    private WizardActivity mActivity;
    private int mType;
    private final LinearLayout[] mDigits = new LinearLayout[DIGITS];
    private Button mNext;
    /**
     * Index of the focused digit, or -1 when none has focus.
     */
    private int mCurrentDigit = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_ip_config, container, false);
        if (getActivity() instanceof WizardActivity) {
            mActivity = (WizardActivity) getActivity();
        }
        mType = getArguments().getInt("type");

        ((TextView) view.findViewById(R.id.wizard_text)).setText(TITLES[mType]);

        String[] parts = toParts(getValue());
        LinearLayout digitsLayout = (LinearLayout) view.findViewById(R.id.wizard_ip_digits);
        for (int i = 0; i < DIGITS; i++) {
            if (i > 0 && i % 3 == 0) {
                TextView dot = new TextView(getActivity());
                dot.setText(".");
                dot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f);
                dot.setTextColor(Color.parseColor("#3c3c3b"));
                digitsLayout.addView(dot);
            }
            LinearLayout digit = (LinearLayout) inflater.inflate(R.layout.fragment_wizard_ip_config_digit, digitsLayout, false);
            // UP and DOWN change the digit, so they must not move the focus away from it.
            digit.setId(View.generateViewId());
            digit.setNextFocusUpId(digit.getId());
            digit.setNextFocusDownId(digit.getId());
            digit.setOnFocusChangeListener(this);
            ((TextView) digit.findViewById(R.id.wizzard_textview_value)).setText(parts[i / 3].substring(i % 3, i % 3 + 1));
            digitsLayout.addView(digit);
            mDigits[i] = digit;
        }

        mNext = (Button) view.findViewById(R.id.wizard_next_btn);
        mNext.setOnClickListener(new View.OnClickListener() {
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
        mDigits[0].requestFocus();
        super.onStart();
    }

    @Override
    public void onResume() {
        // Every step change clears the listener, so it is set again whenever this step shows.
        mActivity.mKeyboardListener = this;
        super.onResume();
    }

    private String getValue() {
        switch (mType) {
            case TYPE_IP:
                return mActivity.getIp();
            case TYPE_MASK:
                return mActivity.getMask();
            case TYPE_ROUTER:
                return mActivity.getRouter();
            default:
                return mActivity.getDns() != null ? mActivity.getDns() : mActivity.getRouter();
        }
    }

    /**
     * Splits an address into its four parts, each padded to 3 digits: "192.168.1.2" gives "192",
     * "168", "001", "002". A missing or malformed address gives the default of this type.
     */
    private String[] toParts(String address) {
        String[] parts = address != null ? address.split("\\.") : new String[0];
        if (parts.length != 4) {
            parts = DEFAULTS[mType].split("\\.");
        }
        for (int i = 0; i < 4; i++) {
            int value;
            try {
                value = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                value = 0;
            }
            parts[i] = String.format("%03d", value > 255 || value < 0 ? 0 : value);
        }
        return parts;
    }

    private int digitValue(int index) {
        return Integer.parseInt(((TextView) mDigits[index].findViewById(R.id.wizzard_textview_value)).getText().toString());
    }

    /**
     * Sets the digit if the part it belongs to stays at most 255, e.g. the middle digit of "249"
     * can't become 6. Returns whether it was set.
     */
    private boolean setDigit(int index, int value) {
        if (value < 0 || value > 9) {
            return false;
        }
        int first = index - index % 3;
        int part = 0;
        for (int i = first; i < first + 3; i++) {
            part = part * 10 + (i == index ? value : digitValue(i));
        }
        if (part > 255) {
            return false;
        }
        ((TextView) mDigits[index].findViewById(R.id.wizzard_textview_value)).setText(String.valueOf(value));
        return true;
    }

    /**
     * The entered address without leading zeros, e.g. "192.168.1.2".
     */
    private String getAddress() {
        StringBuilder address = new StringBuilder();
        for (int part = 0; part < 4; part++) {
            if (part > 0) {
                address.append('.');
            }
            address.append(digitValue(part * 3) * 100 + digitValue(part * 3 + 1) * 10 + digitValue(part * 3 + 2));
        }
        return address.toString();
    }

    /**
     * A mask is valid when its bits are ones followed by zeros, e.g. 255.255.255.0 but not
     * 255.0.255.0.
     */
    private static boolean isValidMask(String mask) {
        String[] parts = mask.split("\\.");
        long bits = 0;
        for (String part : parts) {
            bits = (bits << 8) | Integer.parseInt(part);
        }
        long inverted = ~bits & 0xFFFFFFFFL;
        return (inverted & (inverted + 1)) == 0;
    }

    private void onNext() {
        String address = getAddress();
        switch (mType) {
            case TYPE_IP:
                mActivity.setIp(address);
                mActivity.selectFragment(WizardActivity.ID_MASK_CONFIG);
                break;
            case TYPE_MASK:
                if (!isValidMask(address)) {
                    Utils.showErrorToast(getActivity(), getString(R.string.WizardIPConfigInvalidMask));
                    return;
                }
                mActivity.setMask(address);
                mActivity.selectFragment(WizardActivity.ID_ROUTER_CONFIG);
                break;
            case TYPE_ROUTER:
                mActivity.setRouter(address);
                mActivity.selectFragment(WizardActivity.ID_DNS_CONFIG);
                break;
            case TYPE_DNS:
                // The waiting step sends the static configuration built from all four values.
                mActivity.setDns(address);
                mActivity.selectFragment(WizardActivity.ID_INTERNET_SETUP_WAITING);
                break;
        }
    }

    private void focusNext() {
        if (mCurrentDigit == DIGITS - 1) {
            mNext.requestFocus();
        } else if (mCurrentDigit >= 0) {
            mDigits[mCurrentDigit + 1].requestFocus();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        ImageView up = (ImageView) v.findViewById(R.id.wizzard_textview_arrow_up);
        ImageView down = (ImageView) v.findViewById(R.id.wizzard_textview_arrow_down);
        TextView value = (TextView) v.findViewById(R.id.wizzard_textview_value);
        if (hasFocus) {
            up.setVisibility(View.VISIBLE);
            down.setVisibility(View.VISIBLE);
            value.setBackgroundResource(R.drawable.wizard_text_view_bg_focused);
            value.setTextColor(Color.parseColor("#ffffff"));
            for (int i = 0; i < DIGITS; i++) {
                if (mDigits[i] == v) {
                    mCurrentDigit = i;
                }
            }
        } else {
            up.setVisibility(View.INVISIBLE);
            down.setVisibility(View.INVISIBLE);
            value.setBackgroundResource(R.drawable.wizard_text_view_bg);
            value.setTextColor(Color.parseColor("#3c3c3b"));
            if (mCurrentDigit >= 0 && mDigits[mCurrentDigit] == v) {
                mCurrentDigit = -1;
            }
        }
    }

    @Override
    public void onKeyboardKeyEvent(KeyEvent event) {
        // Acts on key release, so one press changes a digit once.
        if (event.getAction() != KeyEvent.ACTION_UP || mCurrentDigit < 0) {
            return;
        }
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                setDigit(mCurrentDigit, digitValue(mCurrentDigit) + 1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                setDigit(mCurrentDigit, digitValue(mCurrentDigit) - 1);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                focusNext();
                break;
            default:
                if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    if (setDigit(mCurrentDigit, keyCode - KeyEvent.KEYCODE_0)) {
                        focusNext();
                    }
                }
                break;
        }
    }

    @Override
    public String getName() {
        return NAMES[getArguments().getInt("type")];
    }
}
