/*
 * Declares the contract for reading and changing the time zone and daylight-saving setting, with
 * both setters reporting their outcome as a dunestbapi_result.
 */
package com.galdato.stbapi;

import com.galdato.stbapi.enums.dunestbapi_daylight_saving;
import com.galdato.stbapi.enums.dunestbapi_result;
import com.galdato.stbapi.enums.dunestbapi_time_zone;

public interface TimeControl {
    dunestbapi_time_zone getTimeZone();
    dunestbapi_result setTimeZone(dunestbapi_time_zone tmz);
    dunestbapi_daylight_saving getDaylightSavingTime();
    dunestbapi_result setDaylightSavingTime(dunestbapi_daylight_saving tmz);
}
