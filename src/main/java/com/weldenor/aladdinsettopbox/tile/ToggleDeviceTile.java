/*
 * Shows a switchable device as a dashboard tile and lets a click turn it on or off. The
 * constructor calls initRootView, which builds the background, finds the icon, the offline text
 * and the two-line status label, and creates the toggle animation. updateStatus then redraws the
 * icon, text and colours from the device. updateAppearance fills textColor and backgroundColor
 * from the tile's theme or the dashboard defaults, with 0 meaning unset, and updateStatus falls
 * back to colour resources for those zeros.
 */
package com.weldenor.aladdinsettopbox.tile;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceStatus;
import com.weldenor.aladdincore.model.DeviceSwitch;
import com.weldenor.aladdincore.model.PowerMonitor;
import com.weldenor.aladdincore.model.TileTheme;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.Utils;
import com.weldenor.aladdinsettopbox.drawable.TileDrawable;
import com.weldenor.aladdinsettopbox.view.DrawableUtils;
import com.weldenor.aladdinsettopbox.view.TileAnimation;
import com.weldenor.aladdinsettopbox.view.TwoLinesTileLabel;

import java.text.DecimalFormat;

public class ToggleDeviceTile extends BasicDeviceTile {

    /**
     * Length of the toggle animation in milliseconds, passed to TileAnimation.
     */
    private static final int TOGGLE_ANIMATION_DURATION = 2000;

    private TwoLinesTileLabel twoLinesStatus;
    private TextView offlineView;
    private ImageView icon;

    private TileAnimation toggleAnimation;

    /**
     * onStateColor is the base colour of an active online tile and the animation colour when
     * switching on. offStateColor is used only as the animation colour when switching off.
     */
    private int onStateColor;
    private int offStateColor;

    public ToggleDeviceTile(Device data, RedisInterface redis, Context context, ViewGroup dashboard) {
        super(data, redis, context, dashboard);
        initRootView(context, dashboard);
    }

    /**
     * The base class handles the click first, and a toggle is tried only if it returns false. A
     * toggle is sent only for an online device with no animation running, so clicks during the
     * 2000 ms animation are ignored. The method returns true in every case, so the click is
     * consumed even when nothing is sent.
     */
    @Override
    protected boolean onClickAction(View v) {
        if (super.onClickAction(v)) {
            return true;
        }

        if (device.isOnline() && !toggleAnimation.isAnimating()) {
            DeviceSwitch deviceSwitch = (DeviceSwitch) device;
            // The animation shows the target state: an active device gets offStateColor and the
            // Off label, and an inactive one gets onStateColor and On. It is prepared before
            // toggle() so that isDeviceActive still reflects the state from before the command.
            toggleAnimation.prepare(rootView.getWidth(), isDeviceActive() ? offStateColor : onStateColor, isDeviceActive() ? R.string.OffCap : R.string.OnCap);
            deviceSwitch.toggle();
            toggleAnimation.start();
        }

        return true;
    }

