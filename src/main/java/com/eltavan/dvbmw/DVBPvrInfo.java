/*
 * Plain data holder for one recording: start, duration, service and event names, the video PID and
 * format, the audio, subtitle and teletext streams, lock and parental rating, and total size. All
 * fields are public, with no validation. The lists of audio, subtitle and teletext values are each
 * held in a single String. toString joins every field into one line, and a null String prints as
 * "null".
 */
package com.eltavan.dvbmw;

public class DVBPvrInfo 
{	
	public long start;
	public int duration;	
	public String srv_name; 
	public String evt_name;
	
	public int vid_pid;
	public int vid_fmt; 
	
	public String aud_pids;
	public String aud_fmts;
	public String aud_languages;	
	
	public String sub_pids;
	public String sub_types;
	public String sub_composition_page_ids;
	public String sub_ancillary_page_ids;
	public String sub_languages;
	
	public String ttx_pids;
	public String ttx_types;
	public String ttx_magazine_numbers;
	public String ttx_page_numbers;
	public String ttx_languages;
	
	public int srv_lock;
	public int parental_rating;
	
	public long total_size;
	
	@Override
	public String toString() 
	{
		return "DVBPvrInfo [start=" + start + ", duration=" + duration
		   + ", srv_name=" + srv_name + ", evt_name=" + evt_name
		   + ", vid_pid=" + vid_pid + ", vid_fmt=" + vid_fmt
		   + ", aud_pids=" + aud_pids + ", aud_fmts=" + aud_fmts
		   + ", aud_languages=" + aud_languages
		   + ", sub_pids=" + sub_pids + ", sub_types=" + sub_types
		   + ", sub_composition_page_ids=" + sub_composition_page_ids
		   + ", sub_ancillary_page_ids=" + sub_ancillary_page_ids
		   + ", sub_languages=" + sub_languages
		   + ", ttx_pids=" + ttx_pids + ", ttx_types=" + ttx_types
		   + ", ttx_magazine_numbers=" + ttx_magazine_numbers
		   + ", ttx_page_numbers=" + ttx_page_numbers
		   + ", ttx_languages=" + ttx_languages
           + ", srv_lock=" + srv_lock + ", parental_rating=" + parental_rating
           + ", total_size=" + total_size + "]";
	}

}
