package com.weldenor.aladdinsettopbox.application;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class Utils {

    /** Width of the cut top-right corner of a tile. */
    private static final float CORNER_WIDTH_DP = 20f;

    /** Icon scale per size argument of prepareTextWithIcon: 0 small (six columns), 1 normal. */
    private static final float[] ICON_SCALES = {0.75f, 1f};

    /** Size of a unit relative to its value in prepareTextWithUnit. */
    private static final float UNIT_RELATIVE_SIZE = 0.6f;

    /**
     * Focuses the view, also in touch mode. The view is made focusable in touch mode for this;
     * tiles take that back in their focus listener.
     */
    public static void requestFocus(View view) {
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    /**
     * Shows the error's message. Does nothing without a context (a fragment already detached).
     */
    public static void showToast(Context context, Exception error) {
        if (context != null) {
            String message = error.getMessage() != null ? error.getMessage() : error.toString();
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows an error text. Does nothing without a context (a fragment already detached).
     */
    public static void showErrorToast(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The Wi-Fi QR code payload of a network, such as "WIFI:T:WPA;S:Home;P:secret;;" for "psk2":
     * the router's encryption name becomes nopass, WEP or WPA, and \ ; , : " in the name and key
     * are escaped with a backslash.
     */
    public static String wifiQrCode(String encryption, String ssid, String key) {
        String type = encryption.equals("none") ? "nopass" : encryption.startsWith("wep") ? "WEP" : "WPA";
        return "WIFI:T:" + type + ";S:" + ssid.replaceAll("[\\\\;,:\"]", "\\\\$0") + ";P:" + key.replaceAll("[\\\\;,:\"]", "\\\\$0") + ";;";
    }

    /**
     * @return a copy of the drawable, tinted with color
     */
    public static Drawable getColoredDrawable(Context context, int drawableId, int color) {
        Drawable drawable = context.getResources().getDrawable(drawableId).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Removes the image and detaches the old drawable from the view.
     */
    public static void clearImageDrawable(ImageView imageView) {
        Drawable old = imageView.getDrawable();
        imageView.setImageDrawable(null);
        if (old != null) {
            old.setCallback(null);
        }
    }

    /**
     * @return the size of the cut tile corner in pixels
     */
    public static int getCornerWidth(Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_WIDTH_DP,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Compares dotted version names part by part as numbers ("1.10" is newer than "1.9"); missing
     * parts count as 0 and non-digits after a part's leading digits are ignored.
     *
     * @return more than 0 when first is newer than second, 0 when equal, less than 0 when older
     */
    public static int compareVersion(String first, String second) {
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            long a = i < firstParts.length ? versionNumber(firstParts[i]) : 0;
            long b = i < secondParts.length ? versionNumber(secondParts[i]) : 0;
            if (a != b) {
                return a > b ? 1 : -1;
            }
        }
        return 0;
    }

    private static long versionNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    /**
     * The string with each occurrence of placeholder replaced by the drawable.
     */
    public static Spannable prepareTextWithIcon(Context context, int stringId, int drawableId, String placeholder) {
        return prepareTextWithIcons(context, stringId, new int[]{drawableId}, new String[]{placeholder});
    }

    /**
     * @param size 0 for small icons (six columns), 1 for normal ones
     */
    public static Spannable prepareTextWithIcon(Context context, String text, int drawableId, String placeholder, int size) {
        SpannableString spannable = new SpannableString(text);
        replaceWithIcon(spannable, placeholder, iconOfSize(context, drawableId, size));
        return spannable;
    }

    /**
     * @param size 0 for small icons (six columns), 1 for normal ones
     * @param tintColor colour the icon is tinted with
     */
    public static Spannable prepareTextWithIcon(Context context, String text, int drawableId, String placeholder, int size, int tintColor) {
        SpannableString spannable = new SpannableString(text);
        Drawable icon = iconOfSize(context, drawableId, size);
        icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        replaceWithIcon(spannable, placeholder, icon);
        return spannable;
    }

    /**
     * The string with each occurrence of placeholders[i] replaced by drawableIds[i].
     */
    public static Spannable prepareTextWithIcons(Context context, int stringId, int[] drawableIds, String[] placeholders) {
        SpannableString spannable = new SpannableString(context.getString(stringId));
        for (int i = 0; i < placeholders.length; i++) {
            replaceWithIcon(spannable, placeholders[i], iconOfSize(context, drawableIds[i], 1));
        }
        return spannable;
    }

    /**
     * The value followed by the unit string in a smaller size, e.g. "21" and "°C".
     */
    public static CharSequence prepareTextWithUnit(Context context, String value, int unitId) {
        SpannableStringBuilder builder = new SpannableStringBuilder(value);
        int start = builder.length();
        builder.append(context.getString(unitId));
        builder.setSpan(new RelativeSizeSpan(UNIT_RELATIVE_SIZE), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    private static Drawable iconOfSize(Context context, int drawableId, int size) {
        Drawable icon = context.getResources().getDrawable(drawableId).mutate();
        float scale = ICON_SCALES[size];
        icon.setBounds(0, 0, Math.round(icon.getIntrinsicWidth() * scale), Math.round(icon.getIntrinsicHeight() * scale));
        return icon;
    }

    /**
     * Every span shares the one drawable, so a tint applies to all of them.
     */
    private static void replaceWithIcon(Spannable spannable, String placeholder, Drawable icon) {
        String text = spannable.toString();
        int index = text.indexOf(placeholder);
        while (index >= 0) {
            spannable.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BASELINE), index, index + placeholder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = text.indexOf(placeholder, index + placeholder.length());
        }
    }
}
