/*
 * Wraps a native smartcard device identified by an int, and each instance method forwards to a
 * static native method with that number. Open creates the shared static list if needed and
 * registers the instance, and Close removes it. onChanged is called from native code and passes
 * status changes, through the overridable onStatusChanged, to every registered instance whose
 * number matches.
 */
package com.eltavan.smartcard;

import java.util.ArrayList;

public class Smartcard {
	private int dev;
	/**
	 * Passed to native Open; it is 1 for every instance and no code here changes it.
	 */
	private int thread = 1;
	public static ArrayList<Smartcard> list;
	private static final String TAG = "Amsmc";

	static {
		System.loadLibrary("jniamsmc");
	}

	public Smartcard(int dev) {
		this.dev = dev;
	}

	private native static void Active(int dev);

	private native static void Close(int dev);

	private native static void Deactive(int dev);

	private native static int GetCardStatus(int dev);

	private native static SmartcardPara GetParam(int dev);

	private native static void Open(int dev, int thread);

	private native static SmartcardData Read(int dev, int offset, int pkt);

	private native static SmartcardATR Reset(int dev);

	private native static void SetParam(int dev, SmartcardPara param);

	private native static SmartcardData TransferT0(int dev, SmartcardData pkt);

	private native static void Write(int dev, SmartcardData data, int offset);

	// Called from native code when a card's status changes
	public static void onChanged(int dev, int status) {
		for (Smartcard card : list) {
			if (card.dev == dev)
				card.onStatusChanged(status);
		}
	}

	public void Active() {
		Active(dev);
	}

	public void Close() {
		Close(dev);
		if (list != null && !list.isEmpty()) {
			// remove drops only the first occurrence, so an instance opened twice stays listed
			// once after a single Close.
			list.remove(this);
		}
	}

	public void Deactive() {
		Deactive(dev);
	}

	public int GetCardStatus() {
		return GetCardStatus(dev);
	}

	public SmartcardPara GetParam() {
		return GetParam(dev);
	}

	public void Open() {
		if (list == null)
			list = new ArrayList<Smartcard>();
		Open(dev, thread);
		list.add(this);
	}

	public SmartcardData Read(int offset, int pkt) {
		return Read(dev, offset, pkt);
	}

	public SmartcardATR Reset() {
		return Reset(dev);
	}

	public void SetParam(SmartcardPara param) {
		SetParam(dev, param);
	}

	public SmartcardData TransferT0(SmartcardData rpkt) {
		return TransferT0(dev, rpkt);
	}

	public void Write(SmartcardData wpkt, int offset) {
		Write(dev, wpkt, offset);
	}

	public void onStatusChanged(int status) {

	}
}
