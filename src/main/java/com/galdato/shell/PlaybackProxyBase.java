/*
 * Serves a media stream over local HTTP on port 8988. init opens a blocking server socket, a
 * one-shot accept thread waits for each connection, and a subclass transfer thread loops on
 * acceptAndGetDownlinkOutputStream, which parses the GET line and Range header before headers and
 * data are written. A fresh accept thread starts as soon as a connection is taken, so a newer
 * client releases acceptPending and makes sendDataToDownlink abandon the current one. checkStop
 * polls stopNow and the deadline between blocks; stop closes the server socket, which ends the
 * accept thread with a null socket and makes the transfer loop return false.
 */
package com.galdato.shell;

import android.os.Build;
import android.util.Log;

import androidx.core.app.OutlinedHelpers;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public abstract class PlaybackProxyBase {
	
	private boolean debugEnabled = false;
	protected long assetLength;

	public abstract void clearThread();

	public class DownlinkClosed extends Exception {
		public static final long serialVersionUID = 1L;
	}
	public class StoppingNow extends Exception {
		public static final long serialVersionUID = 1L;					
	}

	/**
	 * Added directly to System.nanoTime(), so it spans 15 seconds of that clock.
	 */
	private final long globalTimeoutUs = 15000000000l;

	public final static int port = 8988;
	private ServerSocketChannel serverSocket = null;
	protected ArrayList<String> uplinkHeaders;
	protected Semaphore stopNow;
	protected Semaphore acceptPending;
	/**
	 * Holds one permit while timeouts are enforced; timeoutModeOff drains it, and checkStop only
	 * reads the count without taking it.
	 */
	private Semaphore timeoutMode;
	private long timeoutEndTimestamp;

	private SocketChannel newAcceptedSocket;
	private Thread acceptThread;
	
	abstract public ProxyThreadBase getThread();
	abstract public String getLogTag();

	public class ProxyThreadBase extends Thread {

		protected long bytesSentToDownlink = 0;
		protected SocketChannel socketChannel = null;
		protected Socket socket = null;
		protected BufferedOutputStream downlinkOutputStream = null;
		protected long rangeFrom = 0;
		protected long rangeTo = 0;
		protected String userAgent;

		// Returns false on final shutdown (stop).
		public boolean acceptAndGetDownlinkOutputStream() throws DownlinkClosed {
			// Each pass handles one accepted connection; a rejected request closes that socket and
			// jumps back here, resetting the per-connection fields first. createAcceptThread must
			// have run once before the first call, since the join below needs a started accept
			// thread.
			SOCKETCHANNEL_WHILE: while(true) {
				socket = null;
				socketChannel = null;
				downlinkOutputStream = null;
				bytesSentToDownlink = 0;					

				// Joining ensures the accept thread has finished writing newAcceptedSocket before
				// it is read; interrupts are ignored and the join retried.
				while (true) {
					try {
						acceptThread.join();
						break;
					} catch (InterruptedException ignored) {}
				}
				// Draining leftover permits keeps the connection just taken from immediately
				// aborting its own transfer in sendDataToDownlink.
				while (acceptPending.tryAcquire())
					;
				if (newAcceptedSocket == null) {
					// Final shutdown of accept thread.
					disconnectUplink();
					info("Shutdown.");
					return false;
				}
								
				socketChannel = newAcceptedSocket;
				socket = newAcceptedSocket.socket();
				// The next accept starts before this connection is served, so a newer client can
				// preempt it through acceptPending.
				createAcceptThread();

				try {
					socketChannel.configureBlocking(true);
				} catch (IOException e1) {
					throw new DownlinkClosed();
				}

				rangeFrom = 0;
				rangeTo = 0;
				userAgent = null;

				timeoutEndTimestamp = System.nanoTime() + globalTimeoutUs;
				BufferedReader downlinkRequestReader;
				try {
					downlinkRequestReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					String request = downlinkRequestReader.readLine();					
		    		debug("Downlink request: %s", request);													
					// Only GET is served; a closed stream (null) or any other method drops the
					// socket and waits for the next client.
					if (request == null || !request.startsWith("GET")) {
						error("Unknown request, skipping.");
						closeAcceptedSocket();
						continue SOCKETCHANNEL_WHILE;
					}
					String inputLine;
					String rangeText = null;					
					while (((inputLine = downlinkRequestReader.readLine()) != null) && (!inputLine.equals(""))) {
		    		    debug("Header from downlink: %s", inputLine);														
						if (inputLine.startsWith("Range:"))
						{
							// Keeps everything after "bytes=": "Range: bytes=100-199" gives
							// "100-199".
							rangeText = inputLine.substring(inputLine.indexOf("bytes=") + 6);														
						}
						if (inputLine.startsWith("User-Agent:"))
						{
							userAgent = inputLine.substring(inputLine.indexOf(":") + 1);
							while (userAgent.startsWith(" ")) {
								userAgent = userAgent.substring(1);
							}
						}
					}
					if (rangeText != null) {
						debug("Got range: %s", rangeText);
						if (rangeText.indexOf("-") == -1) {
							error("Bad range, skipping.");
							closeAcceptedSocket();
							continue SOCKETCHANNEL_WHILE;
						}						
						try {
							// "100-199" sets rangeFrom 100 and rangeTo 199; "100-" leaves rangeTo
							// at 0, which sendHeadersToDownlink reads as open-ended. A non-numeric
							// part rejects the connection.
							rangeFrom = Long.parseLong(rangeText.substring(0, rangeText.indexOf("-")));
							if (!rangeText.endsWith("-"))
								rangeTo = Long.parseLong(rangeText.substring(rangeText.indexOf("-") + 1));
						} catch (NumberFormatException e) {
							error("Bad range, skipping.");
							closeAcceptedSocket();
							continue SOCKETCHANNEL_WHILE;
						}

					}										
				} catch (IOException e) {
					error("I/O exception reading downlink.");
					error(Log.getStackTraceString(e));
					throw new DownlinkClosed();
				}

				try {
					downlinkOutputStream = new BufferedOutputStream(socket.getOutputStream());
				} catch (IOException e) {
					 throw new DownlinkClosed();
				}

				break;

			}
			return true;
		}

		private void closeAcceptedSocket() {
			try {
				socketChannel.close();
			} catch (IOException ignored) {}
		}

		public void sendDataToDownlink(byte[] buf, long offset, long length) throws PlaybackProxyBase.DownlinkClosed,
				PlaybackProxyBase.StoppingNow {
			ByteBuffer byteBuffer;
			int blockSize = 32768;
			int bufOffset = (int) offset;
			// Writes blocks of at most 32768 bytes; for length 70000 with full writes the blocks
			// are 32768, 32768 and 4464. A partial write advances bufOffset only by what was
			// written, so the remainder is copied again next pass.
			while (length > 0) {
				blockSize = 32768;
				if (length <= 32768) {
					blockSize = (int) length;
				}
				try {
					// tryAcquire consumes the permit the accept thread released for a newer
					// connection; acceptAndGetDownlinkOutputStream then picks that connection up.
					if (acceptPending.tryAcquire()) {
						debug("New connection pending, closing the current one.");
						throw new PlaybackProxyBase.DownlinkClosed();
					}
					checkStop();
					byteBuffer = ByteBuffer.allocate(blockSize);
					byteBuffer.put(buf, bufOffset, blockSize);
					byteBuffer.flip();
					int writeValue = socketChannel.write(byteBuffer);
					length -= writeValue;
					bufOffset += writeValue;
					bytesSentToDownlink += writeValue;
					// A zero-byte write backs off for 10 ms instead of spinning.
					if (writeValue == 0) {
						try {
							sleep(10);
						} catch (InterruptedException ignored) {}	
					}

				} catch (IOException e) {
					throw new PlaybackProxyBase.DownlinkClosed();
				}
			}
		}

		
	}

	private void sendHeader(OutputStream os, String headerLine) throws IOException {
		debug("Header to downlink: %s", headerLine);
		os.write((headerLine + "\r\n").getBytes());
	}

	public void send416ToDownlink(OutputStream os) throws PlaybackProxyBase.DownlinkClosed {
		try {
			os.write("HTTP/1.1 416 Range Not Satisfiable\r\n".getBytes());
			os.write(("Content-Range: */" + assetLength + "\r\n").getBytes());			
			os.write("\r\n".getBytes());
			os.flush();
		} catch (IOException e) {
			throw new PlaybackProxyBase.DownlinkClosed();
		}		
	}

	public void sendHeadersToDownlink(OutputStream os, long rangeFrom, long rangeTo) throws IOException {
		// 206 is sent whenever assetLength is positive, even if no Range was requested; otherwise
		// 200 with no range headers.
		os.write(((assetLength > 0 ? "HTTP/1.1 206 Partial Content" : "HTTP/1.1 200 OK") + "\r\n").getBytes());
		for (int i=0; i<uplinkHeaders.size(); i++) {
			sendHeader(os, uplinkHeaders.get(i));
		}
		if (assetLength > 0) {
			// An open-ended range runs to the last byte of the asset.
			if (rangeTo == 0)
				rangeTo = assetLength - 1;
			// With assetLength 1000, rangeFrom 100 and rangeTo 0 this sends "bytes 100-999/1000"
			// and Content-Length 900.
			sendHeader(os, "Content-Range: bytes " + rangeFrom + "-" + rangeTo + "/" + assetLength);	
			sendHeader(os, "Content-Length: " + (rangeTo - rangeFrom + 1));		
		}
		sendHeader(os,"Connection: close");										
		os.write("\r\n".getBytes());
		os.flush();
	}

	public void info(String format, Object... args) {
		Log.i(getLogTag(), String.format(format, args));
	}

	public void warn(String format, Object... args) {
		Log.w(getLogTag(), String.format(format, args));
	}

	public void error(String format, Object... args) {
		Log.e(getLogTag(), String.format(format, args));
	}

	public void debug(String format, Object... args) {
		if (debugEnabled)
			Log.d(getLogTag(), String.format(format, args));
	}

	public void disconnectUplink() {}

	public void init() throws IOException {
		debugEnabled = OutlinedHelpers.fileExists("/config/proxy_debug");

		serverSocket = ServerSocketChannel.open();
		// ServerSocketChannel.bind exists only from API 24, so older systems bind through the
		// wrapped ServerSocket.
		if (Build.VERSION.SDK_INT >= 24) // Android 7.0 and higher
			serverSocket.bind(new java.net.InetSocketAddress(port));
		else
			serverSocket.socket().bind(new java.net.InetSocketAddress(port));		
		serverSocket.configureBlocking(true);

		acceptPending = new Semaphore(0);
		newAcceptedSocket = null;
		acceptThread = null;

		stopNow = new Semaphore(0);
		timeoutMode = new Semaphore(1);
		timeoutEndTimestamp = System.nanoTime() + globalTimeoutUs;

		uplinkHeaders = new ArrayList<String>();
	}

	public void stop() {
		// Stop all.
		try {
			// The single permit is taken by the first checkStop that sees it, making the transfer
			// thread throw StoppingNow.
			stopNow.release();
			// Closing makes the blocked accept() throw, so the accept thread stores null and
			// releases acceptPending, ending the transfer loop with false.
			serverSocket.close();
			// Wait for the main transfer thread to exit.
			if (getThread() != null) {
				while (true) {
					try {
						getThread().join();
						break;
					} catch (InterruptedException ignored) {
					} 
				}
				clearThread();
			}
			// Wait for the accept thread to exit.
			if (acceptThread != null) {
				while (true) {
					try {
						acceptThread.join();
						break;
					} catch (InterruptedException ignored) {
					} 
				}
				acceptThread = null;				
			}			
		} catch(IOException e) {
			error("FATAL: Server socket close failed, cleanup may be incomplete!");			
		}
		finally {
			// Runs whether or not the close succeeded; the empty finallyOnStop can be overridden
			// for extra cleanup.
			finallyOnStop();
		}
	}

	public void finallyOnStop() {
	}

	public void createAcceptThread() {
		acceptThread = new Thread() {
			public void run() {
				try {
					// Each thread accepts exactly one connection; the next is started by
					// acceptAndGetDownlinkOutputStream.
					newAcceptedSocket = serverSocket.accept();
					debug("New connection.");
				} catch (IOException e) {
					newAcceptedSocket = null;
					info("Shutdown.");
				} finally {
					// Released on success and failure alike, so the transfer side always learns
					// that the accept thread has finished.
					acceptPending.release();
				}
			}
		};
		acceptThread.start();
	}

	public void checkStop() throws PlaybackProxyBase.StoppingNow {
		if (stopNow.tryAcquire())
			throw new PlaybackProxyBase.StoppingNow();		
		// The deadline counts only while timeoutEndTimestamp is nonzero and timeoutMode still
		// holds its permit.
		if (timeoutEndTimestamp > 0 && timeoutMode.availablePermits() > 0 && System.nanoTime() > timeoutEndTimestamp) {
			info("Timeout reached!");
			throw new PlaybackProxyBase.StoppingNow();
		}
	}

	public PlaybackProxyBase() {

	}

	public void setTimeout(long us) {
		long timeout = System.nanoTime() + us;
		// Only moves the deadline earlier; a later one is ignored. After timeoutModeOff the stored
		// 0 is never greater, so every call is skipped.
		if (timeoutEndTimestamp > timeout) {
			timeoutEndTimestamp = timeout;
			info("Set new timeout to " + us + " us.");
		}
		else
			info("Skipped setting new timeout to " + us + " us.");
	}
	
	public void timeoutModeOff() {
		timeoutEndTimestamp = 0;
		// Drains the single permit so checkStop no longer tests the deadline; init restores it.
		while (timeoutMode.tryAcquire())
			;
	}
}
