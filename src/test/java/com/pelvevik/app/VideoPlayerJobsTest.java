package com.pelvevik.app;

import static com.pelvevik.autorun.tiezi.ForumJobsTest.forum;
import static com.pelvevik.autorun.tiezi.ForumJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;
import app.message.NoticeManager;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.host.Accounts;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.lgplayer.LGMediaCodec;
import com.pelvevik.media.player.vr.LGVRPlayer;
import com.pelvevik.media.player.vr.VRArg;
import com.pelvevik.media.widget.VideoView;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Forum videos: the player (token, history, gestures) and the play queue with its watch reports;
 * the VR player and the hardware decoder, whose native renderer and frame notice are absent here.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h800dp")
public class VideoPlayerJobsTest {

    @Before
    public void everyVideoPlays() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /** Opens the video post of label 攻略 with this title and taps play. */
    static void play(Phone phone, String title) throws Exception {
        phone.tap("攻略");
        phone.settle(1500);
        phone.tap(title);
        phone.settle(1500);
        phone.tap("playView");
        phone.settle(1500);
    }

    /** A signed forum request with the given user token, as the app sends them. */
    static JSONObject call(String url, String token, String... kv) throws Exception {
        Map<String, String> q = new HashMap<>();
        q.put("token", token);
        q.put("_ts", String.valueOf(System.currentTimeMillis()));
        for (int i = 0; i < kv.length; i += 2) {
            q.put(kv[i], kv[i + 1]);
        }
        return new JSONObject(NetUtil.decodeResponse(NetUtil.httpGet(url + NetUtil.buildQuery(q, null)
                + "&_sign=" + NetUtil.signParams(q, ConstValue2.signKey, "#"))));
    }

    /** The back key asks before leaving the player. */
    static void quit(Phone phone) throws Exception {
        phone.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        phone.tap("退出播放");
        phone.settle(500);
    }

    static void drag(View v, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /** The app's process ends with the test: its notice polling stops as when the service stops. */
    @After
    public void processEnds() {
        NoticeManager.getInstance().destroy();
    }

    @Test
    public void videoPlaysWithItsTokenTakesGesturesAndResumesWhereItStopped() throws Exception {
        Accounts.loggedIn();
        Phone phone = forum();
        play(phone, "新手攻略视频");
        assertEquals(VideoPlayerActivity.class, phone.top().getClass());
        assertEquals("新手攻略视频", ((TextView) phone.top().findViewById(R.id.video_name)).getText().toString());
        phone.settle(3000);
        VideoView video = (VideoView) phone.find("video_view");
        assertTrue(video.isPlaying());

        AudioManager audio = (AudioManager) phone.top().getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        View touch = phone.find("touchLay");
        drag(touch, touch.getWidth() - 10, touch.getHeight() - 10, 10);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        float brightness = phone.top().getWindow().getAttributes().screenBrightness;
        drag(touch, 10, touch.getHeight() - 10, 10);
        assertTrue(phone.top().getWindow().getAttributes().screenBrightness > brightness);

        int watched = video.getCurrentPosition();
        assertTrue(watched > 2000);
        quit(phone);
        assertEquals("TieZiDetailActivity", phone.top().getClass().getSimpleName());
        phone.tap("playView");
        phone.settle(1500);
        assertTrue(((VideoView) phone.find("video_view")).getCurrentPosition() >= watched);
        quit(phone);
    }

    @Test
    public void busyVideoQueuesUntilTheWatcherLeaves() throws Exception {
        Accounts.loggedIn();
        String watcher = ApiConfig.getCurrentTermToken();
        assertEquals("200", call(ConstValue2.accessTokenUrl, watcher, "mid", "M3", "act", "play").getString("code"));
        Accounts.loggedIn();
        Phone phone = forum();
        play(phone, "云手机直播回放");
        assertEquals("当前排队人数 1 ", text(phone, "queue_tips2"));

        call(ConstValue2.watchAliveUrl, watcher, "mid", "M3", "act", "offline");
        phone.settle(6000);
        assertEquals(VideoPlayerActivity.class, phone.top().getClass());
        assertEquals("3047", call(ConstValue2.accessTokenUrl, watcher, "mid", "M3", "act", "play").getString("code"));
        quit(phone);
        phone.settle(1000);
        assertEquals("200", call(ConstValue2.accessTokenUrl, watcher, "mid", "M3", "act", "play").getString("code"));
        call(ConstValue2.watchAliveUrl, watcher, "mid", "M3", "act", "offline");
    }

    @Test
    public void panoramaPlayerHoldsTheScreenOnWhileItRuns() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LGVRPlayer vr = new LGVRPlayer(activity);
        activity.setContentView(vr);
        VRArg arg = new VRArg();
        arg._url = "http://content.example/video/M2.mp4";
        vr.start(arg);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        vr.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        vr.resume();
        vr.stop();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void hardwareDecoderStartsOnASurfaceAndStops() {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        LGMediaCodec codec = new LGMediaCodec(RuntimeEnvironment.getApplication());
        Surface surface = new Surface(new SurfaceTexture(0));
        assertEquals(-1, codec.start(surface));
        assertEquals(0, codec.init("video/avc", 1280, 720));
        assertEquals(0, codec.start(surface));
        assertEquals(0, codec.setSurface(surface));
        assertEquals(0, codec.stop());
    }
}
