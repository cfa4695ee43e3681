package com.weldenor.aladdinsettopbox.wizard;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.WizardActivity;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.RequestUtils;
import com.weldenor.aladdinsettopbox.application.Utils;
import com.weldenor.aladdinsettopbox.remote.RemoteManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class serves the wizard's message steps. The "type" argument set by WizardActivity picks the
 * texts, the buttons and the next step: 0 welcome, 1 start, 2 remote pairing, 3 remote pairing
 * error, 4 end, 5 waiting for the internet connection.
 */
public class WizardStepFragment extends BaseFragment implements EventListener {
    private static final int TYPE_WELCOME = 0;
    private static final int TYPE_START = 1;
    private static final int TYPE_REMOTE = 2;
    private static final int TYPE_REMOTE_ERROR = 3;
    private static final int TYPE_END = 4;
    private static final int TYPE_INTERNET_SETUP_WAITING = 5;

    private static final String[] NAMES = {"Welcome", "Start", "Remote", "RemoteError", "End", "InternetSetupWaiting"};
    private static final int[] TITLES = {R.string.WizardWelcomeTitle, R.string.WizardStartTitle, R.string.WizardRemoteTitle,
            R.string.WizardRemoteErrorTitle, R.string.WizardEndTitle, R.string.WizardInternetSetupWaitingTitle};
    private static final int[] MESSAGES = {R.string.WizardWelcomeMessage, R.string.WizardStartMessage, R.string.WizardRemoteMessage,
            R.string.WizardRemoteErrorMessage, R.string.WizardEndMessage, R.string.WizardInternetSetupWaitingMessage};

    /**
     * Sent by RemoteManager when the remote's bond changes or a pairing attempt ends.
     */
    private static final int EVENT_REMOTE_PAIRING_CHANGED = 90;

    /**
     * The waiting step asks for the WAN state at once, then every WAN_POLL_DELAY_MS after each
     * answer, and shows the error step after WAN_POLL_ATTEMPTS answers without a connection.
     */
    private static final long WAN_POLL_DELAY_MS = 2000;
    private static final int WAN_POLL_ATTEMPTS = 15;

    private WizardActivity mActivity;
    private int mType;

    private final Handler mHandler = new Handler();
    private int registeredID;
    private boolean mRegistered;

