/*
 * Sets out the contract for switching display video modes. A Request targets either one VideoMode
 * or a Filter over the available modes, and it carries its outcome as an error code: -1 while
 * unprocessed, 0 for success, positive for failure. A Listener receives completion, invalidation
 * and mode-change callbacks, and the controller methods load configuration, perform or cancel
 * requests, and convert modes to and from strings.
 */
package com.galdato.shell.accessibility;

import com.galdato.shell.afr.VideoMode;

import java.util.Properties;

public interface AfrController {
	static public class Filter {
		/**
		 * True restricts the filter to modes at the current resolution; false allows all modes.
		 */
		boolean currentResolutionModes;
		public Filter(boolean iCurrentResolutionModes) {
			currentResolutionModes = iCurrentResolutionModes;
		}

		//includes other Filter
		public boolean includes(Filter filter) {
			if (filter == null)
				return true;
			if (!currentResolutionModes)
				return true;
			return currentResolutionModes == filter.currentResolutionModes; 
		}
		
		public String toString() {
			return currentResolutionModes ? "currentResolution" : "all";
		}
	}
	static public class Request {
		/**
		 * A request for a specific mode also starts with that mode as its target.
		 */
		public Request(VideoMode iMode) {
			mode = iMode;
			filter = null;
			targetMode = iMode;
		}

		public Request(Filter iFilter) {
			mode = null;
			filter = iFilter;
			targetMode = null;
		}

		VideoMode mode;
		Filter filter;
		
		VideoMode targetMode;
		
		int error;
		public boolean isProcessed() {
			return error != -1;
		}

		public boolean isError() {
			return error > 0;
		}
		public boolean isOK() {
			return error == 0;
		}
		
		public static final int ERROR_GENERIC = 1;
		
		public void setOK() {
			error = 0;
		}

		public void setError() {
			setError(ERROR_GENERIC);
		}

		public void setError(int errorCode) {
			error = errorCode;
		}
		
		public String toString() {
			String text = "";
			if (mode != null)
				text += "mode:" + mode.toString();
			else if (filter != null)
				text += "filter:" + filter.toString();
			if (targetMode != null)
				text += " tmode:" + targetMode.toString();
			// A request with neither a mode, a filter nor a target prints as "invalid".
			return text.isEmpty() ? "invalid" : text;
		}
		
		{
			// Runs for both constructors, so every new Request starts with isProcessed false until
			// setOK or setError is called.
			error = -1;
		}
	}
	
	interface Listener {
		public boolean completeRequest(Request request, VideoMode current, VideoMode[] options, boolean hdmiChanged);
		public void requestPerformed(Request request, boolean changed);
		public void onInvalidated();
		public void onVideoModeChanged(VideoMode current);
	}

	public boolean loadConfig(Properties props);
	public boolean cancelAll();
	public void performRequest(Request request);
	public void onDestroy();
	public void onHdmiInvalidated(boolean hard);
	public boolean notifiesOnVideoModeChanged();
	
	public VideoMode buildOriginalVideoMode(VideoMode mode);
	public VideoMode stringToVideoMode(String strMode);
	public String videoModeToString(VideoMode mode);
}
