/*
 * Holds a point count n that only the constructor sets.
 */
package jp.eldeza.apli.anoctavehigher;

/**
 * n 点の FFT。呼び出し側はまだ点数を渡して作るだけ。
 */
public class FFT {
    private int n;

    //コンストラクタ
    public FFT(int n) {
        this.n = n;
    }
}
