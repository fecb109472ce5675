/*
 * onViewCreated wires the controls and calls authorize, which either closes the screen or fills
 * the form from a StreamerSettings built from the response. Start stores the trimmed title and
 * asks for a streaming key. Once the key is applied, a screen capture request goes out through
 * ActivityResultHelper. Its answer comes back on the bus to onActivityResult, which starts
 * PublishService and the tick. Pause, audio and stop act on the running service. stopBroadcast and
 * endStream end the broadcast locally and on the server, and onDestroyView runs them when the
 * screen goes away. settings stays null until authorization succeeds, and the form controls that
 * read it are disabled until then.
 */
package com.naver.plug.cafe.ui.streaming.streamer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.api.streaming.AuthorizeResponse;
import com.naver.plug.cafe.api.streaming.StreamingApi;
import com.naver.plug.cafe.api.streaming.StreamingKeyResponse;
import com.naver.plug.cafe.ui.AlertDialogFragmentView;
import com.naver.plug.cafe.ui.parent.PlugFragmentView;
import com.naver.plug.cafe.ui.parent.plugfragment.activityresult.ActivityResultHelper;
import com.naver.plug.cafe.ui.streaming.publish.PublishService;
import com.naver.plug.cafe.ui.streaming.publish.publisher.PublisherConfigure;
import com.naver.plug.cafe.util.SafeClickListener;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.Response;
import com.naver.plug.core.api.request.RequestListener;
import com.squareup.otto.Subscribe;

/**
 * Sets up and runs a screen broadcast: authorize, pick title, resolution and audio, then get a
 * streaming key, ask for screen capture and start PublishService. The elapsed time ticks every
 * second and the broadcast stops at the cafe's time limit.
 */
public class StreamerFragmentView extends PlugFragmentView {
	public static final String TAG = "streamer";
	/**
	 * Picks this screen's answer out of all the results posted on the bus.
	 */
	static final int REQUEST_SCREEN_CAPTURE = 7301;
	static final long TICK_MILLIS = 1000;

