package com.weldenor.aladdinsettopbox.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.weldenor.aladdincore.model.DeviceCamera;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.homemonitor.DummyHomeMonitorCamera;
import com.weldenor.aladdinsettopbox.homemonitor.HomeMonitorController;
import com.weldenor.aladdinsettopbox.homemonitor.HomeMonitorPlayer;

import java.util.List;

/**
 * Shows up to MAX_CAMERAS_NUMBER cameras in two columns, each with its thumbnail stream. The
 * camera named by "selected_camera_id" gets the focus, the first one otherwise, and OK opens the
 * focused camera full screen. Like the full screen camera, the grid stops its streams and
 * finishes whenever it is paused.
 */
public class CameraGridActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    private static final String EXTRA_SELECTED_CAMERA_ID = "selected_camera_id";

    private static final int COLUMNS = 2;
    private static final int ROWS = 2;

    private GridLayout grid;
    private List<DeviceCamera> cameras;
    /**
     * Per camera, in grid order: its stream id and, while it streams, its player.
     */
    private int[] hmIds;
    private HomeMonitorPlayer[] players;
    private int focusedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_grid);
        grid = (GridLayout) findViewById(R.id.camera_grid);

        AladdinApplication application = (AladdinApplication) getApplication();
        cameras = application.getCameras();
        if (cameras.size() > AladdinApplication.MAX_CAMERAS_NUMBER) {
            cameras = cameras.subList(0, AladdinApplication.MAX_CAMERAS_NUMBER);
        }
        hmIds = new int[cameras.size()];
        players = new HomeMonitorPlayer[cameras.size()];

        // Every cell is a quarter of the screen, so a picture keeps the screen's aspect ratio.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        String selectedId = getIntent().getStringExtra(EXTRA_SELECTED_CAMERA_ID);
        LayoutInflater inflater = getLayoutInflater();
        View focusView = null;

        for (int i = 0; i < cameras.size(); i++) {
            DeviceCamera camera = cameras.get(i);
            View cell = inflater.inflate(R.layout.activity_camera_grid_item, grid, false);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size.x / COLUMNS;
            params.height = size.y / ROWS;
            grid.addView(cell, params);
            cell.setOnClickListener(this);
            cell.setOnFocusChangeListener(this);

            ((TextView) cell.findViewById(R.id.camera_grid_name)).setText(camera.getName());
            TextView state = (TextView) cell.findViewById(R.id.camera_grid_state);
            TextureView textureView = (TextureView) cell.findViewById(R.id.camera_grid_texture);

            if (!camera.isOnline()) {
                state.setText(R.string.CameraGridOffline);
                textureView.setVisibility(View.INVISIBLE);
            } else if (camera.isPrivacyOn()) {
                state.setText(R.string.CameraGridPrivacy);
                textureView.setVisibility(View.INVISIBLE);
            } else {
                state.setVisibility(View.GONE);
                hmIds[i] = HomeMonitorController.getInstance().startVideoLocal(camera.getThumbStreamUri().toString());
                players[i] = new HomeMonitorPlayer(textureView);
            }

            if (focusView == null || camera.getID().equals(selectedId)) {
                focusView = cell;
            }
        }

        if (focusView != null) {
            // Posted, so it runs once the cells are attached to the window; the window's first
            // layout would otherwise focus the first cell.
            final View selectedView = focusView;
            selectedView.post(new Runnable() {
                @Override
                public void run() {
                    selectedView.requestFocus();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A DummyHomeMonitorCamera per stream keeps the camera models' own ids for their tiles.
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].setCamera(new DummyHomeMonitorCamera(hmIds[i]));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].playerStop();
                // Releases the renderer, so the player leaves the renderer map.
                players[i].setCamera(null);
                HomeMonitorController.getInstance().stopVideo(hmIds[i]);
                players[i] = null;
            }
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        DeviceCamera camera = cameras.get(grid.indexOfChild(v));
        Intent intent = new Intent(this, FullscreenCameraActivity.class);
        intent.putExtra(FullscreenCameraActivity.EXTRA_URI, camera.getFullscreenStreamUri().toString());
        startActivity(intent);
        finish();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The focused cell gets a yellow frame.
        v.setBackgroundColor(getResources().getColor(hasFocus ? R.color.yellow : R.color.black));
        if (hasFocus) {
            focusedIndex = grid.indexOfChild(v);
        }
    }

    /**
     * Event 101 reports a camera's new state. When a shown camera may stream now but does not, or
     * the other way round, the grid is opened again, with the focus kept, and this one finishes.
     */
    @Override
    public void onEvent(int eventId, Bundle extras, boolean broadcasted) {
        super.onEvent(eventId, extras, broadcasted);
        if (eventId == 101 && extras != null) {
            String id = extras.getString("EXTRA_BUNDLED_ID");
            for (int i = 0; i < cameras.size(); i++) {
                DeviceCamera camera = cameras.get(i);
                if (camera.getID().equals(id) && (players[i] != null) != (camera.isOnline() && !camera.isPrivacyOn())) {
                    Intent intent = new Intent(this, CameraGridActivity.class);
                    intent.putExtra(EXTRA_SELECTED_CAMERA_ID, cameras.get(focusedIndex).getID());
                    startActivity(intent);
                    break;
                }
            }
        }
    }
}
