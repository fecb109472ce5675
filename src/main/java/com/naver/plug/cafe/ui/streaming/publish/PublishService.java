/*
 * Captures the screen and publishes it over RTMP from a started, not bound, service. The static
 * helpers send intents carrying an action and extras, and onStartCommand routes each one through
 * handleIntent to start, stop, pause, resume or mute the RtmpPublisher. Starting turns the
 * screen-capture permission result into a MediaProjection that the publisher records from, and
 * stopPublisher releases both. A listener registered in onCreate logs RTMP events and stops the
 * service when the publisher reports a stop; onDestroy then releases the capture.
 */
package com.naver.plug.cafe.ui.streaming.publish;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.naver.plug.cafe.ui.streaming.publish.publisher.PublisherConfigure;
import com.naver.plug.cafe.ui.streaming.publish.publisher.RtmpPublisher;
import com.naver.plug.cafe.util.TagLogger;
import com.naver.vapp.broadcast.publisher.RTMPListener;

import java.util.Arrays;

/**
 * MediaProjection and MediaProjectionManager need API level 21.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PublishService extends Service {
    private static final TagLogger LOG = TagLogger.create(PublishService.class.getSimpleName());

    private static final String ACTION_START_PUBLISH = "com.naver.glink.action.ACTION_START_PUBLISH";
    private static final String ACTION_STOP_PUBLISH = "com.naver.glink.action.ACTION_STOP_PUBLISH";
    private static final String ACTION_PAUSE_PUBLISH = "com.naver.glink.action.ACTION_PAUSE_PUBLISH";
    private static final String ACTION_RESUME_PUBLISH = "com.naver.glink.action.ACTION_RESUME_PUBLISH";
    private static final String ACTION_AUDIO_MUTE = "com.naver.glink.action.ACTION_AUDIO_MUTE";
    private static final String EXTRA_PUBLISH_CONFIGURE = "com.naver.glink.extra.PUBLISH_CONFIGURE";
    private static final String EXTRA_SCREEN_DENSITY = "com.naver.glink.extra.SCREEN_DENSITY";
    private static final String EXTRA_RESULT_CODE = "com.naver.glink.extra.RESULT_CODE";
    private static final String EXTRA_RESULT_DATA = "com.naver.glink.extra.RESULT_DATA";
    private static final String EXTRA_AUDIO_MUTE_ON = "com.naver.glink.extra.AUDIO_MUTE_ON";

    private MediaProjection mediaProjection;
    private RtmpPublisher publisher;

    /**
     * resultCode and data are the result of the screen-capture permission request and are passed
     * unchanged to getMediaProjection.
     */
    public static void start(Context context,
                             PublisherConfigure configure,
                             int screenDpi,
                             int resultCode, Intent data) {
        Intent intent = new Intent(context, PublishService.class);
        intent.setAction(ACTION_START_PUBLISH);
        intent.putExtra(EXTRA_PUBLISH_CONFIGURE, configure);
        intent.putExtra(EXTRA_SCREEN_DENSITY, screenDpi);
        intent.putExtra(EXTRA_RESULT_CODE, resultCode);
        intent.putExtra(EXTRA_RESULT_DATA, data);
        // Every helper goes through startService, so later calls reach the running instance's
        // onStartCommand instead of creating a second service.
        context.startService(intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, PublishService.class);
        intent.setAction(ACTION_STOP_PUBLISH);
        context.startService(intent);
    }

    public static void setAudioMute(Context context, boolean on) {
        Intent intent = new Intent(context, PublishService.class);
        intent.setAction(ACTION_AUDIO_MUTE);
        intent.putExtra(EXTRA_AUDIO_MUTE_ON, on);
        context.startService(intent);
    }

    public static void pause(Context context) {
        Intent intent = new Intent(context, PublishService.class);
        intent.setAction(ACTION_PAUSE_PUBLISH);
        context.startService(intent);
    }

    public static void resume(Context context) {
        Intent intent = new Intent(context, PublishService.class);
        intent.setAction(ACTION_RESUME_PUBLISH);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the whole service lifetime and cleared with null in onDestroy.
        RTMPListener.registerListener(rtmpListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // the process is killed; handleIntent still ignores a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        RTMPListener.registerListener(null);
        // A publisher that stopped by itself still holds the capture.
        stopPublisher();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleIntent(Intent intent) {
        // Null intents, empty actions and unknown actions are ignored.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            switch (intent.getAction()) {
                case ACTION_START_PUBLISH:
                    // A missing density or result code arrives as -1.
                    startPublisher(
                            intent.getParcelableExtra(EXTRA_PUBLISH_CONFIGURE),
                            intent.getIntExtra(EXTRA_SCREEN_DENSITY, -1),
                            intent.getIntExtra(EXTRA_RESULT_CODE, -1),
                            intent.getParcelableExtra(EXTRA_RESULT_DATA));
                    break;
                case ACTION_STOP_PUBLISH:
                    stopPublisher();
                    break;
                case ACTION_AUDIO_MUTE:
                    muteAudio(intent.getBooleanExtra(EXTRA_AUDIO_MUTE_ON, false));
                    break;
                case ACTION_PAUSE_PUBLISH:
                    // Pause, resume and mute do nothing when no publisher is running.
                    if (publisher != null) {
                        publisher.pause();
                    }
                    break;
                case ACTION_RESUME_PUBLISH:
                    if (publisher != null) {
                        publisher.resume();
                    }
                    break;
            }
        }
    }

    /**
     * Returns without creating a publisher if either the manager or the projection is null.
     */
    private void startPublisher(PublisherConfigure configure, int screenDensity, int resultCode, Intent data) {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if (manager == null) {
            return ;
        }

        mediaProjection = manager.getMediaProjection(resultCode, data);
        if (mediaProjection == null) {
            return;
        }

        publisher = new RtmpPublisher(getApplicationContext(), configure, mediaProjection, screenDensity);
        publisher.start();
    }

    /**
     * Stops the publisher before releasing the projection it records from, and clears both fields
     * so a repeated call does nothing.
     */
    private void stopPublisher() {
        if (publisher != null) {
            publisher.stop();
            publisher = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    private void muteAudio(boolean on) {
        if (publisher != null) {
            publisher.mute(on);
        }
    }

    private final RTMPListener.RTMPEventListener rtmpListener = new RTMPListener.RTMPEventListener() {
        @Override
        public void onStart() {
            LOG.log("rtmp publisher start.");
        }

        @Override
        public void onStop() {
            LOG.log("rtmp publisher stop.");

            // stopSelf leads to onDestroy, which releases the projection.
            stopSelf();
        }

        @Override
        public void onInfo(int info, int param) {
            // Maps the info code to a name by its index: 0 is CONNECTING and 3 is BUFFER_DURATION;
            // a code outside 0–3 throws IndexOutOfBoundsException.
            String text = Arrays.asList("CONNECTING", "CONNECTED", "RECONNECTING", "BUFFER_DURATION").get(info);
            LOG.log("rtmp publisher info:" + text + " param:" + param);
        }

        @Override
        public void onError(int error) {
            // Error codes 0–2 map to FAILED_CONNECT, FAILED_SEND_PACKET and DISCONNECTED; any
            // other code throws IndexOutOfBoundsException.
            String text = Arrays.asList("FAILED_CONNECT", "FAILED_SEND_PACKET", "DISCONNECTED").get(error);
            LOG.log("rtmp publisher error:" + text);
        }
    };
}
