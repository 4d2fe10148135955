/*
 * Answers ad break requests from debug data in a DuneAds schedule. The break is found by index,
 * and its debug ads reach the loader from a task posted on the given looper after the set delay.
 * Other notices are only logged.
 */
package com.galdato.shell.internalplayer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Debug ads requester
 *
 * Answers break requests with the debug_answer of each break.
 */
public class DebugAdsRequester implements DuneAdsRequester
{
	private static final String TAG = "DebugAdsRequester";

	private final DuneAds ads;
	private final Handler handler;

	public DebugAdsRequester(DuneAds ads, Looper looper)
	{
		this.ads = ads;
		this.handler = new Handler(looper);
	}

	private static void info(String fmt, Object... args)
	{
		Log.i(TAG, String.format(fmt, args));
	}

	/**
	 * Matches on ndx, the break's position in the config's array, not its place in the list, which
	 * is sorted by time.
	 */
	private DuneAds.Break findBreak(int breakNdx)
	{
		for (DuneAds.Break br: ads.breaks)
			if (br.ndx == breakNdx)
				return br;
		return null;
	}

	@Override
	public void onInBreak(DuneAdsLoader loader, int breakNdx, int adCount)
	{
		info("break %d: in it, %d started", breakNdx, adCount);
	}

	@Override
	public void onBreakFinished(DuneAdsLoader loader, int breakNdx, String err, int adsShown)
	{
		info("break %d finished: %s, %d shown", breakNdx, err, adsShown);
	}

	@Override
	public void requestBreak(final DuneAdsLoader loader, final int breakNdx)
	{
		final DuneAds.Break br = findBreak(breakNdx);
		// A break that is not found or has no debug answer gets no setBreakAds call at all.
		if (br != null && br.debugAds != null)
		{
			info("break %d: answer in %.1f s", breakNdx, br.debugDelay);
			// The delay in seconds becomes milliseconds and is clamped at zero: 1.5 gives 1500 ms,
			// and -1 gives 0.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					loader.setBreakAds(breakNdx, br.debugAds);
				}
			}, (long)(1000 * Math.max(0, br.debugDelay)));
		}
		else
			info("break %d: no debug answer", breakNdx);
	}
}