	/**
	 * Null until authorize succeeds.
	 */
	private StreamerSettings settings;
	private EditText titleInput;
	private TextView resolutionButton;
	private CheckBox audioCheck;
	private View startButton;
	private View runningLayout;
	private TextView elapsedView;
	private TextView pauseButton;
	private boolean paused;
	/**
	 * Uptime of the last tick, so each tick adds the real gap.
	 */
	private long lastTick;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A single instance, so removeCallbacks(tick) cancels whichever tick is pending.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			onTick();
		}
	};

	public StreamerFragmentView(Context context) {
		super(context);
	}

	public static StreamerFragmentView newInstance(Context context) {
		StreamerFragmentView fragment = new StreamerFragmentView(context);
		fragment.setArguments(new Bundle());
		return fragment;
	}

	@Override
	@SuppressLint("InflateParams")
	public View createView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_streamer, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		titleInput = (EditText) view.findViewById(R.id.streamer_title);
		resolutionButton = (TextView) view.findViewById(R.id.streamer_resolution);
		audioCheck = (CheckBox) view.findViewById(R.id.streamer_audio);
		startButton = view.findViewById(R.id.streamer_start);
		runningLayout = view.findViewById(R.id.streamer_running_layout);
		elapsedView = (TextView) view.findViewById(R.id.streamer_elapsed);
		pauseButton = (TextView) view.findViewById(R.id.streamer_pause);

		view.findViewById(R.id.back).setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				close();
			}
		});
		resolutionButton.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				StreamerSettings.VideoResolution[] resolutions = StreamerSettings.VideoResolution.values();
				// Cycles through the values and wraps around: with three resolutions, index 2 goes
				// back to 0.
				settings.resolution = resolutions[(settings.resolution.ordinal() + 1) % resolutions.length];
				resolutionButton.setText(settings.resolution.displayName);
			}
		});
		audioCheck.setOnCheckedChangeListener((button, checked) -> {
			settings.audioEnabled = checked;
			// During a broadcast the checkbox mutes or unmutes the live stream; before one, it
			// only records the choice.
			if (settings.getRunning()) {
				PublishService.setAudioMute(getContext(), !checked);
			}
		});
		startButton.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				requestStreamingKey();
			}
		});
		pauseButton.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				togglePause();
			}
		});
		view.findViewById(R.id.streamer_stop).setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				stopBroadcast(true);
			}
		});

		// Disabled until authorize fills settings. Audio is enabled separately, since
		// setFormEnabled leaves it alone and it stays usable during a broadcast.
		setFormEnabled(false);
		audioCheck.setEnabled(false);
		authorize();
	}

	private void authorize() {
		StreamingApi.requestAuthorize().showProgress(true).execute(getContext(), new RequestListener<AuthorizeResponse>() {
			@Override
			public void onSuccess(@NonNull AuthorizeResponse response) {
				if (!response.authority) {
					AlertDialogFragmentView.newOneButtonBuilder(getContext(), getString(R.string.streamer_no_authority))
							.setListener(new AlertDialogFragmentView.AlertDialogListener() {
								@Override
								public void onFinished(DialogInterface dialog) {
									close();
								}
							}).show();
				} else if (!response.agree) {
					// Broadcasting starts once the terms are agreed to on their page.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.agreementUrl));
					// Starting an Activity from a context that is not an Activity needs
					// FLAG_ACTIVITY_NEW_TASK.
					if (!(getContext() instanceof Activity)) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					getContext().startActivity(intent);
					// The screen closes, and authorization runs again the next time it is opened.
					close();
				} else {
					settings = new StreamerSettings(response);
					titleInput.setText(settings.title);
					resolutionButton.setText(settings.resolution.displayName);
					audioCheck.setChecked(settings.audioEnabled);
					audioCheck.setEnabled(true);
					setFormEnabled(true);
				}
			}

			@Override
			public void onFailure(@NonNull PlugError error) {
				// The form stays disabled, so the user can only go back from this screen.
				showError(error);
			}
		});
	}

	private void setFormEnabled(boolean enabled) {
		titleInput.setEnabled(enabled);
		resolutionButton.setEnabled(enabled);
		startButton.setEnabled(enabled);
	}

	private void requestStreamingKey() {
		// The trimmed title is stored before the request, and the form is disabled so start cannot
		// be pressed twice.
		settings.title = titleInput.getText().toString().trim();
		setFormEnabled(false);
		StreamingApi.requestStreamingKey(settings.title).showProgress(true).execute(getContext(), new RequestListener<StreamingKeyResponse>() {
			@Override
			public void onSuccess(@NonNull StreamingKeyResponse response) {
				settings.applyStreamingKey(response);
				MediaProjectionManager manager = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
				// The answer from the capture consent screen comes back through the bus to
				// onActivityResult.
				ActivityResultHelper.startActivityForResult(getContext(), manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
			}

			@Override
			public void onFailure(@NonNull PlugError error) {
				// Re-enabled so the user can try again.
				setFormEnabled(true);
				showError(error);
			}
		});
	}

	@Subscribe
	public void onActivityResult(ActivityResultHelper.Result result) {
		// Skips other requests' results, results that arrive before authorization, and a capture
		// answer that arrives while a broadcast already runs.
		if (result.requestCode != REQUEST_SCREEN_CAPTURE || settings == null || settings.getRunning()) {
			return;
		}
		if (result.resultCode != Activity.RESULT_OK || result.data == null) {
			Toast.makeText(getContext(), R.string.streamer_capture_denied, Toast.LENGTH_SHORT).show();
			// The key opened a stream on the server; nothing will be published to it.
			endStream(false);
			setFormEnabled(true);
			return;
		}
		int screenDensity = getResources().getDisplayMetrics().densityDpi;
		PublishService.start(getContext(), new PublisherConfigure(settings), screenDensity, result.resultCode, result.data);
		if (!settings.audioEnabled) {
			// Mute is sent right after start when audio was switched off.
			PublishService.setAudioMute(getContext(), true);
		}
		settings.setRunning(true);
		paused = false;
		pauseButton.setText(R.string.streamer_pause);
		startButton.setVisibility(View.GONE);
		runningLayout.setVisibility(View.VISIBLE);
		elapsedView.setText(settings.formatElapsed());
		lastTick = SystemClock.uptimeMillis();
		// The first tick comes a second later, and elapsed time grows from the value shown here.
		handler.postDelayed(tick, TICK_MILLIS);
	}

	private void onTick() {
		long now = SystemClock.uptimeMillis();
		// Adds the real interval: a tick that runs 1030 ms after the last adds 1030, so late ticks
		// lose no time.
		settings.addElapsed(now - lastTick);
		lastTick = now;
		elapsedView.setText(settings.formatElapsed());
		// At the cafe's limit the broadcast stops and the screen closes; otherwise the next tick
		// is queued.
		if (settings.isPublishTimeUp()) {
			Toast.makeText(getContext(), R.string.streamer_time_up, Toast.LENGTH_LONG).show();
			stopBroadcast(true);
		} else {
			handler.postDelayed(tick, TICK_MILLIS);
		}
	}

	private void togglePause() {
		// A local flag, so each press sends the service the opposite of the previous press; it
		// resets to false at each broadcast start.
		paused = !paused;
		if (paused) {
			PublishService.pause(getContext());
		} else {
			PublishService.resume(getContext());
		}
		pauseButton.setText(paused ? R.string.streamer_resume : R.string.streamer_pause);
	}

	/**
	 * Ends the broadcast; the screen closes unless it is already going away.
	 */
	private void stopBroadcast(boolean closeScreen) {
		// Does nothing unless a broadcast is running, so stop, time-up and onDestroyView can all
		// call it.
		if (!settings.getRunning()) {
			return;
		}
		// The tick is cancelled first so none runs after stopping.
		handler.removeCallbacks(tick);
		PublishService.stop(getContext());
		settings.setRunning(false);
		// Tells the server the stream ended, with a toast once the server confirms.
		endStream(true);
		if (closeScreen) {
			close();
		}
	}

	private void endStream(final boolean announce) {
		// The context is taken now so the toast can still show after the screen has closed.
		final Context context = getContext();
		// Only success is handled here; a failed end request shows nothing.
		StreamingApi.requestEnd(settings.streamingId).execute(context, new RequestListener<Response>() {
			@Override
			public void onSuccess(@NonNull Response response) {
				if (announce) {
					Toast.makeText(context, R.string.streamer_stopped, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		if (settings != null) {
			// Ends a running broadcast when the screen is removed, without calling close again,
			// since the screen is already going away.
			stopBroadcast(false);
		}
		super.onDestroyView();
	}
}
