/*
 * Wraps a byte stream and substitutes each occurrence of one byte sequence with another while it
 * is read. read() keeps a look-ahead queue as long as the search sequence and an output queue of
 * bytes ready to return. The bulk read methods call read() once per byte. Example: search "ab",
 * replacement "x" and input "aab" yield "ax".
 */
package com.galdato.stbapi;

import android.util.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A FilterInputStream that replaces instances of a byte []sequence with a different
 * byte [] sequence.
 */
public class ReplacingInputStream extends FilterInputStream
{
    private static final String TAG = "DuneStbReplacingInputStream";
    final byte[] search;
    final byte[] replacement;
    Deque<Integer> inQueue = new LinkedList<Integer>();
    Deque<Integer> outQueue = new LinkedList<Integer>();

    public ReplacingInputStream(InputStream in, byte[] search, byte[] replacement)
    {
        super(in);
        this.search = search;
        this.replacement = replacement;
    }

    @Override
    public boolean markSupported()
    {
        return false;
    }

    private boolean isMatchFound()
    {
        Iterator<Integer> iter = inQueue.iterator();
        for (int i = 0; i < search.length; ++i) {
            // Masking turns the signed search byte into the 0-255 range that read() yields, so a
            // queued -1 from end of stream never matches.
            if (!iter.hasNext() || (search[i] & 0xFF) != (int)iter.next()) {
                return false;
            }
        }
        Log.i(TAG, "match found");
        return true;
    }

    /** Ensures the inQueue contains search.length elements (if possible) */
    private void readAhead()
            throws IOException
    {
        while (inQueue.size() < search.length) {
            int input = super.read();
            inQueue.offer(input);
            if (-1 == input) {
                break;
            }
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public int read()
            throws IOException
    {
        // The loop lets an empty replacement work: after such a match outQueue stays empty, and
        // the next window is tried.
        while (outQueue.isEmpty()) {

            readAhead();

            if (isMatchFound()) {
            
                for (int i = 0; i < search.length; ++i) {
                    inQueue.remove();
                }

                for (byte b : replacement) { // queued as unsigned values, as read() returns them
                    outQueue.offer(b & 0xFF);
                }
            } else {
                // With no match, only the oldest byte is released, so a match starting one byte
                // later is still found. At end of stream, this step passes the queued -1 out as
                // the result.
                outQueue.add(inQueue.remove());
            }
        }

        return outQueue.remove();
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int bytes = 0;
        while (len-- > 0) {
            int input = read();
            if (-1 == input) {
                // Returns -1 only if no byte was copied; a partial fill returns its count, and a
                // len of 0 returns 0.
                return bytes == 0 ? -1 : bytes;
            } else {
                b[off++] = (byte) input;
                ++bytes;
            }
        }
        return bytes;
    }
}
