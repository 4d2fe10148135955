/*
 * Base for filters on a Demux that receive data through onReceiveData. Each constructed filter
 * adds itself to the shared static list. data_process looks up the target in that list by demux id
 * and filter id. The filter id stays -1 until allocate stores the native result, and later native
 * calls use whatever id is held. free releases the filter natively and drops every list entry with
 * the same demux and filter id.
 */
package com.eltavan.dvb;

import java.util.ArrayList;

public abstract class Filter {
	
	protected int m_FilterId;
	protected Demux m_dmx;
	
	/**
	 * Shared by all filters and created by the first constructor call.
	 */
	public static ArrayList<Filter> list;
	static {
		System.loadLibrary("jnifilter");
	}

	
	public static native int native_allocate_filter (int dmx_id);
	public static native int native_set_buffer_size (int dmx_id, int filterid, int  size);
	public static native int native_set_sec_parameter (int dmx_id, int filterid, SecFilterPara para);
	public static native int native_start (int dmx_id, int filterid);
	public static native int native_stop (int dmx_id, int filterid);
	public static native int native_free (int dmx_id, int filterid);
	
	/**
	 * Each listed filter whose demux id and filter id both match gets the data, so duplicates all
	 * receive it.
	 */
	public static void data_process(int dmx_id, int filterid, byte data[], int len) {
		for (int i=0; i<list.size(); i++) {
			Filter v = list.get(i);
			if (v != null && dmx_id == v.getDmxId() && filterid == v.getFilterId()) {
				v.onReceiveData(data, len);
			}
		}
	}
	
	public Filter(Demux dmx)
	{
		m_FilterId = -1;
		m_dmx = dmx;
		if (null == list)
			list = new ArrayList<Filter>();
		list.add(this);		
	}
	
	public void allocate() {
		m_FilterId = native_allocate_filter(m_dmx.getDmxId());
	}
	
	public int setBufferSize(int size) {
		return native_set_buffer_size(m_dmx.getDmxId(), m_FilterId, size);
	}
	
	public void setPesFilter(PesFilterPara para) {
		
	}
	
	public void setSecFilter(SecFilterPara para) {
		native_set_sec_parameter (m_dmx.getDmxId(), m_FilterId, para);
	}

	public void start() {
		native_start(m_dmx.getDmxId(), m_FilterId);
	}
	
	public void stop() {
		native_stop(m_dmx.getDmxId(), m_FilterId);
	}
	
	public void free() {
		native_free(m_dmx.getDmxId(), m_FilterId);
		// Because of the decrement, after a removal the same index is checked again. Example: for
		// [A, B] where both match, A is removed at i=0, i becomes -1 then 0, and B is then removed
		// too.
		for (int i=0; i<list.size(); i++) {
			Filter v = list.get(i);
			if (m_dmx.getDmxId() == v.getDmxId() && m_FilterId == v.getFilterId())
                list.remove(i--);
		}
	}
	
	public int getFilterId() {
		return m_FilterId;
	}
	
	public int getDmxId() {
		return m_dmx.getDmxId();
	}
	
	public Demux getDmx() {
		return m_dmx;
	}
	
	public abstract void onReceiveData(byte data[], int len);
	
}
