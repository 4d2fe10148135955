/*
 * Relays an HTTP media stream from an uplink URL to local downlink connections, treating the data
 * as an MPEG transport stream of 188-byte packets. The constructor starts one ProxyThread. For
 * each accepted connection, its run loop settles the byte range and serves what it can from an
 * in-memory cache of the stream start, or from a tail cache of a known-length asset. It then
 * forwards uplink data, appending it to the cache while caching is enabled. Two optional passes
 * reuse that cache: an IDR search that reads ahead until a video keyframe and a few frames (or a
 * program table without recognised video) is cached, and a buffer injection for live streams that
 * pre-reads a PCR-measured amount of data. Public methods and the thread share state through
 * semaphores used as flags and through blocks synchronized on the proxy.
 */
package com.galdato.shell;

import android.util.Log;

import androidx.core.app.OutlinedHelpers;

import com.galdato.shell.internalplayer.BufferingState;
import com.galdato.shell.internalplayer.InternalPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class PlaybackProxy extends PlaybackProxyBase {
    private static final String TAG = "PlaybackProxy";

    private Semaphore timeoutMode;

    /**
     * Upper bound in bytes for the cache; IDR search, buffer injection and normal caching all stop
     * appending before cacheLevel would pass it.
     */
    private final int maxCacheLevel = 16000000;
    /**
     * If the IDR search has cached more than this many bytes and still seen no PCR, it gives up
     * with IDR_SEARCH_STOP.
     */
    private final int maxCacheLevelWithoutPCR = 4000000;

    /**
     * Size of endCache, which holds the final bytes of a known-length asset so ranges starting
     * there are answered without touching the uplink.
     */
    private final int endCacheSize = 65536;
    /**
     * Pause in milliseconds between uplink open attempts while errors are being hidden.
     */
    private final int streamReopenDelayMs = 1000;

    /**
     * PCR base ticks at 90 kHz, so the keyframe search stops once the PCR has advanced more than
     * 90000 * 4 = 360000 ticks without a keyframe.
     */
    private final long maxSecondsToSearchForIDR = 4;

    /**
     * The read timeout makes a stalled read throw SocketTimeoutException, which
     * readBufferFromUplink retries instead of treating as a failure.
     */
    private final int uplinkConnectTimeoutMs = 5000;
    private final int uplinkReadTimeoutMs = 15000;

    /**
     * Values handed to setTimeout when the IDR search stops for missing PCR, lost sync or missing
     * keyframe respectively.
     */
    private final long noPCRTimeoutUs = 2000000000L;
    private final long syncLostTimeoutUs = 3000000000L;
    private final long noIDRTimeoutUs = 3000000000L;

    /**
     * Thrown when the uplink cannot be opened, answers with a non-2xx status, or ends or fails
     * while reading; run then either reconnects or answers 404 if the headers have not gone out
     * yet.
     */
    public class UplinkBroken extends Exception {
        public static final long serialVersionUID = 1;

        private UplinkBroken() {
        }
    }

    public class ProxyThread extends ProxyThreadBase {
        private ProxyThread() {
            super();

            // -1 marks each PCR, PTS, PID and stream type as not yet known; the search code tests
            // for -1 before using them.
            idrSearchFirstPCR = -1;
            idrSearchFoundIDR = false;
            idrSearchFramesCached = 0;
            idrSearchVideoStreamType = -1;
            idrSearchLastVideoPTS = -1;
            idrSearchPayloadsCounter = 0;

            videoPID = -1;

            bufferInjectionFirstPCR = -1;

            tryIDRMode = false;
            foundIDR = false;
        }

        private boolean foundIDR;

        /**
         * Number of further distinct video PTS values the IDR search waits for after the keyframe
         * before it reports success.
         */
        private final int idrSearchCacheFrames = 5;
        /**
         * Continuation packets of a video PES packet are scanned only while their count is below
         * this value, so the start packet and the next four are examined.
         */
        private final int idrSearchPayloadsToSearch = 5;

        /**
         * RESCAN asks the caller to scan the whole cache again now that the video PID is known;
         * STOP ends the search, whether by success, a program without video, or failure; CONTINUE
         * asks for more data.
         */
        private final int IDR_SEARCH_RESCAN = 1;
        private final int IDR_SEARCH_STOP = 2;
        private final int IDR_SEARCH_CONTINUE = 3;

        /**
         * Video elementary PID from the PMT; while it is -1, idrSearch only looks for a PMT.
         */
        private int videoPID;

        /**
         * fillCacheUntilIDR resets the first PCR, the found flag, the frame count and the stream
         * type; the last PTS and the payload counter carry over between calls, so consecutive
         * chunks continue one search.
         */
        private long idrSearchFirstPCR;
        private boolean idrSearchFoundIDR;
        private int idrSearchFramesCached;
        private int idrSearchVideoStreamType;
        private long idrSearchLastVideoPTS;
        private int idrSearchPayloadsCounter;

        /**
         * First PCR seen during buffer injection; progress and completion are measured from it.
         */
        private long bufferInjectionFirstPCR;

        /**
         * Set before the thread starts; run clears it once the first IDR search returns normally.
         */
        public boolean tryIDRMode;

        /**
         * Widens a signed Java byte to 0..255, e.g. (byte) 0xBC is -68 as a byte and 188 after
         * masking.
         */
        private int toUnsigned(byte b) {
            return b & 0xFF;
        }

        /**
         * Reads the 12-bit length held in the low nibble of data[skipTo] and all of data[skipTo +
         * 1]. The top two of those 12 bits must be zero, which caps valid values at 1023;
         * otherwise -1 is returned. Example: bytes F0 0A give 0x00A = 10.
         */
        private int getDescriptorsLength(byte[] data, int skipTo) {
            int descriptorsLength = (toUnsigned(data[skipTo]) & 0x0F) << 8;

            descriptorsLength |= toUnsigned(data[skipTo + 1]);

            if ((descriptorsLength & 0b1100_0000_0000) != 0) {
                return -1;
            }

            return descriptorsLength;
        }

        /**
         * Returns the index just past a 2-byte length field and the descriptors it counts, or -1
         * for an invalid length; bytes F0 0A at index 10 give 22.
         */
        private int skipDescriptorsInPMT(byte[] data, int descriptorsLengthStartPos) {
            int descriptorsLength = getDescriptorsLength(data, descriptorsLengthStartPos);

            if (descriptorsLength == -1) {
                return -1;
            }

            return descriptorsLengthStartPos + 2 + descriptorsLength;
        }

        /**
         * Walks the descriptor loop whose length field starts at startPos, stepping over the
         * 2-byte tag/length header plus each body. It reports whether a registration descriptor
         * (tag 0x05 with four bytes) names "HEVC". A descriptor running past the array throws
         * ArrayIndexOutOfBoundsException, which its caller tryGetVideoPIDFromPMT maps to null.
         */
        private boolean checkForHEVCInStreamDescriptors(byte[] data, int startPos) {
            int descriptorsLength = getDescriptorsLength(data, startPos);

            if (descriptorsLength == -1) {
                return false;
            }

            int pos = startPos + 2;
            int end = pos + descriptorsLength;

            while (pos < end) {
                int descriptorTag = toUnsigned(data[pos]);

                int descriptorLength = toUnsigned(data[pos + 1]);

                if (descriptorTag == 0x05 && descriptorLength == 4) {
                    String formatIdentifier = new String(Arrays.copyOfRange(data, pos + 2, pos + 6));

                    if (formatIdentifier.equals("HEVC")) {
                        return true;
                    }
                }

                pos += 2 + descriptorLength;
            }

            return false;
        }

        /**
         * Shifts data into a long one byte at a time and returns true as soon as the window equals
         * pattern on the bits set in ignoreBitsMask. The set bits choose both how many trailing
         * bytes take part and which bits inside them are compared. The result is false if no
         * position matches.
         */
        private boolean findPattern(byte[] data, long pattern, long ignoreBitsMask) {
            // Seven 0xFF bytes to start with mean the empty window cannot match any start-code
            // pattern used here, since each needs zero bytes.
            long buffer = 0xFFFFFFFFFFFFFFL;

            int idx = 0;

            while ((buffer & ignoreBitsMask) != (pattern & ignoreBitsMask) && idx < data.length) {
                buffer <<= 8;

                buffer |= toUnsigned(data[idx]);

                idx++;
            }

            return (buffer & ignoreBitsMask) == (pattern & ignoreBitsMask);
        }

        /**
         * Returns the 33-bit PTS from a PES header at the start of data, or -1 when the bytes are
         * not a PES header carrying a PTS or fail a fixed-bit check. idrSearch passes the payload
         * of a packet whose payload_unit_start_indicator is set.
         */
        private long parsePESHeader(byte[] data) {
            final long startCode = 1;

            if (data[0] != 0 || data[1] != 0 || data[2] != startCode) {
                return -1;
            }

            int streamId = toUnsigned(data[3]);

            // These stream_id values have no optional PES header, so they can carry no PTS.
            if (streamId == 0xBC || streamId == 0xBE || streamId == 0xBF || streamId == 0xF0 ||
                    streamId == 0xF1 || streamId == 0xFF || streamId == 0xF2 || streamId == 0xF8) {
                return -1;
            }

            int packetLength = toUnsigned(data[4]) << 8 | toUnsigned(data[5]);

            // PES_packet_length 0 (unbounded) is accepted; lengths 1 to 8 are rejected as too
            // short.
            if (packetLength > 0 && packetLength < 9) {
                warn("Short PES packet?");

                return -1;
            }

            // The optional PES header must begin with the bits '10'.
            if ((toUnsigned(data[6]) & 0b11000000) != 0b10000000) {
                error("Wrong fixed bits 1!");

                return -1;
            }

            // PTS_DTS_flags '10' means PTS only and '11' PTS plus DTS; any other value carries no
            // PTS.
            int ptsDtsFlags = toUnsigned(data[7]) >> 6;

            if (ptsDtsFlags != 0b10 && ptsDtsFlags != 0b11) {
                return -1;
            }

            // The first PTS byte repeats the flags in its upper nibble ('0010' or '0011'), which
            // checks that the header was read at the right offset.
            if (toUnsigned(data[9]) >> 4 != ptsDtsFlags) {
                error("Wrong fixed bits 2!");

                return -1;
            }

            // The three marker bits between the PTS fields must be 1.
            if ((toUnsigned(data[9]) & 1) == 0 ||
                    (toUnsigned(data[11]) & 1) == 0 ||
                    (toUnsigned(data[13]) & 1) == 0) {
                error("Wrong markers bits!!!");

                return -1;
            }

            // Joins 3 + 8 + 7 + 8 + 7 bits; the first term is widened to long because shifting up
            // to 7 left by 30 overflows int. Example: bytes 21 00 05 BF 21 give (2 << 15) + (191
            // << 7) + 16 = 65536 + 24448 + 16 = 90000, one second at 90 kHz.
            long pts =
                    (((long) toUnsigned(data[9])) >> 1 & 0x07) << 30 |
                            toUnsigned(data[10]) << 22 |
                            (toUnsigned(data[11]) >> 1) << 15 |
                            toUnsigned(data[12]) << 7 |
                            toUnsigned(data[13]) >> 1;

            return pts;
        }

        /**
         * When videoFound is false, the PID and stream type are -1, meaning the table listed no
         * recognised video stream.
         */
        public class VideoInfo {
            public int videoPID;
            public int stream_type;
            public boolean videoFound;

            public VideoInfo(int videoPID, int stream_type, boolean videoFound) {
                this.videoPID = videoPID;
                this.stream_type = stream_type;
                this.videoFound = videoFound;
            }
        }

        /**
         * Parses one 188-byte TS packet as the start of a single-section PMT and returns its first
         * video stream. It returns null when the packet is not a PMT, fails a header check, spans
         * several sections or is truncated. A VideoInfo with videoFound false means the stream
         * loop ended exactly at the CRC without finding video.
         */
        private VideoInfo tryGetVideoPIDFromPMT(byte[] data) {
            try {
                // adaptation_field_control 2 or 3 means an adaptation field is present; its length
                // byte at index 4 is followed by that many bytes before the payload.
                int adaptationField = (data[3] >>> 4 & 0b11);

                int payloadStart;

                if (adaptationField == 2 || adaptationField == 3) {
                    payloadStart = 5 + toUnsigned(data[4]);
                } else {
                    payloadStart = 4;
                }

                // A section start begins with pointer_field, the count of filler bytes before the
                // table.
                int pointerField = toUnsigned(data[payloadStart]);
                payloadStart += 1 + pointerField;

                int tableId = toUnsigned(data[payloadStart]);

                // table_id 0x02 is a program map section.
                if (tableId != 0x02) {
                    return null;
                }

                boolean syntaxIndicatior = ((data[payloadStart + 1] & 0b10000000) != 0);

                if (!syntaxIndicatior) {
                    return null;
                }

                int privateBitIndicator = data[payloadStart + 1] & 0b01000000;

                if (privateBitIndicator != 0) {
                    return null;
                }

                // section_length counts the bytes after it, so the section ends at payloadStart +
                // 3 + sectionLength; the top two bits must be zero, and 1021 is the largest value
                // allowed.
                int sectionLength = (toUnsigned(data[payloadStart + 1]) & 0xF) << 8 |
                        toUnsigned(data[payloadStart + 2]);

                if ((sectionLength & 0b1100_0000_0000) != 0 || sectionLength > 1021) {
                    return null;
                }

                // section_number and last_section_number must both be zero, so the whole PMT fits
                // in this one section.
                if (data[payloadStart + 6] != 0 || data[payloadStart + 7] != 0) {
                    //RESERVED_SECTION_MULTISECTION_UNSUPPORTED
                    return null;
                }

                //stream_info
                int pos = payloadStart + 9 + 1;

                // program_info_length lies 10 bytes into the section, after table_id,
                // section_length, program_number, version, the two section numbers and PCR_PID;
                // skipping it lands on the first stream entry.
                pos = skipDescriptorsInPMT(data, pos);

                if (pos == -1) {
                    return null;
                }

                // The last 4 bytes of the section are its CRC, so entries are read while pos is
                // before the CRC. Each entry is stream_type, a 13-bit PID, then ES_info_length
                // with its descriptors.
                while (pos + 4 < payloadStart + sectionLength + 3) {
                    int stream_type = toUnsigned(data[pos]);

                    int elementaryPID = (toUnsigned(data[pos + 1]) & 0x1F) << 8 |
                            toUnsigned(data[pos + 2]);

                    // Stream types 0x02, 0x1B and 0x24 are MPEG-2 video, H.264 and HEVC.
                    if (stream_type == 0x02 || stream_type == 0x1B || stream_type == 0x24) {
                        return new VideoInfo(elementaryPID, stream_type, true);
                    }

                    // Private-data entries whose descriptors register "HEVC" are reported as type
                    // 0x24, so idrSearch applies the HEVC patterns to them.
                    if (stream_type == 0x06) {
                        if (checkForHEVCInStreamDescriptors(data, pos + 3)) {
                            return new VideoInfo(elementaryPID, 0x24, true);
                        }
                    }

                    //ES_info_length
                    pos += 3;

                    // ES_info_length sits at pos + 3; skipping it and its descriptors moves pos to
                    // the next entry.
                    pos = skipDescriptorsInPMT(data, pos);

                    if (pos == -1) {
                        return null;
                    }
                }

                //No video stream in PMT?
                if (pos + 4 == payloadStart + sectionLength + 3) {
                    // Landing exactly on the CRC means every entry parsed cleanly without
                    // recognised video. Example: sectionLength 18, no program descriptors and one
                    // non-video entry without descriptors: the entry starts at payloadStart + 12,
                    // pos ends at payloadStart + 17, and 17 + 4 equals 18 + 3.
                    return new VideoInfo(-1, -1, false);
                }

                return null;
            } catch (ArrayIndexOutOfBoundsException e) {
                // Any length field that points past the packet ends here, so a truncated or
                // garbled table yields null.
                return null;
            }
        };

        /**
         * Reads just enough uplink bytes into the cache to make cacheLevel a multiple of 188; at
         * 1000 it reads 128 more to reach 1128 = 6 * 188. run calls it before buffer injection, so
         * the 3760-byte blocks read next keep the cache's packet grid, where fillCacheWithBuffer
         * expects a sync byte every 188 bytes. The padding is real stream data and is sent with
         * the rest of the cache.
         */
        private void alignCache() {
            int cacheAlignmentPadLength;

            cacheAlignmentPadLength = 188 - (cacheLevel % 188);

            if (cacheAlignmentPadLength == 188) {
                return;
            }

            byte[] fakeData = new byte[cacheAlignmentPadLength];

            readBufferFromUplink(fakeData, true);

            System.arraycopy(fakeData, 0, cache, cacheLevel, cacheAlignmentPadLength);

            cacheLevel += cacheAlignmentPadLength;
        }

        /**
         * Copies into endCache the part of the block just read that belongs to the last
         * endCacheSize bytes of the asset, starting at the next byte the end cache is missing.
         * readPosition is the asset position just after the block. Example: assetLength 1,000,000,
         * empty end cache, a 3760-byte block ending at 936,000: the end cache starts at 934,464,
         * so 1,536 bytes are copied from block offset 2,224.
         */
        private void writeToEndCache(byte[] fromWhere, long actualDataLength) {
            if (assetLength > 0 && readPosition <= assetLength) {
                long entireStreamStartingPosition = assetLength - endCacheSize + endCacheLevel;

                long howMuchOfThisBlockIsInEndCache = readPosition - entireStreamStartingPosition;
                long offset = entireStreamStartingPosition - (readPosition - actualDataLength);

                // The clamp stops the end cache at endCacheSize; once it is full, nothing more is
                // copied.
                if (endCacheLevel + howMuchOfThisBlockIsInEndCache > endCacheSize) {
                    howMuchOfThisBlockIsInEndCache = endCacheSize - endCacheLevel;
                }

                // A negative offset means the block begins after the next byte the end cache
                // needs; copying would leave a gap, so the block is skipped.
                if (howMuchOfThisBlockIsInEndCache > 0 && offset >= 0) {
                    System.arraycopy(
                            fromWhere,
                            (int) offset,
                            endCache,
                            endCacheLevel,
                            (int) howMuchOfThisBlockIsInEndCache);

                    endCacheLevel += howMuchOfThisBlockIsInEndCache;
                }
            }
        }

        /**
         * Scans dataLength bytes of whole TS packets from the start of data. Until the PMT yields
         * a video PID, it only parses PMT candidates. After that, it looks in the first packets of
         * each video PES packet for a keyframe pattern; once one is found, it counts distinct PES
         * PTS values until idrSearchCacheFrames is reached and idrMode is released. PCR values
         * bound how much stream time the search may take.
         */
        private int idrSearch(byte[] data, int dataLength) {
            // This check runs once per call, before any scanning, against the total cache size.
            if (idrSearchFirstPCR == -1 && cacheLevel > maxCacheLevelWithoutPCR) {
                error("Could not find PCR in " + cacheLevel + " bytes, quitting IDR search.");
                debugDumpCache();

                setTimeout(noPCRTimeoutUs);

                return IDR_SEARCH_STOP;
            }

            // Callers pass 3760-byte blocks or the whole cache, which the IDR search grows from
            // empty in 3760-byte steps, so every step lands on a packet start.
            for (int pos = 0; pos < dataLength; pos += 188) {
                // 0x47 is the TS sync byte; any other value means the data is no longer
                // packet-aligned.
                if (data[pos + 0] != 0x47) {
                    error("Could not find IDR - sync lost at " + pos + " bytes!");

                    setTimeout(syncLostTimeoutUs);

                    return IDR_SEARCH_STOP;
                }

                // The 13-bit PID is the low 5 bits of byte 1 and all of byte 2.
                int pid = (toUnsigned(data[pos + 1]) & 0x1F) << 8 | toUnsigned(data[pos + 2]);

                int adaptationField = (data[pos + 3] >>> 4 & 0b11);

                int payloadStart;

                int adaptationLength = -1;

                if (adaptationField == 2 || adaptationField == 3) {
                    adaptationLength = toUnsigned(data[pos + 4]);

                    payloadStart = 5 + adaptationLength;
                } else {
                    payloadStart = 4;
                }

                long pcr = -1;

                // A PCR is read only from a non-empty adaptation field whose flags byte has the
                // PCR flag 0x10. The 33-bit base comes from bytes 6 to 9 plus the top bit of byte
                // 10; the 9-bit extension is dropped, so values tick at 90 kHz.
                if ((adaptationField == 2 || adaptationField == 3) &&
                        adaptationLength > 0 &&
                        (data[pos + 5] & 0x10) != 0) {

                    pcr = toUnsigned(data[pos + 6]);

                    pcr <<= 8;

                    pcr |= toUnsigned(data[pos + 7]);

                    pcr <<= 8;

                    pcr |= toUnsigned(data[pos + 8]);

                    pcr <<= 8;

                    pcr |= toUnsigned(data[pos + 9]);

                    pcr <<= 1;
                    pcr |= toUnsigned(data[pos + 10]) >>> 7;
                }

                // The PCR span is tracked only until a keyframe is found; a PCR below the first
                // one restarts the span instead of failing the search.
                if (!idrSearchFoundIDR && pcr != -1) {
                    if (idrSearchFirstPCR != -1) {
                        if (idrSearchFirstPCR <= pcr) {
                            if (pcr - idrSearchFirstPCR > 90000 * maxSecondsToSearchForIDR) {
                                error("Could not find IDR in " + maxSecondsToSearchForIDR + " seconds of stream.");

                                setTimeout(noIDRTimeoutUs);

                                debugDumpCache();

                                return IDR_SEARCH_STOP;
                            }
                        } else {
                            warn("Found PCR discontinuity!");

                            idrSearchFirstPCR = pcr;
                        }
                    } else {
                        idrSearchFirstPCR = pcr;
                    }
                }

                boolean payloadUnitStartIndicator;

                // Only packets with a payload (adaptation_field_control 1 or 3) are inspected
                // further.
                if (adaptationField == 1 || adaptationField == 3) {
                    payloadUnitStartIndicator =
                            (data[pos + 1] & 0b01000000) != 0;

                    if (videoPID != -1) {
                        if (videoPID == pid) {
                            // payload_unit_start_indicator marks the first TS packet of a PES
                            // packet; the counter numbers the continuation packets after it.
                            if (payloadUnitStartIndicator) {
                                //Start of PES packet.
                                idrSearchPayloadsCounter = 0;
                            } else {
                                idrSearchPayloadsCounter++;

                                // Example: the start packet (counter 0) and continuations 1 to 4
                                // are scanned; the fifth continuation and later ones are skipped
                                // until the next start.
                                if (idrSearchPayloadsCounter >= idrSearchPayloadsToSearch) {
                                    continue;
                                }
                            }

                            // Only this packet's payload is searched, so a start code split across
                            // two packets is not matched.
                            byte[] packet = Arrays.copyOfRange(data, pos + payloadStart, pos + 188);

                            long pts = -1;

                            if (payloadUnitStartIndicator) {
                                pts = parsePESHeader(packet);

                                if (idrSearchFoundIDR && pts != -1) {
                                    debug("PES PTS: " + pts);

                                    // After the keyframe, each start packet whose PTS differs from
                                    // the previous one counts as a new frame, and repeated PTS
                                    // values do not count. On the fifth change, idrMode gets a
                                    // permit, leaving the keyframe and the following frames in the
                                    // cache.
                                    if (idrSearchLastVideoPTS == -1) {
                                        idrSearchLastVideoPTS = pts;
                                    } else if (idrSearchLastVideoPTS != pts) {
                                        idrSearchLastVideoPTS = pts;

                                        idrSearchFramesCached++;

                                        if (idrSearchFramesCached == idrSearchCacheFrames) {
                                            info("Successfully found IDR and cached " + idrSearchFramesCached + " frames.");
                                            debugDumpCache();

                                            idrMode.release();

                                            return IDR_SEARCH_STOP;
                                        }
                                    }

                                    // Once the keyframe is found, start packets are not searched
                                    // for patterns again.
                                    continue;
                                } else if (pts != -1) {
                                    // Before the keyframe, the PTS is remembered so that the
                                    // keyframe's own PES packet is not later counted as a new
                                    // frame.
                                    idrSearchLastVideoPTS = pts;
                                }
                            }

                            if (!idrSearchFoundIDR) {
                                if (idrSearchVideoStreamType == 0x02 &&
                                        findPattern(
                                                packet,
                                                //00 00 01 00 (picture start code) with I picture coding type
                                                0x01000008L,
                                                0xFFFFFFFF0038L)) {
                                    idrSearchFoundIDR = true;
                                }

                                // H.264: a sequence parameter set (NAL type 7) and a picture
                                // parameter set (type 8) must both appear in this payload; mask
                                // 0x9F ignores nal_ref_idc and requires the forbidden bit to be
                                // zero.
                                if (idrSearchVideoStreamType == 0x1B &&
                                        findPattern(
                                                packet,
                                                //00 00 01 07 (NAL_SPS)
                                                0x00000107L,
                                                0xFFFFFF9FL) &&
                                        findPattern(
                                                packet,
                                                //00 00 01 08 (NAL_PPS)
                                                0x00000108L,
                                                0xFFFFFF9FL)) {
                                    idrSearchFoundIDR = true;
                                }

                                // HEVC: header bytes 0x42 and 0x44 are NAL types 33 and 34, the
                                // sequence and picture parameter sets; mask 0xFFFFFFFE ignores the
                                // low bit, which belongs to nuh_layer_id.
                                if (idrSearchVideoStreamType == 0x24 &&
                                        findPattern(
                                                packet,
                                                //00 00 01 42 (NAL_SPS)
                                                0x00000142L,
                                                0xFFFFFFFEL) &&
                                        findPattern(
                                                packet,
                                                //00 00 01 44 (NAL_PPS)
                                                0x00000144L,
                                                0xFFFFFFFEL)) {
                                    idrSearchFoundIDR = true;
                                }

                                if (idrSearchFoundIDR && pts == -1) {
                                    info("IDR without PTS.");
                                }
                            }
                        }
                    } else {
                        // Without a known video PID, only packets that start a section can hold a
                        // PMT header.
                        if (!payloadUnitStartIndicator) {
                            continue;
                        }

                        // The whole packet is passed, header included, because
                        // tryGetVideoPIDFromPMT parses the adaptation field itself.
                        VideoInfo vi = tryGetVideoPIDFromPMT(
                                Arrays.copyOfRange(data, pos, pos + 188));

                        if (vi != null) {
                            debug("Found PMT.");

                            if (vi.videoFound) {
                                videoPID = vi.videoPID;
                                idrSearchVideoStreamType = vi.stream_type;
                                // Video packets earlier in the cache were skipped while the PID
                                // was unknown, so the caller rescans from the start of the cache.
                                return IDR_SEARCH_RESCAN;
                            } else {
                                info("Successfully found radio.");
                                // No recognised video stream: radioMode gets a permit and only
                                // cached data will be served.
                                radioMode.release();
                                return IDR_SEARCH_STOP;
                            }
                        }
                    }
                }
            }

            return IDR_SEARCH_CONTINUE;
        }

        /**
         * Reads the uplink into the cache in 3760-byte blocks and runs idrSearch on each block
         * until the search stops or the cache limit is hit. run calls it only while tryIDRMode is
         * set and the cache is empty. It ends with idrMode or radioMode released, with a timeout
         * set by idrSearch, or with caching disabled at the limit. Between blocks, a pending
         * connection throws DownlinkClosed.
         */
        private void fillCacheUntilIDR() throws DownlinkClosed {
            idrSearchFirstPCR = -1;
            idrSearchFoundIDR = false;
            idrSearchFramesCached = 0;
            idrSearchVideoStreamType = -1;

            while (true) {
                // 3760 bytes is exactly 20 TS packets.
                byte[] data = new byte[3760];
                final int idrSearchMaxCacheLevel = maxCacheLevel;

                if (cacheLevel + data.length <= idrSearchMaxCacheLevel) {
                    // Waiting for a full block means each scan sees whole packets.
                    readBufferFromUplink(data, true);

                    System.arraycopy(data, 0, cache, cacheLevel, data.length);

                    cacheLevel += data.length;
                } else {
                    error("Could not find IDR in " + idrSearchMaxCacheLevel + " bytes, cache limit reached.");

                    // cacheFillEnabled is set true only in the constructor, so reaching the limit
                    // stops caching for the life of the proxy.
                    cacheFillEnabled = false;

                    break;
                }

                int scanResult = idrSearch(data, data.length);

                if (scanResult == IDR_SEARCH_CONTINUE) {
                    // More data is needed; the pending-connection check below runs first.
                } else if (scanResult == IDR_SEARCH_STOP) {
                    break;
                } else if (scanResult == IDR_SEARCH_RESCAN) {
                    debug("Found PMT, rescanning cache.");

                    // The rescan covers everything up to cacheLevel, including the block just
                    // scanned, so the next block continues where the rescan ended.
                    scanResult = idrSearch(cache, cacheLevel);

                    if (scanResult == IDR_SEARCH_STOP) {
                        break;
                    } else if (scanResult == IDR_SEARCH_RESCAN) {
                        // Once the PID is known, idrSearch never reaches PMT parsing again, so a
                        // second RESCAN is not expected.
                        error("Internal error in IDR search!");
                    }
                }

                // A permit on acceptPending ends this connection; everything cached so far is
                // kept.
                if (acceptPending.tryAcquire()) {
                    debug("New connection pending, closing the current one.");
                    throw new DownlinkClosed();
                }
            }
        }

        /**
         * Buffer injection for live streams: reads 3760-byte blocks into the cache until the PCR
         * has moved more than maxGrantedDelay milliseconds past the first PCR, publishing progress
         * in bufferingState. It returns quietly on success, on lost sync or at the cache limit. A
         * pending connection throws DownlinkClosed, and uplink failures leave through
         * rethrowUnchecked.
         */
        private void fillCacheWithBuffer() {
            try {
                long pcrDiff;
                long prevPCR = -1;
                long pcr = -1;

                bufferInjectionFirstPCR = -1;

                // The target is bufferingMs plus 500 ms, or 3500 ms without a positive setting;
                // 2000 ms gives 2500 ms, which is 225000 ticks at 90 kHz.
                int maxGrantedDelay = bufferingMs;

                if (maxGrantedDelay <= 0) {
                    maxGrantedDelay = 3000 + 500;
                } else {
                    maxGrantedDelay += 500;
                }

                while (true) {
                    byte[] data = new byte[3760];
                    int idrSearchMaxCacheLevel = maxCacheLevel;

                    // This uses the same limit as the IDR search, and reaching it disables caching
                    // for good.
                    if (!(cacheLevel + data.length <= idrSearchMaxCacheLevel)) {
                        error("Could not buffer, cache limit reached.");

                        cacheFillEnabled = false;

                        break;
                    } else {
                        readBufferFromUplink(data, true);

                        System.arraycopy(data, 0, cache, cacheLevel, data.length);

                        cacheLevel += data.length;
                    }

                    for (int i = 0; i < data.length; i += 188) {
                        int pos = i;

                        if (data[pos + 0] != 0x47) {
                            error("Could not buffer - sync lost!");

                            return;
                        }

                        int adaptationField = (data[pos + 3] >>> 4 & 0b11);

                        int adaptationLength = -1;

                        if (adaptationField == 2 || adaptationField == 3) {
                            adaptationLength = toUnsigned(data[pos + 4]);
                        } else {
                            // Packets without an adaptation field cannot carry a PCR.
                            continue;
                        }

                        if ((adaptationField == 2 || adaptationField == 3) &&
                                adaptationLength > 0 &&
                                (data[pos + 5] & 0x10) != 0) {

                            pcr = toUnsigned(data[pos + 6]);

                            pcr <<= 8;

                            pcr |= toUnsigned(data[pos + 7]);

                            pcr <<= 8;

                            pcr |= toUnsigned(data[pos + 8]);

                            pcr <<= 8;

                            pcr |= toUnsigned(data[pos + 9]);

                            pcr <<= 1;
                            pcr |= toUnsigned(data[pos + 10]) >>> 7;

                            if (bufferInjectionFirstPCR != -1) {
                                if (pcr >= bufferInjectionFirstPCR) {
                                    // With a 2500 ms target, buffering ends once the PCR is more
                                    // than 225000 ticks past the first.
                                    if (pcr - bufferInjectionFirstPCR >
                                            (90 * (maxGrantedDelay))) {
                                        info("Successfully buffered.");
                                        return;
                                    }
                                } else {
                                    warn("PCR discontinuity.");

                                    // A backwards PCR restarts the measurement from the new value.
                                    bufferInjectionFirstPCR = pcr;
                                }
                            } else {
                                bufferInjectionFirstPCR = pcr;
                            }

                            // Progress is published only after the PCR has moved more than 8000
                            // ticks (about 89 ms) since the last update; the first PCR and any
                            // backwards jump only reset prevPCR.
                            if (prevPCR != -1 && pcr >= prevPCR) {
                                pcrDiff = pcr - prevPCR;

                                if (pcrDiff > 8000) {
                                    prevPCR = pcr;

                                    // Example: 112500 ticks into a 225000-tick target gives 112500
                                    // * 100 / 225000 = 50 percent; values above 100 are capped.
                                    int percentage =
                                            (int) (((pcr - bufferInjectionFirstPCR) * 100) /
                                                    (90L * (maxGrantedDelay)));

                                    if (percentage > 100) {
                                        percentage = 100;
                                    }

                                    // This takes the same lock that getBufferingState reads under.
                                    synchronized(PlaybackProxy.this) {
                                        bufferingState = new BufferingState(percentage, 0);
                                    }
                                }
                            } else {
                                prevPCR = pcr;
                            }
                        }
                    }

                    if (acceptPending.tryAcquire()) {
                        debug("New connection pending, closing the current one.");

                        if (bufferInjectionFirstPCR >= 0) {
                            // Dividing PCR ticks by 90 converts them to milliseconds.
                            info("Buffered " + (pcr - bufferInjectionFirstPCR) / 90 + " ms.");
                        }

                        throw new DownlinkClosed();
                    }
                }
            } catch (Throwable e) {
                // rethrowUnchecked lets the checked DownlinkClosed and UplinkBroken leave a method
                // that declares no exceptions.
                throw rethrowUnchecked(e);
            }
        }

        /**
         * Writes 30,000 null TS packets (300 writes of 100 packets, 5,640,000 bytes) to the
         * downlink ahead of the injected buffer.
         */
        private void sendNullsToDownlink()
                throws DownlinkClosed, StoppingNow {
            debug("Sending null packets to downlink.");

            byte[] nullPacket = new byte[188];

            // The header is sync byte 0x47, PID 0x1FFF in the low 13 bits of bytes 1 and 2, and
            // adaptation_field_control 01 (payload only); the payload bytes stay zero.
            nullPacket[0] = 0x47;
            nullPacket[1] = 0x5F;
            nullPacket[2] = (byte) 0xFF;
            nullPacket[3] = 0x10;

            byte[] data = new byte[188 * 100];

            for (int pos = 0; pos < data.length; pos += 188) {
                System.arraycopy(nullPacket, 0, data, pos, 188);
            }

            for (int i = 0; i < 300; i++) {
                sendDataToDownlink(data, 0, data.length);
            }
        }

        /**
         * from is an asset position used directly as a cache index, which holds because the cache
         * is filled from position 0 onward.
         */
        private void sendDataFromCache(long from, long dataLength)
                throws DownlinkClosed, StoppingNow {
            debug("Sending " + dataLength + " bytes from cache.");

            sendDataToDownlink(cache, from, dataLength);
        }

        /**
         * from is an offset into endCache, that is, a position measured from assetLength -
         * endCacheSize.
         */
        private void sendDataFromEndCache(long from, long dataLength)
                throws DownlinkClosed, StoppingNow {
            debug("Sending " + dataLength + " bytes from end cache.");

            sendDataToDownlink(endCache, from, dataLength);
        }

        /**
         * Fills buffer from the uplink and returns the byte count stored. With waitForFullBuffer,
         * it loops until the buffer is full and returns its length; without it, it returns after
         * the first successful read. End of stream and any IOException other than a timeout become
         * UplinkBroken, thrown unchecked. Each read also moves readPosition for known-length
         * assets and feeds the bitrate window.
         */
        private int readBufferFromUplink(byte[] buffer, boolean waitForFullBuffer) {
            int offset = 0;
            int dataLength = buffer.length;
            int rd;

            try {
                while (dataLength > 0) {
                    // checkStop runs before every attempt, including retries after a timeout.
                    checkStop();

                    rd = -1;

                    try {
                        rd = uplinkInputStream.read(buffer, offset, dataLength);
                    } catch (SocketTimeoutException ignored) {
                        continue;
                    } catch (IOException ignored) {
                    }

                    if (rd == -1) {
                        throw new UplinkBroken();
                    }

                    // readPosition tracks asset positions only for known-length assets; for live
                    // streams it stays put.
                    if (assetLength > 0) {
                        readPosition += rd;
                    }

                    bitrateBytesRead += rd;

                    // After a window of more than 10 seconds, the bitrate is bytes divided by
                    // whole elapsed seconds, times 8. Example: 12,500,000 bytes over 10.4 s gives
                    // 12,500,000 / 10 * 8 = 10,000,000 bits per second. A bitrateStartTime of 0
                    // means no uplink connection has started a window yet.
                    if (System.nanoTime() - bitrateStartTime > bitrateWindowSeconds * 1000000000 &&
                            bitrateStartTime != 0) {

                        synchronized(PlaybackProxy.this) {
                            bitrateCalculated = bitrateBytesRead /
                                    ((System.nanoTime() - bitrateStartTime) / 1000000000)
                                    * 8;
                        }

                        bitrateBytesRead = 0;
                        bitrateStartTime = System.nanoTime();
                    }

                    dataLength -= rd;
                    offset += rd;

                    if (!waitForFullBuffer) {
                        return rd;
                    }
                }

                return buffer.length;
            } catch (Throwable e) {
                throw rethrowUnchecked(e);
            }
        }

        /**
         * Writes the filled part of the cache to a dump file when either flag file exists,
         * ignoring write errors; idrSearch calls it on several of its stop paths.
         */
        private void debugDumpCache() {
            if (OutlinedHelpers.fileExists("/tmp/run/dump_pp.flag") || OutlinedHelpers.fileExists("/config/dump_pp.flag")) {
                try {
                    FileOutputStream outPut = FS.outputStream(new FSFile("/tmp/run/http_ts_detect.ts"));
                    outPut.write(cache, 0, cacheLevel);
                    outPut.close();
                } catch (IOException ignored) {
                }
            }
        }

        /**
         * Serves downlink connections one at a time until acceptAndGetDownlinkOutputStream returns
         * false or StoppingNow arrives. For each connection, it settles the range, runs the
         * optional IDR search and sends headers. It then sends what the cache or end cache holds,
         * optionally injects a buffer, and streams the rest from the uplink. Per-connection
         * exceptions are caught inside the loop so the next connection is still served.
         */
        @Override
        public void run() {
            boolean closeUplink;

            try {
                createAcceptThread();

                while (true) {
                    try {
                        if (!acceptAndGetDownlinkOutputStream()) {
                            return;
                        }

                        // assetLength is -1 only before the first uplink connection; connecting
                        // here fills assetLength and uplinkHeaders before anything reaches the
                        // downlink.
                        if (assetLength == -1) {
                            ensureUplinkConnected(0, 0, this.userAgent);
                        }

                        // A stopCache request is consumed at the next connection. For known-length
                        // assets, the cache array shrinks to its filled size and stops growing; on
                        // live streams the request is dropped.
                        if (cacheFillOff.tryAcquire()) {
                            if (assetLength == 0) {
                                debug("Cache filling off requested but ignored on a live asset.");
                            } else {
                                cache = Arrays.copyOf(cache, cacheLevel);

                                cacheFillEnabled = false;

                                debug("Cache filling off, cache level " + cacheLevel + " bytes.");
                            }
                        }

                        // Live and unknown-length streams are always served from position 0.
                        if (assetLength <= 0) {
                            //Seek requests made for Live TV are ignored.
                            if (rangeFrom > 0 || rangeTo > 0) {
                                rangeFrom = 0;
                                rangeTo = 0;
                            }
                        }

                        // Example: with assetLength 1000, rangeTo 1000 is refused with 416, and
                        // the loop moves on to the next connection.
                        if (rangeTo >= assetLength && assetLength > 0) {
                            error("Range not satisfiable.");

                            send416ToDownlink(downlinkOutputStream);

                            downlinkOutputStream = null;

                            continue;
                        }

                        // The search runs before the headers go out, so the client waits while the
                        // cache fills.
                        if (this.tryIDRMode && cacheLevel == 0 && cacheFillEnabled) {
                            fillCacheUntilIDR();

                            this.tryIDRMode = false;
                        }

                        try {
                            sendHeadersToDownlink(downlinkOutputStream, rangeFrom, rangeTo);

                            // Clearing downlinkOutputStream once headers are sent makes the
                            // UplinkBroken handler skip its 404, since a status can no longer be
                            // sent at that point.
                            downlinkOutputStream = null;
                        } catch (IOException e) {
                            throw new DownlinkClosed();
                        }

                        try {
                            socketChannel.configureBlocking(false);
                        } catch (IOException e) {
                            throw new DownlinkClosed();
                        }

                        // An open-ended request runs to the last byte; assetLength 1000 gives
                        // rangeTo 999.
                        if (assetLength > 0 && rangeTo == 0) {
                            rangeTo = assetLength - 1;
                        }

                        // Buffer injection applies only to live streams with a pending request,
                        // caching still enabled and no radio mode.
                        boolean fillCacheWithBuffer =
                                assetLength <= 0 && injectBuffer.availablePermits() > 0 && cacheFillEnabled && radioMode.availablePermits() == 0;

                        // A request that cannot be honoured is drained, and the player is told to
                        // refresh its state.
                        if (!fillCacheWithBuffer && injectBuffer.availablePermits() > 0) {
                            //Cancel the pending buffer injection request.

                            while (injectBuffer.tryAcquire()) {
                            }

                            internalPlayer.updatePlayerStateAsync();
                        }

                        // Aligning before the cache is sent means the padding bytes go out along
                        // with it.
                        if (fillCacheWithBuffer) {
                            alignCache();
                        }

                        //Stream position from which data is sent from the uplink, -1 if nothing is sent from it.
                        long cacheOverflow = rangeFrom;

                        // cacheOverflow is the asset position from which uplink data is forwarded,
                        // or -1 when the uplink sends nothing. A range starting inside the cache
                        // gets the cache from rangeFrom to its end, and the uplink takes over at
                        // cacheLevel.
                        if (cacheLevel > 0 && rangeFrom < cacheLevel) {
                            long fromCacheLength = cacheLevel - rangeFrom;
                            cacheOverflow = cacheLevel;

                            // Example: cacheLevel 1,000,000 and range 200,000 to 499,999: the
                            // 300,000 bytes fit in the 800,000 cached after rangeFrom, so only the
                            // cache is used.
                            if (assetLength > 0 && (rangeTo - rangeFrom + 1) <= fromCacheLength) {
                                fromCacheLength = (rangeTo - rangeFrom + 1);
                                cacheOverflow = -1;
                            }

                            sendDataFromCache(rangeFrom, fromCacheLength);
                        } else if (endCacheLevel == endCacheSize) {
                            long endReadFrom;
                            long endReadLength;

                            // Example: assetLength 10,000,000, range 9,990,000 to 9,999,999:
                            // endReadFrom is 9,990,000 - 9,934,464 = 55,536, and 10,000 bytes are
                            // sent.
                            if (rangeFrom >= assetLength - endCacheSize && rangeFrom < assetLength) {
                                endReadFrom = rangeFrom - (assetLength - endCacheSize);
                                endReadLength = (rangeTo - rangeFrom) + 1;

                                if (endReadFrom + endReadLength > endCacheSize) {
                                    endReadLength = endCacheSize - endReadFrom;
                                }

                                if (endReadLength > 0) {
                                    sendDataFromEndCache(endReadFrom, endReadLength);
                                }

                                cacheOverflow = -1;
                            }
                        }

                        if (idrMode.availablePermits() > 0 || radioMode.availablePermits() > 0) {
                            //In IDR or radio mode only the cached data is sent.
                            cacheOverflow = -1;
                        }

                        if (fillCacheWithBuffer) {
                            debug("Starting buffer injection.");

                            // The null packets go out before the newly buffered data; only bytes
                            // appended past write_position are sent afterwards, because the older
                            // cache was already sent above.
                            sendNullsToDownlink();

                            long write_position = cacheLevel;
                            fillCacheWithBuffer();

                            if (write_position < cacheLevel) {
                                sendDataFromCache(write_position, cacheLevel - write_position);
                            }

                            debug("Finished buffer injection.");

                            while (injectBuffer.tryAcquire()) {
                            }

                            // Uplink forwarding resumes right after the injected data.
                            cacheOverflow = cacheLevel;

                            internalPlayer.updatePlayerStateAsync();
                        }

                        // Nothing is left for the uplink; the finally block still closes this
                        // socket.
                        if (cacheOverflow == -1) {
                            continue;
                        }

                        // closeUplink means uplink data for this connection is forwarded but not
                        // appended to the cache.
                        closeUplink = !cacheFillEnabled;

                        if (assetLength > 0) {
                            // Forwarding that starts past the cache end would leave a gap, so
                            // caching is skipped. While caching continues, the uplink must sit at
                            // cacheLevel so appended bytes stay contiguous; a connection at any
                            // other position is dropped, and ensureUplinkConnected reopens it with
                            // a Range from readPosition.
                            if (cacheOverflow > cacheLevel) {
                                closeUplink = true;
                            } else if (cacheFillEnabled) {
                                if (readPosition != cacheLevel) {
                                    disconnectUplink();
                                }

                                readPosition = cacheLevel;
                            }

                            // Without caching, the uplink is reopened at cacheOverflow unless it
                            // is already there.
                            if (closeUplink) {
                                if (readPosition != cacheOverflow) {
                                    disconnectUplink();
                                }

                                readPosition = cacheOverflow;
                            }
                        }

                        // Each pass connects if needed and forwards to the range end. UplinkBroken
                        // either propagates or, when errors are hidden, leads to another pass
                        // after a second.
                        while (true) {
                            try {
                                ensureUplinkConnected(readPosition, rangeTo, this.userAgent);

                                byte[] data = new byte[3760];

                                // Live streams loop until an exception; known-length ones stop
                                // once readPosition passes rangeTo. Each read returns whatever
                                // arrived, up to 3760 bytes.
                                do {
                                    int actualDataLength = readBufferFromUplink(data, false);

                                    if (!closeUplink) {
                                        // Once a block would pass maxCacheLevel, caching stops for
                                        // good, and that block is only forwarded.
                                        if (actualDataLength > maxCacheLevel - cacheLevel) {
                                            info("Cache limit reached, stopping cache.");

                                            closeUplink = true;
                                            cacheFillEnabled = false;
                                        } else {
                                            System.arraycopy(data, 0, cache, cacheLevel, actualDataLength);

                                            cacheLevel += actualDataLength;
                                        }
                                    }

                                    // Every block is offered to the end cache; only known-length
                                    // assets change it.
                                    writeToEndCache(data, actualDataLength);

                                    long offset = 0;
                                    long dataLength = actualDataLength;
                                    boolean dontSend = false;

                                    // Bytes up to cacheOverflow were already sent from the cache.
                                    // Example: cacheOverflow 1,000,000 and a 3760-byte block
                                    // ending at readPosition 1,001,000 give offset 2,760, so only
                                    // the last 1,000 bytes are sent.
                                    if (assetLength > 0) {
                                        if (readPosition <= cacheOverflow) {
                                            dontSend = true;
                                        } else if (readPosition - cacheOverflow < actualDataLength) {
                                            offset = actualDataLength - (readPosition - cacheOverflow);
                                            dataLength -= offset;
                                        }
                                    }

                                    if (!dontSend) {
                                        sendDataToDownlink(data, offset, (int) dataLength);
                                    } else {
                                        // checkStop still runs for a block that is not sent.
                                        checkStop();
                                    }
                                } while (assetLength <= 0 || readPosition <= rangeTo);

                                debug("Reached range-to.");

                                // With caching on, the uplink stays connected, so a later request
                                // can continue from it when readPosition equals cacheLevel.
                                if (!cacheFillEnabled) {
                                    disconnectUplink();
                                }

                                break;
                            } catch (UplinkBroken e) {
                                error("Uplink broken.");
                                disconnectUplink();

                                // The exception is rethrown to the outer handler unless
                                // hideAllErrors is set and allowHideAllErrors has been called.
                                if (!hideAllErrors || hideAllErrorsAllowed.availablePermits() <= 0) {
                                    throw e;
                                }

                                checkStop();

                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e2) {
                                    //
                                }

                                // For live streams, the cache is emptied, so data from the new
                                // uplink connection starts a fresh cache at position 0.
                                if (assetLength <= 0) {
                                    cacheLevel = 0;
                                }
                            }
                        }
                    } catch (DownlinkClosed e) {
                        // DownlinkClosed, including the pending-connection case, only ends this
                        // connection.
                        debug("Downlink closed.");
                    } catch (UplinkBroken e) {
                        error("Sending error to downlink due to broken uplink.");

                        try {
                            // downlinkOutputStream is non-null only before headers are sent, so
                            // the 404 goes out only then.
                            if (downlinkOutputStream != null) {
                                send404ToDownlink(downlinkOutputStream);
                            }
                        } catch (DownlinkClosed e2) {
                            //
                        }
                    } catch (StoppingNow e) {
                        info("Stopping now.");

                        return;
                    } catch (Throwable e) {
                        // Unexpected errors are logged, and the loop serves the next connection.
                        Log.e(TAG, "ERROR: UNEXPECTED EXCEPTION: " + Log.getStackTraceString(e));
                    } finally {
                        // finally covers every exit from the per-connection block, including
                        // continue and return.
                        if (socket != null && !socket.isClosed()) {
                            debug("Sent " + bytesSentToDownlink + " bytes of data to downlink.");

                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                throw rethrowUnchecked(e);
            }
        }

        // Rethrows any throwable without declaring it.
        private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            // At throw rethrowUnchecked(e) call sites, T is inferred as RuntimeException, so
            // checked exceptions pass without a throws clause. The method never returns normally;
            // its return type only lets callers write throw.
            throw (T) thrown;
        }

    }    // ProxyThread

    /**
     * Every uplink connection is opened against this URL.
     */
    private URL url;

    /**
     * Errors are hidden only once allowHideAllErrors has released a permit. Permits are counted
     * but never taken, so a single call enables retries from then on.
     */
    private boolean hideAllErrors;
    private Semaphore hideAllErrorsAllowed;

    private HttpURLConnection urlConnection;
    private InputStream uplinkInputStream;
    /**
     * cache holds the stream from position 0 up to cacheLevel. It has 188 spare bytes, so
     * alignCache padding of up to 187 bytes fits even at maxCacheLevel.
     */
    private byte[] cache;
    private int cacheLevel;
    /**
     * endCache is filled in order up to endCacheLevel and is read only once endCacheLevel equals
     * endCacheSize.
     */
    private byte[] endCache;
    private int endCacheLevel;
    /**
     * A permit is a pending stop request from stopCache, consumed by run at the next connection.
     */
    private Semaphore cacheFillOff;
    private boolean cacheFillEnabled;
    /**
     * Asset position just past the last byte read from the uplink; it moves only for known-length
     * assets and is reset when a connection reports a length.
     */
    private long readPosition;

    /**
     * These semaphores act as flags where any permit means on. The IDR search releases radioMode
     * and idrMode, and the off methods drain them; enableBufferInjection releases injectBuffer,
     * and run drains it.
     */
    private Semaphore radioMode;
    private Semaphore idrMode;
    private Semaphore injectBuffer;

    private InternalPlayer internalPlayer;
    private int bufferingMs;

    private boolean enableBitrateCalculation;

    private String[] httpHeaders;

    /**
     * Taking every permit turns the flag off however many releases happened.
     */
    private void radioModeOff() {
        while (radioMode.tryAcquire()) ;
    }

    public void idrModeOff() {
        while (idrMode.tryAcquire()) ;
    }

    /**
     * Each call adds a permit, but run drains them all once injection finishes or is refused, so
     * repeated calls before a connection still give one injection.
     */
    public void enableBufferInjection() {
        injectBuffer.release();
    }

    public boolean isBufferInjectionOn() {
        return injectBuffer.availablePermits() > 0;
    }

    public boolean isIDRMode() {
        return idrMode.availablePermits() > 0;
    }

    public void allowHideAllErrors() {
        hideAllErrorsAllowed.release();
    }

    /**
     * Bitrate window written by the proxy thread in readBufferFromUplink and restarted on every
     * uplink connection.
     */
    private long bitrateBytesRead = 0;
    private long bitrateStartTime = 0;
    private long bitrateCalculated = -2;
    private final long bitrateWindowSeconds = 10;

    /**
     * Returns 0 when disabled; otherwise, the last computed value in bits per second, read under
     * the same lock the writer uses.
     */
    public long getBitrate() {
        if (!enableBitrateCalculation) {
            return 0;
        }

        synchronized(PlaybackProxy.this) {
            return bitrateCalculated;
        }
    }

    /**
     * fillCacheWithBuffer replaces this object as injection progresses; it is read under the proxy
     * lock.
     */
    private BufferingState bufferingState = new BufferingState(0, 0);

    public BufferingState getBufferingState() {
        synchronized(PlaybackProxy.this) {
            return bufferingState;
        }
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    private ProxyThread thread;

    @Override
    public void clearThread() {
        thread = null;
    }

    @Override
    public ProxyThreadBase getThread() {
        return thread;
    }

    /**
     * Without an open connection this does nothing, so callers invoke it freely. Clearing both
     * fields makes ensureUplinkConnected open a new connection next time.
     */
    @Override
    public void disconnectUplink() {
        if (urlConnection != null) {
            debug("Closing uplink.");

            if (uplinkInputStream != null) {
                try {
                    uplinkInputStream.close();
                } catch (IOException ignored) {
                }

                uplinkInputStream = null;
            }

            urlConnection.disconnect();
            urlConnection = null;
        }
    }

    /**
     * A bare status line and blank line; any write failure is reported as DownlinkClosed.
     */
    private void send404ToDownlink(OutputStream outputStream) throws DownlinkClosed {
        try {
            outputStream.write("HTTP/1.1 404 Not Found\r\n".getBytes());
            outputStream.write("\r\n".getBytes());
            outputStream.flush();
        } catch (IOException e) {
            throw new DownlinkClosed();
        }
    }

    /**
     * Opens the uplink for the given byte range unless a connection already exists, looping until
     * an input stream is obtained or UplinkBroken is thrown. Open failures, I/O errors and non-2xx
     * statuses are retried after streamReopenDelayMs only while errors are hidden and allowed. On
     * success, it records response headers, sets assetLength and readPosition, and restarts the
     * bitrate window.
     */
    private void ensureUplinkConnected(
            long connectRangeFrom, long connectRangeTo,
            String userAgent)
            throws UplinkBroken, StoppingNow {
        if (userAgent != null && userAgent.startsWith("Lavf")) {
            debug("Masking lavf user agent because some servers don't like it.");

            userAgent = "Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30";
        }

        boolean uaInCustomHTTPHeaders = false;
        // A custom User-Agent entry suppresses the default agent; the entry itself is applied with
        // the other custom headers below.
        for (String httpHeader : httpHeaders) {
            if (httpHeader.startsWith("User-Agent:")) {
                debug("Overridden user agent - %s", httpHeader);
                uaInCustomHTTPHeaders = true;
                userAgent = null;
            }
        }

        if (urlConnection == null) {
            debug("Connecting uplink: " + connectRangeFrom + "-" + connectRangeTo
                            + (uaInCustomHTTPHeaders ? "" : " with user agent ") + "%s.",
                    uaInCustomHTTPHeaders ? "" : userAgent);

            while (uplinkInputStream == null) {
                try {
                    URLConnection urlConnection = url.openConnection();

                    // A connection that is not HTTP fails at once, even when errors are hidden.
                    if (urlConnection instanceof HttpURLConnection) {
                        this.urlConnection = (HttpURLConnection) urlConnection;
                    } else {
                        error("Bad connection type, not ignoring.");

                        disconnectUplink();

                        throw new UplinkBroken();
                    }
                } catch (IOException e) {
                    error("I/O exception opening uplink: %s", e);

                    if (hideAllErrors && hideAllErrorsAllowed.availablePermits() > 0) {
                        disconnectUplink();

                        checkStop();

                        try {
                            Thread.sleep(streamReopenDelayMs);
                        } catch (InterruptedException e2) {
                            //
                        }

                        continue;
                    } else {
                        disconnectUplink();

                        throw new UplinkBroken();
                    }
                }

                try {
                    // A Range header is sent only for a non-zero start or end; an end of 0 gives
                    // an open range such as "bytes=5000-".
                    if (connectRangeFrom > 0 || connectRangeTo > 0) {
                        if (connectRangeTo > 0) {
                            this.urlConnection.setRequestProperty(
                                    "Range", "bytes=" + connectRangeFrom + "-" + connectRangeTo);
                        } else {
                            this.urlConnection.setRequestProperty(
                                    "Range", "bytes=" + connectRangeFrom + "-");
                        }
                    }

                    if (!uaInCustomHTTPHeaders) {
                        if (userAgent != null) {
                            this.urlConnection.setRequestProperty("User-Agent", userAgent);
                        }
                    }

                    this.urlConnection.setRequestProperty("Connection", "close");

                    // Custom headers are applied last, so they override the defaults above. Each
                    // is split at the first ": ", and entries with nothing before it are skipped.
                    for (String httpHeader : httpHeaders) {
                        int sepPos = httpHeader.indexOf(": ");

                        if (sepPos > 0) {
                            String name = httpHeader.substring(0, sepPos);
                            String value = httpHeader.substring(sepPos + 2);

                            this.urlConnection.setRequestProperty(name, value);
                        }
                    }

                    this.urlConnection.setConnectTimeout(uplinkConnectTimeoutMs);
                    this.urlConnection.setReadTimeout(uplinkReadTimeoutMs);

                    this.urlConnection.connect();

                    debug("Response code of uplink: " + this.urlConnection.getResponseCode() + ".");

                    // uplinkHeaders is rebuilt on every connection.
                    uplinkHeaders.clear();

                    // Fields are read by index until the first null; the status line has a null
                    // key and is skipped below.
                    for (int i = 0; this.urlConnection.getHeaderField(i) != null; i++) {
                        String key = this.urlConnection.getHeaderFieldKey(i);
                        String value = this.urlConnection.getHeaderField(i);

                        // Headers about length, ranges or the transfer itself are dropped; the
                        // rest are kept as "Key: value" lines.
                        if (key != null &&
                                !key.equals("Accept-Ranges") &&
                                !key.equals("Content-Disposition") &&
                                !key.equals("Content-Range") &&
                                !key.equals("Content-Length") &&
                                !key.equals("Content-MD5") &&
                                !key.equals("Connection") &&
                                !key.equals("Trailer") &&
                                !key.equals("Transfer-Encoding") &&
                                !key.equals("Upgrade") &&
                                !key.equals("Vary")) {
                            uplinkHeaders.add(key + ": " + value);
                        }
                    }

                    if (this.urlConnection.getResponseCode() >= 200 && this.urlConnection.getResponseCode() <= 299) {
                        uplinkInputStream = this.urlConnection.getInputStream();

                        // Content-Range wins: the text after "/" is the total length, so "bytes
                        // 5000-9999/10000" gives 10000; -1 is passed as the fallback for
                        // unparsable text.
                        if (this.urlConnection.getHeaderField("Content-Range") != null) {
                            String contentRange = this.urlConnection.getHeaderField("Content-Range");

                            if (contentRange.indexOf("/") != -1) {
                                assetLength = ParseUtils.parseLong(contentRange.substring(contentRange.indexOf("/") + 1), -1);
                                readPosition = connectRangeFrom;
                            }
                        } else if (this.urlConnection.getHeaderField("Content-Length") != null) {
                            // Otherwise Content-Length is the asset length, with 0 when it cannot
                            // be parsed.
                            assetLength = this.urlConnection.getHeaderFieldLong("Content-Length", 0);
                            readPosition = connectRangeFrom;
                        }

                        // An unknown length becomes 0, which the rest of the code treats as a live
                        // stream.
                        if (assetLength == -1) {
                            assetLength = 0;
                        }

                        bitrateBytesRead = 0;
                        bitrateStartTime = System.nanoTime();
                    } else {
                        // For a non-2xx status, the same hide-or-fail rule applies as for I/O
                        // errors.
                        if (hideAllErrors && hideAllErrorsAllowed.availablePermits() > 0) {
                            disconnectUplink();

                            checkStop();

                            try {
                                Thread.sleep(streamReopenDelayMs);
                            } catch (InterruptedException e2) {
                                //
                            }

                            continue;
                        } else {
                            error("Bad status opening uplink.");
                            disconnectUplink();
                            throw new UplinkBroken();
                        }
                    }
                } catch (IOException e) {
                    error("I/O exception opening uplink: %s", e);

                    // Because uplinkInputStream is still null, a hidden error simply loops to
                    // another attempt.
                    if (hideAllErrors && hideAllErrorsAllowed.availablePermits() > 0) {
                        disconnectUplink();

                        checkStop();

                        try {
                            Thread.sleep(streamReopenDelayMs);
                        } catch (InterruptedException e2) {
                            //
                        }
                    } else {
                        disconnectUplink();
                        throw new UplinkBroken();
                    }
                }
            }
        }
    }

    /**
     * Takes effect at the next connection: caching stops for known-length assets, and with IDR and
     * radio modes off, run forwards uplink data again.
     */
    public void stopCache() {
        cacheFillOff.release();
        idrModeOff();
        radioModeOff();
    }

    /**
     * Sets all state, including the thread's tryIDRMode, before starting the thread; Thread.start
     * makes these writes visible to it. The URL string is parsed here, so a malformed one throws
     * before any thread exists.
     */
    public PlaybackProxy(String url, boolean hideAllErrors, boolean tryIDRMode, boolean enableBitrateCalculation, InternalPlayer internalPlayer, int bufferingMs, String[] httpHeaders)
            throws IOException {
        init();

        this.url = new URL(url);

        this.hideAllErrors = hideAllErrors;

        this.internalPlayer = internalPlayer;
        this.bufferingMs = bufferingMs;
        this.enableBitrateCalculation = enableBitrateCalculation;

        this.httpHeaders = httpHeaders;

        urlConnection = null;
        uplinkInputStream = null;
        // The whole cache is allocated up front, 16,000,188 bytes.
        cache = new byte[maxCacheLevel + 188];
        cacheLevel = 0;
        endCache = new byte[endCacheSize];
        endCacheLevel = 0;
        cacheFillOff = new Semaphore(0);
        cacheFillEnabled = true;
        assetLength = -1; //Unknown
        readPosition = 0;
        idrMode = new Semaphore(0);
        radioMode = new Semaphore(0);
        injectBuffer = new Semaphore(0);
        hideAllErrorsAllowed = new Semaphore(0);
        thread = new ProxyThread();
        thread.tryIDRMode = tryIDRMode;
        thread.start();
    }

}
