/*
 * Holds a tile's foreground and background colours as ints and converts them to and from a JSON
 * object with two keys. The String constructor reads text written by toJSONString, so writing and
 * reading back gives the same colours; unset colours are written as 0 and read back as 0. Parse
 * and write failures are logged, not thrown.
 */
package com.weldenor.aladdincore.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The colours chosen for one tile, stored as JSON text (see {@link #toJSONString()}). A colour of
 * 0 means unset.
 */
public class TileTheme {

    private static final String TAG = "TileTheme";
    private static final String FOREGROUND_COLOR = "foreground_color";
    private static final String BACKGROUND_COLOR = "background_color";

    /**
     * 0 means unset, both here and in the stored JSON.
     */
    private int foregroundColor;
    private int backgroundColor;

    public TileTheme() {
    }

    /**
     * Reads text written by {@link #toJSONString()}. Missing or unreadable colours stay 0.
     */
    public TileTheme(String json) {
        // On a parse failure both colours keep their default of 0, the same as a new TileTheme().
        try {
            JSONObject object = new JSONObject(json);
            // optInt gives 0 for a missing or non-numeric key, e.g. {"foreground_color":255} gives
            // foreground 255 and background 0.
            foregroundColor = object.optInt(FOREGROUND_COLOR);
            backgroundColor = object.optInt(BACKGROUND_COLOR);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid tile theme: " + json, e);
        }
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String toJSONString() {
        JSONObject object = new JSONObject();
        try {
            // Both keys are always written, also when 0, so a stored theme always names both
            // colours.
            object.put(FOREGROUND_COLOR, foregroundColor);
            object.put(BACKGROUND_COLOR, backgroundColor);
        } catch (JSONException e) {
            Log.e(TAG, "Cannot write tile theme", e);
        }
        return object.toString();
    }
}
