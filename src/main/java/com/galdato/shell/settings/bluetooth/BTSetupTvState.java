/*
 * Tracks one TV setup session as a small state machine. start claims a device address. A brand is
 * then chosen, either manually or from detection, and the code count and code index are recorded
 * before the session moves through confirming to confirmed or is stopped. Each setter checks the
 * current status and the fields set so far, and returns false without changing anything when the
 * step comes out of order. Callers read snapshots of the session through getCopy.
 */
package com.galdato.shell.settings.bluetooth;

import android.util.Log;

public class BTSetupTvState {
	public static final String TAG = "BTSetupTvState";

	public static final int STATUS_STOPPED    = 0;
	public static final int STATUS_STARTED    = 1;
	public static final int STATUS_CONFIRMING = 2;
	public static final int STATUS_CONFIRMED  = 3;
	public static final int STATUS_STOPPING   = 4;
	public static final int STATUS_FAILED     = 5;

	public String address;
	public int status;
	public String errmsg;
	public boolean detectDone;
	public String brandName;
	/**
	 * When true, the detected brand is used in place of brandId. Several setters treat a brand as
	 * chosen when brandId is not -1 or this flag is set.
	 */
	public boolean useDetected;
	/**
	 * The value -1 marks brandId, codesCount and codeIndex as not yet known. start and the
	 * stopping branch of confirmOrStop reset all three to it.
	 */
	public int brandId;
	public int codesCount;
	public int codeIndex;

	public BTSetupTvState() {
		this("", STATUS_STOPPED, "", false, "", false, -1, -1, -1);
	}

	public BTSetupTvState(String address, int status, String errmsg, boolean detectDone, String brandName, boolean useDetected, int brandId, int codesCount, int codeIndex) {
		this.address = address;
		this.status = status;
		this.errmsg = errmsg;
		this.detectDone = detectDone;
		this.brandName = brandName;
		this.useDetected = useDetected;
		this.brandId = brandId;
		this.codesCount = codesCount;
		this.codeIndex = codeIndex;
	}

	/**
	 * This method has three outcomes: it finishes a pending stop by resetting every field, it
	 * confirms a complete selection, or it records a failure.
	 */
	public boolean confirmOrStop() {
		if (this.status == STATUS_STOPPING) {
			this.address = "";
			this.status = STATUS_STOPPED;
			this.errmsg = "";
			this.detectDone = false;
			this.brandName = "";
			this.useDetected = false;
			this.brandId = -1;
			this.codesCount = -1;
			this.codeIndex = -1;
			return true;
		}

		// Any status other than CONFIRMING, such as a notification that arrives after a failure,
		// is recorded as an async_timeout failure but still reported as handled.
		if (this.status != STATUS_CONFIRMING) {
			error("async_timeout");
			return true;
		}

		// Returns false only when the session is confirming without an address, a chosen brand or
		// a non-negative code index.
		if (this.address.isEmpty() || (this.brandId == -1 && !this.useDetected) || this.codeIndex < 0)
			return false;

		this.status = STATUS_CONFIRMED;

		return true;
	}

	public boolean deviceDisconnected() {
		// Only STARTED, CONFIRMING or an unlisted status turn into a failure. Stopped, stopping,
		// confirmed and failed sessions ignore the disconnect, and true is returned in every case.
		if (!(this.status == STATUS_STOPPED || this.status == STATUS_STOPPING || this.status == STATUS_CONFIRMED || this.status == STATUS_FAILED))
			error("device_disconnected");

		return true;
	}

	public void error(String errmsg) {
		Log.w(TAG, "Got error: " + errmsg);
		this.status = STATUS_FAILED;
		this.errmsg = errmsg;
	}

	public BTSetupTvState getCopy() {
		return new BTSetupTvState(this.address, this.status, this.errmsg, this.detectDone, this.brandName, this.useDetected, this.brandId, this.codesCount, this.codeIndex);
	}

	public boolean operationTimedOut() {
		return true;
	}

	public boolean setBrand(int brandId) {
		if (this.address.isEmpty() || this.status != STATUS_STARTED)
			return false;

		// A negative brandId selects the detected brand, which needs a detected name. For example,
		// brandId -1 while brandName is "" is rejected.
		if (brandId < 0 && this.brandName.isEmpty())
			return false;

		this.brandId = brandId;
		this.useDetected = brandId < 0;
		// Changing the brand invalidates the code count and index that belonged to the previous
		// brand.
		this.codesCount = -1;
		this.codeIndex = -1;

		return true;
	}

	public boolean setBrandNameAndCodesCount(String brandName, int codesCount) {
		if (this.address.isEmpty() || this.status != STATUS_STARTED)
			return false;

		this.detectDone = true;
		this.brandName = brandName;
		this.codesCount = codesCount;
		this.useDetected = true;
		this.brandId = -1;
		this.codeIndex = -1;

		return true;
	}

	public boolean setCode(int codeIndex) {
		if (this.address.isEmpty() || (this.status != STATUS_STARTED && this.status != STATUS_CONFIRMED) || (this.brandId == -1 && !this.useDetected) || this.codesCount == -1)
			return false;

		// Only indexes above codesCount are refused. With codesCount 10, index 10 is accepted and
		// index 11 is rejected; negative indexes pass.
		if (codeIndex > this.codesCount)
			return false;

		this.codeIndex = codeIndex;

		// Picking a code after confirmation reopens the session, so it has to be confirmed again.
		if (this.status == STATUS_CONFIRMED)
			this.status = STATUS_STARTED;

		return true;
	}

	public boolean setCodesCount(int codesCount) {
		if (this.address.isEmpty() || this.status != STATUS_STARTED || (this.brandId == -1 && !this.useDetected))
			return false;

		this.codesCount = codesCount;

		return true;
	}

	public boolean setConfirming() {
		if (this.address.isEmpty() || this.status != STATUS_STARTED || (this.brandId == -1 && !this.useDetected) || this.codeIndex < 0)
			return false;

		this.status = STATUS_CONFIRMING;

		return true;
	}

	public boolean setStopping() {
		this.status = STATUS_STOPPING;

		return true;
	}

	public boolean start(String address) {
		// A non-empty address means a session already holds this instance. Only stop or a
		// completed stop clears it.
		if (!this.address.isEmpty())
			return false;

		this.address = address;
		this.status = STATUS_STARTED;
		this.errmsg = "";
		this.detectDone = false;
		this.brandName = "";
		this.useDetected = false;
		this.brandId = -1;
		this.codesCount = -1;
		this.codeIndex = -1;

		return true;
	}

	public void stop() {
		// Only address and status are cleared here. The other fields keep their values until the
		// next start resets them.
		this.address = "";
		this.status = STATUS_STOPPED;
	}

}
