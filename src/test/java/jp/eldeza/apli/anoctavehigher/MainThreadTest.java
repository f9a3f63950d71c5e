/*
 * Runs a MainThread against a fake SurfaceHolder whose canvas is recorded by ShadowCanvas, then
 * checks the two instruction lines and the first waveform line. The thread is started, polled
 * until it has drawn a line, told to stop its loop, and joined before any assertion reads the
 * canvas.
 */
package jp.eldeza.apli.anoctavehigher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class MainThreadTest {
    @Test
    public void drawsInstructionsAndWaveform() throws Exception {
        // lockCanvas がキャンバスを返すホルダー
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // The proxy returns the 320 by 470 bitmap canvas for lockCanvas and null for every other
        // call, so all drawing lands on that one canvas.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SurfaceHolder.class },
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null);
        MainThread thread = new MainThread(holder, RuntimeEnvironment.getApplication(), new Handler());
        // Only bytes 1 and 3 are set, to 10 and -20; every other byte stays zero.
        byte[] wave = new byte[4000];
        wave[1] = 10;
        wave[3] = -20;
        thread.setData(wave);
        ShadowCanvas drawn = shadowOf(canvas);
        thread.start();
        MainActivityTest.await(() -> drawn.getLinePaintHistoryCount() > 0);
        // Clearing the loop flag lets run end, so join returns.
        thread.setThreadLoop(false);
        thread.join();

        assertEquals("音声を録音してから再生すると１オクターブ高くなります。", drawn.getDrawnTextEvent(0).text);
        assertEquals("再生時に音声の速度が早くなることを留意してください。", drawn.getDrawnTextEvent(1).text);
        // 最初の線はサンプル1から3へ、値の分だけ上下する
        ShadowCanvas.LinePaintHistoryEvent line = drawn.getDrawnLine(0);
        // The line runs from value 10 to value -20 and its y grows by 30, so higher values are
        // drawn higher on screen at one pixel per unit.
        assertEquals(30, line.stopY - line.startY, 0);
        assertTrue(line.stopX > line.startX);
    }
}
