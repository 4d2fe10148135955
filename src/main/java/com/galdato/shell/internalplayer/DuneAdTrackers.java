package com.galdato.shell.internalplayer;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Fire dunead ad trackers
 *
 * A tiny pool of download threads, that fire a tracker URL and close the
 * connection, ignoring the response.
 *
 * Macro substitution on the tracked URL is done only when the caller asks for it.
 */
class DuneAdTrackers
{
	private static final String TAG = "DuneAdTrackers";

	/**
	 * At most three trackers are fetched at a time; the rest wait in the queue.
	 */
	private static final int THREADS = 3;
	private static final int CONNECT_TIMEOUT_MS = 3000;
	private static final int READ_TIMEOUT_MS    = 5000;
	private static final ExecutorService executor =
			Executors.newFixedThreadPool(THREADS, new ThreadFactory()
			{
				@Override
				public Thread newThread(Runnable r)
				{
					Thread t = new Thread(r, "AdTrackers");
					t.setDaemon(true);  // fire and forget
					return t;
				}
			});

	//region macro substitution

	private static final int MAX_REDIRECTS = 5;
	private static final Random random = new Random();

	private static String expand(String url, int errorCode)
	{
		// no macros to substitute
		if (url.indexOf('[') < 0)
			return url;
		// Eight decimal digits, zero-padded, e.g. 42 becomes 00000042.
		String cb = String.format(Locale.US, "%08d", random.nextInt(100000000));
		// A new formatter on each call, since SimpleDateFormat is not thread safe; the UTC
		// timestamp is URL-encoded because it holds ':'.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		String ts;
		try
		{
			ts = URLEncoder.encode(fmt.format(new Date()), "UTF-8");
		}
		catch (Exception ex)
		{
			// On encoding failure the macro is replaced with nothing.
			ts = "";
		}
		// Only these three macros are replaced; other bracketed text stays as is.
		return url
			.replace("[CACHEBUSTING]", cb)
			.replace("[TIMESTAMP]", ts)
			.replace("[ERRORCODE]", Integer.toString(errorCode));
	}

	//endregion

	private static void info(String fmt, Object... args)
	{
		Log.i(TAG, String.format(fmt, args));
	}

	private static String shortUrl(String url)
	{
		// Logs at most the first 120 characters.
		return url.length() > 120 ? url.substring(0, 120) : url;
	}

	private static boolean isPublic(URL url) throws UnknownHostException
	{
		String s = url.getProtocol();
		if (!"http".equals(s) && !"https".equals(s))
			return false;
		// every address the host resolves to must be a public one
		InetAddress[] hosts =  InetAddress.getAllByName(url.getHost());
		for (InetAddress host : hosts)
		{
			if (host.isLoopbackAddress() ||     // 127/8, ::1
				host.isSiteLocalAddress() ||    // 10/8, 172.16/12, 192.168/16
				host.isLinkLocalAddress() ||    // 169.254/16, fe80::/10
				host.isAnyLocalAddress() ||     // 0.0.0.0
				host.isMulticastAddress() ||    // 224/4, ff00::/8
				host instanceof Inet6Address && (host.getAddress()[0] & 0xFE) == 0xFC)  // fc00::/7
				return false;
		}
		return true;
	}

	private static void get(String event, String location)
	{
		try
		{
			// follow redirects by hand, so that every hop is checked to be a public http(s) host
			for (int i = 0; i <= MAX_REDIRECTS; i++)
			{
				URL url = new URL(location);
				if (!isPublic(url))
				{
					info("%s refused, not a public http(s) host: %s", event, shortUrl(location));
					return;
				}
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				try
				{
					conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
					conn.setReadTimeout(READ_TIMEOUT_MS);
					// Redirects are followed by hand so each hop goes back through isPublic.
					conn.setInstanceFollowRedirects(false);
					int code = conn.getResponseCode();
					// A 3xx without Location is logged as a final answer.
					String loc = code >= 300 && code < 400 ? conn.getHeaderField("Location") : null;
					if (loc != null)
					{
						// relative url allowed
						location = new URL(url, loc).toString();
						continue;
					}
					info("%s %d %s", event, code, shortUrl(location));
					return;
				}
				finally
				{
					// The body is never read; the connection is dropped on every path.
					conn.disconnect();
				}
			}
			info("%s: too many redirects, %s", event, shortUrl(location));
		}
		catch (Exception ex)
		{
			// Any failure, such as a malformed URL or a timeout, is only logged.
			info("%s failed %s: %s", event, shortUrl(location), ex);
		}
	}

	public static boolean isHttp(String url)
	{
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/**
	 * Fire the trackers, don't wait for the result;
	 * Only http(s) urls out of 'urls' are fired.
	 */
	public static void fire(final String event, final List<String> urls, final int errorCode, boolean expand)
	{
		if (urls == null)
			return;
		for (String url : urls)
		{
			// Null and non-http entries are skipped before expansion.
			if (!isHttp(url))
				continue;
			// Expanded on the caller's thread before queueing; each URL gets its own cache buster.
			if (expand)
				url = expand(url, errorCode);
			final String url_ = url;
			executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					get(event, url_);
				}
			});
		}
	}
};
