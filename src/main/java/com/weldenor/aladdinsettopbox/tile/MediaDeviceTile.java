/*
 * Tile for a media device. While the device plays or is paused, it replaces the name with a
 * "currently playing" label showing artist and title. Its icon shows pause while playing and play
 * otherwise. A click activates a playing or paused device, or else opens the music screen of an
 * external component via a PendingIntent. updateAppearance binds and styles the playing label on
 * first use, and updateElementSizes forwards new sizes to it.
 */
package com.weldenor.aladdinsettopbox.tile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceStatus;
import com.weldenor.aladdincore.model.MediaDevice;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.Utils;
import com.weldenor.aladdinsettopbox.drawable.TileDrawable;
import com.weldenor.aladdinsettopbox.view.TwoLinesTileLabel;

public class MediaDeviceTile extends BasicDeviceTile {

    private ImageView icon;
    private TwoLinesTileLabel currentlyPlayingView;

    public MediaDeviceTile(Device device, RedisInterface redis, Context context,
                           ViewGroup parent) {
        super(device, redis, context, parent, true);
        initRootView(context, parent);
    }

    @Override
    public void updateStatus(boolean onAttach) {
        // The icon defaults to play and switches to pause only for PLAY, so a paused device shows
        // play.
        int iconId = R.drawable.icon_play;

        // Both PAUSE and PLAY show the playing label instead of the name; every other status hides
        // it.
        switch (device.getStatus()){
            case PAUSE:
            case PLAY:
                name.setVisibility(View.GONE);
                currentlyPlayingView.setSecondLineText(getPlayingDetailsText());
                currentlyPlayingView.show();
                break;
            default:
                name.setVisibility(View.VISIBLE);
                currentlyPlayingView.hide();
                break;
        }
        if (device.getStatus() == DeviceStatus.PLAY){
            iconId = R.drawable.icon_pause;
        }

        // When textColor is non-zero, both the name and the icon take that colour; otherwise the
        // icon resource is used as is.
        tileBackground.setDevice(device);
        Utils.clearImageDrawable(icon);
        if (textColor != 0) {
            name.setTextColor(textColor);
            icon.setImageDrawable(Utils.getColoredDrawable(context, iconId, textColor));
        } else {
            icon.setImageResource(iconId);
        }
        rootView.invalidate();
    }

    /**
     * Joins artist and title with " - ", so "Artist" and "Song" give "Artist - Song".
     * String.format prints a null value as "null".
     */
    private String getPlayingDetailsText() {
        return String.format("%s - %s", ((MediaDevice) device).getPlayingArtist(), ((MediaDevice) device).getPlayingTitle());
    }


    @Override
    public int getType() {
        return TileType.mediaTile.getType();
    }

    @Override
    public void onEvent(int eventId, Bundle params, boolean isBroadcasted) {
        // Base handling runs first, and event 70 additionally activates the media device.
        super.onEvent(eventId, params, isBroadcasted);
        if (eventId == 70) {
            MediaDevice media = (MediaDevice) device;
            media.activate();
        }
    }

    @Override
    protected boolean onClickAction(View v) {
        // The media logic runs only when the base click handling returns false, and the method
        // reports the click as handled either way.
        if (!super.onClickAction(v)) {
            MediaDevice media = (MediaDevice) device;
            if (media.getStatus() == DeviceStatus.PLAY || media.getStatus() == DeviceStatus.PAUSE) {
                media.activate();
            } else {
                Intent intent = new Intent();
                intent.setComponent(AladdinApplication.getKodiComponent());
                intent.setAction(AladdinApplication.ACTION_SHOW_MUSIC);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and
                // replaces its extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // A cancelled pending intent is only logged, so the click still counts as handled.
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.e("MediaDeviceTilw", String.valueOf(e.getMessage()));
                }
            }
        }

        return true;
    }

    @Override
    protected void initRootView(Context context, ViewGroup parent) {
        super.initRootView(context, parent);
        rootView.setOnClickListener(this);
        rootView.setOnLongClickListener(this);
        icon = (ImageView) rootView.findViewById(R.id.tile_icon);
        currentlyPlayingView = (TwoLinesTileLabel) rootView.findViewById(R.id.currently_playing_view);
    }

    @Override
    protected int getRootViewLayoutId() {
        return R.layout.media_tile_layout;
    }

    @Override
    protected TileDrawable generateTileBackground(){
        return new TileDrawable(context, device, id);
    }

    @Override
    protected void updateAppearance() {
        super.updateAppearance();

        // The playing label is bound, given its fixed first line and sized like the name view only
        // the first time. The colour is reapplied on every call.
        if (currentlyPlayingView == null) {
            currentlyPlayingView = (TwoLinesTileLabel) rootView.findViewById(R.id.currently_playing_view);
            currentlyPlayingView.setFirstLineText(context.getString(R.string.TileMediaPlayingDescription));
            currentlyPlayingView.setup(name.getPaddingBottom(), name.getMinHeight(), name.getTextSize());
        }
        if (textColor != 0){
            currentlyPlayingView.setTextColor(textColor);
        }
    }

    @Override
    protected void updateElementSizes(
            int textSize, int labelMinHeight, int labelPaddingBottom, int imageMarginTop, boolean isMaxNumberOfTiles) {

        super.updateElementSizes(textSize, labelMinHeight, labelPaddingBottom, imageMarginTop, isMaxNumberOfTiles);

        View contentView = rootView.findViewById(R.id.tile_content);

        // Null checks let this run when the layout has no tile_content view or the playing label
        // is still unbound. Otherwise the content's top margin and the label's sizes are updated.
        if (contentView != null) {
            FrameLayout.LayoutParams imageParams =
                    (FrameLayout.LayoutParams) contentView.getLayoutParams();

            imageParams.topMargin = imageMarginTop;
        }

        if (currentlyPlayingView != null) {
            currentlyPlayingView.setup(labelPaddingBottom, labelMinHeight, textSize);
        }

    }
}
