/*
 * Launches an external player app on a URL and watches it over JSON-RPC until playback ends. Bound
 * clients call start() and stop(), which only set fields, release a semaphore permit and notify
 * the service's monitor. A single worker thread wakes at least every 50 ms, polls those semaphores
 * with tryAcquire and moves through the states IDLE, CONNECTING, STARTING_PLAYBACK and MONITORING.
 * Connection-manager callbacks signal the worker in the same way. While a session is not idle, its
 * package name is kept in a flag file, so that a new worker thread resumes connecting after a
 * crash.
 */
package com.galdato.shell;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.concurrent.Semaphore;

import org.tinymediamanager.jsonrpc.api.AbstractCall;
import org.tinymediamanager.jsonrpc.api.call.Application;
import org.tinymediamanager.jsonrpc.api.call.Player;
import org.tinymediamanager.jsonrpc.api.model.PlayerModel;
import org.tinymediamanager.jsonrpc.config.HostConfig;
import org.tinymediamanager.jsonrpc.io.ApiCallback;
import org.tinymediamanager.jsonrpc.io.ApiException;
import org.tinymediamanager.jsonrpc.io.ConnectionListener;
import org.tinymediamanager.jsonrpc.io.JavaConnectionManager;
import org.tinymediamanager.jsonrpc.notification.AbstractEvent;

public class KodiController extends Service {
	private static final String TAG = "KodiController";

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Worker that owns the connection; start() replaces it once it has returned from run().
	 */
	private KodiControllerThread thread;
	/**
	 * Each semaphore is used as a counted event flag. The producer releases a permit and notifies
	 * this service's monitor. The worker consumes the permit with tryAcquire, or drains it in IDLE
	 * so that stale events do not carry over into the next session.
	 */
	private Semaphore startReceived;
	private Semaphore activePlayersReceived;
	/**
	 * Gets one permit per finished active-player probe, whichever callback path ends it, so that
	 * IDLE can wait for outstanding probes.
	 */
	private Semaphore activePlayersTotal;
	private Semaphore stopReceived;
	private Semaphore playlistAddReceived;
	private Semaphore onStopReceived;
	private Semaphore onPlayReceived;
	private Semaphore disconnectReceived;
	private Semaphore destroyReceived;

	/**
	 * Written by start() under this service's lock and read by the worker under the same lock.
	 */
	private String playlistPath;
	public String packageName;


	/**
	 * Accepts dot-separated runs of letters, digits and underscores, such as "a.b_c.d1". Null, an
	 * empty string or anything else is rejected before it reaches the shell command.
	 */
	private static boolean isValidPackageName(String name) {
		return name != null && name.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*");
	}

	/**
	 * Returns the PID from the first line printed by the helper's ps pipeline for the package. It
	 * returns -1 if the name is rejected, nothing matches or exec throws. Lines containing the
	 * package name followed by ":" are filtered out, and so is the grep process itself.
	 */
	private int getKodiPid(String packageName) {
		Process process = null;
		InputStream input;
		if (!isValidPackageName(packageName)) {
			Log.e(TAG, "Invalid package name: " + packageName);
			return -1;
		}
		try {
			process = Runtime.getRuntime().exec(
				new String[] {"/system/galdato/galdato_service", "do", "/system/bin/ps | grep " + packageName + " | grep -v " + packageName + ": |grep -v grep"});
			input = process.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			int result = -1;
			String line = null;
			line = reader.readLine();
			if (line != null) {
				// The second whitespace-separated field is taken as the PID: "u0_a5 812 200 ..."
				// yields 812. A line with fewer than three fields leaves the result at -1.
				String[] columns = line.split("\\s+");
				if (columns.length > 2) {
					result = new Integer(columns[1]);
				}
			}
			// Reads the remaining output to its end before the process is destroyed.
			while (line != null)
				line = reader.readLine();
			return result;
		} catch (IOException e) {
			Log.e(TAG, "Failed to exec sh!");
			e.printStackTrace();
		} finally {
			// destroy also closes the process's three streams
			if (process != null)
				process.destroy();
		}
		return -1;
	}

	/**
	 * This and the other state queries read the worker's state under both this lock and the
	 * thread's lock. They return false when no thread exists.
	 */
	public synchronized boolean isConnecting() {
		return thread != null && thread.getMonitorState() == KodiControllerThread.CONNECTING;
	}

