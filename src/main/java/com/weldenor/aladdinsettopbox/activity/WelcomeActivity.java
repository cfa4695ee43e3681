/*
 * Shows one page of the welcome guide at a time, picked by an action code from the launching
 * intent or by showNextCustomize. selectFragment maps the action to a title, a drawable and a list
 * of text resources, packs them into a WelcomeStepFragment's arguments and swaps that fragment
 * into the container with a back stack entry. Back closes the whole guide rather than stepping
 * back through the pages.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.tile.BasicTile;
import com.weldenor.aladdinsettopbox.welcome.WelcomeStepFragment;
import com.weldenor.aladdinsettopbox.wizard.BaseFragment;

public class WelcomeActivity extends BaseActivity {

    public static final String WELCOME_ACTION = "welcome_action";
    /**
     * Each array lists string resource ids shown as the page's points, in order; the mobile app
     * page has one point, the others two.
     */
    private static final int[] ABOUT_POINT_TEXTS = new int[]{ R.string.WelcomeQBeeExplainedIntro, R.string.WelcomeQBeeExplainedEnd };
    private static final int[] ADD_DEVICE_POINT_TEXTS = new int[]{ R.string.WelcomeAddDeviceDevice, R.string.WelcomeAddDeviceGateway };
    private static final int[] CUSTOMIZE_POINT_TEXTS = new int[]{ R.string.WelcomeCustomizeSettingsIntro, R.string.WelcomeCustomizeSettingsList };
    private static final int[] CUSTOMIZE_2_POINT_TEXTS = new int[]{ R.string.WelcomeCustomizeMenuIntro, R.string.WelcomeCustomizeMenuList };
    private static final int[] APP_POINT_TEXTS = new int[]{ R.string.WelcomeMobileAppIntro };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Without the extra, the about page opens.
        selectFragment(getIntent().getIntExtra(WELCOME_ACTION, BasicTile.TILE_ACTION_WELCOME_ABOUT));
    }

    public void selectFragment(int action) {
        Bundle args = new Bundle();
        String name;
        int[] points;
        int title;
        int drawable;
        // showCustomize is set only for the first customize page and plus only for the second,
        // where it changes the fragment's tag.
        boolean showCustomize = false;
        boolean plus = false;
        // 114: add device, 115: customize, 117: customize (second page), 116: mobile app, other: about
        switch (action) {
            case BasicTile.TILE_ACTION_WELCOME_ADD_DEVICE:
                points = ADD_DEVICE_POINT_TEXTS;
                title = R.string.WelcomeAddDeviceTitle;
                drawable = R.drawable.welcome_add_device;
                break;
            case BasicTile.TILE_ACTION_WELCOME_CUSTOMIZE:
                points = CUSTOMIZE_POINT_TEXTS;
                title = R.string.WelcomeCustomizeTitle;
                drawable = R.drawable.welcome_customize_1;
                showCustomize = true;
                break;
            case BasicTile.TILE_ACTION_WELCOME_CUSTOMIZE_2:
                points = CUSTOMIZE_2_POINT_TEXTS;
                title = R.string.WelcomeCustomizeTitle;
                drawable = R.drawable.welcome_customize_2;
                plus = true;
                break;
            case BasicTile.TILE_ACTION_WELCOME_APP:
                points = APP_POINT_TEXTS;
                title = R.string.WelcomeMobileAppTitle;
                drawable = R.drawable.welcome_app;

                break;
            // Any action not listed above, the default extra included, shows the about page.
            default:
                points = ABOUT_POINT_TEXTS;
                title = R.string.WelcomeQBeeExplainedTitle;
                drawable = R.drawable.welcome_philosophy;
                break;
        }
        args.putBoolean(WelcomeStepFragment.SHOW_CUSTOMIZE, showCustomize);
        args.putInt(WelcomeStepFragment.TITLE_ID, title);
        args.putIntArray(WelcomeStepFragment.POINT_TEXTS_KEY, points);
        args.putInt(WelcomeStepFragment.DRAWABLE_ID, drawable);
        BaseFragment fragment = new WelcomeStepFragment();
        fragment.setArguments(args);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The second customize page uses the fixed name "WelcomeCustomize" for both its tag and
        // its back stack entry; every other page uses the fragment's getName.
        if (plus)
            name = "WelcomeCustomize";
        else
            name = fragment.getName();
        // replace removes whatever page is in the container; commit runs the transaction later,
        // not at once.
        ft.replace(R.id.fragment_container, fragment, name);
        ft.addToBackStack(name);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // Closes the activity directly, so Back never pops the back stack entries added by
        // selectFragment.
        finish();
    }

    public void showNextCustomize() {
        selectFragment(BasicTile.TILE_ACTION_WELCOME_CUSTOMIZE_2);
    }
}