    @Override
    public void updateStatus(boolean animate) {
        super.updateStatus(animate);

        // With animate set, the background drawable is cleared and rebuilt from the device instead
        // of only being updated.
        if (animate) {
            if (tileBackground != null) {
                tileBackground.clear();
                tileBackground = null;
            }
            tileBackground = generateTileBackground();

            if (tileBackground != null) {
                tileBackground.setPadding(padding);
                rootView.setBackground(tileBackground);
            }
        }

        tileBackground.setDevice(device);

        // Set in one of two places below: white for an active device, or the theme or default font
        // colour for any other device.
        int fontColor = 0;

        // check whether device has an additional update screen to present
        if (getUpgradeStateFromDevice() == UpgradeState.NONE) {
            int iconRes = getIconId();

            // use white icon if device is active
            int iconTintColor;
            if (device.getStatus() == DeviceStatus.ACTIVE) {
                iconTintColor = Color.WHITE;
            } else {
                iconTintColor = textColor;
            }

            Utils.clearImageDrawable(icon);

            // A tint of 0 means no theme colour was chosen, so the icon resource is shown
            // uncoloured. For example, an inactive tile with no theme shows the plain icon.
            if (iconTintColor == 0) {
                icon.setImageResource(iconRes);
            } else {
                icon.setImageDrawable(Utils.getColoredDrawable(context, iconRes, iconTintColor));
            }

            // When the device is offline, the name and the offline text replace the icon and the
            // two-line status label.
            if (!device.isOnline()) {
                twoLinesStatus.hide();

                name.setVisibility(View.VISIBLE);
                name.setText(device.getName());
                name.setSelected(true);
                icon.setVisibility(View.INVISIBLE);
                offlineView.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.VISIBLE);
                offlineView.setVisibility(View.INVISIBLE);

                name.setVisibility(View.INVISIBLE);
                name.setSelected(false);

                // An active tile gets the on-state base colour and white text. The inactive case
                // is handled after this branch because it also has to cover offline devices.
                if (isDeviceActive()) {
                    tileBackground.setBaseColor(onStateColor);
                    fontColor = context.getResources().getColor(R.color.white);
                }

                if (device instanceof PowerMonitor) {
                    printPowerDeviceStatus(rootView, context);
                } else {
                    printDeviceStatus(rootView, context);
                }

                twoLinesStatus.show();
            }

            // Covers inactive and offline devices. A backgroundColor of 0 is replaced by the
            // tile_background resource and kept in the field until updateAppearance resets it. A
            // textColor of 0 falls back to the font_color resource.
            if (!isDeviceActive()) {
                if (backgroundColor == 0) {
                    backgroundColor = context.getResources().getColor(R.color.tile_background);
                }
                tileBackground.setBaseColor(backgroundColor);

                if (textColor == 0) {
                    fontColor = context.getResources().getColor(R.color.font_color);
                } else {
                    fontColor = textColor;
                }
            }

            name.setTextColor(fontColor);
            twoLinesStatus.setTextColor(fontColor);
            offlineView.setTextColor(fontColor);
        }

