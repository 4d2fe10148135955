package com.galdato.shell.internalplayer;

import android.util.Log;

import com.galdato.shell.FS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend 'dunead:' ads info
 *
 * The 'dunead:' tail of the tag is either an inline JSON object or
 * the path of a JSON file.
 *
 * If 'pending' value is true, the schedule is to come later. Without
 * 'schedule' and 'id', the 'breaks' are taken right from the top level.
 *
 * 'done' lists the indices of the breaks already played.
 *
 * 'breaks' is a JSON array of ad breaks, sorted by 'time'. Negative
 * time is a postroll.
 *
 * Each break is requested 'request_ahead' seconds before its time.
 */
public class DuneAds
{
	private static final String TAG = "DuneAds";

	public static final String TAG_PREFIX = "dunead:";

	/**
	 * A postroll break has negative time.
	 */
	public static class Break
	{
		public boolean isPostRoll()
		{
			return time < 0;
		}

		/**
		 * Time of this break, in seconds
		 */
		double time;
		public long timeMs()
		{
			// Truncates to whole ms, e.g. 12.3456 s gives 12345; a postroll gives a negative
			// value.
			return (long)(1000 * time);
		}

		/**
		 * When to request the ads for this break, in seconds before its time
		 */
		double requestAhead = DEFAULT_REQUEST_AHEAD;
		public long requestAheadMs()
		{
			return (long)(1000 * requestAhead);
		}

		List<Ad> ads;

		/**
		 * This ad break was already played
		 */
		boolean done;

		/**
		 * The 'done' in config file is keyed by break ndx and this field is that number
		 */
		int ndx;

		/**
		 * For debug, define the answer in the config file, with delay in seconds
		 */
		double debugDelay = -1;
		List<Ad> debugAds;
	}

	/**
	 * An ad with its media url and event trackers.
	 *
	 * Macros are expanded in tracker URLs if 'macros' is set, which is
	 * the default.
	 */
	public static class Ad
	{
		String url;

		/**
		 * Playback duration in seconds; 0 if unknown
		 */
		double duration;

		/**
		 * In seconds, -1 if cannot skip
		 */
		double skipOffset = -1;

		Map<String, List<String>> trackers = new HashMap<>();

		/**
		 * Macro expansion is allowed or required for trackers
		 */
		boolean macros = true;

		/**
		 * Fire the tracker for this event type
		 */
		public void fire(String event, int errorCode)
		{
			DuneAdTrackers.fire(event, trackers.get(event), errorCode, macros);
		}

		/**
		 * List the trackers of this event type
		 */
		public List<String> getTrackers(String event)
		{
			return trackers.get(event);
		}
	}

	/**
	 * Default request ahead time, in seconds.
	 */
	static final double DEFAULT_REQUEST_AHEAD = 60.0;

	/**
	 * Lower limit of the request ahead time, in seconds.
	 */
	static final double MIN_REQUEST_AHEAD = 10.0;

	/**
	 * Schedule is not completed yet, something will come later
	 */
	boolean pending;

	/**
	 * Id of the playback schedule, may be null
	 */
	String id;

	final List<Break> breaks = new ArrayList<>();

	//region configuration parsing

	/**
	 * Time of a roll, to sort by; postrolls are sorted last.
	 */
	private static double sortTime(Break br)
	{
		// MAX_VALUE puts postrolls after every timed break when sorted.
		return br.isPostRoll() ? Double.MAX_VALUE : br.time;
	}

	private static void info(String fmt, Object... args)
	{
		Log.i(TAG, String.format(fmt, args));
	}

	public static boolean isDuneAdsTag(String adTagUrl)
	{
		return adTagUrl != null && adTagUrl.startsWith(TAG_PREFIX);
	}

