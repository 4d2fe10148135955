/*
 * Builds the list of time zones shown to the user and sets the device time zone. init must run
 * first: it stores the context and uses reflection to find the ICU and libcore methods that give a
 * zone's localized exemplar location. getTimeZones reads the zone ids from the timezones XML
 * resource. It labels each zone with either its exemplar location or its long display name and
 * adds a bidi-wrapped GMT offset. setTimeZone passes the chosen id to AlarmManager.
 */
package com.galdato.shell.settings;

import android.app.AlarmManager;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.util.Log;

import com.galdato.shell.R;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

public class TimeZoneManager
{
	private static final String TAG = "TimeZoneManager";

	private static final String XMLTAG_TIMEZONE = "timezone";
	private static Context context;
	/**
	 * Set by init through reflection. getExemplarLocationName is assigned only after
	 * timeZoneNamesGetInstance, so the non-null check on it also covers timeZoneNamesGetInstance.
	 */
	private static Method getExemplarLocation;
	private static Method getExemplarLocationName;
	private static Method timeZoneNamesGetInstance;

	public static String getCurrentTimeZoneId()
	{
		return TimeZone.getDefault().getID();
	}

	private static String getGmtOffsetString(Locale locale, TimeZone timeZone, Date date)
	{
		// The ZZZZ pattern formats the zone's offset at the given date, so a zone in daylight time
		// shows its summer offset.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ZZZZ");
		simpleDateFormat.setTimeZone(timeZone);
		String gmtString = simpleDateFormat.format(date);
		BidiFormatter bidiFormatter = BidiFormatter.getInstance();
		boolean isRtl = TextUtils.getLayoutDirectionFromLocale(locale) == android.util.LayoutDirection.RTL;
		// Wrapping with the locale's direction keeps the offset text, with its sign and digits,
		// displayed as one unit inside right-to-left text.
		return bidiFormatter.unicodeWrap(gmtString, isRtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR);
	}

	private static String getTimeZoneExemplarLocation(Locale locale, String zoneId)
	{
		// Returns the localized exemplar location of the zone, or null
		try
		{
			Object result = null;

			// The libcore method takes precedence when it was found; the ICU instance is used only
			// otherwise.
			if(getExemplarLocation != null)
			{
				result = getExemplarLocation.invoke(null, locale.toString(), zoneId);
		   	}
			else if(getExemplarLocationName != null)
			{
				Object timeZoneNames = timeZoneNamesGetInstance.invoke(null, locale);
				if (timeZoneNames != null )
				{
					result = getExemplarLocationName.invoke(timeZoneNames, zoneId);
				}
			}

			// A null result, including the case where neither method was found, also falls through
			// here and is logged before null is returned.
			if (result instanceof String)
				return (String) result;

			warn("Invalid output type of TimeZoneNames.getExemplarLocation()");
		}
		catch (Exception e)
		{
			warn("Exception in TimeZoneNames.getExemplarLocation(): %s", e.getMessage());
			e.printStackTrace();
		}

		return null;
	}

	private static List<String> getTimeZoneNamesForLocale(Locale locale)
	{
		// Returns the zone ids that have names in the given locale
		try
		{
			// Any failure of this reflective call is caught below, so the caller gets an empty
			// list and no zone counts as named in the locale.
			Object result = Class.forName("libcore.icu.TimeZoneNames").getMethod("forLocale", Locale.class).invoke(null, locale);
			if (result instanceof String[])
				return Arrays.asList((String[]) result);

			warn("Invalid output type of TimeZoneNames.forLocale()");
		}
		catch (Exception e)
		{
			warn("Exception in TimeZoneNames.forLocale(): %s", e.getMessage());
			e.printStackTrace();
		}

		return new ArrayList<>();
	}

