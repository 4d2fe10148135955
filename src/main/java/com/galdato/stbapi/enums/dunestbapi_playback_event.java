package com.galdato.stbapi.enums;

public enum dunestbapi_playback_event {
	/**
	 * Codes start at 0x01, so each code is its ordinal plus one and code 0 looks up to null.
	 * Convert through getCode() and getByValue, never ordinal().
	 */
	PLAYBACK_EVENT_NO_EVENT(0x01),              ///< no event available
	PLAYBACK_EVENT_MEDIA_DESCRIPTION_CHANGED(0x02),       ///< media description changed
	PLAYBACK_EVENT_MEDIA_READ_STALLED(0x03),              ///< reading is stalled
	PLAYBACK_EVENT_END_OF_MEDIA(0x04),                    ///< playback of current media is finished
	PLAYBACK_EVENT_ERROR_MEDIA_FORMAT_NOT_SUPPORTED(0x05), ///< current media format is not supported
	PLAYBACK_EVENT_ERROR_INTERNAL_ERROR(0x06),            ///< internal playback error
	PLAYBACK_EVENT_ERROR_MEDIA_READ_FAILED(0x07),         ///< media read is failed
	PLAYBACK_EVENT_ERROR_MEDIA_OPEN_FAILED(0x08),         ///< opening media for playback is failed

	///< internal event for external generation, don't use it.
	PLAYBACK_EVENT_EXTERNAL_ACTION(0x09),

	PLAYBACK_EVENT_ERROR_MEDIA_PROTOCOL_NOT_SUPPORTED(0x0A), ///< current media protocol is not supported
	PLAYBACK_EVENT_ERROR_MEDIA_PERMISSION_DENIED(0x0B),      ///< permission to play the media is denied
	PLAYBACK_EVENT_SCRAMBLING_STATUS_CHANGED(0x0C),      
	PLAYBACK_EVENT_MEDIA_NO_STREAM(0x0D),                 ///< audio, video and all subtitle streams are turned off

	;
	public int code;
	dunestbapi_playback_event( int code ) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@SuppressWarnings("unchecked")
	public static <T> T getByValue( int value ) {
		return (T) values()[0].__getByValue(value);
	}

	@SuppressWarnings("unchecked")
	public <T> T __getByValue( int value ) {
		for ( dunestbapi_playback_event item : values() )
			if ( item.getCode() == value ) return (T) item;
		return null;
	}
}