	/**
	 * null if error, empty schedule if no ads
	 */
	public static DuneAds load(String tag)
	{
		// Callers must check isDuneAdsTag first; the prefix is cut off unchecked.
		String src = tag.substring(TAG_PREFIX.length());
		boolean isJson = src.startsWith("{");
		// path is only used in log messages; inline JSON is logged as 'tag'.
		String path = isJson ? "tag" : src;
		if (!isJson)
			src = FS.readTextFile(src);
		// Covers a file that yields no text.
		if (src == null)
		{
			info("cannot read '%s'", path);
			return null;
		}
		try
		{
			DuneAds ads = new DuneAds();
			JSONObject adsConfig = new JSONObject(src);
			ads.id = adsConfig.optString("id", null);
			ads.pending = adsConfig.optBoolean("pending", false);
			JSONObject schedule = adsConfig.optJSONObject("schedule");
			// without 'schedule' and 'id', 'breaks' are taken from the top-level object
			if (schedule == null && ads.id == null)
				schedule = adsConfig;
			JSONArray done = adsConfig.optJSONArray("done");
			// With an id but no schedule there are no breaks; inside a schedule 'breaks' is
			// required, or the whole load fails.
			JSONArray breaks = schedule != null
					? schedule.getJSONArray("breaks")
					: new JSONArray();
			for (int i = 0; i < breaks.length(); i++)
			{
				JSONObject json = breaks.getJSONObject(i);
				Break br = new Break();
				// Position in the file, kept through sorting, so 'done' and break requests still
				// match.
				br.ndx          = i;
				br.time         = json.getDouble("time");
				// request_ahead below 10 s is raised to 10, e.g. 3 becomes 10; absent gives 60.
				br.requestAhead = Math.max(MIN_REQUEST_AHEAD, json.optDouble("request_ahead", DEFAULT_REQUEST_AHEAD));
				JSONArray ajsons = json.optJSONArray("ads");
				if (ajsons != null)
					br.ads = parseAds(ajsons);
				// Non-numeric entries in 'done' read as -1 and match no break.
				for (int k = 0; done != null && k < done.length(); k++)
					if (done.optInt(k, -1) == i)
					{
						br.done = true;
						break;
					}
				JSONObject dajson = json.optJSONObject("debug_answer");
				if (dajson != null)
				{
					// A debug_answer without delay answers at once; without ads it gives an empty
					// list.
					br.debugDelay = dajson.optDouble("delay", 0);
					br.debugAds   = parseAds(dajson.optJSONArray("ads"));
				}
				ads.breaks.add(br);
			}
			// Collections.sort is stable, so breaks at equal time keep file order.
			Collections.sort(ads.breaks, new Comparator<Break>()
			{
				@Override
				public int compare(Break b1, Break b2)
				{
					return Double.compare(sortTime(b1), sortTime(b2));
				}
			});
			info("'%s': playback %s, %s", path, ads.id,
					ads.pending ? "schedule to come" : (ads.breaks.size() + " break(s)"));
			return ads;
		}
		catch (Exception ex)
		{
			// Any JSON error, e.g. a break without 'time', rejects the whole config.
			info("bad '%s': %s", path, ex);
			return null;
		}
	}

	public static List<Ad> parseAds(JSONArray ajsons) throws JSONException
	{
		List<Ad> ads = new ArrayList<>();
		// A null array yields an empty list.
		for (int k = 0; ajsons != null && k < ajsons.length(); k++)
		{
			JSONObject ajson = ajsons.getJSONObject(k);
			Ad ad = new Ad();
			// url is required; a missing one throws and fails the caller's whole parse.
			ad.url        = ajson.getString("url");
			ad.duration   = ajson.optDouble("duration", 0);
			ad.skipOffset = ajson.optDouble("skip_offset", -1);
			ad.macros     = ajson.optBoolean("macros", true);
			JSONObject tjson = ajson.optJSONObject("trackers");
			if (tjson != null)
			{
				for (Iterator<String> it = tjson.keys(); it.hasNext();)
				{
					String e = it.next();
					// A tracker value that is not an array gives an empty list for that event.
					JSONArray uarr = tjson.optJSONArray(e);
					List<String> urls = new ArrayList<>();
					for (int i = 0; uarr != null && i < uarr.length(); i++)
						urls.add(uarr.getString(i));
					ad.trackers.put(e, urls);
				}
			}
			ads.add(ad);
		}
		return ads;
	}

	/**
	 * Empty list in case of JSON error
	 */
	public static List<Ad> parseBreak(String src)
	{
		// A null or empty answer means a break with no ads.
		if (src == null || src.length() == 0)
			return new ArrayList<>();
		try
		{
			JSONObject obj = new JSONObject(src);
			return parseAds(obj.optJSONArray("ads"));
		}
		catch (Exception ex)
		{
			info("bad break answer: %s", ex);
			return new ArrayList<>();
		}
	}

	//endregion
}
