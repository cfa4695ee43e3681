/*
 * A wizard step where the user picks how the set-top box handles Wi-Fi: enter credentials, use
 * easy connect, or switch Wi-Fi off on the device. Focusing a radio button checks it, and clicking
 * one records its view id in the host WizardActivity's mWifiOptionId and moves the wizard on, so
 * onStart can restore that choice when the step is shown again. Switching off goes through
 * toggleWifi, which posts a JSON-RPC request on the application's Volley queue and reports back
 * only through the listeners it was given. The wifiTurnedOff flag becomes true after a disable
 * request returns status "OK" and is kept in the saved instance state. When the view is created
 * again with the flag still true, an enable request is sent first.
 */
package com.weldenor.aladdinsettopbox.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.WizardActivity;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.RequestUtils;

import org.json.JSONException;
import org.json.JSONObject;

//-----------------------------------------------------------------------------------------------
public class WizardWifiSetupFragment extends BaseFragment {

	/**
	 * JSON-RPC 2.0 bodies posted by toggleWifi; they differ only in the method name, and both use
	 * empty params and id 1.
	 */
	private static final String WIFI_ENABLE_JSON = "{\"jsonrpc\":\"2.0\", \"method\":\"wifi.enable\", \"params\":[], \"id\": 1}";
	private static final String WIFI_DISABLE_JSON = "{\"jsonrpc\":\"2.0\", \"method\":\"wifi.disable\", \"params\":[], \"id\": 1}";
	
	/**
	 * Bundle key under which onSaveInstanceState stores wifiTurnedOff and onCreateView reads it
	 * back.
	 */
	private static final String WIFI_OFF_KEY = "WAS_WIFI_OFFED";
	
    private TextView mTitle;
	private View view;
	
	private RadioGroup mWifiGroup;

	/**
	 * Assigned only when the host is a WizardActivity; onStart and radioClickListener dereference
	 * it without a check, so they rely on that host.
	 */
	private WizardActivity mActivity;
	
	/**
	 * Becomes true only after a disable call returns status "OK", and false again only after an
	 * enable call returns "OK".
	 */
	private boolean wifiTurnedOff;
	
	//-------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    // A recreated fragment takes the flag from the bundle; without a bundle the field keeps
	    // its current value, which is false on a new instance.
	    if (savedInstanceState != null) {
	    	wifiTurnedOff = savedInstanceState.getBoolean(WIFI_OFF_KEY, false);
	    }
		
