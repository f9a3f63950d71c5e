/*
 * Draws frames continuously on its own thread onto a SurfaceHolder. Each pass locks the canvas,
 * draws under the holder's lock and posts the frame. Callers push data through the setters: a
 * double array drawn as rows of vertical bars, two byte arrays drawn as white and red waveforms,
 * and two text lines. mainProc reads whichever references are current when the next frame is
 * drawn. Touches move pos by whole screen widths, and setThreadLoop(false) ends the loop.
 */
package jp.eldeza.apli.anoctavehigher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

public class MainThread extends Thread {
    private SurfaceHolder holder;
    private Context context;
    /**
     * Read once in the constructor from the display, not from the surface; every drawing
     * coordinate is derived from these two values.
     */
    private int SCREEN_WIDTH = 0;
    private int SCREEN_HEIGHT = 0;

    // 描画スレッドから見えるように volatile
    private volatile boolean loopFlg = true;
    private byte[] buffTrk = null;
    private double[] buffTrk2 = null;
    private byte[] buffTrk3 = null;
    private String strdata = null;
    private String strdata2 = null;
    /**
     * max starts at 0, so a right-half tap leaves pos unchanged until max is given a positive
     * value.
     */
    private int pos = 0;
    private int max = 0;

    //コンストラクタ
    public MainThread(SurfaceHolder holder, Context context, Handler handler) {
        this.holder = holder;
        this.context = context;

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        SCREEN_WIDTH = disp.getWidth();
        SCREEN_HEIGHT = disp.getHeight();
    }

    //初期化
    public void init() {

    }

    //終わり
    public void exit() {

    }