        updateTilesNumber(mPrefs);
        rootView.invalidate();
    }

    protected int getIconId() {
        // look up the device's icon by name, otherwise use default icon
        int iconRes = DrawableUtils.getIconIdByName(((DeviceSwitch) device).getIcon());
        if (iconRes == 0) {
            iconRes = R.drawable.icon_switch;
        }
        return iconRes;
    }

    /**
     * An offline device counts as inactive even if its last status was ACTIVE, so it is drawn with
     * the inactive colours.
     */
    private boolean isDeviceActive() {
        return device.isOnline() && device.getStatus() == DeviceStatus.ACTIVE;
    }

    /**
     * The first line carries the status word and the second line the device name.
     */
    private void setTextWithStatus(String status) {
        twoLinesStatus.setFirstLineText(status);
        twoLinesStatus.setSecondLineText(device.getName());
    }

    @Override
    protected void gotCommand(Bundle command) {

    }

    @Override
    public int getType() {
        return TileType.toggleDeviceTile.getType();
    }

    private void printDeviceStatus(View rootView, Context context) {
        // ACTIVE and ALARM both read as On. A status other than the four listed leaves the label
        // unchanged.
        switch (device.getStatus()) {
            case ACTIVE:
            case ALARM: {
                setTextWithStatus(context.getString(R.string.OnCap));
                break;
            }
            case ERROR: {
                setTextWithStatus(context.getString(R.string.Error));
                break;
            }
            case INACTIVE: {
                setTextWithStatus(context.getString(R.string.OffCap));
            }
        }
    }

    /**
     * Any status other than ACTIVE shows Off, whatever the power reading. For ACTIVE, values of
     * 1000 W or more are divided by 1000 and shown in kilowatts with no fraction digits. For
     * example, 1530 W gives 1.53, which formats as "2 kW", while 450.4 W gives "450 W".
     */
    private void printPowerDeviceStatus(View rootView, Context context) {
        PowerMonitor pmDevice = (PowerMonitor) device;
        double power = pmDevice.getPowerConsumption();

        if (device.getStatus() != DeviceStatus.ACTIVE) {
            setTextWithStatus(context.getString(R.string.OffCap));
        } else {
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(0);
            df.setMinimumFractionDigits(0);

            String units;

            // set units and corresponding values for kilowatts if required
            if (power >= 1000) {
                units = context.getString(R.string.UnitKilowatt);
                power /= 1000;
            } else {
                units = context.getString(R.string.UnitWatt);
            }

            String pwrString = df.format(power);
            String status =  pwrString + " " + units;

            // present units in the label's text size
            Spannable finalStatus = new SpannableString(status);
            int bigTextSize = (int) name.getTextSize();
            // The span runs from the end of the number to the end of the string, so for "2 kW" it
            // covers characters 1 to 4, which are the space and the unit.
            finalStatus.setSpan(new AbsoluteSizeSpan(bigTextSize), pwrString.length(), status.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            twoLinesStatus.setFirstLineText(finalStatus);
            twoLinesStatus.setSecondLineText(device.getName());
        }
    }

    @Override
    protected void initRootView(Context context, ViewGroup dashboard) {
        super.initRootView(context,dashboard);
        
        onStateColor = context.getResources().getColor(R.color.active_tile_corner);
        offStateColor = context.getResources().getColor(R.color.off_tile_state_info_background);

        if (tileBackground != null) {
            tileBackground.clear();
            tileBackground = null;
        }
        tileBackground = generateTileBackground();

        if (tileBackground != null) {
            tileBackground.setPadding(padding);
            rootView.setBackground(tileBackground);
        }

        rootView.setOnClickListener(this);
        rootView.setOnLongClickListener(this);

        offlineView = (TextView) rootView.findViewById(R.id.tile_offline);
        icon = (ImageView) rootView.findViewById(R.id.tile_icon);

        twoLinesStatus = (TwoLinesTileLabel) rootView.findViewById(R.id.two_lines_status);
        twoLinesStatus.setup(name.getPaddingBottom(), name.getMinHeight(), name.getTextSize());

        if (textColor != 0) {
            name.setTextColor(textColor);
            offlineView.setTextColor(textColor);
            twoLinesStatus.setTextColor(textColor);
        }

        View stateInfoView = rootView.findViewById(R.id.state_info_view);
        final TextView stateInfoTextView = (TextView) rootView.findViewById(R.id.state_info_text);
        stateInfoTextView.setTextColor(context.getResources().getColor(R.color.white));
        // The animation runs over the icon and the state-info view, whose text is always white.
        toggleAnimation = new TileAnimation(icon, stateInfoView, stateInfoTextView, TOGGLE_ANIMATION_DURATION);
    }

    @Override
    protected int getRootViewLayoutId() {
        return R.layout.switch_tile_layout;
    }

    @Override
    protected TileDrawable generateTileBackground() {
        return new TileDrawable(context, device, id);
    }

    /**
     * Both colours are reset to 0 first, so a theme removed since the last call falls back to the
     * dashboard defaults. A stored per-tile theme wins over the dashboard-wide colours. A
     * dashboard colour of 0 leaves the field at 0, which updateStatus treats as "use the resource
     * default".
     */
    @Override
    protected void updateAppearance() {
        textColor = 0;
        backgroundColor = 0;
        String config = mPrefs.getTileTheme(id);

        if (config == null) {

            if (mPrefs.getDashboardTilesForegroundColor() != 0) {
                textColor = mPrefs.getDashboardTilesForegroundColor();
            }

            if (mPrefs.getDashboardTilesColor() != 0) {
                backgroundColor = mPrefs.getDashboardTilesColor();
            }
        } else {
            textColor = new TileTheme(config).getForegroundColor();
            backgroundColor = new TileTheme(config).getBackgroundColor();
        }
    }

    @Override
    protected void updateElementSizes(int labelTextSize, int labelMinHeight, int labelPaddingBottom, int firstImageMarginTop, boolean max) {
        // Applies the new sizes to the icon's top margin and the status label, then resets the
        // animation. toggleAnimation is null until the end of initRootView, hence the check.
        super.updateElementSizes(labelTextSize, labelMinHeight, labelPaddingBottom, firstImageMarginTop, max);

        RelativeLayout.LayoutParams iconLp = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        iconLp.topMargin = firstImageMarginTop;
        twoLinesStatus.setup(name.getPaddingBottom(), labelMinHeight, labelTextSize);

        if (toggleAnimation != null) {
            toggleAnimation.reset();
        }
    }
}
