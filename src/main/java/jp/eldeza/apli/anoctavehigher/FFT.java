package jp.eldeza.apli.anoctavehigher;

/**
 * n 点の FFT の準備。点数を保持し、その大きさの sin/cos テーブルを作る。
 */
public class FFT {
    private int n;
    private double[] sinTable;
    private double[] cosTable;

    //コンストラクタ
    public FFT(int n) {
        this.n = n;
        sinTable = new double[n];
        cosTable = new double[n];
        for (int i = 0; i < n; i++) {
            sinTable[i] = Math.sin(2 * Math.PI * i / n);
            cosTable[i] = Math.cos(2 * Math.PI * i / n);
        }
    }
}