    //スレッド処理
    @Override
    public void run() {
        Canvas canvas;

        init();
        // loopFlg is checked once per pass, so a stop request takes effect only after the frame in
        // progress has been posted.
        while (loopFlg) {
            canvas = null;
            try {
                // lockCanvas returns null while the surface cannot be drawn on, and that pass then
                // draws nothing and loops again.
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    // setThreadLoop takes the same lock, so a stop request waits until the frame
                    // being drawn is complete.
                    synchronized (holder) {
                        mainProc(canvas);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Posting in finally releases the surface even when mainProc throws; otherwise the
                // next lockCanvas would find it still locked.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    //スレッドの処理フラグセット
    public void setThreadLoop(boolean loopFlg){
        synchronized (holder) {
            this.loopFlg = loopFlg;
        }
    }

    //タッチの処理（画面の左右で表示位置を移動）
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (event.getX() < SCREEN_WIDTH / 2) {
                    if (pos != 0) {
                        pos = pos - SCREEN_WIDTH;
                    }
                } else {
                    // Steps forward only while the next start stays below max; e.g. width 1080,
                    // max 3000: pos goes 0, 1080, 2160, and then 3240 is refused.
                    if (pos + SCREEN_WIDTH < max && max != 0) {
                        pos = pos + SCREEN_WIDTH;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The setters store the caller's reference as is, so the next frame draws whatever that array
     * holds at that time.
     */
    public void setData(byte[] buff){
        buffTrk = buff;
    }

    public void setData2(double[] buff){
        buffTrk2 = buff;
    }

    public void setData3(byte[] buff){
        buffTrk3 = buff;
    }

    public void setStrData(String data){
        strdata = data;
    }
    public void setStrData2(String data){
        strdata2 = data;
    }

    //オプションメニューの作成
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    //オプションメニューが押された
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    //メイン処理
    private void mainProc(Canvas canvas) throws Exception {

        Paint paintBack = new Paint();
        Paint paintNomal = new Paint();
        Paint paintBig = new Paint();
        Paint paintFrame = new Paint();
        Paint paintposRed = new Paint();
        Paint paintposGreen = new Paint();

        //ブラシの設定
        paintBack.setColor(0xFF000000);
        paintNomal.setColor(0xFFFFFFFF);
        paintNomal.setTextSize(18);

        paintBig.setColor(0xFFFFFF00);
        paintBig.setTextSize(80);
        paintBig.setStyle(Paint.Style.STROKE);

        paintFrame.setColor(0xff444444);
        paintFrame.setStyle(Paint.Style.STROKE);

        paintposRed.setColor(0xffFF0000);
        paintposRed.setStyle(Paint.Style.STROKE);

        paintposGreen.setColor(0xff00ff00);
        paintposGreen.setStyle(Paint.Style.STROKE);

        //背景描写
        canvas.drawRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, paintBack);

        //スペクトル描写
        if (buffTrk2 != null){
            // Samples are placed 5 px apart in rows of SCREEN_WIDTH/5; e.g. width 1080 gives 216
            // per row, and 4096 values give 18 rows.
            int drawSpan = 5;
            int dataSpan = drawSpan;
            int dataArrayLen = SCREEN_WIDTH / dataSpan;
            int dataCnt = buffTrk2.length / dataArrayLen;
            int thirdWidth = SCREEN_WIDTH/3 ;
            for(int i = 0; i < dataCnt; i++){
                for(int j = 0; j < dataArrayLen; j++){
                    int posX = j * dataSpan + (dataSpan);
                    //前半分のデータのみ描画
                    if(buffTrk2.length / 2 <= i*dataArrayLen + j){
                        break;
                    }
                    double rtnData = buffTrk2[i*dataArrayLen + j];
                    Paint p;
                    // Every 100th index is drawn in red as a position marker; the others are
                    // green.
                    if((i*dataArrayLen + j) % 100 == 0){
                        p = paintposRed;
                    }else{
                        p = paintposGreen;
                    }
                    // Row spacing; e.g. width 1080, height 1920, 4096 values: div = 4096/360 = 11,
                    // spanY = 1620/11 = 147, so row i has its baseline at 147*(i+1)+100.
                    int div = buffTrk2.length / thirdWidth;
                    int spanY = (SCREEN_HEIGHT-300) / div;
                    // Left and right are both posX, so the stroked rectangle shows as a vertical
                    // line rising rtnData pixels above the row baseline.
                    canvas.drawRect(posX, spanY*(i+1) + 100 - (float)rtnData, posX, spanY*(i + 1) + 100 , p);
                }
            }
        }else{
            canvas.drawText("音声を録音してから再生すると１オクターブ高くなります。",10,60, paintNomal);
            canvas.drawText("再生時に音声の速度が早くなることを留意してください。",10,85, paintNomal);
        }


        //スペクトル描画：音声
        if (buffTrk != null){
            int drawSpan = 1;
            int dataArrayLen = SCREEN_WIDTH;
            int dataCnt = buffTrk.length / dataArrayLen;
            for(int i = 0; i < dataCnt; i++){
                for(int j = drawSpan; j < dataArrayLen; j++){
                    // Only odd j from 3 up are kept, so each segment joins sample j-2 to sample j
                    // (e.g. 1→3, 3→5), with x scaled by 3.
                    if(j%2 == 0 || j < 2){
                        continue;
                    }
                    Paint p = paintNomal;
                    int div = buffTrk.length / dataArrayLen;
                    // The byte value is subtracted from the row baseline spanY*(i+1), so positive
                    // samples rise and negative ones fall.
                    int spanY = (SCREEN_HEIGHT-300) / div;
                    canvas.drawLine((j-2)*3 +5, spanY*(i+1) - buffTrk[i*dataArrayLen+(j-2)], j*3+5 , spanY*(i+1) - buffTrk[i*dataArrayLen+j], p);
                }
            }
        }

        //スペクトル描画:変換後音声
        if (buffTrk3 != null){
            int drawSpan = 1;
            int dataArrayLen = SCREEN_WIDTH;
            int dataCnt = buffTrk3.length / dataArrayLen;
            for(int i = 0; i < dataCnt; i++){
                for(int j = drawSpan; j < dataArrayLen; j++){
                    Paint p = paintposRed;
                    int div = buffTrk3.length / dataArrayLen;
                    int spanY = (SCREEN_HEIGHT-300) / div;
                    // Unlike the white waveform, every adjacent pair j-1→j is joined here, drawn
                    // in red.
                    canvas.drawLine((j-1)*3 +5, spanY*(i+1) - buffTrk3[i*dataArrayLen+(j-1)], j*3+5 , spanY*(i+1) - buffTrk3[i*dataArrayLen+j], p);
                }
            }
        }

        // The text is drawn last, so it sits on top of the graphics.
        if (strdata != null){
            canvas.drawText(strdata,10,20, paintNomal);
        }
        if (strdata2 != null){
            canvas.drawText(strdata2,10,35, paintNomal);
        }
    }
}
