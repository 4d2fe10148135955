package com.galdato.stbapi;

import com.galdato.stbapi.enums.dunestbapi_digital_audio_connector;
import com.galdato.stbapi.enums.dunestbapi_digital_audio_output;
import com.galdato.stbapi.enums.dunestbapi_result;

/** Audio controlling interface. **/
public interface AudioControl
{
    /** Gets volume.
     * @return Volume value between 0 and 100. Otherwise - error code. **/
    int getVolume();

    /** Sets volume.
     * @param value Volume value between 0 and 100.
     * @return DUNESTBAPI_OK - if value set.
     *         DUNESTBAPI_INVALID_ARGUMENT - if invalid value passed.
     *         DUNESTBAPI_FAILED - otherwise. **/
    dunestbapi_result setVolume(int value);

    /** Disables audio mute. After calling this function system will unmute if it was muted before.
     * @return DUNESTBAPI_OK - if operation succeeded.
     *         Another constant - otherwise. **/
    dunestbapi_result disableMute();

    /** Enables audio mute. After calling this function system will be muted.
     * @return DUNESTBAPI_OK - if operation succeeded.
     *         Another constant - otherwise. **/
    dunestbapi_result enableMute();

    /** Checks if audio mute is enabled.
     * @return true if mute is enabled, otherwise false. **/
    boolean isMuteEnabled();

    /** Gets audio digital output value. Audio digital output value refers to digital output signal type.
     * @return Audio digital output value. **/
    dunestbapi_digital_audio_output getDigitalAudioOutput();

    /** Sets audio digital output. Audio digital output value refers to digital output signal type.
     * @return DUNESTBAPI_OK if operation succeeded.
     * Otherwise other DunestbApiResult constant. **/
    dunestbapi_result setDigitalAudioOutput(dunestbapi_digital_audio_output value);

    /** Gets audio digital connector value. Audio digital connector allows to switch between optical and HDMI connectors.
     * @return Audio digital connector value. **/
    dunestbapi_digital_audio_connector getDigitalAudioConnector();

    /** Sets audio digital connector. Audio digital connector allows to switch between optical and HDMI connectors.
     * @return DUNESTBAPI_OK if operation succeeded,
     * DUNESTBAPI_UNSUPPORTED if particular hardware does not have different connectors.
     * Otherwise other DunestbApiResult constant. **/
    dunestbapi_result setDigitalAudioConnector(dunestbapi_digital_audio_connector value);
}
