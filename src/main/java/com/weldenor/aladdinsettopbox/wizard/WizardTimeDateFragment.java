/*
 * Lets the user set the device's time and date one digit at a time with directional keys, then
 * sends the result and moves the wizard on. Each digit is a cell that holds a value text and
 * up/down arrows. onFocusChange records the focused cell in mCurrentField and mCurrentNumber.
 * onKeyboardKeyEvent, fed by the host activity once onResume registers this fragment, then changes
 * that digit through changeValue or moves focus through nextFocus. initValues fills the cells
 * first, and the Next button reads them all back and posts a JSON-RPC system.set_date call through
 * the shared Volley queue.
 */
package com.weldenor.aladdinsettopbox.wizard;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class  WizardTimeDateFragment extends BaseFragment implements WizardActivity.KeyboardListener,View.OnFocusChangeListener {

    /**
     * Host wizard, set only when the activity really is a WizardActivity; while it stays null the
     * Next button does nothing and onResume registers no key listener.
     */
    private WizardActivity mActivity;


    /**
     * Two hour-digit and two minute-digit cells. Each is a layout holding a value TextView and
     * up/down arrow ImageViews, all found by the same child ids.
     */
    private LinearLayout mTimeHour1;
    private LinearLayout mTimeHour2;
    private LinearLayout mTimeMinute1;
    private LinearLayout mTimeMinute2;

    /**
     * Date digit cells: two for the day, two for the month and four for the year, read and written
     * in that order.
     */
    private LinearLayout mDateDay1;
    private LinearLayout mDateDay2;
    private LinearLayout mDateMonth1;
    private LinearLayout mDateMonth2;
    private LinearLayout mDateYear1;
    private LinearLayout mDateYear2;
    private LinearLayout mDateYear3;
    private LinearLayout mDateYear4;

    /**
     * Cell whose value text is "AM" or "PM". It is shown only in 12-hour mode.
     */
    private LinearLayout mAMPM;
    /**
     * Value TextView of the last focused cell. changeValue reads the current digit from it, so it
     * must be set together with mCurrentField.
     */
    private TextView mCurrentNumber;


    /**
     * Mode used to read the hour and to bound hour digits. It starts true, matching the AM/PM cell
     * being hidden at creation.
     */
    private boolean is24Hours = true;

    private Button mNext;
    /**
     * Last cell to gain focus. Key handling works on this cell; losing focus does not clear it.
     */
    private View mCurrentField;


    /**
     * Builds the view, wires the Next button, finds the cells and sets listeners, then fills the
     * cells. initValues must run after the cells are found because it writes into them.
     */
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_wizard_time_date, container, false);
        if(getActivity() instanceof WizardActivity) {
            mActivity = (WizardActivity) getActivity();
        }

        mNext = (Button)view.findViewById(R.id.wizard_next_btn);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cells are read when the button is clicked, not when the listener is built,
                // so they are already assigned by the time this runs.
                if(mActivity != null){
                    //take values
                    String year = ((TextView)mDateYear1.findViewById(R.id.wizzard_textview_value)).getText().toString()+
                            ((TextView)mDateYear2.findViewById(R.id.wizzard_textview_value)).getText().toString()+
                            ((TextView)mDateYear3.findViewById(R.id.wizzard_textview_value)).getText().toString()+
                            ((TextView)mDateYear4.findViewById(R.id.wizzard_textview_value)).getText().toString();
                    String month = ((TextView)mDateMonth1.findViewById(R.id.wizzard_textview_value)).getText().toString()+
                            ((TextView)mDateMonth2.findViewById(R.id.wizzard_textview_value)).getText().toString();
                    String day = ((TextView)mDateDay1.findViewById(R.id.wizzard_textview_value)).getText().toString()+
                            ((TextView)mDateDay2.findViewById(R.id.wizzard_textview_value)).getText().toString();
                    String hour = "";
                    String minute = "";
                    // In 24-hour mode the two hour digits are sent exactly as shown.
                    if(is24Hours) {
                        hour = ((TextView)mTimeHour1.findViewById(R.id.wizzard_textview_value)).getText().toString()+
                                ((TextView)mTimeHour2.findViewById(R.id.wizzard_textview_value)).getText().toString();
                        minute = ((TextView)mTimeMinute1.findViewById(R.id.wizzard_textview_value)).getText().toString()+
                                ((TextView)mTimeMinute2.findViewById(R.id.wizzard_textview_value)).getText().toString();
                    }else{
                        String type = ((TextView)mAMPM.findViewById(R.id.wizzard_textview_value)).getText().toString();
                        hour = ((TextView)mTimeHour1.findViewById(R.id.wizzard_textview_value)).getText().toString()+
                                ((TextView)mTimeHour2.findViewById(R.id.wizzard_textview_value)).getText().toString();
                        if(type.toUpperCase().equals("PM")){
                            // PM hours become hour % 12 + 12, so 07 gives 19 and 12 gives 12. An
                            // AM hour other than 12 is sent unchanged, for example 07 stays 07.
                            int hourInt = Integer.parseInt(hour);
                            // 12 PM is noon, not hour 24
                            hour = String.valueOf(hourInt % 12 + 12);
                        }else if(hour.equals("12")){
                            // 12 AM is midnight
                            hour = "00";
                        }
                        minute = ((TextView)mTimeMinute1.findViewById(R.id.wizzard_textview_value)).getText().toString()+
                                ((TextView)mTimeMinute2.findViewById(R.id.wizzard_textview_value)).getText().toString();
                    }

                    // The request body is assembled by string concatenation. Each part is a digit
                    // string, so day 5 goes out as "05", and a PM hour can be a computed value
                    // such as "19".
                    String params ="{\"jsonrpc\": \"2.0\", \"method\": \"system.set_date\", \"params\": [\""+year+"\", \""+month+"\", \""+day+"\", \""+hour+"\", \""+minute+"\" ], \"id\": 1}";
                    // On success the wizard moves to its end step. On failure a toast shows the
                    // Volley error and the step stays open for another try.
                    JsonObjectRequest manualRequest = new JsonObjectRequest(Request.Method.POST, RequestUtils.getUrl("/cgi-bin/luci/rpc-qbee/system"), RequestUtils.getParameters(params), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // isAdded guards against the reply arriving after this fragment has
                            // left its activity, which would make mActivity's step change act on a
                            // detached fragment.
                            if(isAdded()) {
                                mActivity.selectFragment(WizardActivity.ID_END);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if(error!=null) {
                                Utils.showToast(getActivity(), error);
                            }
                        }
                    });
                    // The request runs asynchronously on the application-wide queue, so the click
                    // handler returns at once.
                    AladdinApplication.getInstance().addToRequestQueue(manualRequest);
                }
            }
        });

        mTimeHour1 = (LinearLayout) view.findViewById(R.id.wizard_time1);
        mTimeHour1.setOnFocusChangeListener(this);
        // Focus starts on the first hour digit. This makes onFocusChange set mCurrentField before
        // any key arrives.
        mTimeHour1.requestFocus();
        mTimeHour2 = (LinearLayout) view.findViewById(R.id.wizard_time2);
        mTimeHour2.setOnFocusChangeListener(this);
        mTimeMinute1 = (LinearLayout) view.findViewById(R.id.wizard_time3);
        mTimeMinute1.setOnFocusChangeListener(this);
        mTimeMinute2 = (LinearLayout) view.findViewById(R.id.wizard_time4);
        mTimeMinute2.setOnFocusChangeListener(this);

        mDateDay1 = (LinearLayout) view.findViewById(R.id.wizard_date1);
        mDateDay1.setOnFocusChangeListener(this);
        mDateDay2 = (LinearLayout) view.findViewById(R.id.wizard_date2);
        mDateDay2.setOnFocusChangeListener(this);
        mDateMonth1 = (LinearLayout) view.findViewById(R.id.wizard_date3);
        mDateMonth1.setOnFocusChangeListener(this);
        mDateMonth2 = (LinearLayout) view.findViewById(R.id.wizard_date4);
        mDateMonth2.setOnFocusChangeListener(this);
        mDateYear1 = (LinearLayout) view.findViewById(R.id.wizard_date5);
        mDateYear1.setOnFocusChangeListener(this);
        mDateYear2 = (LinearLayout) view.findViewById(R.id.wizard_date6);
        mDateYear2.setOnFocusChangeListener(this);
        mDateYear3 = (LinearLayout) view.findViewById(R.id.wizard_date7);
        mDateYear3.setOnFocusChangeListener(this);
        mDateYear4 = (LinearLayout) view.findViewById(R.id.wizard_date8);
        mDateYear4.setOnFocusChangeListener(this);

        mAMPM = (LinearLayout) view.findViewById(R.id.wizard_am_pm);
        ((TextView)mAMPM.findViewById(R.id.wizzard_textview_value)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
        ((TextView)mAMPM.findViewById(R.id.wizzard_textview_value)).setText("AM");
        // Hidden but still laid out, so switching modes does not shift the other cells.
        mAMPM.setVisibility(View.INVISIBLE);
        mAMPM.setOnFocusChangeListener(this);

        CheckBox is24H = (CheckBox)view.findViewById(R.id.wizard_time24);
        is24H.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching back to 24-hour mode leaves the hour digits as they are. The AM/PM
                // choice is simply ignored when Next reads the hour.
                if(isChecked) {
                    mAMPM.setVisibility(View.INVISIBLE);
                }else {
                    mAMPM.setVisibility(View.VISIBLE);
                    //for change to 12h
                    String hourS1 = ((TextView)mTimeHour1.findViewById(R.id.wizzard_textview_value)).getText().toString();
                    int hour1 = Integer.parseInt(hourS1);
                    String hourS2 = ((TextView)mTimeHour2.findViewById(R.id.wizzard_textview_value)).getText().toString();
                    int hour2 = Integer.parseInt(hourS2);

                    int hour = (hour1 * 10) + hour2;
                    // Entering 12-hour mode clamps any hour above 12 to 12. For example, 18
                    // becomes 12, and the AM/PM cell keeps its current text.
                    if(hour > 12){
                        ((TextView)mTimeHour1.findViewById(R.id.wizzard_textview_value)).setText("1");
                        ((TextView) mTimeHour2.findViewById(R.id.wizzard_textview_value)).setText("2");
                    }
                }
                // Updated after the clamping so both branches above see the mode being left.
                is24Hours = isChecked;
            }
        });


        initValues();

        return view;
    }

    @Override
    public void onResume() {
        // Every step change clears the listener, so Back to this step must set it again.
        if(mActivity != null) {
            mActivity.mKeyboardListener = this;
        }
        super.onResume();
    }

    /**
     * Fills every cell from the TIME_EXTRA argument or, without one, from the current calendar
     * date with time 00:00. The argument is split on a space into a date part "yyyy-MM-dd" and a
     * time part read by character position, so it must have a "HH:mm" prefix.
     */
    private void initValues(){
        String timeStr = null;
        Bundle args = getArguments();
        if(args != null){
            timeStr = args.getString(WizardActivity.TIME_EXTRA);
        }

        int day;
        int month;
        int year;

        String time;

        if(timeStr == null){//default value
            time = "00:00";
            Calendar c = Calendar.getInstance();
            day = c.get(Calendar.DATE);
            // Calendar.MONTH is zero-based
            month = c.get(Calendar.MONTH) + 1;
            year = c.get(Calendar.YEAR);
        }else{
            String []data = timeStr.split(" ");
            time = data[1];
            data = data[0].split("-");
            // Date parts are taken from right to left: the third piece is the day, the second the
            // month and the first the year.
            day = Integer.parseInt(data [2]);
            month = Integer.parseInt(data[1]);
            year = Integer.parseInt(data[0]);
        }
        ((TextView) mTimeHour1.findViewById(R.id.wizzard_textview_value)).setText(time.charAt(0)+"");
        ((TextView) mTimeHour2.findViewById(R.id.wizzard_textview_value)).setText(time.charAt(1)+"");

        ((TextView)mTimeMinute1.findViewById(R.id.wizzard_textview_value)).setText(time.charAt(3)+"");
        ((TextView)mTimeMinute2.findViewById(R.id.wizzard_textview_value)).setText(time.charAt(4)+"");

        // One-digit values get a leading zero, so day 7 fills the cells with 0 and 7, while day 23
        // is split into 2 and 3 by substring.
        if(day < 10){
            ((TextView)mDateDay1.findViewById(R.id.wizzard_textview_value)).setText("0");
            ((TextView)mDateDay2.findViewById(R.id.wizzard_textview_value)).setText(day+"");
        }else{
            String str = String.valueOf(day);
            ((TextView)mDateDay1.findViewById(R.id.wizzard_textview_value)).setText(str.substring(0, 1));
            ((TextView)mDateDay2.findViewById(R.id.wizzard_textview_value)).setText(str.substring(1));

        }
        if(month < 10){
            ((TextView)mDateMonth1.findViewById(R.id.wizzard_textview_value)).setText("0");
            ((TextView)mDateMonth2.findViewById(R.id.wizzard_textview_value)).setText(month+"");
        }else{
            String str = String.valueOf(month);
            ((TextView)mDateMonth1.findViewById(R.id.wizzard_textview_value)).setText(str.substring(0, 1));
            ((TextView)mDateMonth2.findViewById(R.id.wizzard_textview_value)).setText(str.substring(1));
        }
        // Only a year of four or more digits is written. With any other year, the year cells keep
        // the text they had from the layout.
        if(year > 1000){
            String str = String.valueOf(year);
            ((TextView)mDateYear1.findViewById(R.id.wizzard_textview_value)).setText(str.substring(0, 1));
            ((TextView)mDateYear2.findViewById(R.id.wizzard_textview_value)).setText(str.substring(1, 2));
            ((TextView)mDateYear3.findViewById(R.id.wizzard_textview_value)).setText(str.substring(2, 3));
            ((TextView)mDateYear4.findViewById(R.id.wizzard_textview_value)).setText(str.substring(3));
        }

    }

    @Override
    public String getName() {
        return "Summary";
    }

    /**
     * Shows the arrows and the highlighted look on the cell gaining focus and records it as the
     * target of key input. The cell losing focus goes back to hidden arrows and the plain colours.
     */
    @Override
    public void  onFocusChange(View v, boolean hasFocus){
        ImageView buttonUp = (ImageView)v.findViewById(R.id.wizzard_textview_arrow_up);
        ImageView buttonDown = (ImageView)v.findViewById(R.id.wizzard_textview_arrow_down);
        TextView selected = (TextView)v.findViewById(R.id.wizzard_textview_value);
        if(hasFocus){
            buttonUp.setVisibility(View.VISIBLE);
            buttonDown.setVisibility(View.VISIBLE);

            selected.setBackgroundResource(R.drawable.wizard_text_view_bg_focused);
            selected.setTextColor(Color.parseColor("#ffffff"));
            mCurrentField = v;
            mCurrentNumber = selected;
        }else{
            buttonUp.setVisibility(View.INVISIBLE);
            buttonDown.setVisibility(View.INVISIBLE);

            selected.setBackgroundResource(R.drawable.wizard_text_view_bg);
            selected.setTextColor(Color.parseColor("#3c3c3b"));
        }



    }

    /**
     * Acts only on key release, so each press changes a digit or moves focus once. Up and down
     * both just toggle the AM/PM cell; on any other cell they step the digit through changeValue.
     */
    public void onKeyboardKeyEvent(KeyEvent keyEvent) {
        if(keyEvent.getAction() == KeyEvent.ACTION_UP){
            switch (keyEvent.getKeyCode()){
                case KeyEvent.KEYCODE_DPAD_UP:
                    // mCurrentField is set only by onFocusChange, so this relies on a cell having
                    // gained focus first, as the initial requestFocus ensures.
                    if(mCurrentField.getId() == R.id.wizard_am_pm){
                        String value = ((TextView) mAMPM.findViewById(R.id.wizzard_textview_value)).getText().toString();
                        if(value.toUpperCase().equals("AM")){
                            ((TextView) mAMPM.findViewById(R.id.wizzard_textview_value)).setText("PM");
                        }else{
                            ((TextView) mAMPM.findViewById(R.id.wizzard_textview_value)).setText("AM");
                        }
                    }else{
                        changeValue(mCurrentField, true);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if(mCurrentField.getId() == R.id.wizard_am_pm){
                        String value = ((TextView) mAMPM.findViewById(R.id.wizzard_textview_value)).getText().toString();
                        if(value.toUpperCase().equals("AM")){
                            ((TextView) mAMPM.findViewById(R.id.wizzard_textview_value)).setText("PM");
                        }else{
                            ((TextView) mAMPM.findViewById(R.id.wizzard_textview_value)).setText("AM");
                        }
                    }else{
                        changeValue(mCurrentField, false);
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    nextFocus();
                    break;
            }
        }

    }

    /**
     * Moves focus forward one cell in a fixed order: hour digits, minute digits, AM/PM only in
     * 12-hour mode, day, month, year, and finally the Next button. The checks run in sequence, and
     * the first cell found with focus decides the move.
     */
    private void nextFocus(){
        if(mTimeHour1.hasFocus()){
            mTimeHour2.requestFocus();
        }else if(mTimeHour2.hasFocus()){
            mTimeMinute1.requestFocus();
        }else if(mTimeMinute1.hasFocus()){
            mTimeMinute2.requestFocus();
        }else if((mTimeMinute2.hasFocus() && is24Hours) || mAMPM.hasFocus()){
            mDateDay1.requestFocus();
        }else if(mTimeMinute2.hasFocus() && !is24Hours){
            mAMPM.requestFocus();
        }else if(mDateDay1.hasFocus()) {
            mDateDay2.requestFocus();
        }else if(mDateDay2.hasFocus()) {
            mDateMonth1.requestFocus();
        }else if(mDateMonth1.hasFocus()) {
            mDateMonth2.requestFocus();
        }else if(mDateMonth2.hasFocus()) {
            mDateYear1.requestFocus();
        }else if(mDateYear1.hasFocus()) {
            mDateYear2.requestFocus();
        }else if(mDateYear2.hasFocus()) {
            mDateYear3.requestFocus();
        }else if(mDateYear3.hasFocus()) {
            mDateYear4.requestFocus();
        }else if(mDateYear4.hasFocus()) {
            mNext.requestFocus();
        }
    }

    /**
     * Steps the focused digit up or down by one within the limits for its position. Every digit is
     * read first so that hour and date rules can look at neighbouring cells. Time digits follow
     * fixed bounds, while a date digit is changed only if the whole resulting date still parses
     * strictly.
     */
    private void changeValue(View field, boolean increase){
        int hour1  = Integer.parseInt(((TextView)mTimeHour1.findViewById(R.id.wizzard_textview_value)).getText().toString());
        int hour2  = Integer.parseInt(((TextView)mTimeHour2.findViewById(R.id.wizzard_textview_value)).getText().toString());

        int day1  = Integer.parseInt(((TextView)mDateDay1.findViewById(R.id.wizzard_textview_value)).getText().toString());
        int day2  = Integer.parseInt(((TextView)mDateDay2.findViewById(R.id.wizzard_textview_value)).getText().toString());

        int month1  = Integer.parseInt(((TextView)mDateMonth1.findViewById(R.id.wizzard_textview_value)).getText().toString());
        int month2  = Integer.parseInt(((TextView)mDateMonth2.findViewById(R.id.wizzard_textview_value)).getText().toString());

        int year1  = Integer.parseInt(((TextView)mDateYear1.findViewById(R.id.wizzard_textview_value)).getText().toString());
        int year2  = Integer.parseInt(((TextView)mDateYear2.findViewById(R.id.wizzard_textview_value)).getText().toString());
        int year3  = Integer.parseInt(((TextView)mDateYear3.findViewById(R.id.wizzard_textview_value)).getText().toString());
        int year4  = Integer.parseInt(((TextView)mDateYear4.findViewById(R.id.wizzard_textview_value)).getText().toString());


        // Stays at -1 when the focused text is not a number.
        int value = -1;
        TextView valueTV = (TextView) field.findViewById(R.id.wizzard_textview_value);
        try {
           value = Integer.parseInt(mCurrentNumber.getText().toString());
        }catch (NumberFormatException e){}

        // This outer guard keeps every digit within 0 to 9. The per-field rules below narrow that
        // range further.
        if((increase && value < 9) || (!increase && value > 0)){
            if(increase){
                switch (field.getId()){
                    case R.id.wizard_time1:
                        if(is24Hours){
                            // In 24-hour mode the first hour digit can go up only to 2. Moving it
                            // from 1 to 2 first clamps a second digit above 3, so 17 becomes 23
                            // rather than 27.
                            if(value < 2) {
                                if (value == 1 && hour2 > 3) {
                                    ((TextView) mTimeHour2.findViewById(R.id.wizzard_textview_value)).setText("3");
                                }
                                value++;
                                valueTV.setText(String.valueOf(value));
                            }
                        }else{
                            // In 12-hour mode the first hour digit can go up only to 1. Moving it
                            // to 1 clamps the second digit to 2, so 05 becomes 12.
                            if(value < 1) {
                                if (value == 0 && hour2 > 2) {
                                    ((TextView) mTimeHour2.findViewById(R.id.wizzard_textview_value)).setText("2");
                                }
                                value++;
                                valueTV.setText(String.valueOf(value));
                            }
                        }
                        break;
                    case R.id.wizard_time2:
                        if(is24Hours) {
                            // The second hour digit is capped at 3 after a 2 in 24-hour mode,
                            // giving 23, and at 2 after a 1 in 12-hour mode, giving 12. Otherwise
                            // it can reach 9.
                            if ((hour1 == 2 && value < 3) || (hour1 < 2 && value < 9)) {
                                value++;
                                valueTV.setText(String.valueOf(value));
                            }
                        }else{
                            if ((hour1 == 1 && value < 2) || (hour1 == 0 && value < 9)) {
                                value++;
                                valueTV.setText(String.valueOf(value));
                            }
                        }
                        break;
                    case R.id.wizard_time3:
                        // The first minute digit stops at 5, so minutes never pass 59.
                        if(value < 5) {
                            value++;
                            valueTV.setText(String.valueOf(value));
                        }
                        break;
                    case R.id.wizard_time4:
                        if(value < 9) {
                            value++;
                            valueTV.setText(String.valueOf(value));
                        }
                        break;
                    default:
                        // Only a copy of the digit is changed here. The check below decides
                        // whether the visible cell follows it.
                        switch (field.getId()){
                            case R.id.wizard_date1: day1++; break;
                            case R.id.wizard_date2: day2++; break;
                            case R.id.wizard_date3: month1++; break;
                            case R.id.wizard_date4: month2++; break;
                            case R.id.wizard_date5: year1++; break;
                            case R.id.wizard_date6: year2++; break;
                            case R.id.wizard_date7: year3++; break;
                            case R.id.wizard_date8: year4++; break;
                        }
                        // The candidate date is built as dd/MM/yyyy from the copied digits. For
                        // example, with day 30 and month 04, raising the last day digit gives
                        // 31/04, which strict parsing rejects, so the cell stays at 0.
                        if(isValidDate((day1+""+day2+"/"+month1+""+month2+"/"+year1+""+year2+""+year3+""+year4), "dd/MM/yyyy")){
                            value++;
                            valueTV.setText(String.valueOf(value));
                        }
                        break;
                }
            }else{
                switch (field.getId()){
                    // Lowering a time digit is bounded only by the outer guard against going below
                    // 0. A first hour digit can therefore drop to 0 whatever the second digit
                    // shows.
                    case R.id.wizard_time1:
                    case R.id.wizard_time2:
                    case R.id.wizard_time3:
                    case R.id.wizard_time4:
                        value--;
                        valueTV.setText(String.valueOf(value));
                        break;
                    default:
                        switch (field.getId()){
                            case R.id.wizard_date1: day1--; break;
                            case R.id.wizard_date2: day2--; break;
                            case R.id.wizard_date3: month1--; break;
                            case R.id.wizard_date4: month2--; break;
                            case R.id.wizard_date5: year1--; break;
                            case R.id.wizard_date6: year2--; break;
                            case R.id.wizard_date7: year3--; break;
                            case R.id.wizard_date8: year4--; break;
                        }
                        // Lowering a date digit uses the same check, so a day or month of 00 is
                        // refused because strict parsing does not accept it.
                        if(isValidDate((day1+""+day2+"/"+month1+""+month2+"/"+year1+""+year2+""+year3+""+year4), "dd/MM/yyyy")){
                            value--;
                            valueTV.setText(String.valueOf(value));
                        }
                        break;
                }

            }
        }
    }

    /**
     * Returns true only if the text parses with the given pattern under non-lenient
     * SimpleDateFormat, which rejects out-of-range fields such as month 13 or day 31 in a 30-day
     * month. Any ParseException yields false.
     */
    private static boolean isValidDate(String inDate, String format) {
        boolean valid = false;

        SimpleDateFormat dateFormat =
                new SimpleDateFormat(format);
        dateFormat.setLenient(false);
        try {
            dateFormat.parse(inDate.trim());
            valid = true;
        } catch (ParseException e) {
        }

        return valid;
    }
}