	/**
	 * Runs the ps pipeline on every call, so it blocks until the helper process produces its
	 * output.
	 */
	public boolean isKodiProcessRunning() {
		return getKodiPid(packageName) >= 0;
	}

	public synchronized boolean isMonitoring() {
		return thread != null && thread.getMonitorState() == KodiControllerThread.MONITORING;
	}

	public synchronized boolean isStartingPlayback() {
		return thread != null && thread.getMonitorState() == KodiControllerThread.STARTING_PLAYBACK;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public synchronized void onCreate() {
		// Every semaphore starts with zero permits, so no event is pending when the worker starts.
		startReceived = new Semaphore(0);
		stopReceived = new Semaphore(0);
		playlistAddReceived = new Semaphore(0);
		onStopReceived = new Semaphore(0);
		onPlayReceived = new Semaphore(0);
		disconnectReceived = new Semaphore(0);
		destroyReceived = new Semaphore(0);
		activePlayersReceived = new Semaphore(0);
		activePlayersTotal = new Semaphore(0);

		thread = new KodiControllerThread();
		thread.start();
	}

	@Override
	public synchronized void onDestroy() {
		Log.i(TAG, "Received destroy.");
		destroyReceived.release();
		this.notify();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Received start id " + startId + ": " + intent);
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}

	/**
	 * Reports and clears the flag that is set when the start intent finds no activity; returns
	 * false if no thread exists.
	 */
	public synchronized boolean retrieveErrorHappened() {
		return thread != null && thread.retrieveErrorHappened();
	}

	/**
	 * Hands a new session to the worker and expects onCreate to have created the thread. If a
	 * session is already running, it is stopped first, and this call blocks until the worker is
	 * idle.
	 */
	public synchronized void start(String url, int streamFormatId, String packageName) {
		Log.i(TAG, "start() invoked.");

		// A worker that has returned (after a disconnect, a player stop event or a playlist-add
		// event) is replaced. The new thread's constructor also picks up any leftover crash flag.
		if (!thread.isAlive()) {
			thread = new KodiControllerThread();
			thread.start();
		}

		if (thread.getMonitorState() != KodiControllerThread.IDLE) {
			Log.i(TAG, "start in non-idle state.");
			stopReceived.release();
			this.notify();
			// wait releases this lock, so the worker can enter its synchronized blocks and reach
			// IDLE. The 50 ms timeout rechecks the state instead of relying on a single notify.
			while (thread.getMonitorState() != KodiControllerThread.IDLE) {
				try {
					wait(50);
				} catch (InterruptedException e) {
				}
			}
		}

		// The url and the package are stored before the start permit is released, so the worker
		// sees both when it consumes the permit.
		this.playlistPath = url;
		this.packageName = packageName;
		startReceived.release();
		this.notify();
	}

	/**
	 * Only signals the worker, which decides what stopping means in its current state. In IDLE
	 * stop permits are drained, so a stop there has no effect.
	 */
	public synchronized void stop() {
		Log.i(TAG, "stop() invoked.");
		stopReceived.release();
		this.notify();
	}

	/**
	 * State machine running on its own thread. The state is guarded by this thread object's lock,
	 * while all waiting and notification use the enclosing service's monitor.
	 */
	public class KodiControllerThread extends Thread {
		public static final int IDLE = 0;
		public static final int CONNECTING = 1;
		public static final int STARTING_PLAYBACK = 2;
		public static final int MONITORING = 3;
		/**
		 * Package of the current session, copied from the service at start or recovered from the
		 * flag file. It is written into the flag file and used to find the process to kill.
		 */
		private String packageName = null;

		private int state;
		private boolean crashHappened;
		/**
		 * Set when the start intent fails; cleared by retrieveErrorHappened.
		 */
		private boolean errorHappened;
		// Holds the package name while a playback session is active, so it can be recovered after a crash
		private static final String crashFlagFileName = "/tmp/run/kodi_controller_recovery";


		/**
		 * The crash flag is read before the state is set to IDLE, because setting IDLE deletes the
		 * flag file.
		 */
		public KodiControllerThread() {
			consumeCrashFlag();
			setMonitorState(IDLE);
			errorHappened = false;
		}


		/**
		 * Reads the package name from the first line of the flag file, deletes the file, and marks
		 * a crash only if a name was read. An empty file therefore leaves crashHappened false.
		 */
		private void consumeCrashFlag() {
			crashHappened = false;
			File flagFile = new File(FS.getPrefix() + crashFlagFileName);
			if (flagFile.exists()) {
				try {
					BufferedReader reader = new BufferedReader(new FileReader(flagFile));
					String pkg = reader.readLine();
					if (pkg != null)
						packageName = pkg;
					reader.close();
				} catch (IOException e) {
					Log.e(TAG, "Failed to read crash file!");
				}
				flagFile.delete();
				if (packageName != null) {
					Log.e(TAG, "Found crash file with package " + packageName + ".");
					crashHappened = true;
				}
			}
		}

		/**
		 * Checks whether playback is already running: it asks for the active players and, if there
		 * is at least one, for the elapsed time of the first. Every callback path ends by
		 * releasing exactly one activePlayersTotal permit. A positive time also releases
		 * activePlayersReceived.
		 */
		private void sendGetActivePlayersAndGetProperties(JavaConnectionManager connectionManager) {
			connectionManager.call(new Player.GetActivePlayers(), new ApiCallback<Player.GetActivePlayers.GetActivePlayersResult>() {
				@Override
				public void onError(int code, String message, String description) {
					activePlayersTotal.release();
				}

				@Override
				public void onResponse(AbstractCall<Player.GetActivePlayers.GetActivePlayersResult> call) {
					if (call.getResults().size() > 0)
						sendGetProperties(connectionManager, call.getResults().get(0).playerid);
					else
						activePlayersTotal.release();
				}
			});
		}

		private void sendGetProperties(JavaConnectionManager connectionManager, int playerId) {
			connectionManager.call(new Player.GetProperties(new Integer(playerId), "time"), new ApiCallback<PlayerModel.PropertyValue>() {
				@Override
				public void onError(int code, String message, String description) {
					activePlayersTotal.release();
				}

				@Override
				public void onResponse(AbstractCall<PlayerModel.PropertyValue> call) {
					// A zero elapsed time does not count as playback, so in that case only the
					// probe's completion is signalled.
					if (call.getResult().time.getMilliseconds() > 0) {
						activePlayersReceived.release();
						synchronized (KodiController.this) {
							KodiController.this.notify();
						}
					}
					activePlayersTotal.release();
				}
			});
		}

		/**
		 * Ends the player by killing its PID with signal 9 through the helper. It falls back to
		 * the JSON-RPC Application.Quit call only when no PID is found or exec throws. Callers
		 * then block until the connection reports that it is disconnected.
		 */
		private void sendQuit(JavaConnectionManager connectionManager) {
			int kodiPid = getKodiPid(packageName);
			boolean killed = false;
			if (kodiPid != -1) {
				try {
					Log.i(TAG, "Found Kodi with PID " + kodiPid + ", killing it -9.");
					Runtime.getRuntime().exec(
						new String[] {"/system/galdato/galdato_service", "do", "/system/bin/kill -9 " + kodiPid});
					// Counts as killed as soon as exec returns; the exit status of kill is not
					// checked.
					killed = true;
				} catch (IOException e) {
					Log.e(TAG, "Failed to exec galdato_service!");
				}
			}
			if (!killed) {
				Log.i(TAG, "Not killed Kodi with kill, doing Quit.");
				connectionManager.call(new Application.Quit(), new ApiCallback<String>() {
					@Override
					public void onError(int code, String message, String description) {
					}

					@Override
					public void onResponse(AbstractCall<String> call) {
					}
				});
			}
		}

		private synchronized void setErrorHappened() {
			errorHappened = true;
		}

		/**
		 * Besides storing the state, keeps the crash flag file in step with it: any non-idle state
		 * writes the package name, and IDLE deletes the file. The notify afterwards wakes start()
		 * while it waits for IDLE.
		 */
		private void setMonitorState(int monitorState) {
			synchronized (this) {
				state = monitorState;
				Log.d(TAG, "Switched to state " + stateToString(monitorState) + ".");
				if (monitorState > 0) {
					File flagFile = new File(FS.getPrefix() + crashFlagFileName);
					Writer writer;
					try {
						writer = new BufferedWriter(new FileWriter(flagFile));
						writer.write(packageName);
						writer.close();
					} catch (Exception e) {
						Log.e(TAG, "Failed to write crash file!");
					}
				} else {
					File flagFile = new File(FS.getPrefix() + crashFlagFileName);
					flagFile.delete();
				}
			}
			// The thread lock is released before the service lock is taken. The state queries take
			// these locks in the opposite order, so nesting them here could deadlock.
			synchronized (KodiController.this) {
				KodiController.this.notify();
			}
		}

		private String stateToString(int state) {
			switch (state) {
			case IDLE:
				return "idle";
			case CONNECTING:
				return "connecting";
			case STARTING_PLAYBACK:
				return "starting playback";
			case MONITORING:
				return "monitoring";
			default:
				return "unknown state";
			}
		}


		public synchronized int getMonitorState() {
			return state;
		}

		/**
		 * Reads and clears the flag, so each error is reported only once, to one caller.
		 */
		public synchronized boolean retrieveErrorHappened() {
			boolean result = errorHappened;
			errorHappened = false;
			return result;
		}

		@Override
		public void run() {
			// Targets the loopback address ::1 with the two ports 80 and 9090.
			HostConfig hostConfig = new HostConfig("::1", 80, 9090);
			JavaConnectionManager connectionManager = new JavaConnectionManager();
			Log.i(TAG, "Started monitoring thread.");
			// Number of active-player probes sent and not yet settled in IDLE. It is kept at no
			// more than one, so at most one probe is sent per session.
			int startingPlaybackRequest = 0;

			// The listener callbacks only release permits and notify; all state changes stay on
			// this thread.
			connectionManager.registerConnectionListener(new ConnectionListener() {
				@Override
				public void connected() {
					Log.i(TAG, "Kodi event: connected.");
				}

				@Override
				public void disconnected() {
					Log.i(TAG, "Kodi event: disconnected.");
					disconnectReceived.release();
					synchronized (KodiController.this) {
						KodiController.this.notify();
					}
				}

				@Override
				public void notificationReceived(AbstractEvent event) {
					Log.d(TAG, "Kodi event received: " + event.getClass().getCanonicalName());
					// Notifications are matched only by their numeric event id. Events with any
					// other id are logged and ignored.
					if (event.getId() == 33) {
						playlistAddReceived.release();
						synchronized (KodiController.this) {
							KodiController.this.notify();
						}
					}
					if (event.getId() == 3) {
						onStopReceived.release();
						synchronized (KodiController.this) {
							KodiController.this.notify();
						}
					}
					if (event.getId() == 1) {
						onPlayReceived.release();
						synchronized (KodiController.this) {
							KodiController.this.notify();
						}
					}
				}
			});
			// After a crash the worker skips sending the intent and goes straight to connecting
			// with the recovered package.
			if (crashHappened) {
				crashHappened = false;
				Log.i(TAG, "Found crash flag, recovering.");
				setMonitorState(CONNECTING);
			}
			// The outer loop restarts the polling loop after any unexpected Throwable. The current
			// state and any pending permits are kept.
			for(;;) {
				try {
					for(;;) {
						// Waits at most 50 ms, so permits are still polled when a notify arrived
						// before this wait began.
						synchronized (KodiController.this) {
							try {
								KodiController.this.wait(50);
							} catch (InterruptedException e) {
							}
						}
						// Destroy is checked first and ends the thread. Disconnect is only
						// requested from STARTING_PLAYBACK onward, because only then has connect
						// succeeded.
						if (destroyReceived.tryAcquire()) {
							if (getMonitorState() >= STARTING_PLAYBACK)
								connectionManager.disconnect();
							return;
						}
						// A lost connection ends the session in any state and stops the service.
						// The probe bookkeeping is reset here rather than waited for in IDLE.
						if (disconnectReceived.tryAcquire()) {
							Log.i(TAG, "Service disconnected");
							setMonitorState(IDLE);
							startingPlaybackRequest = 0;
							activePlayersTotal.drainPermits();
							stopSelf();
							return;
						}
						switch (getMonitorState()) {
						// IDLE discards stale events, except start and destroy, left over from the
						// previous session. It then blocks until each outstanding probe has
						// settled. A late activePlayersReceived permit is therefore drained here,
						// instead of ending the next session's STARTING_PLAYBACK early.
						case IDLE: {
							playlistAddReceived.drainPermits();
							onStopReceived.drainPermits();
							onPlayReceived.drainPermits();
							stopReceived.drainPermits();
							disconnectReceived.drainPermits();
							while (startingPlaybackRequest > 0) {
								try {
									activePlayersTotal.acquire();
									--startingPlaybackRequest;
								} catch (InterruptedException e) {
								}
							}
							activePlayersReceived.drainPermits();
							if (startReceived.tryAcquire()) {
								Log.i(TAG, "Received start, connecting...");
								Uri path;
								String pkg;
								synchronized (KodiController.this) {
									if (playlistPath.startsWith("file://"))
										playlistPath = URLUtils.escapeExcludedCharacters(playlistPath, true);
									Log.i(TAG, "Starting Kodi with URL " + playlistPath);
									path = Uri.parse(playlistPath);
									pkg = packageName = KodiController.this.packageName;
								}
								// CONNECTING is set before the intent is sent, so the flag file
								// already holds the package during the launch. On
								// ActivityNotFoundException the error flag is set and the state
								// returns to IDLE.
								setMonitorState(CONNECTING);
								Intent toKodiIntent = new Intent(Intent.ACTION_VIEW, path);
								toKodiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								toKodiIntent.setDataAndType(path, "video/*");
								toKodiIntent.setPackage(pkg);
								try {
									startActivity(toKodiIntent);
									Log.i(TAG, "Sent the intent.");
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
									Log.e(TAG, "Failed to start Kodi: not installed?");
									setErrorHappened();
									setMonitorState(IDLE);
								}
								break;
							}
							break;
						}
						// Retries connect on each poll until the player's JSON-RPC server accepts
						// the connection, unless a stop arrives first.
						case CONNECTING: {
							if (stopReceived.tryAcquire()) {
								Log.i(TAG, "Received stop in connecting state.");
								setMonitorState(IDLE);
								break;
							}
							try {
								connectionManager.connect(hostConfig);
								setMonitorState(STARTING_PLAYBACK);
							} catch (ApiException e) {
								Log.d(TAG, "Kodi is not reachable yet: " + e.getMessage());
							}
							break;
						}
						// Playback counts as started when either a play event arrives or the probe
						// finds an active player with a positive elapsed time. A stop in this
						// state quits the player and waits for the disconnect.
						case STARTING_PLAYBACK: {
							if (stopReceived.tryAcquire()) {
								Log.i(TAG, "Received stop in starting playback state.");
								sendQuit(connectionManager);
								while (true) {
									try {
										// Blocks without a timeout; the state becomes IDLE only
										// after the disconnect callback has released its permit.
										disconnectReceived.acquire();
										break;
									} catch (InterruptedException e) {
									}
								}
								setMonitorState(IDLE);
								break;
							}
							if (activePlayersReceived.tryAcquire()) {
								Log.i(TAG, "See an active player, started monitoring.");
								setMonitorState(MONITORING);
								break;
							}
							if (onPlayReceived.tryAcquire()) {
								Log.i(TAG, "Received play, started monitoring.");
								setMonitorState(MONITORING);
								break;
							}
							if (startingPlaybackRequest < 1) {
								++startingPlaybackRequest;
								sendGetActivePlayersAndGetProperties(connectionManager);
							}
							break;
						}
						case MONITORING: {
							// The onStop permit is taken into a local first, so both permits are
							// consumed when both are pending. A stop that came from the player
							// itself also ends the service.
							boolean onStop = onStopReceived.tryAcquire();
							if (stopReceived.tryAcquire() || onStop) {
								Log.i(TAG, "Stop/onStop received.");
								sendQuit(connectionManager);
								while (true) {
									try {
										disconnectReceived.acquire();
										break;
									} catch (InterruptedException e) {
									}
								}
								setMonitorState(IDLE);
								if (onStop) {
									stopSelf();
									return;
								}
								break;
							}
							// A playlist-add event makes this thread disconnect without quitting
							// the player and then stop the service. For one hard-coded package
							// name the event is ignored. The permit is consumed in both cases.
							if (playlistAddReceived.tryAcquire() && !packageName.equals("com.zidoo.zdmc")) {
								Log.i(TAG, "Received Playlist.Add, disconnecting...");
								connectionManager.disconnect();
								while (true) {
									try {
										disconnectReceived.acquire();
										break;
									} catch (InterruptedException e) {
									}
								}
								setMonitorState(IDLE);
								stopSelf();
								return;
							}
							break;
						}
						}
					}
				} catch (Throwable t) { Log.e(TAG, "ERROR: UNEXPECTED EXCEPTION: " + Log.getStackTraceString(t));
					// Pauses briefly so that a repeating failure does not spin the loop.
					try { Thread.sleep(100); } catch (InterruptedException e) {}
				}
			}
		}
	}

	/**
	 * Lets clients in the same process get the service instance through onBind and call its
	 * methods directly.
	 */
	public class LocalBinder extends Binder {
		public KodiController getService() {
			return KodiController.this;
		}
	}
}
