/*
 * Shows one camera's live stream full-screen, with an overlay of camera actions that is driven by
 * the remote's D-pad and fades in and out. onCreate finds the camera by the URI extra in the
 * application's camera list, starts a local video session whose id is kept in hmId, and wraps the
 * texture view in a HomeMonitorPlayer. refreshCamera keeps the views in step with the camera's
 * online, privacy, recording and siren state; it is run after each action and on camera events,
 * and it starts a new instance of this activity when the stream must be reopened. A delayed
 * Handler message hides the overlay 10 s after the last interaction, and isAnimating blocks input
 * while a fade runs. onPause stops playback, ends the session, resumes music the activity paused,
 * and finishes, so every switch to another camera goes through a fresh instance.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.animation.Animator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdincore.model.DeviceCamera;
import com.weldenor.aladdincore.model.DeviceStatus;
import com.weldenor.aladdincore.model.HomeMonitorCamera;
import com.weldenor.aladdincore.model.MediaDevice;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.homemonitor.HomeMonitorController;
import com.weldenor.aladdinsettopbox.homemonitor.HomeMonitorPlayer;
import com.weldenor.aladdinsettopbox.view.RecordIndicatorView;

import java.lang.ref.WeakReference;
import java.util.List;

public class FullscreenCameraActivity extends BaseActivity implements View.OnClickListener, EventListener,
		HomeMonitorCamera
{
	/**
	 * Length in ms of each fade of the name bar and actions bar; both fades of a pair use it, so
	 * their end callbacks arrive together.
	 */
	private static final long ANIMATION_DURATION = 500;
	/**
	 * Idle time in ms after the last refreshActions call before the overlay starts to fade out.
	 */
	private static final long ACTIONS_DURATION = 10000;
	private static final int HIDE_ACTIONS_COUNTDOWN = 1;
	/**
	 * Key of the intent extra; its value is matched against each camera's
	 * getFullscreenStreamUri().toString().
	 */
	public static final String EXTRA_URI = "EXTRA_URI";
	
	private List<DeviceCamera> cameras;
	/**
	 * True only while this activity paused playing music to let the camera audio be heard; it
	 * decides whether toggleMute and onPause resume the music.
	 */
	private boolean wasMusicPaused;
	private boolean actionsVisible;
	private boolean isListening;
	/**
	 * The state last drawn by refreshCamera; comparing the camera's current state with it detects
	 * offline-to-online and privacy-off transitions.
	 */
	private boolean lastOnlineState;
	private boolean lastPrivacyState;
	/**
	 * Stream address this instance was opened with; if the camera reports a different one,
	 * refreshCamera relaunches on the new address.
	 */
	private Uri lastFullscreenAddress;
	private View actionsBar;
	private View nameBar;
	private TextureView textureView;
	private TextView nameView;
	private RecordIndicatorView recordIndicator;
	private TextView recordView;
	private TextView sirenView;
	private TextView snapshotView;
	private TextView privacyView;
	private TextView listenView;
	private TextView gridView;
	private View privacyLayoutView;
	private View offlineView;
	private Handler animationsHandler;
	/**
	 * True from the start of a fade until its end callback; handleOk and onClick ignore input
	 * while it is set.
	 */
	private boolean isAnimating;
	private View nextView;
	private View previousView;
	private int viewedCameraIndex;
	/**
	 * Focus saved when the overlay fades out, restored on the next fade-in; null means focus goes
	 * to the listen button.
	 */
	private View lastFocusedView;
	/**
	 * Session id returned by startVideoLocal; mute, unmute and stopVideo all address the session
	 * through it.
	 */
	private int hmId;
	
	private HomeMonitorPlayer renderer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		
		// Without extras there is no camera to show.
		if (bundle == null) {
			finish();
			return;
		}

		AladdinApplication application = (AladdinApplication) getApplication();
		cameras = application.getCameras();
		// A null or unknown URI gives -1, which also ends the activity.
		viewedCameraIndex = findViewedCamera(bundle.getString(EXTRA_URI));
		
		if (viewedCameraIndex == -1) {
			finish();
			return;
		}
		
		animationsHandler = new AnimationsHandler(this);
		DeviceCamera camera = cameras.get(viewedCameraIndex);
		actionsVisible = false;
		isListening = false;
		lastOnlineState = camera.isOnline();
		lastPrivacyState = camera.isPrivacyOn();
		lastFullscreenAddress = camera.getFullscreenStreamUri();

		setContentView(R.layout.fullscreen_camera_layout);
		nameBar = findViewById(R.id.name_bar);
		actionsBar = findViewById(R.id.actions_bar);
		textureView = (TextureView) findViewById(R.id.camera_texture_view);
		nameView = (TextView) findViewById(R.id.camera_name);
		recordView = (TextView) findViewById(R.id.action_record);
		sirenView = (TextView) findViewById(R.id.action_siren);
		snapshotView = (TextView) findViewById(R.id.action_snapshot);
		privacyView = (TextView) findViewById(R.id.action_privacy);
		listenView = (TextView) findViewById(R.id.action_listen);
		gridView = (TextView) findViewById(R.id.action_grid);
		privacyLayoutView = findViewById(R.id.camera_privacy);
		offlineView = findViewById(R.id.camera_offline);

		// Each child of camera_actions gets this activity as click listener; next and previous are
		// looked up and wired separately below.
		ViewGroup cameraActionsLayout = (ViewGroup) actionsBar.findViewById(R.id.camera_actions);

		for (int i = 0; i < cameraActionsLayout.getChildCount(); i++) {
			cameraActionsLayout.getChildAt(i).setOnClickListener(this);
		}
		
		nextView = actionsBar.findViewById(R.id.action_next);
		previousView = actionsBar.findViewById(R.id.action_previous);
		nextView.setOnClickListener(this);
		previousView.setOnClickListener(this);
		textureView.setOnClickListener(this);
		privacyLayoutView.setOnClickListener(this);
		recordIndicator = (RecordIndicatorView) findViewById(R.id.record_indicator);
		// The stream is started before the player exists; the player is given this activity, which
		// carries hmId, in onResume.
		hmId = HomeMonitorController.getInstance().startVideoLocal(camera.getFullscreenStreamUri().toString());
		
		renderer = new HomeMonitorPlayer(textureView);
		
		// The last* fields were just copied from this camera, so this first refresh draws in place
		// unless the camera changed in between.
		refreshCamera(camera);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Leaving the screen always ends the stream, and the finish below means this instance
		// never comes back.
		renderer.playerStop();
		
		// Music is resumed only if this activity paused it and it is still paused.
		if (wasMusicPaused) {
			AladdinApplication application = (AladdinApplication) getApplication();
			MediaDevice media = application.getMediaDevice();
			
			if (media != null && media.getStatus() == DeviceStatus.PAUSE) {
				media.activate();
			}
		}

		// Mute first, then stop, so the session's audio is silenced before it ends.
		HomeMonitorController.getInstance().mute(hmId);
		HomeMonitorController.getInstance().stopVideo(hmId);
		finish();
	}
	
	@Override
	protected void onResume()
	{
		// The player is handed this HomeMonitorCamera before super.onResume runs.
		renderer.setCamera(this);
		super.onResume();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// OK and Enter always act; arrow keys act only while the overlay is hidden, to wake it,
		// and otherwise just move focus.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
				|| ((!actionsVisible && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP))))
		{
			handleOk();
		}
		else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
			// The user took over the music with its own key, so it is no longer resumed on mute or
			// on leaving.
			wasMusicPaused = false;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Left and right move focus along the actions bar; restarting the countdown keeps the
		// overlay up while the user browses.
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			refreshActions();
		}

		return super.onKeyDown(keyCode, event);
	}

	private void handleOk()
	{
		// Hidden and idle: fade in. Shown and idle: keep it shown longer. During a fade the key is
		// dropped.
		if (!actionsVisible && !isAnimating) {
			showActionsWithAnimation();
		}
		else if (!isAnimating) {
			refreshActions();
		}
	}

	private void showActionsWithAnimation()
	{
		isAnimating = true;
		// The fade-out leaves both bars hidden; the fade-in shows them as it starts.
		actionsBar.setVisibility(View.VISIBLE);
		nameBar.setVisibility(View.VISIBLE);
		actionsBar.animate().alpha(1).setInterpolator(new AccelerateInterpolator()).setDuration(ANIMATION_DURATION)
				.setListener(new ActionsFadeInListener(this)).start();
		nameBar.animate().alpha(1).setInterpolator(new AccelerateInterpolator()).setDuration(ANIMATION_DURATION)
			.setListener(new NameFadeInListener(this)).start();
	}

	private void hideActionsWithAnimation()
	{
		// actionsVisible drops at the start of the fade-out, so action clicks are refused while
		// the bar fades.
		isAnimating = true;
		actionsVisible = false;
		actionsBar.animate().alpha(0).setInterpolator(new AccelerateInterpolator()).setDuration(ANIMATION_DURATION)
				.setListener(new ActionsFadeOutListener(this)).start();
		nameBar.animate().alpha(0).setInterpolator(new AccelerateInterpolator()).setDuration(ANIMATION_DURATION)
				.setListener(new NameFadeOutListener(this)).start();
	}

	private void refreshActions()
	{
		// Removing the pending message first keeps at most one hide scheduled: presses at 0 s and
		// 4 s hide the overlay at 14 s, not 10 s.
		animationsHandler.removeMessages(HIDE_ACTIONS_COUNTDOWN);
		animationsHandler.sendEmptyMessageDelayed(HIDE_ACTIONS_COUNTDOWN, ACTIONS_DURATION);
	}
	
	private void switchToCamera(int cameraIndex)
	{
		// Wraps around the list: with three cameras, previous from index 0 gives -1 and becomes 2,
		// next from index 2 gives 3 and becomes 0.
		if (cameraIndex == -1) {
			cameraIndex = cameras.size()-1;
		} else if (cameraIndex == cameras.size()) {
			cameraIndex = 0;
		}
		
		// With a single camera the wrapped index equals the current one and nothing is launched.
		if(cameraIndex != viewedCameraIndex) {
			DeviceCamera camera = cameras.get(cameraIndex);
			// The new instance takes over; this one finishes in onPause.
			Intent intent = new Intent(this, FullscreenCameraActivity.class);
			intent.putExtra(EXTRA_URI, camera.getFullscreenStreamUri().toString());
			startActivity(intent);
		}
	}
	
	/**
	 * Returns the index of the first camera whose full-screen URI string equals uri, or -1 if none
	 * does.
	 */
	private int findViewedCamera(String uri) {
		int result = -1;
		for (DeviceCamera camera : cameras) {
			if (camera.getFullscreenStreamUri().toString().equals(uri)) {
				result = cameras.indexOf(camera);
				break;
			}
		}
		return result;
	}

	/**
	 * Flips between listening and muted; isListening still holds the old state until the flip at
	 * the end.
	 */
	private void toggleMute(boolean refresh)
	{
		AladdinApplication application = (AladdinApplication) getApplication();
		MediaDevice media = application.getMediaDevice();
		
		if (media != null) {
			// Stopping listening: resume the music only if this activity paused it and it is still
			// paused.
			if (isListening && wasMusicPaused && media.getStatus() == DeviceStatus.PAUSE) {
				media.activate();
			}
			else if (!isListening && media.getStatus() == DeviceStatus.PLAY) {
				media.activate();
				wasMusicPaused = true;
			}
		}

		if (isListening) {
			HomeMonitorController.getInstance().mute(hmId);
		}
		else {
			HomeMonitorController.getInstance().unmute(hmId);
		}

		isListening = !isListening;
		// refreshCamera and togglePrivacy call this with false; refreshing from inside
		// refreshCamera would re-enter it.
		if (refresh) {
			refreshCamera(cameras.get(viewedCameraIndex));
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		
		// Tapping the video or the privacy layer behaves like the OK key.
		if (id == R.id.camera_texture_view || id == R.id.camera_privacy) {
			handleOk();
		}
		else if (actionsVisible && !isAnimating) {
			// Any accepted action restarts the 10 s hide countdown.
			refreshActions();

			switch (id)
			{
				case R.id.action_record:
					toggleRecord();
					break;
				case R.id.action_snapshot:
					takeSnapshot();
					break;
				case R.id.action_listen:
					toggleMute(true);
					break;
				case R.id.action_siren:
					toggleSirenState();
					break;
				case R.id.action_next:
					switchToCamera(viewedCameraIndex +1);
					break;
				case R.id.action_previous:
					switchToCamera(viewedCameraIndex -1);
					break;
				case R.id.action_privacy:
					togglePrivacy();
					break;
				case R.id.action_grid:
					// Records false as the full-screen default in Prefs, then hands the current
					// camera's URI and ID to the grid screen.
					Prefs prefs = new Prefs(this);
					prefs.saveFullscreenDefault(false);
					
					Intent intent = new Intent(this, CameraGridActivity.class);
					intent.putExtra(EXTRA_URI, cameras.get(viewedCameraIndex).getFullscreenStreamUri().toString());
					intent.putExtra("selected_camera_id", cameras.get(viewedCameraIndex).getID());
					startActivity(intent);
					finish();
					break;
				default:
					break;
			}
		}
	}
	
	private void toggleSirenState()
	{
		DeviceCamera camera = cameras.get(viewedCameraIndex);
		camera.toggleSiren();
		refreshCamera(cameras.get(viewedCameraIndex));
	}

	private void toggleRecord()
	{
		DeviceCamera camera = cameras.get(viewedCameraIndex);
		camera.toggleRecord();
		refreshCamera(cameras.get(viewedCameraIndex));
	}
	
	private void togglePrivacy()
	{
		DeviceCamera camera = cameras.get(viewedCameraIndex);
		camera.togglePrivacy();
		
		// Turning privacy on while listening mutes the audio first; the refresh below then draws
		// the muted state.
		if (camera.isPrivacyOn() && isListening) {
			toggleMute(false);
		}
		
		refreshCamera(cameras.get(viewedCameraIndex));
	}

	private void takeSnapshot()
	{
		final DeviceCamera camera = cameras.get(viewedCameraIndex);
		final View cameraFlash = findViewById(R.id.camera_flash);
		// Fades in for 225 ms, then plays once in reverse, so the white flash lasts 450 ms in
		// total.
		Animation fadeAnimation = new AlphaAnimation(0, 1);
		fadeAnimation.setDuration(225);
		fadeAnimation.setInterpolator(new AccelerateInterpolator());
		fadeAnimation.setRepeatCount(1);
		fadeAnimation.setRepeatMode(Animation.REVERSE);
		fadeAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				cameraFlash.setAlpha(1);

				// A focused button has its icon swapped directly; an unfocused one is marked
				// through its selected state instead.
				if (snapshotView.isFocused()) {
					snapshotView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camera_action_snapshot_off, 0, 0);
				}
				else {
					snapshotView.setSelected(true);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				cameraFlash.setAlpha(0);
				if (snapshotView.isFocused()) {
					snapshotView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camera_action_snapshot, 0, 0);
				}
				else {
					snapshotView.setSelected(false);
				}
			}
		});

		// Clearing first restarts a flash that is still running from a previous snapshot.
		cameraFlash.clearAnimation();
		cameraFlash.startAnimation(fadeAnimation);
		camera.takeSnapshot();
	}

	private void refreshCamera(DeviceCamera camera)
	{
		// The camera now streams from another address, so a new instance is started on it.
		if(!lastFullscreenAddress.equals(camera.getFullscreenStreamUri())) {
			Intent intent = new Intent(this, FullscreenCameraActivity.class);
			intent.putExtra(EXTRA_URI, camera.getFullscreenStreamUri().toString());
			startActivity(intent);
		}
		else {
			boolean privacy = camera.isPrivacyOn();
			
			// Relaunching with the original intent gives a fresh video session when the camera
			// comes back online or privacy is turned off; going offline or into privacy is handled
			// in place by hiding the video.
			if ((lastOnlineState != camera.isOnline() && !lastOnlineState)
					|| (lastPrivacyState != privacy && lastPrivacyState))
			{
				startActivity(getIntent());
			}
			else {
				lastOnlineState = camera.isOnline();
				lastPrivacyState = privacy;
				nameView.setText(camera.getName());
		
				// Offline takes precedence over privacy; exactly one of the three layers is left
				// visible.
				if (!camera.isOnline()) {
					offlineView.setVisibility(View.VISIBLE);
					privacyLayoutView.setVisibility(View.INVISIBLE);
					textureView.setVisibility(View.INVISIBLE);
				}
				else if (privacy) {
					privacyLayoutView.setVisibility(View.VISIBLE);
					offlineView.setVisibility(View.INVISIBLE);
					textureView.setVisibility(View.INVISIBLE);
				}
				else {
					privacyLayoutView.setVisibility(View.INVISIBLE);
					offlineView.setVisibility(View.INVISIBLE);
					textureView.setVisibility(View.VISIBLE);
				}
		
				// With no audible video, listening is switched off without a nested refresh.
				if ((!camera.isOnline() || privacy) && isListening) {
					toggleMute(false);
				}
		
				listenView.setActivated(isListening);
				recordView.setActivated(camera.isRecording());
				sirenView.setActivated(camera.isSirenOn());
				privacyView.setActivated(privacy);
		
				// The recording indicator shows only while the video itself is visible.
				if (camera.isOnline() && !privacy && camera.isRecording()) {
					recordIndicator.show();
				}
				else {
					recordIndicator.hide();
				}
		
				// Privacy removes listen, record, snapshot and siren from the actions bar.
				setActionsVisibility(privacy);
			}
		}
	}

	@Override
	public void onEvent(int event, Bundle bundle, boolean broadcastedEvent)
	{
		super.onEvent(event, bundle, broadcastedEvent);

		// Only event 101 is handled, and only when its EXTRA_BUNDLED_ID matches the viewed camera;
		// events for other cameras are ignored.
		if (event == 101) {
			String id = bundle.getString("EXTRA_BUNDLED_ID");
			DeviceCamera camera = cameras.get(viewedCameraIndex);
			if (id.equals(camera.getID())) {
				refreshCamera(camera);
			}
		}
	}
	
	private void setActionsVisibility (boolean visibilityState) {
		// True hides the four media actions; false shows them.
		int state = visibilityState ? View.GONE : View.VISIBLE;
		
		listenView.setVisibility(state);
		recordView.setVisibility(state);
		snapshotView.setVisibility(state);
		sirenView.setVisibility(state);
		
		AladdinApplication application = (AladdinApplication) getApplication();
		// Grid, next and previous make sense only with more than one camera.
		state = application.getCameras().size() > 1 ? View.VISIBLE : View.GONE;
		gridView.setVisibility(state);
		nextView.setVisibility(state);
		previousView.setVisibility(state);
	}

	/**
	 * Holds the activity weakly, so a pending hide message does not keep it alive; once it is
	 * collected the message is dropped.
	 */
	private static class AnimationsHandler extends Handler
	{
		private final WeakReference<FullscreenCameraActivity> reference;

		public AnimationsHandler(FullscreenCameraActivity activity)
		{
			super();
			reference = new WeakReference<FullscreenCameraActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			FullscreenCameraActivity activity = reference.get();

			if(activity != null) {
				switch(msg.what)
				{
					case HIDE_ACTIONS_COUNTDOWN:
						activity.hideActionsWithAnimation();

						break;
					default:
						break;
				}
			}
		}
	}

	private static class ActionsFadeInListener implements Animator.AnimatorListener
	{
		final WeakReference<FullscreenCameraActivity> reference;
		
		public ActionsFadeInListener(FullscreenCameraActivity activity) {
			reference = new WeakReference<FullscreenCameraActivity>(activity);
		}

		@Override
		public void onAnimationStart(Animator animation)
		{
		}

		@Override
		public void onAnimationEnd(Animator animation)
		{
			FullscreenCameraActivity activity = reference.get();

			if (activity != null) {
				// The overlay counts as visible only once the fade-in has finished, which enables
				// the action clicks.
				activity.actionsVisible = true;
				activity.isAnimating = false;
				activity.actionsBar.setVisibility(View.VISIBLE);
				activity.actionsBar.clearAnimation();
				activity.nameBar.clearAnimation();
				
				// The first time the overlay shows, focus goes to the listen button; after that,
				// to the button focused when it last hid.
				if(activity.lastFocusedView == null) {
					activity.listenView.requestFocus();
				} else {
					activity.lastFocusedView.requestFocus();
				}
				
				// The hide countdown starts only after the fade-in ends. The bar therefore stays
				// fully visible for 10 s before fading out; a countdown that a key-down set meanwhile
				// is replaced.
				activity.refreshActions();
			}
		}

		@Override
		public void onAnimationCancel(Animator animation)
		{
		}

		@Override
		public void onAnimationRepeat(Animator animation)
		{
		}
	}

	private static class ActionsFadeOutListener implements Animator.AnimatorListener
	{
		final WeakReference<FullscreenCameraActivity> reference;
		
		public ActionsFadeOutListener(FullscreenCameraActivity activity) {
			reference = new WeakReference<FullscreenCameraActivity>(activity);
		}

		@Override
		public void onAnimationStart(Animator animation)
		{
		}

		@Override
		public void onAnimationEnd(Animator animation)
		{
			FullscreenCameraActivity activity = reference.get();

			if (activity != null) {
				// Focus is read before the bar becomes invisible, so the next fade-in can restore
				// it.
				activity.lastFocusedView = activity.actionsBar.findFocus();
				// INVISIBLE keeps the bar's layout space, while the name bar is set to GONE at the
				// same point.
				activity.actionsBar.setVisibility(View.INVISIBLE);
				activity.isAnimating = false;
			}
		}

		@Override
		public void onAnimationCancel(Animator animation)
		{
		}

		@Override
		public void onAnimationRepeat(Animator animation)
		{
		}
	}
	
	private static class NameFadeInListener implements Animator.AnimatorListener
	{
		final WeakReference<FullscreenCameraActivity> reference;
		
		public NameFadeInListener(FullscreenCameraActivity activity) {
			reference = new WeakReference<FullscreenCameraActivity>(activity);
		}

		@Override
		public void onAnimationStart(Animator animation)
		{
		}

		@Override
		public void onAnimationEnd(Animator animation)
		{
			FullscreenCameraActivity activity = reference.get();

			if (activity != null) {
				// The name fade ends together with the actions fade, since both use the same
				// duration; either callback clears isAnimating.
				activity.isAnimating = false;
				activity.nameBar.setVisibility(View.VISIBLE);
				activity.actionsBar.clearAnimation();
				activity.nameBar.clearAnimation();
			}
		}

		@Override
		public void onAnimationCancel(Animator animation)
		{
		}

		@Override
		public void onAnimationRepeat(Animator animation)
		{
		}
	}

	private static class NameFadeOutListener implements Animator.AnimatorListener
	{
		final WeakReference<FullscreenCameraActivity> reference;
		
		public NameFadeOutListener(FullscreenCameraActivity activity) {
			reference = new WeakReference<FullscreenCameraActivity>(activity);
		}

		@Override
		public void onAnimationStart(Animator animation)
		{
		}

		@Override
		public void onAnimationEnd(Animator animation)
		{
			FullscreenCameraActivity activity = reference.get();

			if (activity != null) {
				// The name bar is removed from layout; showActionsWithAnimation makes it visible
				// again before the next fade-in.
				activity.nameBar.setVisibility(View.GONE);
				activity.isAnimating = false;
			}
		}

		@Override
		public void onAnimationCancel(Animator animation)
		{
		}

		@Override
		public void onAnimationRepeat(Animator animation)
		{
		}
	}

	/**
	 * Replaces the session id that mute, unmute and stopVideo use for this screen.
	 */
	@Override
	public void setHMId(int hmId)
	{
		this.hmId = hmId;
	}
	
	@Override
	public int getHMId()
	{
		return hmId;
	}
}