	public static TimeZoneInfo[] getTimeZones()
	{
		Locale locale = Locale.getDefault();
		Date now = new Date();
		List<String> mValues = readTimezonesToDisplay(context);

		//all available timezones for selected locale
		Set<String> localeZoneNames = new TreeSet<String>();
		for(String zoneName : getTimeZoneNamesForLocale(locale))
		{
			localeZoneNames.add(zoneName);
		}

		// Determine whether we should use long or exemplar location
		Set<String> localityNames = new TreeSet<String>();
		boolean duplicateLongNames = false;
		for (String zoneId : mValues)
		{
			// Only zones named in the locale take part in the duplicate check, because only they
			// can be forced to their long name.
			if (!localeZoneNames.contains(zoneId))
			{
				continue;
			}
			TimeZone timeZone = TimeZone.getTimeZone(zoneId);
			// Set.add returns false on a repeated name, and one clash is enough to stop the loop.
			// For example, if two listed zones share one long name in this locale, those names
			// cannot tell them apart, so no zone is forced to its long name.
			if (!localityNames.add(getZoneLongName(locale, timeZone, now)))
			{
				duplicateLongNames = true;
				break;
			}
		}

		// Get all time zone display names
		ArrayList<TimeZoneInfo> timeZones = new ArrayList<>();
		for (String zoneId : mValues)
		{
			TimeZone timeZone = TimeZone.getTimeZone(zoneId);
			// The long name is forced only for locale-named zones when all long names are
			// distinct; otherwise the exemplar location is tried first, with the long name as
			// fallback.
			String displayName = getZoneDisplayName( locale, timeZone, now, (localeZoneNames.contains(zoneId) && (!duplicateLongNames)));

			String offset = getGmtOffsetString(locale, timeZone, now);
			// The current offset includes daylight saving and stays in milliseconds, while the raw
			// offset is divided by 1000 into seconds; e.g. a UTC+1 zone in summer time gives
			// 7200000 and 3600.
			timeZones.add(new TimeZoneInfo(timeZone.getID(), displayName, offset, timeZone.getOffset(now.getTime()), timeZone.getRawOffset()/1000, timeZone.useDaylightTime()));
		}

		info("Got %s time zones", timeZones.size());

		return timeZones.toArray(new TimeZoneInfo[timeZones.size()]);
	}

	private static String getZoneDisplayName(Locale locale, TimeZone timeZone, Date now, boolean forceLongName)
	{
		String locationName = null;
		if (!forceLongName)
		{
			locationName = getZoneExemplarLocation(locale, timeZone);
			if (locationName != null && !locationName.isEmpty())
				return locationName;
		}

		return getZoneLongName(locale, timeZone, now);
	}

	private static String getZoneExemplarLocation(Locale locale, TimeZone timeZone)
	{
		return getTimeZoneExemplarLocation(locale, timeZone.getID());
	}

	private static String getZoneLongName(Locale locale, TimeZone timeZone, Date now)
	{
		// Picks the daylight or the standard long name according to whether the zone is in
		// daylight time at the given instant.
		return timeZone.getDisplayName(timeZone.inDaylightTime(now), TimeZone.LONG, locale);
	}

	private static void info(String template, Object... arguments)
	{
		Log.i(TAG, String.format(template, arguments));
	}

	public static void init(Context context)
	{
		TimeZoneManager.context = context;
		try
		{
			// libcore's getExemplarLocation is looked up last and is used only where it exists.
			Class<?> timeZoneNames = Class.forName("android.icu.text.TimeZoneNames");
			timeZoneNamesGetInstance = timeZoneNames.getMethod("getInstance", Locale.class);
			getExemplarLocationName = timeZoneNames.getMethod("getExemplarLocationName", String.class);
			// Each lookup runs only if the earlier ones succeeded, because the first exception
			// jumps to the empty catch; fields already assigned stay set.
			getExemplarLocation = Class.forName("libcore.icu.TimeZoneNames").getMethod("getExemplarLocation", String.class, String.class);
		}
		catch (Exception e)
		{
		}
	}

	private static List<String> readTimezonesToDisplay(Context context)
	{
		Locale locale = Locale.getDefault();
		Date now = new Date();

		List<String> mValues = new ArrayList<String>();
		XmlResourceParser parser = null;
		try
		{
			// After the first START_TAG, which is the root element, each loop pass reads one
			// child. It skips to the child's start tag, keeps the first attribute value of a
			// timezone element, then advances to that element's end tag. An END_TAG returned right
			// after that means the root has closed, and the loop stops.
			parser = context.getResources().getXml(R.xml.timezones);
			while (true)
			{
				int type = parser.next();
				if (type == XmlResourceParser.START_TAG)
					break;
			}
			while (true)
			{
				int type = parser.next();
				if (type == XmlResourceParser.END_TAG)
					break;

				while (parser.getEventType() != XmlResourceParser.START_TAG)
				{
					// Reaching the end of the document returns the ids gathered so far.
					if (parser.getEventType() == XmlResourceParser.END_DOCUMENT)
						return mValues;
					parser.next();
				}

				if (parser.getName().equals(XMLTAG_TIMEZONE))
				{
					String pref = parser.getAttributeValue(0);
					mValues.add(pref);
				}

				while (parser.getEventType() != XmlResourceParser.END_TAG)
					parser.next();
			}
		}
		catch (Exception e)
		{
			// On a parse or resource error, the ids read before the failure are still returned,
			// and the finally block closes the parser.
			Log.e(TAG, "Failed to read or parse timezones XML");
		}
		finally
		{
			if (parser != null)
				parser.close();
		}
		return mValues;
	}

	public static void setTimeZone(String id)
	{
		info("Setting time zone to %s", id);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Requires init to have set the context; the system alarm service applies the new zone.
		alarmManager.setTimeZone(id);
		info("Done setting time zone");
	}

	private static void warn(String template, Object... arguments)
	{
		Log.w(TAG, String.format(template, arguments));
	}
}
