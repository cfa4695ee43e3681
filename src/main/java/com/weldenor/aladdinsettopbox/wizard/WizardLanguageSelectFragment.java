package com.weldenor.aladdinsettopbox.wizard;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.WizardActivity;

import java.util.Locale;

/**
 * Wizard step for choosing the language of the box. Each radio of the layout carries the language
 * tag of its locale (android:tag); a click applies that locale to the app and moves on to the
 * internet step.
 */
public class WizardLanguageSelectFragment extends BaseFragment {
    private RadioGroup mLanguageGroup;
    private WizardActivity mActivity;
    private View view;

    private final View.OnFocusChangeListener radioFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                ((RadioButton) v).setChecked(true);
            }
        }
    };

    private final View.OnClickListener radioClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mActivity.mLanguageOptionId = v.getId();
            applyLocale(Locale.forLanguageTag((String) v.getTag()));
            mActivity.selectFragment(WizardActivity.ID_INTERNET);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_wizard_language_select, container, false);
        if (getActivity() instanceof WizardActivity) {
            mActivity = (WizardActivity) getActivity();
        }
        mLanguageGroup = (RadioGroup) view.findViewById(R.id.wizard_language_group);
        for (int i = 0; i < mLanguageGroup.getChildCount(); i++) {
            if (mLanguageGroup.getChildAt(i) instanceof RadioButton) {
                RadioButton radio = (RadioButton) mLanguageGroup.getChildAt(i);
                radio.setOnFocusChangeListener(radioFocusListener);
                radio.setOnClickListener(radioClickListener);
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        // The earlier choice is restored; without one the first language is preselected.
        RadioButton radio;
        if (mActivity.mLanguageOptionId > 0) {
            radio = (RadioButton) view.findViewById(mActivity.mLanguageOptionId);
        } else {
            radio = (RadioButton) mLanguageGroup.getChildAt(0);
        }
        radio.setChecked(true);
        radio.requestFocus();
        super.onStart();
    }

    /**
     * Sets the locale for the activity's and the application's resources, so that the following
     * steps and screens are shown in that language.
     */
    private void applyLocale(Locale locale) {
        Locale.setDefault(locale);
        Resources[] resources = {mActivity.getResources(), mActivity.getApplicationContext().getResources()};
        for (Resources res : resources) {
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    @Override
    public String getName() {
        return "Language";
    }
}