	    // Wi-Fi was switched off earlier in the wizard; switch it back on when returning here
	    if (wifiTurnedOff) {
	    	toggleWifi (true, new Response.Listener<JSONObject>() {
	    
	    		@Override
	    		public void onResponse(JSONObject jsonResult) {
	    
		    		// The response can arrive after the fragment has been detached; in that case
		    		// it is ignored and the flag stays as it was.
		    		if (isAdded()) {

		    			try {
							// Anything other than result.status equal to "OK" leaves the flag
							// true, so the next onCreateView sends the enable request again; a
							// missing key throws JSONException, which is only printed.
							if (jsonResult.getJSONObject("result").getString("status").equals("OK")) {
								wifiTurnedOff = false;					
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
		    		}
	    		}
	    	}, new Response.ErrorListener() {
	    		@Override
	    		public void onErrorResponse(VolleyError error) {
	    			// Network failures are only logged, and wifiTurnedOff stays true.
	    			if (error != null)
	    				VolleyLog.e("Error: ", error.getMessage());
	    		}
	    	});
	    }
		
		view = inflater.inflate(R.layout.fragment_wizard_wifi, container, false);

        mTitle     	 = (TextView) view.findViewById(R.id.wizard_text);
		mTitle.setText(getString(R.string.WizardWifiTitle));		
		
		if (getActivity() instanceof WizardActivity )
			mActivity  = (WizardActivity) getActivity();

		mWifiGroup = (RadioGroup)view.findViewById(R.id.wizard_internet_group);
        // Only direct RadioButton children of the group get listeners; any other child view is
        // skipped.
        for (int i = 0; i < mWifiGroup.getChildCount(); i++)  { 
	        if (mWifiGroup.getChildAt(i) instanceof RadioButton) {
	    		RadioButton radio = (RadioButton)mWifiGroup.getChildAt(i);
	    		radio.setOnFocusChangeListener(radioFocusListener);
	    		radio.setOnClickListener(radioClickListener);
	        }
		}

		return view;
	}
    //-----------------------------------------------------------------------	
	@Override
	public String getName() {
		return "Wifi";
	}
	//-----------------------------------------------------------------------	
	private final View.OnFocusChangeListener radioFocusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			
			// The cast holds because this listener is attached only to RadioButton children in the
			// loops above.
			RadioButton radio = (RadioButton)v;
			// Checking on focus lets D-pad navigation move the selection; losing focus changes
			// nothing.
			if (hasFocus) { 
				radio.setChecked(true);
			}
		}	
	 };
    //-----------------------------------------------------------------------	
	@Override
    public void onStart() {

        for (int i = 0; i < mWifiGroup.getChildCount(); i++)  { 
	        if (mWifiGroup.getChildAt(i) instanceof RadioButton) {
	    		RadioButton radio = (RadioButton)mWifiGroup.getChildAt(i);
	    		radio.setOnFocusChangeListener(radioFocusListener);
	    		radio.setOnClickListener(radioClickListener);
	        }
		}
 
        // Restores the last clicked option; for example, after clicking wifi_edit and coming back
        // from the login step, wifi_edit is checked and focused again, while a value of 0 or less
        // falls back to easy connect.
        if (mActivity.mWifiOptionId > 0) {

			RadioButton radio = (RadioButton)view.findViewById(mActivity.mWifiOptionId);
			radio.setChecked(true);
			radio.requestFocus();
        }
        else {
			RadioButton radio = (RadioButton)view.findViewById(R.id.wifi_easy_connect);
			radio.setChecked(true);
			radio.requestFocus();
        }
        
 		super.onStart();
     }		
	//-----------------------------------------------------------------------	
	private final View.OnClickListener radioClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
    		RadioButton radio = (RadioButton)v;
        	// The id is stored before the switch, so even a turn-off click is remembered whether
        	// or not the request later succeeds.
        	mActivity.mWifiOptionId = radio.getId();

        	switch (radio.getId()) {
        	
        		case R.id.wifi_edit :

        			mActivity.selectFragment(WizardActivity.ID_WIFI_LOGIN);
        			break;

        		case R.id.wifi_easy_connect :

        			mActivity.selectFragment(WizardActivity.ID_SUMMARY);
        			break;

        		case R.id.wifi_turn_off:

    		    	// No navigation happens until the device confirms; on "OK" the flag is set and
    		    	// the wizard jumps to the time zone step, otherwise the user stays on this
    		    	// step.
    		    	toggleWifi (false, new Response.Listener<JSONObject>() {
    		    
    		    		@Override
    		    		public void onResponse(JSONObject response) {
    		    
    			    		if (isAdded()) {
    						try {
    							if (response.getJSONObject("result").getString("status").equals("OK")) {
    								wifiTurnedOff = true;					
    								mActivity.selectFragment(WizardActivity.ID_TIMEZONE);
    							}
		
    			        	} catch (JSONException e) {
    						 	e.printStackTrace();
    			        	} 	    					
	    			    }
    			    }
    		    }, new Response.ErrorListener() {
    		    	@Override
    		    	public void onErrorResponse(VolleyError error) {
    		    		if (error != null)
    		    			VolleyLog.e("Error: ", error.getMessage());
    		    		}
    		    });
        		break;
        	}
		}	
	 };
	 //-----------------------------------------------------------------------
	 private void toggleWifi (boolean enable, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		 
		 // Enabling and disabling both post to the same endpoint; only the request body differs.
		 String url = RequestUtils.getUrl("/cgi-bin/luci/rpc-qbee/network");
		 String jsonStr;
		 
		 if (enable) {
			 jsonStr = WIFI_ENABLE_JSON;
		 }
		 else {
			 jsonStr = WIFI_DISABLE_JSON;
		 }

		 JsonObjectRequest wifiRequest = new JsonObjectRequest(Method.POST, url,
		         RequestUtils.getParameters(jsonStr), listener, errorListener);

		 // Returns at once; the outcome reaches the caller only through listener or errorListener.
		 AladdinApplication.getInstance().addToRequestQueue(wifiRequest);
	 }
	 //-----------------------------------------------------------------------
	 @Override
	 public void onSaveInstanceState(Bundle savedInstanceState) {
		 
		 // Persisting the flag lets a recreated fragment know that Wi-Fi must be switched back on.
		 savedInstanceState.putBoolean(WIFI_OFF_KEY, wifiTurnedOff);
	 }
	//-----------------------------------------------------------------------	
}
