/*
 * Reports and sets the system time zone through the platform AlarmManager, and keeps a
 * daylight-saving value that exists only in this object. setTimeZone turns the requested zone's
 * GMT offset into a zone ID, while getTimeZone maps the default zone's offset back to an enum
 * value.
 */
package com.galdato.stbapi.time;

import android.app.AlarmManager;
import android.content.Context;
import android.util.Log;

import com.galdato.stbapi.TimeControl;
import com.galdato.stbapi.enums.dunestbapi_daylight_saving;
import com.galdato.stbapi.enums.dunestbapi_result;
import com.galdato.stbapi.enums.dunestbapi_time_zone;

import java.util.TimeZone;

public class TimeControlImpl implements TimeControl
{
	private Context context;
	private static final String TAG = "DuneStbTimeControlImpl";
	AlarmManager manager;

	public TimeControlImpl(Context context)
	{
		this.context = context;
		manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	@Override
	public dunestbapi_daylight_saving getDaylightSavingTime()
	{
		// Returns the value last passed to setDaylightSavingTime, or DAYLIGHT_SAVING_TIME_OFF if
		// none was; the system clock is never consulted.
		return dummy_daylight_saving;
	}

	@Override
	public dunestbapi_time_zone getTimeZone()
	{
		// getRawOffset leaves out any daylight-saving shift, so only the standard offset decides
		// the zone.
		return dunestbapi_time_zone.fromGmtOffset(TimeZone.getDefault().getRawOffset());
	}

	@Override
	public dunestbapi_result setDaylightSavingTime(dunestbapi_daylight_saving dl)
	{
		dummy_daylight_saving = dl;
		return dunestbapi_result.OK;
	}

	@Override
	public dunestbapi_result setTimeZone(dunestbapi_time_zone tz)
	{
		try
		{
			Integer offset = tz.getGmtOffset();
			Log.i(TAG, "Zone: GMT offset " + offset + " name: " + tz.toShortName());
			if (offset == null) return dunestbapi_result.ERROR;
			// getAvailableIDs returns the zones whose raw offset in milliseconds equals the
			// argument; an offset that matches no zone gives an empty array and ERROR.
			String[] ids = java.util.TimeZone.getAvailableIDs(offset);
			if (ids == null || ids.length == 0) return dunestbapi_result.ERROR;
			String id = ids[0];
			// For GMT+06:00, an ID containing "almaty" is preferred; if there is none, the first
			// ID stays.
			if (tz == dunestbapi_time_zone.TIME_ZONE_GMT_PLUS_06_00) {
				for (int i = 0; i < ids.length; i++) {
					if (ids[i].toLowerCase().contains("almaty")) {
						id = ids[i]; break;
					}
				}
			}
			manager.setTimeZone(id);
		} catch (Throwable t) {
			Log.i(TAG, "Set time zone error: " + t);
			return dunestbapi_result.ERROR;
		}
		return dunestbapi_result.OK;
	}

	dunestbapi_daylight_saving dummy_daylight_saving = dunestbapi_daylight_saving.DAYLIGHT_SAVING_TIME_OFF;
}
