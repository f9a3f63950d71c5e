/*
 * Robolectric tests that drive MainActivity through its lifecycle with an ActivityController and
 * check its button layout, the microphone permission flow, the menu pages loaded into its WebView,
 * the volume and screen flags it sets on resume and undoes on pause, and the record and play path.
 * Recording is fed by a ShadowAudioRecord source that always returns a known byte pattern, and
 * playback is captured through a ShadowAudioTrack listener. The controller field is shared with
 * tearDown, which pauses the activity after each test, and a test that has already paused sets it
 * to null. The record helper needs a launched activity and must run before any playback check.
 */
package jp.eldeza.apli.anoctavehigher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by launch or directly by a test; tearDown pauses whatever it still holds at the end of
     * each test.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // 描画スレッドを止める
        if (controller != null) {
            controller.pause();
        }
    }

    // 最大10秒待つ
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for at most 1000 rounds, about 10 seconds; on timeout it simply
        // returns, so the caller's next assertion is what fails.
        for (int ix = 0; ix < 1000 && !done.getAsBoolean(); ix++) {
            Thread.sleep(10);
        }
    }

    /**
     * Granting RECORD_AUDIO before building means the permission check during setup already sees
     * it, while with false the activity has to request it; setup runs create, start and resume, so
     * the returned activity is resumed.
     */
    private MainActivity launch(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        controller = Robolectric.buildActivity(MainActivity.class);
        return controller.setup().get();
    }

    private ViewGroup layout(MainActivity activity) {
        // The content frame's first child is the activity's own layout, and the tests rely on
        // children 0 to 2 being the three buttons and child 3 the MainView.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private Button button(MainActivity activity, int index) {
        return (Button) layout(activity).getChildAt(index);
    }

    // 上位バイトが -128 から順に増え、下位バイトが 7 の 16bit リトルエンディアンの音
    private static byte[] pattern(int size) {
        byte[] data = new byte[size];
        for (int ix = 0; ix < size; ix++) {
            // Even bytes are the low byte 7 and odd bytes the high byte ix/2 - 128 wrapped to a
            // byte, so byte 1 is -128, byte 3 is -127, and byte 513 gives 128, which wraps to
            // -128.
            data[ix] = (byte) (ix % 2 == 0 ? 7 : ix / 2 - 128);
        }
        return data;
    }

    // 録音ボタンで3バッファ録音して停止ボタンを押す (3回目の読み込み中に停止する)
    private byte[] record(MainActivity activity) throws InterruptedException {
        AtomicInteger reads = new AtomicInteger();
        // Every read fills the requested range with pattern bytes and reports the full size, so
        // each buffer the activity reads has the same content.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                System.arraycopy(pattern(size), 0, audioData, offset, size);
                // The third read blocks for 300 ms so the stop click below lands while that read
                // is in progress, and the expected data shows that this third buffer is still
                // kept.
                if (reads.incrementAndGet() == 3) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                    }
                }
                return size;
            }
        });
        button(activity, 0).performClick();
        // Waiting until three reads have started means two buffers are complete before stop is
        // clicked; if await times out, the click still happens and the file checks fail.
        await(() -> reads.get() >= 3);
        button(activity, 1).performClick();
        // The expected data assumes the activity reads 4000 bytes, or 2000 samples, per buffer and
        // stores one byte per sample, the absolute value of its high byte, so three buffers give
        // 6000 bytes.
        byte[] buffer = pattern(4000);
        byte[] expected = new byte[6000];
        for (int ix = 0; ix < expected.length; ix++) {
            // Sample 0 has high byte -128, Math.abs gives 128, and the cast turns it back into
            // byte -128, while sample 1 gives 127; the index wraps every 2000 samples because
            // every buffer carries the same pattern.
            expected[ix] = (byte) Math.abs(buffer[(ix % 2000) * 2 + 1]);
        }
        return expected;
    }

    @Test
    public void launchShowsLabelledButtonsAboveViewThatTakesTaps() {
        MainActivity activity = launch(true);
        ViewGroup ll = layout(activity);
        assertEquals("録音", button(activity, 0).getText().toString());
        assertEquals("停止", button(activity, 1).getText().toString());
        assertEquals("再生", button(activity, 2).getText().toString());
        assertTrue(ll.getChildAt(3) instanceof MainView);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The tap at x 300, y 10 makes dispatchTouchEvent return true only if the MainView
        // consumes ACTION_DOWN.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0);
        assertTrue(ll.getChildAt(3).dispatchTouchEvent(tap));
    }

    @Test
    public void asksForMicrophoneAndFinishesWhenDenied() {
        MainActivity activity = launch(false);
        // The activity asks for RECORD_AUDIO alone with request code 1000, and the result
        // callbacks below reuse that code.
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(1000, new String[] { Manifest.permission.RECORD_AUDIO },
                new int[] { PackageManager.PERMISSION_DENIED });
        // A denied result must leave the activity finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantRebuildsScreenWithoutKillingProcessMeanwhile() {
        MainActivity activity = launch(false);
        // 許可ダイアログで一時停止する
        controller.pause();
        // With permission granted, a pause kills the process, as the volume test shows; here the
        // pause comes before any grant and must leave the process alive.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // The grant is applied to the application before the callback so that any permission check
        // the activity makes while rebuilding sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(1000, new String[] { Manifest.permission.RECORD_AUDIO },
                new int[] { PackageManager.PERMISSION_GRANTED });
        controller.resume();
        // Idling the main looper runs work posted by the callback or by resume, after which the
        // rebuilt screen must show the record button.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("録音", button(controller.get(), 0).getText().toString());
    }

    @Test
    public void privacyMenuLoadsPolicyPage() {
        MainActivity activity = launch(true);
        // Menu item id 1 must load the privacy policy page into the WebView with id webview.
        shadowOf(activity).clickMenuItem(1);
        WebView wv = activity.findViewById(R.id.webview);
        assertEquals("https://app.example/privacy_policy.html", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void homeMenuLoadsHomePageWithJavaScript() {
        MainActivity activity = launch(true);
        // Item id 2 loads the home page, and JavaScript must be enabled on that same WebView.
        shadowOf(activity).clickMenuItem(2);
        WebView wv = activity.findViewById(R.id.webview);
        assertEquals("https://app.example/home/", shadowOf(wv).getLastLoadedUrl());
        assertTrue(wv.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void resumeRaisesVolumeAndPauseRestoresIt() {
        // Built by hand instead of through launch so the music volume can be set to 3 before setup
        // runs onResume.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class);
        AudioManager am = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        MainActivity activity = controller.setup().get();
        // On resume the music stream goes to 10 and the keep-screen-on flag is set.
        assertEquals(10, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        controller.pause();
        // Pause must restore the volume of 3 seen before resume, clear the keep-screen-on flag,
        // kill the process and leave no MainThread running.
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        flags = activity.getWindow().getAttributes().flags;
        assertFalse((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof MainThread));
        // The activity is already paused, so tearDown must not pause it a second time.
        controller = null;
    }

    @Test
    public void recordAndStopWriteRawAndWav() throws Exception {
        MainActivity activity = launch(true);
        byte[] expected = record(activity);
        File dir = activity.getExternalFilesDir(null);
        // Stop writes both files to the app's external files directory, and rec.raw must hold
        // exactly the expected 6000 bytes.
        byte[] raw = Files.readAllBytes(new File(dir, "rec.raw").toPath());
        assertArrayEquals(expected, raw);

        byte[] wav = Files.readAllBytes(new File(dir, "rec.wav").toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The RIFF size is the file length minus 8: 44 header bytes plus 6000 data bytes, minus 8,
        // gives 6036.
        assertEquals(6036, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        // The fmt chunk declares 16 bytes of format data, PCM format code 1, and one channel at
        // 8000 Hz.
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(8000, header.getInt(24));
        // A byte rate of 16000 is 8000 samples times one channel times 2 bytes; block align is 2
        // and bits per sample is 16.
        assertEquals(16000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        // The data chunk size equals the raw length, and the body after the 44-byte header matches
        // rec.raw byte for byte.
        assertEquals(6000, header.getInt(40));
        assertArrayEquals(raw, Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void playSendsWholeChunksAndEndsByItself() throws Exception {
        MainActivity activity = launch(true);
        byte[] raw = record(activity);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        AtomicReference<Thread> player = new AtomicReference<>();
        AtomicReference<AudioTrack> speaker = new AtomicReference<>();
        // The listener sees every write to an AudioTrack and keeps the bytes, the track and the
        // writing thread so the test can join that thread later.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played.write(data, 0, data.length);
            speaker.set(track);
            player.set(Thread.currentThread());
        });
        button(activity, 2).performClick();
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Pressing play must raise the music stream to its maximum at once, before any audio is
        // written.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The player thread is known only after its first write; joining it for up to 10 seconds
        // and finding it dead shows that playback ends without a stop click.
        await(() -> player.get() != null);
        player.get().join(10000);
        // Arrays.copyOf in the next check pads the 6000 recorded bytes with 2000 zeros, so the
        // player must write only whole 4000-byte chunks.
        assertFalse(player.get().isAlive());
        // 6000 バイトの録音は 4000 バイトのチャンク2つ (端数は無音で埋める)
        assertArrayEquals(Arrays.copyOf(raw, 8000), played.toByteArray());
        // The track that received the data must be left in the stopped state.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, speaker.get().getPlayState());
        // Stop is pressed after playback has already ended, and nothing about this click is
        // checked.
        button(activity, 1).performClick();
    }
}
