/*
 * A SurfaceView that registers itself as its holder's callback and passes work to a MainThread.
 * startThread creates and starts a new thread when none exists or the previous one has terminated.
 * stopThread ends and joins that thread. Touch, menu and data calls are forwarded to the current
 * thread, so they need startThread to have run first. The surface callbacks are empty, so drawing
 * starts and stops only through startThread and stopThread.
 */
package jp.eldeza.apli.anoctavehigher;

import android.content.Context;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MainView extends SurfaceView implements SurfaceHolder.Callback {
    private MainThread thread;
    private SurfaceHolder holder;
    private Context context;

    public MainView(Context context) {
        super(context);

        this.context = context;
        holder = getHolder();
        holder.addCallback(this);
    }

    //タッチの処理
    public boolean onTouchEvent(MotionEvent event) {
        return thread.onTouchEvent(event);
    }

    //サーフェース生成
    public void surfaceCreated(SurfaceHolder holder) {
    }

    //サーフェース変更
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    //サーフェース消去
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    //オプションメニューの作成
    public boolean onCreateOptionsMenu(Menu menu) {
        return thread.onCreateOptionsMenu(menu);
    }

    //オプションメニューが押された
    public boolean onOptionsItemSelected(MenuItem item) {
        return thread.onOptionsItemSelected(item);
    }

    //ウィンドウにフォーカス
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    //スレッド開始
    public void startThread() {
        // A Thread cannot be started twice, so a terminated one is replaced by a new instance.
        if (thread == null || thread.getState() == Thread.State.TERMINATED) {
            thread = new MainThread(holder, context, new Handler());
            thread.start();
        }
    }

    //スレッドの停止
    public void stopThread() {
        boolean retry = true;
        thread.exit();
        // This call waits for the frame in progress, because it locks the holder; join then waits
        // for run to return.
        thread.setThreadLoop(false);
        // Interruptions are swallowed and join is retried, so this method returns only once the
        // thread has ended.
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
                //リトライ
            }
        }
        // Clearing the field lets the next startThread build a fresh thread; forwarding calls made
        // before then have no thread to reach.
        thread = null;
    }

    public void setData(byte[] buff){
        thread.setData(buff);
    }
    public void setData2(double[] buff){
        thread.setData2(buff);
    }
    public void setData3(byte[] buff){
        thread.setData3(buff);
    }

    public void setStrData(String data){
        thread.setStrData(data);
    }
    public void setStrData2(String data){
        thread.setStrData2(data);
    }
}
