/*
 * Runs a root shell script for activation and shows the result full screen. Every step is a
 * message on one main-looper handler: START or RESTART resets the screen, CMD launches the process
 * plus a daemon thread collecting its merged output, CHECK polls every 100 ms until exit or a
 * 10-minute timeout, and finishRun sends OK or FAIL. The running flag blocks overlapping runs,
 * activation_error keeps the last exit code, and the output buffer is locked because the reader
 * thread and the UI thread share it.
 */
package com.galdato.shell.apk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.galdato.shell.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class MPSetupActivity extends Activity {
	
	static final String TAG = "MPSetupActivity";
	static final int ERROR_SHOWN_MAX_CHARS = 1000;
	static final int OUTPUT_MAX_CHARS = 16 * 1024;
	/**
	 * 10 * 60 * 1000 = 600000 ms, measured from process start.
	 */
	static final long PROCESS_TIMEOUT_MS = 10 * 60 * 1000;
	/**
	 * Both error codes are nonzero, so finishRun routes them to the FAIL screen.
	 */
	static final int ERR_TIMEOUT = 98;
	static final int ERR_EXCEPTION = 99;

	static final String MPS_BASE_DIR = "/data/local/tmp/mp";
	static final String MPS_BINARY = "/data/data/com.galdato.app/lib/libxxx_mps.so";
	static final String APP_LIB_DIR = "/data/data/com.galdato.app/lib";
	static final String MPS_ERROR_FILE = MPS_BASE_DIR + "/tmp/mps_error.txt";
	/**
	 * Repeats umount until it fails so stacked mounts are all removed, mounts a fresh tmpfs with a
	 * tmp subdirectory, exports library path and FS_PREFIX, runs the binary, makes its error file
	 * readable for loadFile, and exits with the binary's status.
	 */
	static final String MPS_SHELL_SCRIPT =
		"while umount " + MPS_BASE_DIR + " 2>/dev/null; do :; done; " +
		"mkdir -p " + MPS_BASE_DIR + "; " +
		"mount -t tmpfs tmpfs " + MPS_BASE_DIR + "; " +
		"chmod 755 " + MPS_BASE_DIR + "; " +
		"mkdir -p " + MPS_BASE_DIR + "/tmp; " +
		"chmod 755 " + MPS_BASE_DIR + "/tmp; " +
		"export LD_LIBRARY_PATH=" + APP_LIB_DIR + ":/lib:/usr/lib; " +
		"export FS_PREFIX=" + MPS_BASE_DIR + "; " +
		MPS_BINARY + "; " +
		"rc=$?; " +
		"chmod a+r " + MPS_ERROR_FILE + " 2>/dev/null; " +
		"exit $rc";
	/**
	 * The script runs as root; its exit status is what ActivateCheck reads from exitValue.
	 */
	static final String[] MPS_COMMAND = { "su", "root", "sh", "-c", MPS_SHELL_SCRIPT };

	TextView t_title;
	TextView t_msg;
	TextView t_msg2;
	/**
	 * -1 means no finished run; only a positive value enables the ENTER retry.
	 */
	int activation_error = -1;
	defaultHadler handler = null;

	public class defaultHadler extends Handler {
		public defaultHadler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				// A START or RESTART that arrives while a run is active is ignored.
				case MSG_START:
				case MSG_RESTART:
					if (!running) {
						ActivateReset();
					}
					break;
				case MSG_FAIL:
					ActivateError();
					break;
				case MSG_OK:
					ActivateOK();
					break;
				case MSG_CMD:
					ActivateCMD();
					break;
				case MSG_CHECK:
					ActivateCheck();
					break;
			}
		}
	}

	private Process ps = null;
	private Thread outputReader = null;
	/**
	 * Appended by the reader thread and read on the UI thread, always under its own lock.
	 */
	private final StringBuilder output = new StringBuilder();
	private long startTime = 0;

	private boolean running = false;
	final int MSG_START = 1;
	final int MSG_FAIL = 2;
	final int MSG_RESTART = 3;
	final int MSG_OK = 4;
	final int MSG_CMD = 5;
	final int MSG_CHECK = 6;
	
	boolean DEBUG = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mp_setup);
		t_title =  (TextView)findViewById(R.id.activation_title);
		t_msg = (TextView)findViewById(R.id.activation_msg);
		t_msg2 = (TextView)findViewById(R.id.activation_msg2);

		handler = new defaultHadler();
	}

	@Override
	public void onDestroy() {
		// Drops pending polls so no CHECK runs on a destroyed activity, then ends any active run.
		handler.removeCallbacksAndMessages(null);
		if (ps != null) {
			ps.destroy();
			ps = null;
		}
		// Waits up to one second for the reader thread to end.
		joinReader(1000);
		running = false;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			if (DEBUG) Log.d(TAG, "activation ENTER");
			// Retry is offered only after a failed run has finished; the RESTART follows 100 ms
			// later.
			if (!running && activation_error > 0) {
				getWindow().getDecorView().setBackgroundColor(0xff000000);
				handler.sendEmptyMessageDelayed(MSG_RESTART,100);
			}
			// The center key is reported as unhandled whether or not a retry was queued.
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	
	@Override
	public void onStart() {
		super.onStart();
		getWindow().getDecorView().setBackgroundColor(0xff000000);
		// Every onStart queues a START; if a run is still active the handler drops it.
		handler.sendEmptyMessageDelayed(MSG_START,100);
	}
	
	public void ActivateReset() {
		// running is set before CMD is queued, so a second START in the 100 ms gap is ignored.
		running = true;
		activation_error = -1;
		t_title.setText("Activation\n \u6fc0\u6d3b\n");
		t_msg.setText("Please wait\u2026\n\u8bf7\u8010\u5fc3\u7b49\u5f85\u2026");
		t_msg2.setText("");
		getWindow().getDecorView().setBackgroundColor(0xff000000);
		if (DEBUG) Log.d(TAG,"activation Reset");
		handler.sendEmptyMessageDelayed(MSG_CMD,100);
	}

	public void ActivateOK() {
		t_title.setText("Activation OK\n\u6fc0\u6d3b\u597d\u4e86\n");
		t_msg.setText("Turn off the box\n\u5173\u6389\u7bb1\u5b50");
		t_msg2.setText("");
		getWindow().getDecorView().setBackgroundColor(0xff0000ff);
		if (DEBUG) Log.d(TAG,"activation OK");
	}

	public void ActivateError() {
		t_title.setText("ACTIVATION FAILED\n\u6fc0\u6d3b\u5931\u8d25\n");
		t_msg.setText("Press ENTER to retry, RETURN to return…\n按ENTER重试，RETURN返回…\n");
		// Error text comes from the error file, else the last 1000 characters of output, else the
		// exit code.
		String err_msg = loadFile(MPS_ERROR_FILE);
		if (err_msg == null || err_msg.trim().isEmpty())
			err_msg = capturedOutputTail(ERROR_SHOWN_MAX_CHARS);
		if (err_msg == null || err_msg.trim().isEmpty())
			err_msg = "exit code " + activation_error;
		t_msg2.setText(err_msg);
		getWindow().getDecorView().setBackgroundColor(0xffff0000);
		if (DEBUG) Log.d(TAG,"activation Error");
	}

	public void ActivateCMD() {
		if (DEBUG) Log.d(TAG,"activation start: " + MPS_SHELL_SCRIPT);
		try {
			// A reader left over from an earlier run could still append, so the buffer is cleared
			// under the same lock.
			synchronized (output) {
				output.setLength(0);
			}
			ProcessBuilder pb = new ProcessBuilder(MPS_COMMAND);
			// Merging stderr into stdout lets one reader thread capture both streams.
			pb.redirectErrorStream(true);
			ps = pb.start();
			startTime = SystemClock.elapsedRealtime();
			final InputStream in = ps.getInputStream();
			outputReader = new Thread(new Runnable() {
				@Override
				public void run() {
					readOutput(in);
				}
			}, "mps-output");
			// A daemon thread does not keep the process alive if the read blocks.
			outputReader.setDaemon(true);
			outputReader.start();
			handler.sendEmptyMessageDelayed(MSG_CHECK,100);
		} catch (Exception e) {
			if (DEBUG) {
				Log.d(TAG, "activation exception ");
				e.printStackTrace();
			}
			// Start failures such as a missing su binary end as code 99.
			finishRun(ERR_EXCEPTION);
		}
	}

	private void ActivateCheck() {
		if (ps == null) {
			if (DEBUG) Log.d(TAG,"activation check no process");
			finishRun(ERR_EXCEPTION);
			return;
		}

		int retvalue;
		try {
			// exitValue throws while the process is still running, which is the signal to poll
			// again.
			retvalue = ps.exitValue();
		} catch (IllegalThreadStateException e) {
			// For example, 600001 ms after start the process is destroyed and the run ends with
			// 98.
			if (SystemClock.elapsedRealtime() - startTime > PROCESS_TIMEOUT_MS) {
				if (DEBUG) Log.d(TAG,"activation timeout");
				ps.destroy();
				finishRun(ERR_TIMEOUT);
			} else {
				handler.sendEmptyMessageDelayed(MSG_CHECK,100);
			}
			return;
		} catch (Exception e) {
			if (DEBUG) {
				Log.d(TAG, "activation check exception ");
				e.printStackTrace();
			}
			finishRun(ERR_EXCEPTION);
			return;
		}

		// Joining first lets ActivateError see the complete captured output.
		joinReader(1000);
		if (DEBUG) Log.d(TAG,"activation retvalue "+retvalue);
		finishRun(retvalue);
	}

	/**
	 * Every run ends here: running and ps are cleared before the result message, so a retry can
	 * start cleanly.
	 */
	private void finishRun(int retvalue) {
		activation_error = retvalue;
		running = false;
		ps = null;
		handler.sendEmptyMessage(retvalue == 0 ? MSG_OK : MSG_FAIL);
	}

	private void joinReader(long timeoutMs) {
		// The field is taken and cleared first, so a second call finds nothing to join.
		Thread reader = outputReader;
		outputReader = null;
		if (reader == null)
			return;
		try {
			reader.join(timeoutMs);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void readOutput(InputStream in) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
			String line;
			while ((line = reader.readLine()) != null) {
				if (DEBUG) Log.d(TAG, "mps: " + line);
				synchronized (output) {
					// Appending stops once 16384 characters are reached, but lines keep being read
					// so the pipe drains; the last appended line can overshoot the limit.
					if (output.length() < OUTPUT_MAX_CHARS)
						output.append(line).append('\n');
				}
			}
		} catch (IOException ignored) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private String capturedOutputTail(int maxChars) {
		synchronized (output) {
			int length = output.length();
			if (length == 0)
				return null;
			// With 1500 characters and maxChars 1000, the tail starts at index 500 and is trimmed.
			return output.substring(Math.max(0, length - maxChars)).trim();
		}
	}
	
	
	public String convertInputStreamToString(InputStream ins) throws IOException {
	    // Every line, including the last, gets a trailing newline.
	    BufferedReader br = new BufferedReader( new InputStreamReader(ins,Charset.forName("UTF-8")));
	    try {
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        while ((line = br.readLine()) != null) {
	            sb.append(line);
	            sb.append('\n');
	        }
	        return sb.toString();
	    } finally {
	        br.close();
	    }
	}
	
	public String loadFile(String fname) {
		File f = new File(fname);

		// A missing or unreadable file yields null, so ActivateError moves to the next source.
		if (!f.canRead()) 
			return null;		
		try {
			return convertInputStreamToString(new FileInputStream(f));
		} catch (IOException e) {
			if (DEBUG) Log.d(TAG,"file "+f.toString()+" "+e.toString());
			return null;
		}
	} 
}
