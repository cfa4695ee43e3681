/*
 * Lets the user pick a time zone on two rows, one for the region and one for the city, stepped
 * with D-pad keys or arrow clicks, and then sends the choice to the box over JSON-RPC. Each
 * onResume requests the zone map, splits every key into region and city, builds a sorted region
 * list that defaults to Europe when present, and fills the city row from it. onFocusChange records
 * the focused row in mCurrentView and mCurrentValue, which onUp and onDown use to decide which
 * list to step. The activity passes key events here once onResume registers this fragment as its
 * mKeyboardListener. Next finds the zone from the two labels' text, posts system.set_timezone, and
 * on an OK status moves to the end screen or the date screen.
 */
package com.weldenor.aladdinsettopbox.wizard;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.WizardActivity;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.RequestUtils;
import com.weldenor.aladdinsettopbox.application.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WizardTimeZoneFragment extends BaseFragment implements
		WizardActivity.KeyboardListener, View.OnFocusChangeListener, View.OnClickListener {
	/**
	 * The two picker rows, each a layout that holds a value label and up and down arrows with
	 * shared child ids.
	 */
	private LinearLayout mRegion, mTimeZone;
	/**
	 * Value label of the focused row. It is null while neither row has focus, and then
	 * onKeyboardKeyEvent ignores every key.
	 */
	private TextView mCurrentValue;
	/**
	 * The last row that gained focus. It is not cleared on focus loss, and onUp and onDown compare
	 * its id with wizard_region to choose a list.
	 */
	private View mCurrentView;
	private WizardActivity mActivity;
	/**
	 * Indexes into mRegionsList and mCitiesList. onUp and onDown reset the city index to 0
	 * whenever they change the region.
	 */
	private int mCurrentRegionNo = 0, mCurrentCityNo = 0;
	private Button mNext;
	/**
	 * Distinct regions, sorted without regard to case. It stays null until the first OK reply to
	 * system.timezones arrives.
	 */
	private ArrayList<String> mRegionsList;
	/**
	 * Cities of the selected region, rebuilt by setCitiesByRegion on every region change.
	 */
	private ArrayList<String> mCitiesList;
	/**
	 * One entry per key of the timezones reply. It is replaced on each successful load.
	 */
	private ArrayList<TimeZoneDetails> mTimezonesList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_wizard_time_zone,
				container, false);
		// mActivity stays null under any other host, yet the listeners and onResume use it.
		if (getActivity() instanceof WizardActivity) {
			mActivity = (WizardActivity) getActivity();
		}
		mNext = (Button)view.findViewById(R.id.wizard_next_btn);
		mNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The zone is found again from the two labels' text, so the labels must show the
				// region and city strings exactly as they were split from the keys. Until the zone list
				// has arrived, or when the labels match no zone, Next does nothing.
				TimeZoneDetails tzd = mTimezonesList == null ? null : getTimezoneByRegionAndCity(((TextView)mRegion.findViewById(R.id.wizzard_textview_value)).getText().toString(), ((TextView)mTimeZone.findViewById(R.id.wizzard_textview_value)).getText().toString());
				if (tzd == null) {
					return;
				}
				
				// The zone code goes into the JSON text exactly as the box sent it in the
				// timezones reply.
				String parameters = "{\"jsonrpc\": \"2.0\", \"method\": \"system.set_timezone\", \"params\":" +
						"[\"" + tzd.getCode() + "\"], \"id\": 1}";
				JsonObjectRequest timezoneRequest = new JsonObjectRequest(Request.Method.POST,
						RequestUtils.getUrl("/cgi-bin/luci/rpc-qbee/system"), RequestUtils.getParameters(parameters),
						new Response.Listener<JSONObject>() {
					
					@Override
					public void onResponse(JSONObject response) {
						// The reply can arrive after the fragment has been detached, and
						// getActivity would then be null, so the reply is dropped.
						if(isAdded()){
							try {
								JSONObject result = response.getJSONObject("result");
								String status = result.getString("status");
								if(status.equals("OK")){
									// With a network the wizard moves straight to ID_END.
									// Otherwise it first reads the box's date and passes it to
									// ID_TIME_DATE.
									if(Utils.isNetworkAvailable(mActivity)){
										mActivity.selectFragment(WizardActivity.ID_END);
									}else{
										Log.i("WizardTimeZoneFragment", "no internet connection, let's getTime");
										getTime();										
									}
									
								}else{
									// On a failure status, the box's own "result" text is shown as
									// the error.
									Utils.showErrorToast(getActivity(), result.optString("result"));
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
								Utils.showToast(getActivity(), e);
							}
						}
					}
				}, new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						if(error != null){
							VolleyLog.e("Error: ", error.getMessage());
							Utils.showToast(getActivity(), error);
						}
					}
				});
				AladdinApplication.getInstance().addToRequestQueue(timezoneRequest);					
				
			}
		});
		mRegion = (LinearLayout) view.findViewById(R.id.wizard_region);
		mRegion.setOnFocusChangeListener(this);
		mTimeZone = (LinearLayout) view.findViewById(R.id.wizard_timezone);
		mTimeZone.setOnFocusChangeListener(this);

		mRegion.setOnClickListener(this);
		mTimeZone.setOnClickListener(this);

		mRegion.findViewById(R.id.wizzard_textview_arrow_up)
				.setOnClickListener(this);
		mRegion.findViewById(R.id.wizzard_textview_arrow_down)
				.setOnClickListener(this);
		mTimeZone.findViewById(R.id.wizzard_textview_arrow_up)
				.setOnClickListener(this);
		mTimeZone.findViewById(R.id.wizzard_textview_arrow_down)
				.setOnClickListener(this);
		view.setOnFocusChangeListener(this);

		// Requesting focus on the region row first lets onFocusChange set mCurrentView and
		// mCurrentValue before any key or arrow needs them.
		mRegion.requestFocus();
		return view;
	}

	/**
	 * Asks the box for its current date. On an "OK" status the date string goes to ID_TIME_DATE
	 * under the TIME_EXTRA key. On any other status, or a reply without a status, ID_TIME_DATE
	 * opens without arguments.
	 */
	private void getTime() {
		String parameters = "{\"jsonrpc\": \"2.0\", \"method\": \"system.get_date\", \"id\": 1}";
		JsonObjectRequest timeRequest = new JsonObjectRequest(Request.Method.POST,
				RequestUtils.getUrl("/cgi-bin/luci/rpc-qbee/system"), RequestUtils.getParameters(parameters),
				new Response.Listener<JSONObject>() {
					
			@Override
			public void onResponse(JSONObject response) {
				if(isAdded()){
					try {
						JSONObject result = response.getJSONObject("result");
						String status = result.getString("status");
						if(status.equals("OK")){
							Bundle bundle = new Bundle();
							bundle.putString(WizardActivity.TIME_EXTRA, result.optString("result"));
							mActivity.selectFragmentWithArgs(WizardActivity.ID_TIME_DATE, bundle);
							Log.i("WizardTimeZoneFragment", "getTime result: " + result.optString("result"));
						}else{
							mActivity.selectFragment(WizardActivity.ID_TIME_DATE);
							Log.w("WizardTimeZoneFragment", "getTime failed status:" + result.getString("status"));
						}
						
					} catch (JSONException e) {
						e.printStackTrace();									
						// A reply that cannot be parsed still opens ID_TIME_DATE without
						// arguments, so the wizard does not stall here.
						mActivity.selectFragment(WizardActivity.ID_TIME_DATE);
					}
				}
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				if(error != null){
					// A transport error only shows a toast, and the wizard stays on this screen.
					Utils.showToast(getActivity(), error);
				}
			}
		});
		AladdinApplication.getInstance().addToRequestQueue(timeRequest);									
	}

	@Override
	public void onResume() {
		// The zone list is requested again on every resume, and each OK reply rebuilds all the
		// lists.
		String parameters = "{\"jsonrpc\": \"2.0\", \"method\": \"system.timezones\", \"id\": 1}";
		JsonObjectRequest timezonesRequest = new JsonObjectRequest(Request.Method.POST,
				RequestUtils.getUrl("/cgi-bin/luci/rpc-qbee/system"), RequestUtils.getParameters(parameters),
				new Response.Listener<JSONObject>() {
					
			@Override
			public void onResponse(JSONObject response) {
				if(isAdded()){
					try {
						JSONObject result = response.getJSONObject("result");
						String status = result.getString("status");
						if(status.equals("OK")){
							JSONObject timezones = result.getJSONObject("result");
							Iterator<?> iterator = timezones.keys();
							mTimezonesList = new ArrayList<WizardTimeZoneFragment.TimeZoneDetails>();
							while(iterator.hasNext()){
								String currentKey = (String) iterator.next();
								try{
									// Only the first '/' splits the key, so
									// "America/Argentina/Salta" gives region "America" and city
									// "Argentina/Salta". A key without '/', such as "UTC", is both
									// region and city.
									String region = currentKey.split("/", 2)[0];
									String city = currentKey.substring(currentKey.indexOf('/') + 1);
									String code = timezones.getString(currentKey);
									mTimezonesList.add(new TimeZoneDetails(region, city, code));
								}catch(JSONException e){
									
								}
							}
							// Duplicates are removed with contains. For example, keys
							// "Europe/Paris" and "Europe/Rome" add "Europe" once.
							mRegionsList = new ArrayList<String>();
							for(int i = 0; i < mTimezonesList.size(); ++i){
								TimeZoneDetails tz = mTimezonesList.get(i);
								if(!mRegionsList.contains(tz.getRegion())){
									mRegionsList.add(tz.getRegion());
								}
							}
							// Case-insensitive order puts "africa" before "Asia", although a plain
							// compareTo would place it after.
							Collections.sort(mRegionsList, new Comparator<String>() {

								@Override
								public int compare(String lhs, String rhs) {
									return lhs.compareToIgnoreCase(rhs);
								}
							});
							// If no "Europe" entry exists, the region index from before is kept as
							// it was.
							for(int i = 0; i < mRegionsList.size(); ++i){
								if(mRegionsList.get(i).equals("Europe")){
									// a city picked in another region does not fit Europe's list
									if(mCurrentRegionNo != i){
										mCurrentCityNo = 0;
									}
									mCurrentRegionNo = i;
								}
							}									
							TextView value = (TextView) mRegion.findViewById(R.id.wizzard_textview_value);
							value.setText(mRegionsList.get(mCurrentRegionNo));
							// A city index kept from an earlier load in the same region is
							// reused for the new list.
							setCitiesByRegion(mRegionsList.get(mCurrentRegionNo));							
						}
						else{
							Utils.showErrorToast(getActivity(), result.optString("result"));
							
						}						
					} catch (JSONException e) {
						e.printStackTrace();									
					}
				}
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				if(error != null){
					VolleyLog.e("Error: ", error.getMessage());
				}
			}
		});
		AladdinApplication.getInstance().addToRequestQueue(timezonesRequest);		
		// From here on, the activity sends its key events to onKeyboardKeyEvent.
		mActivity.mKeyboardListener = this;

		super.onResume();
	}

	@Override
	public void onFocusChange(View view, boolean focus) {
		ImageView up = (ImageView) view
				.findViewById(R.id.wizzard_textview_arrow_up);
		ImageView down = (ImageView) view
				.findViewById(R.id.wizzard_textview_arrow_down);
		TextView value = (TextView) view
				.findViewById(R.id.wizzard_textview_value);

		// Gaining focus shows the arrows and the focused background. Losing it hides them and
		// clears mCurrentValue but keeps mCurrentView.
		if (focus) {
			up.setVisibility(View.VISIBLE);
			down.setVisibility(View.VISIBLE);
			value.setBackgroundResource(R.drawable.wizard_text_view_bg_focused);
			value.setTextColor(Color.parseColor("#ffffff"));
			mCurrentView = view;
			mCurrentValue = value;
		} else {
			up.setVisibility(View.INVISIBLE);
			down.setVisibility(View.INVISIBLE);
			value.setBackgroundResource(R.drawable.wizard_text_view_bg);
			value.setTextColor(Color.parseColor("#3c3c3b"));
			mCurrentValue = null;
		}

	}

	@Override
	public void onKeyboardKeyEvent(KeyEvent event) {
		// Acting only on ACTION_UP makes one press step the picker once, however long the key is
		// held.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (mCurrentValue != null) {
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_UP:
					onUp();
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					onDown();
					break;
				// Centre and Enter move focus down the screen, from the region row to the city row
				// and then to Next. On Next, mCurrentValue is null, so these keys are ignored.
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					if (mRegion.hasFocus()) {
						mTimeZone.requestFocus();
					} else if (mTimeZone.hasFocus()) {
						mNext.requestFocus();
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Collects the cities whose region equals the argument exactly, sorts them without regard to
	 * case, and shows the entry at mCurrentCityNo. Callers must set mCurrentCityNo before calling.
	 * For example, region "America" with keys "America/Lima" and "America/Bogota" shows "Bogota"
	 * at index 0.
	 */
	private void setCitiesByRegion(String region){
		mCitiesList = new ArrayList<String>();
		for(int i = 0; i < mTimezonesList.size(); ++i){
			TimeZoneDetails tz = mTimezonesList.get(i);
			if(tz.getRegion().equals(region)){
				mCitiesList.add(tz.getCity());
			}
		}
		Collections.sort(mCitiesList, new Comparator<String>() {

			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareToIgnoreCase(rhs);
			}
		});
		TextView value = (TextView) mTimeZone.findViewById(R.id.wizzard_textview_value);
		value.setText(mCitiesList.get(mCurrentCityNo));
	}
	
	/**
	 * A linear scan with exact, case-sensitive matches that returns the first zone whose region
	 * and city both match. It returns null when none does.
	 */
	private TimeZoneDetails getTimezoneByRegionAndCity(String region, String city){
		TimeZoneDetails tz = null;
		for(int i = 0; i < mTimezonesList.size(); ++i){
			tz = mTimezonesList.get(i);
			if(tz.getRegion().equals(region) && tz.getCity().equals(city)){
				return tz;
			}
		}
		return null;
	}
	
	/**
	 * Reads the timezones.json asset into a buffer sized by available(), removes line breaks, and
	 * parses the text as a JSON array. It returns null on an I/O error or a parse error.
	 */
	public JSONArray loadJSONFromAsset() {
		String json = null;
		try {
			InputStream is = getActivity().getAssets().open("timezones.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
			json = json.replace("\n", "");
			json = json.replace("\r", "");
			return new JSONArray(json);
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}	

	/**
	 * An immutable region, city and code triple. The code is the value sent with set_timezone.
	 */
	private class TimeZoneDetails {
		
		private final String region, city, code;

		public TimeZoneDetails(String region, String city, String code) {
			this.region = region;
			this.city = city;
			this.code = code;
		}

		public String getRegion() {
			return region;
		}

		public String getCity() {
			return city;
		}

		public String getCode() {
			return code;
		}
	}

	@Override
	public String getName() {
		return "TimeZone";
	}

	/**
	 * A click on a row gives it focus. The arrow ids are shared by both rows, so an arrow click
	 * steps the row held in mCurrentView.
	 */
	@Override
	public void onClick(View v) {
		if (v == mRegion) {
			mRegion.requestFocus();
		} else if (v == mTimeZone) {
			mTimeZone.requestFocus();
		} else if (v.getId() == R.id.wizzard_textview_arrow_up) {
			onUp();
		} else if (v.getId() == R.id.wizzard_textview_arrow_down) {
			onDown();
		}
	}

	/**
	 * Steps the focused row forward and wraps around at the end. For example, with five regions,
	 * index 4 goes back to 0.
	 */
	private void onDown() {
		// the rows have nothing to step through until the zone list has arrived
		if (mRegionsList == null) {
			return;
		}
		if (mCurrentView.getId() == R.id.wizard_region) {
			if (mCurrentRegionNo == (mRegionsList.size() - 1)) {
				mCurrentRegionNo = 0;
			} else {
				mCurrentRegionNo++;
			}
			mCurrentValue.setText(mRegionsList.get(mCurrentRegionNo));
			
			mCurrentCityNo = 0;
			// Rebuilding the cities for the new region shows its first city, because the index was
			// reset just above.
			setCitiesByRegion(mRegionsList.get(mCurrentRegionNo));
		} else {
			if (mCurrentCityNo == (mCitiesList.size() - 1)) {
				mCurrentCityNo = 0;
			} else {
				mCurrentCityNo++;
			}
			mCurrentValue.setText(mCitiesList.get(mCurrentCityNo));
		}
	}

	/**
	 * Steps the focused row backward and wraps around at the start. For example, with three
	 * cities, index 0 goes to 2.
	 */
	private void onUp() {
		// Same guard as in onDown: there is nothing to step before the zone list has loaded.
		if (mRegionsList == null) {
			return;
		}
		if (mCurrentView.getId() == R.id.wizard_region) {
			if (mCurrentRegionNo == 0) {
				mCurrentRegionNo = mRegionsList.size() - 1;
			} else {
				mCurrentRegionNo--;
			}
			mCurrentValue.setText(mRegionsList.get(mCurrentRegionNo));

			mCurrentCityNo = 0;
			setCitiesByRegion(mRegionsList.get(mCurrentRegionNo));
		} else {
			if (mCurrentCityNo == 0) {
				mCurrentCityNo = mCitiesList.size() - 1;
			} else {
				mCurrentCityNo--;
			}
			mCurrentValue.setText(mCitiesList.get(mCurrentCityNo));
		}
	}	
	
}
