/*
 * Records ad-break callbacks as numbered text events in a bounded queue and runs a listener after
 * each one. Each callback builds a short event string, and add prefixes the next sequence number
 * and keeps only the most recent events. getEvents joins the kept events, oldest first, with
 * semicolons.
 */
package com.galdato.shell.internalplayer;

import androidx.core.app.OutlinedHelpers;

import java.util.Iterator;
import java.util.LinkedList;

class ShellAdsRequester implements DuneAdsRequester {
    /**
     * The runnable runs on the calling thread after every recorded event.
     */
    public ShellAdsRequester(Runnable runnable) {
        this.m_state_listener = runnable;
    }

    @Override // com.galdato.shell.internalplayer.DuneAdsRequester
    public void requestBreak(DuneAdsLoader duneAdsLoader, int breakNdx) {
        add(OutlinedHelpers.join("r ", breakNdx));
    }

    @Override // com.galdato.shell.internalplayer.DuneAdsRequester
    public void onInBreak(DuneAdsLoader duneAdsLoader, int breakNdx, int adsStarted) {
        add("i " + breakNdx + " " + adsStarted);
    }

    @Override // com.galdato.shell.internalplayer.DuneAdsRequester
    public void onBreakFinished(DuneAdsLoader duneAdsLoader, int breakNdx, String reason, int adsShown) {
        add("f " + breakNdx + " " + reason + " " + adsShown);
    }

    /**
     * The counter goes up before it is used, so the first event is numbered 1; for example, a
     * third call with "f 2 done 3" stores "3 f 2 done 3".
     */
    private void add(String event) {
        StringBuilder sb = new StringBuilder();
        int seq = this.m_seq + 1;
        this.m_seq = seq;
        sb.append(seq);
        sb.append(" ");
        sb.append(event);
        this.m_events.add(sb.toString());
        // Dropping only the oldest entry caps the queue at 16, while the counter keeps rising, so
        // gaps in numbering show dropped events.
        if (this.m_events.size() > MAX_EVENTS) {
            this.m_events.removeFirst();
        }
        this.m_state_listener.run();
    }

    /**
     * Returns an empty string when nothing is recorded, otherwise something like "1 i 0 0;2 f 0
     * done 1".
     */
    public String getEvents() {
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = this.m_events.iterator();
        while (it.hasNext()) {
            String next = it.next();
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(next);
        }
        return sb.toString();
    }

    private final Runnable m_state_listener;
    private static final int MAX_EVENTS = 16;
    private final LinkedList<String> m_events = new LinkedList<>();
    private int m_seq = 0;
}