    /**
     * Set once the remote pairing or the WAN configuration has been sent, so that a restart of
     * the fragment does not send it again.
     */
    private boolean mStarted;
    /**
     * Set when the remote or waiting step has moved the wizard on. Back from the next step then
     * goes past this step, which has nothing left to do.
     */
    private boolean mLeft;
    /**
     * True between onStart and onStop; answers arriving outside it are dropped.
     */
    private boolean mActive;
    private int mWanPolls;
    private Button mNext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_step, container, false);
        if (getActivity() instanceof WizardActivity) {
            mActivity = (WizardActivity) getActivity();
        }
        mType = getArguments().getInt("type");

        TextView title = (TextView) view.findViewById(R.id.wizard_text);
        TextView message = (TextView) view.findViewById(R.id.wizard_message);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.wizard_progress);
        Button next = (Button) view.findViewById(R.id.wizard_next_btn);
        Button skip = (Button) view.findViewById(R.id.wizard_skip_btn);

        title.setText(TITLES[mType]);
        message.setText(MESSAGES[mType]);

        // The remote and waiting steps move on by themselves and show a progress bar instead of
        // buttons. Only the remote error step offers a second choice.
        boolean waits = mType == TYPE_REMOTE || mType == TYPE_INTERNET_SETUP_WAITING;
        progress.setVisibility(waits ? View.VISIBLE : View.GONE);
        next.setVisibility(waits ? View.GONE : View.VISIBLE);
        skip.setVisibility(mType == TYPE_REMOTE_ERROR ? View.VISIBLE : View.GONE);

        switch (mType) {
            case TYPE_WELCOME:
                next.setText(R.string.WizardStart);
                break;
            case TYPE_REMOTE_ERROR:
                next.setText(R.string.WizardRetry);
                break;
            case TYPE_END:
                next.setText(R.string.WizardFinish);
                break;
            default:
                next.setText(R.string.WizardNext);
                break;
        }

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mType) {
                    case TYPE_WELCOME:
                        mActivity.selectFragment(WizardActivity.ID_START);
                        break;
                    case TYPE_START:
                        // A remote that is already paired needs no pairing step.
                        if (RemoteManager.getInstance(getActivity()).isRemoteBonded()) {
                            mActivity.selectFragment(WizardActivity.ID_LANGUAGE);
                        } else {
                            mActivity.selectFragment(WizardActivity.ID_REMOTE);
                        }
                        break;
                    case TYPE_REMOTE_ERROR:
                        mActivity.selectFragment(WizardActivity.ID_REMOTE);
                        break;
                    case TYPE_END:
                        mActivity.finishWizard();
                        break;
                }
            }
        });
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.selectFragment(WizardActivity.ID_LANGUAGE);
            }
        });

        mNext = next;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mLeft) {
            getFragmentManager().popBackStack();
            return;
        }
        mActive = true;
        // Focus is taken once the view is in the window; the waiting steps have no button.
        if (mNext.getVisibility() == View.VISIBLE) {
            mNext.requestFocus();
        }
        switch (mType) {
            case TYPE_REMOTE:
                registeredID = AladdinEventBus.register(this);
                mRegistered = true;
                // The step itself shows that the pairing runs, so it starts the pairing without the
                // notification BaseActivity.pairRemote shows.
                if (!mStarted) {
                    mStarted = true;
                    RemoteManager.getInstance(getActivity()).pairRemote();
                } else {
                    // the pairing may have ended while the step was stopped
                    onEvent(EVENT_REMOTE_PAIRING_CHANGED, null, true);
                }
                break;
            case TYPE_INTERNET_SETUP_WAITING:
                if (!mStarted) {
                    mStarted = true;
                    sendWanConfig();
                } else {
                    pollWan();
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mActive = false;
        mHandler.removeCallbacksAndMessages(null);
        if (mRegistered) {
            AladdinEventBus.unregister(registeredID);
            mRegistered = false;
        }
    }

    @Override
    public void onEvent(int eventId, Bundle params, boolean isBroadcasted) {
        // A bonded remote leads on to the language; a pairing that ended without one to the error
        // step. While the pairing runs the step keeps waiting.
        if (eventId == EVENT_REMOTE_PAIRING_CHANGED && mActive && !mLeft) {
            RemoteManager remoteManager = RemoteManager.getInstance(getActivity());
            if (remoteManager.isRemoteBonded()) {
                leave(WizardActivity.ID_LANGUAGE);
            } else if (!remoteManager.isPairing()) {
                leave(WizardActivity.ID_REMOTE_ERROR);
            }
        }
    }

    private final Runnable mWanPoll = new Runnable() {
        @Override
        public void run() {
            pollWan();
        }
    };

    private void leave(int nextId) {
        mLeft = true;
        mHandler.removeCallbacksAndMessages(null);
        mActivity.selectFragment(nextId);
    }

    /**
     * Sends the connection type chosen in the internet step, with the values entered for it, and
     * starts waiting for the connection when the gateway accepts it.
     */
    private void sendWanConfig() {
        String params;
        if (mActivity.mInternetOptionId == R.id.internet_static) {
            params = "[\"static\", " + JSONObject.quote(mActivity.getIp()) + ", " + JSONObject.quote(mActivity.getMask())
                    + ", " + JSONObject.quote(mActivity.getRouter()) + ", " + JSONObject.quote(mActivity.getDns()) + "]";
        } else if (mActivity.mInternetOptionId == R.id.internet_pppoe) {
            params = "[\"pppoe\", " + JSONObject.quote(mActivity.getPppoeLogin()) + ", "
                    + JSONObject.quote(mActivity.getPppoePassword()) + "]";
        } else {
            params = "[\"dhcp\"]";
        }
        String body = "{\"jsonrpc\": \"2.0\", \"method\": \"wan.set\", \"params\": " + params + ", \"id\": 1}";
        JsonObjectRequest wanRequest = new JsonObjectRequest(Request.Method.POST,
                RequestUtils.getUrl("/cgi-bin/luci/rpc-qbee/network"), RequestUtils.getParameters(body),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (isAdded() && mActive && !mLeft) {
                            try {
                                JSONObject result = response.getJSONObject("result");
                                if (result.getString("status").equals("OK")) {
                                    pollWan();
                                } else {
                                    Utils.showErrorToast(getActivity(), result.optString("result"));
                                    leave(WizardActivity.ID_INTERNET_SETUP_ERROR);
                                }
                            } catch (JSONException e) {
                                Utils.showToast(getActivity(), e);
                                leave(WizardActivity.ID_INTERNET_SETUP_ERROR);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded() && mActive && !mLeft) {
                    Utils.showToast(getActivity(), error);
                    leave(WizardActivity.ID_INTERNET_SETUP_ERROR);
                }
            }
        });
        AladdinApplication.getInstance().addToRequestQueue(wanRequest);
    }

    /**
     * Asks for the interfaces. A "wan" entry with link "up" and an address means connected, which
     * leads to the Wi-Fi step; otherwise it asks again later, up to WAN_POLL_ATTEMPTS answers.
     */
    private void pollWan() {
        JsonObjectRequest statusRequest = new JsonObjectRequest(Request.Method.POST,
                RequestUtils.getUrl("/cgi-bin/luci/rpc-qbee/network"),
                RequestUtils.getParametersByUrl("/cgi-bin/luci/rpc-qbee/network"),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (isAdded() && mActive && !mLeft) {
                            boolean connected = false;
                            try {
                                JSONObject result = response.getJSONObject("result");
                                if (result.getString("status").equals("OK")) {
                                    JSONObject wan = findWan(result.getJSONArray("result"));
                                    connected = wan != null && wan.optString("link").equalsIgnoreCase("up")
                                            && wan.getJSONArray("ipaddrs").length() > 0;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            onWanState(connected);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded() && mActive && !mLeft) {
                    onWanState(false);
                }
            }
        });
        AladdinApplication.getInstance().addToRequestQueue(statusRequest);
    }

    /**
     * The "wan" entry of the gateway's network.interfaces result, or null when it has none.
     */
    static JSONObject findWan(JSONArray interfaces) throws JSONException {
        for (int i = 0; i < interfaces.length(); i++) {
            JSONObject settings = interfaces.getJSONObject(i);
            if (settings.getString("id").equals("wan")) {
                return settings;
            }
        }
        return null;
    }

    private void onWanState(boolean connected) {
        if (connected) {
            leave(WizardActivity.ID_WIFI);
        } else if (++mWanPolls >= WAN_POLL_ATTEMPTS) {
            leave(WizardActivity.ID_INTERNET_SETUP_ERROR);
        } else {
            mHandler.postDelayed(mWanPoll, WAN_POLL_DELAY_MS);
        }
    }

    @Override
    public String getName() {
        return NAMES[getArguments().getInt("type")];
    }
}
