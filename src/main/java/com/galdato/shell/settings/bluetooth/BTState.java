/*
 * Holds Bluetooth settings state shared between threads: adapter info, connected addresses,
 * per-address device properties and the TV setup session. Every public method is synchronized on
 * the instance. getInfo and getSetupTvState return copies. The setupTv methods pass each
 * transition to BTSetupTvState; when it refuses, they log a numbered internal error and mark the
 * session failed through doSetupTvError.
 */
package com.galdato.shell.settings.bluetooth;

import android.util.Log;

import com.galdato.shell.StringPairList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BTState {
	private static final String TAG = "BTState";

	private Set<String>                 connectedAddresses;
	private Map<String, StringPairList> devicePropertiesByAddr;
	private BTInfo                      info;
	private BTSetupTvState              setupTvState;

	/**
	 * Always returns false, so the setupTv wrappers can return its result directly. error() then
	 * logs again as a warning and sets status FAILED with msg.
	 */
	private boolean doSetupTvError(String msg) {
		Log.e(TAG, "setupTvError: " + msg);
		this.setupTvState.error(msg);
		return false;
	}

	public BTState() {
		this.info                  = new BTInfo(false, 0, null, false, new BTDevice[0], false);
		this.connectedAddresses    = new HashSet<String>();
		this.devicePropertiesByAddr = new HashMap<String, StringPairList>();
		this.setupTvState          = new BTSetupTvState();
	}

	public synchronized void clearDeviceProperties(String address) {
		this.devicePropertiesByAddr.remove(address);
	}

	/**
	 * Returns the stored list itself, not a copy, or null when nothing is stored for the address.
	 */
	public synchronized StringPairList getDeviceProperties(String address) {
		return this.devicePropertiesByAddr.get(address);
	}

	public synchronized BTInfo getInfo() {
		return this.info.getCopy();
	}

	/**
	 * Returns a copy, so callers can read its fields outside the lock while other threads change
	 * the live session.
	 */
	public synchronized BTSetupTvState getSetupTvState() {
		return this.setupTvState.getCopy();
	}

	public synchronized int getSetupTvStatus() {
		return this.setupTvState.status;
	}

	public synchronized int getStatus() {
		return this.info.status;
	}

	public synchronized boolean isAutoPairingActive() {
		return this.info.autoPairingActive;
	}

	public synchronized void removeInputDevice(String address) {
		// Clears hasConnectedInputDevices when BTInfo.removeInputDevice returns 0.
		if (this.info.removeInputDevice(address) == 0)
			this.info.hasConnectedInputDevices = false;
	}

	public synchronized void setAutoPairingActive(boolean autoPairingActive) {
		this.info.autoPairingActive = autoPairingActive;
	}

	public synchronized void setConnectedSet(Set<String> connectedAddresses) {
		// Keeps the caller's set itself, replacing the previous set.
		this.connectedAddresses = connectedAddresses;
	}

	public synchronized void setCurDeviceStatus(int status, BTDevice processingDevice) {
		this.info.status = status;
		this.info.processingDevice = processingDevice;
	}

	public synchronized void setDeviceProperties(String address, StringPairList properties) {
		// Properties accumulate: new ones are merged into what is already stored for the address.
		// The first call for an address starts from an empty list.
		StringPairList prevProperties = this.devicePropertiesByAddr.get(address);

		if (prevProperties == null)
			prevProperties = new StringPairList();

		prevProperties.merge(properties);
		this.devicePropertiesByAddr.put(address, prevProperties);
	}

	public synchronized void setFatalError(boolean fatalError) {
		this.info.fatalError = fatalError;
	}

	public synchronized void setHasConnectedInputDevices(boolean hasConnectedInputDevices) {
		this.info.hasConnectedInputDevices = hasConnectedInputDevices;
	}

	public synchronized void setInputDevices(BTDevice[] inputDevices) {
		this.info.inputDevices = inputDevices;
	}

	public synchronized boolean setupTvConfirmOrStop() {
		if (!this.setupTvState.confirmOrStop())
			return doSetupTvError("Internal error 10");

		return true;
	}

	/**
	 * No error wrapper is needed, because deviceDisconnected returns true in every case and
	 * records any failure itself.
	 */
	public synchronized boolean setupTvDeviceDisconnected() {
		return this.setupTvState.deviceDisconnected();
	}

	public synchronized void setupTvError(String msg) {
		doSetupTvError(msg);
	}

	/**
	 * operationTimedOut returns true and changes no state.
	 */
	public synchronized boolean setupTvOperationTimedOut() {
		return this.setupTvState.operationTimedOut();
	}

	public synchronized boolean setupTvSetBrand(int brandId) {
		if (!this.setupTvState.setBrand(brandId))
			return doSetupTvError("Internal error 03");

		return true;
	}

	public synchronized boolean setupTvSetBrandNameAndCodesCount(String brandName, int codesCount) {
		if (!this.setupTvState.setBrandNameAndCodesCount(brandName, codesCount))
			return doSetupTvError("Internal error 02");

		return true;
	}

	public synchronized boolean setupTvSetCode(int codeIndex) {
		if (!this.setupTvState.setCode(codeIndex))
			return doSetupTvError("Internal error 05");

		return true;
	}

	public synchronized boolean setupTvSetCodesCount(int codesCount) {
		if (!this.setupTvState.setCodesCount(codesCount))
			return doSetupTvError("Internal error 04");

		return true;
	}

	public synchronized boolean setupTvSetConfirming() {
		if (!this.setupTvState.setConfirming())
			return doSetupTvError("Internal error 06");

		return true;
	}

	public synchronized boolean setupTvSetStopping() {
		if (!this.setupTvState.setStopping())
			return doSetupTvError("Internal error 07");

		return true;
	}

	public synchronized boolean setupTvStart(String address) {
		if (!this.setupTvState.start(address))
			return doSetupTvError("Internal error 01: '" + this.setupTvState.address + "'");

		return true;
	}

	public synchronized void setupTvStop() {
		// Goes straight to stop, which cannot refuse, so no error path is needed.
		this.setupTvState.stop();
	}

}
