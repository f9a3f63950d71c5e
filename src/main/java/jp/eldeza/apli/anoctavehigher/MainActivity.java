/*
 * Records microphone audio, saves it to a raw file plus a WAV copy, and plays the raw file back
 * while a MainView draws each buffer. Taps on the record, stop and play buttons start or end
 * worker threads, and isRecoding serves as a shared busy flag for both kinds of thread, so only
 * one runs at a time. A recording thread loops until stop() clears the flag. It then stops the
 * recorder and calls exit(), which closes the stream and builds rec.wav from rec.raw. If the
 * microphone permission is missing, onCreate asks for it and returns early, and
 * onRequestPermissionsResult either finishes or recreates the activity.
 */
package jp.eldeza.apli.anoctavehigher;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MainActivity extends Activity {
	// サンプリング定数
	private static int FFT_SIZE = 4096;
	/**
	 * Shared by the recorder, the track and the WAV header; every buffer below is sized in bytes
	 * from audioBuf, which is derived from this rate for mono 16-bit PCM.
	 */
	private static int SAMPLE_RATE = 8000;
	// 録音ファイル出力
	DataOutputStream dos;
	/**
	 * init() opens these on the recording thread and exit() closes dos on the same thread; dos is
	 * set to null afterwards, so a new recording must run init() again.
	 */
	FileOutputStream os;
	File recFile;

	// 録音中フラグ
	private boolean isRecoding = false;
	// バッファサイズ
	private int audioBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
			AudioFormat.ENCODING_PCM_16BIT);
	// 再生オブジェクト
	private AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
			AudioFormat.ENCODING_PCM_16BIT, audioBuf, AudioTrack.MODE_STREAM);
	// 録音オブジェクト
	private AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
			AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
			audioBuf);
	// 録音バッファ
	private byte[] buffRec = null;
	/**
	 * Holds one output byte per 16-bit input sample, so it is half the length of buffRec.
	 */
	private byte[] buffRec2 = null;

	private AudioManager audioManager = null;
	/**
	 * Saved in onResume and written back in onPause, so the user's own volume returns when the
	 * activity leaves the screen.
	 */
	private int musicVolume = 0;
	private int musicMaxVolume = 0;

	// 画面点灯維持用
	private Window window = null;

	private LinearLayout ll = null;
	// オシロスコープオブジェクト
	private MainView view = null;
	// スレッド
	private Thread threadRec = null;
	// トースト用
	private String tstMsg = null;
	private int toastTime = 0;
	private Handler handler = null;
	private Activity activity = this;

	// ステータスバーを含まない画面サイズ
	private int screenWidth = 0;
	private int screenHeight = 0;

	private AudioManager am = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// スクリーンの設定 (ステータスバーを消す)
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// テーマの変更
		setTheme(android.R.style.Theme_Holo);

		// Applies to the calling thread, which here is the UI thread, not the worker threads
		// started later.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		WindowManager wm = (WindowManager) activity.getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		view = new MainView(this);
		ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);// ビューの設定
		this.setContentView(ll);

		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		musicMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// パーミッション拒否で終了
		// RECORD_AUDIOのパーミッションチェック
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			// RECORD_AUDIOが許可されていないため許可を求めるダイアログを表示
			requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 1000);
			// Returning here leaves handler and audioManager null and adds no buttons; onResume
			// and onPause test audioManager to detect this state, and recreate() later runs
			// onCreate again with the permission granted.
			return;
		}
		// Created on the UI thread, so Runnables posted to it from worker threads run where a
		// Toast may be shown.
		handler = new Handler();

		Button button1 = new Button(MainActivity.this);
		button1.setText("録音");
		button1.setOnClickListener(new View.OnClickListener() {
			// クリック時の処理
			public void onClick(View v) {
				// A second tap while a recording or playback thread is active is ignored.
				if (isRecoding)
					return;
				isRecoding = true;

				threadRec = new Thread(new Runnable() {
					// Stores the text and duration in activity fields and posts a Runnable that
					// reads them back on the UI thread.
					private void showToastMessage(String msg, int time) {
						tstMsg = msg;
						toastTime = time;
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(activity, tstMsg, toastTime).show();
							}
						});
					}

					@Override
					public void run() {
						// Must come first in the thread, since it recreates rec.raw empty and
						// opens dos, which the loop writes to.
						init();
						// 録音用バッファ
						buffRec = new byte[audioBuf];
						buffRec2 = new byte[audioBuf / 2];
						// 表示用バッファ
						byte[] showBuf = new byte[audioBuf];
						int size = audioBuf / 2;
						double[] freqReal = new double[size];
						double[] freqImag = new double[audioBuf / 2];
						double[] freqMag = new double[audioBuf / 2];
						double[] mReal = new double[audioBuf / 2];
						double[] mImag = new double[audioBuf];
						double[] mMag = new double[audioBuf];
						new FFT(FFT_SIZE / 2);

						// 録音開始
						while (isRecoding) {
							synchronized (this) {
								audioRecord.read(buffRec, 0, buffRec.length);
								// Integer division truncates toward zero, so a byte of -5 is shown
								// as -2 and 127 as 63.
								for (int ix = 0; ix < buffRec.length; ix++)
									showBuf[ix] = (byte) (buffRec[ix] / 2);
								view.setData(showBuf);
								// 書き込み
								int ix = 0;
								// Only odd byte positions are kept, which in little-endian 16-bit
								// PCM are the high bytes, so ix ends at audioBuf / 2 and fills
								// freqReal exactly.
								for (int cx = 0; cx < audioBuf; cx++) {
									if (cx % 2 == 0) {
										continue;
									}
									// 本来はエンデアン対応すべき
									freqReal[ix] = buffRec[cx];
									freqImag[ix] = 0.0;
									ix++;
								}
								for (int count = 0; count < size; count++) {
									// 振幅を求めます
									freqMag[count] = Math.sqrt(
											(freqReal[count] * freqReal[count]) + (freqImag[count] * freqImag[count]));
									// With the imaginary part always 0 the magnitude equals the
									// absolute value of the byte, 0 to 128, and only its low byte
									// is kept: -5 gives 5, while -128 gives 128, which is stored
									// as the byte -128.
									buffRec2[count] = intToBytes((int) freqMag[count])[0];
								}
								try {
									// Catching IOException only prints the trace; any other
									// exception thrown by the write shows the storage-permission
									// toast, and the loop keeps running in both cases.
									dos.write(buffRec2);
								} catch (IOException e) {
									e.printStackTrace();

								} catch (Exception e) {
									showToastMessage("スマホの「設定」から「アプリの権限」を選択し、当アプリの「ストレージ」をＯＮにしてください", Toast.LENGTH_LONG);
								}
							}
						}
						audioRecord.stop();

						// Runs only after the loop ends, so rec.wav is written while stop() is
						// still waiting in join().
						exit();
					}
				});
				try {
					// Started on the UI thread before the worker exists; if it throws, the flag is
					// reset and the worker is never started, so init() never runs and no file is
					// touched.
					audioRecord.startRecording();
				} catch (Exception e) {
					Toast.makeText(activity, "スマホの「設定」から「アプリの権限」を選択し、当アプリの「マイク」と「ストレージ」をＯＮにしてください",Toast.LENGTH_LONG).show();
					// 録音できないのでスレッドは開始しない
					isRecoding = false;
					return;
				}
				threadRec.start();
			}

		});
		ll.addView(button1);

		Button button2 = new Button(MainActivity.this);
		button2.setText("停止");
		button2.setOnClickListener(new View.OnClickListener() {
			// クリック時の処理
			public void onClick(View view) {
				// Blocks the UI thread until the worker ends, which for a recording includes
				// writing rec.wav; buffRec is allocated again by the next recording.
				stop();
				buffRec = null;
			}
		});
		ll.addView(button2);

		Button button3 = new Button(MainActivity.this);
		button3.setText("再生");
		button3.setOnClickListener(new View.OnClickListener() {
			// クリック時の処理
			public void onClick(View v) {
				if (isRecoding)
					return;
				isRecoding = true;
				threadRec = new Thread(new Runnable() {
					private void showToastMessage(String msg, int time) {
						tstMsg = msg;
						toastTime = time;
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(activity, tstMsg, toastTime).show();
							}
						});
					}

					@Override
					public void run() {
						try {
							synchronized (this) {
								new FFT(FFT_SIZE);

								File file = new File(activity.getExternalFilesDir(null).getAbsolutePath() + "/rec.raw");
								FileInputStream fileInputStream = new FileInputStream(file);
								// The file length is cast to int, so the whole raw file is read
								// into memory in one array.
								int fileSize = (int) file.length();
								// 端数のチャンクは無音で埋めるため1チャンク分多く確保
								byte[] fileBin = new byte[fileSize + audioBuf];
								// read() may return fewer bytes than asked, so it repeats until
								// fileSize bytes are in place or the stream reports end of file.
								for (int offset = 0; offset < fileSize;) {
									int readSize = fileInputStream.read(fileBin, offset, fileSize - offset);
									if (readSize < 0) {
										break;
									}
									offset += readSize;
								}
								fileInputStream.close();
								int size = audioBuf;
								double[] mReal = new double[size];
								double[] mImag = new double[audioBuf];
								double[] mMag = new double[audioBuf];
								int cx = 0;
								byte[] buf = new byte[audioBuf];
								byte[] showBuf = new byte[audioBuf];
								byte[] showBuf2 = new byte[audioBuf];
								double[] mReal2 = new double[audioBuf];
								double[] mImag2 = new double[audioBuf];
								// Steps one audioBuf chunk at a time; with audioBuf 1000 and
								// fileSize 2500 the last chunk covers bytes 2000 to 2999, where
								// bytes 2500 to 2999 are the zero padding from the larger array.
								for (int ix = 0; ix < fileSize; ix += size) {
									cx = 0;
									for (int count = 0; count < audioBuf; count++) {
										buf[cx++] = fileBin[count + ix];
									}
									cx = 0;
									for (int count = 0; count < audioBuf; count++) {
										mReal[cx] = fileBin[count + ix];
										mImag[cx++] = 0;
									}

									audioTrack.reloadStaticData();
									audioTrack.write(buf, 0, buf.length);
									audioTrack.setNotificationMarkerPosition(buf.length);
									audioTrack.play();

									// The same chunk that went to the track is handed to the view
									// for drawing.
									view.setData(buf);
								}
							}
							audioTrack.stop();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// 自スレッドは join できないのでフラグだけ戻して終わる
						isRecoding = false;
						buffRec = null;
					}
				});
				// Playback raises the music stream to its maximum; onPause puts back the volume
				// that onResume saved.
				am.setStreamVolume(AudioManager.STREAM_MUSIC, musicMaxVolume, 0);
				threadRec.start();
			}
		});
		ll.addView(button3);

		ll.addView(view);

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	}

	protected void onResume() {
		super.onResume();
		// パーミッション要求中はaudioManagerが未設定
		if (audioManager != null) {
			musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Sets the music stream to a fixed level of 10 while the activity is in front.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		}
		window = getWindow();
		this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// パーミッション要求後はプロセスが残るので、一時停止で止めた描画スレッドを再開
		view.startThread();
	}

	protected void onPause() {
		super.onPause();
		if (audioManager != null)
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
		this.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Joins any worker before the track and recorder are released, so no thread still uses
		// them when release() runs.
		stop();
		// 画面描画スレッドの停止
		view.stopThread();
		// オーディオの解放
		if (audioTrack != null)
			audioTrack.release();
		// These objects are built only when the fields are initialised and are released here, so
		// after this point the instance cannot record or play again.
		if (audioRecord != null)
			audioRecord.release();
		// 後始末の後でプロセスのキル (パーミッション要求中は除く)
		if (audioManager != null)
			android.os.Process.killProcess(android.os.Process.myPid());
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onStart() {
		super.onStart();
		// 画面描画スレッドの開始
		view.startThread();
	}

	// パーミションの確認結果を受け取る
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1000 matches the request made in onCreate; an empty result array, a different code
		// or a denial all close the activity.
		if (requestCode != 1000 || grantResults.length == 0
				|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			finish();
		} else {
			// 許可されたので画面と録音オブジェクトを作り直す
			recreate();
		}
	}

	public void stop() {
		isRecoding = false;
		if (threadRec != null) {
			boolean retry = true;
			while (retry) {
				try {
					// join() is retried after each InterruptedException, so stop() returns only
					// once the thread has really ended.
					threadRec.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
			threadRec = null;
		}
	}

	/**
	 * ByteBuffer defaults to big-endian, so {0x00, 0x41} reads as 'A'; an array shorter than two
	 * bytes throws BufferUnderflowException.
	 */
	static char toChar(byte[] bArr) {
		return ByteBuffer.wrap(bArr).asCharBuffer().get();
	}

	// wavヘッダを生成する
	public void addWavHeader() throws Exception {
		File f = new File(getExternalFilesDir(null).getAbsolutePath() + "/rec.raw");
		File f2 = new File(getExternalFilesDir(null).getAbsolutePath() + "/rec.wav");
		FileInputStream fileInputStream = new FileInputStream(f);
		FileOutputStream fileOutputStream = new FileOutputStream(f2);
		// ヘッダの作成
		byte[] header = createHeader(SAMPLE_RATE, (int) f.length());
		// ヘッダの書き込み
		fileOutputStream.write(header);
		// The header already holds this length as its data size, so the WAV data chunk is exactly
		// the bytes of rec.raw.
		int fileSize = (int) f.length();
		byte[] fileBin = new byte[fileSize];
		for (int offset = 0; offset < fileSize;) {
			int readSize = fileInputStream.read(fileBin, offset, fileSize - offset);
			if (readSize < 0) {
				break;
			}
			offset += readSize;
		}
		fileOutputStream.write(fileBin);
		fileInputStream.close();
		fileOutputStream.close();
	}

	// wavヘッダを作成する
	public static byte[] createHeader(int sampleRate, int dataSize) {
		// A ByteArrayOutputStream does not actually fail on write, so the catch branch returns the
		// bytes gathered so far.
		byte[] result;
		// サイズ
		byte[] riffSize = intToBytes(dataSize + 36);
		// フォーマットチャンクのバイトサイズ
		byte[] fmtSize = intToBytes(16);
		// サンプリングレート
		byte[] sampleRateBytes = intToBytes(sampleRate);
		// バイトレート
		byte[] bRate = intToBytes(sampleRate * 2);
		// データサイズ
		byte[] dataSizeBytes = intToBytes(dataSize);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(new byte[] { 'R', 'I', 'F', 'F' });
			// サイズ
			baos.write(riffSize);
			baos.write(new byte[] { 'W', 'A', 'V', 'E' });
			baos.write(new byte[] { 'f', 'm', 't', ' ' });
			// フォーマットチャンクのバイトサイズ
			baos.write(fmtSize);
			// Audio format 1 (PCM) and 1 channel, each as a little-endian 16-bit value.
			baos.write(new byte[] { 1, 0, 1, 0 });
			// サンプリングレート
			baos.write(sampleRateBytes);
			// バイトレート
			baos.write(bRate);
			// Block align of 2 bytes and 16 bits per sample, which agree with the byte rate of
			// sampleRate * 2 (16000 at 8000 Hz).
			baos.write(new byte[] { 2, 0, 16, 0 });
			baos.write(new byte[] { 'd', 'a', 't', 'a' });
			// 波形データのバイトサイズ
			baos.write(dataSizeBytes);
			result = baos.toByteArray();
		} catch (IOException e) {
			result = baos.toByteArray();
		}
		return result;
	}

	public void init() {
		// Deleting and recreating the file means each recording replaces the previous one instead
		// of appending to it.
		recFile = new File(getExternalFilesDir(null).getAbsolutePath() + "/rec.raw");
		if (recFile.exists())
			recFile.delete();
		try {
			recFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			os = new FileOutputStream(recFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		BufferedOutputStream bos = new BufferedOutputStream(os);
		dos = new DataOutputStream(bos);
	}

	public void exit() {
		try {
			// Closing flushes the BufferedOutputStream, so rec.raw has its final length before
			// addWavHeader reads it and sizes the header.
			dos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		dos = null;
		try {
			addWavHeader();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// --------------------------------------------------------------------------------------------
	// オプションメニューの処理

	// メニュー項目を定義するための識別子
	static final private int MENU_PRIVACY = 1;
	static final private int MENU_HOME = 2;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_PRIVACY, Menu.NONE, "プライバシーポリシー");
		menu.add(0, MENU_HOME, Menu.NONE, "Example Home Page");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		WebView wv = null;
		
		switch (item.getItemId()) {
		case MENU_PRIVACY:
			// Both menu items swap the whole content view for a layout holding a WebView, so the
			// buttons and oscilloscope leave the screen.
			this.setContentView(R.layout.main);
			wv = this.findViewById(R.id.webview);
			wv.loadUrl("https://app.example/privacy_policy.html");
			break;
		case MENU_HOME:
			this.setContentView(R.layout.main);
			wv = this.findViewById(R.id.webview);
			// Only the home page loads with JavaScript enabled; the privacy page uses the
			// WebView's default settings.
			wv.getSettings().setJavaScriptEnabled(true);
			wv.loadUrl("https://app.example/home/");
			break;
		}
		return true;
	}

	// リトルエンディアンの4バイト配列
	public static byte[] intToBytes(int i) {
		// Least significant byte first, so 16000 (0x3E80) becomes {0x80, 0x3E, 0x00, 0x00}.
		return new byte[] { (byte) i, (byte) (i >> 8), (byte) (i >> 16), (byte) (i >> 24) };
	}
}
