/*
 * Converts WebVTT subtitle bytes into SubRip text, and guesses a subtitle format from the opening
 * lines of a file. naiveConvertVTTToSrt reads the input line by line through a small state
 * machine: it skips blocks, reads cue timing and copies cue bodies. Along the way it renumbers
 * cues, rewrites timestamps and strips or simplifies inline tags. detectSubtitlesCodec(byte[])
 * writes the bytes to a temporary file and hands the path to detectSubtitlesCodec(String). That
 * overload picks a charset from MediaInfoService, then tests each line against an ordered list of
 * patterns and returns a short format string. The two features share only the constants and the
 * logging helpers.
 */
package com.galdato.shell.internalplayer;

import android.util.Log;

import com.galdato.shell.MediaInfoService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubtitlesUtils {
    private static final String TAG = "SubtitlesUtils";

    /**
     * Both helpers build the message with String.format before logging, so each %s in the format
     * needs a matching argument or the call throws instead of logging.
     */
    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    private static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    /**
     * A single U+FEFF character. The converter writes it at the start of its output and removes it
     * from the start of any input line.
     */
    private static final String UTF8_BOM = "\uFEFF";

    /**
     * Returns UTF-8 SRT bytes beginning with a byte order mark, or null after an IOException. The
     * input is always decoded as UTF-8. Header, REGION, STYLE and NOTE blocks, cue identifiers and
     * cue settings are dropped.
     */
    public static byte[] naiveConvertVTTToSrt(byte[] data) {

        // Bumped only after a timing line is accepted and written, so the SRT numbers run 1, 2,
        // 3... even when VTT identifiers are missing or out of order.
        int cueNum = 1;
        String separator = "-->";
        int state = -1;
        // Starts true so a cue can begin on the very first line. While false in state -1, lines
        // belong to a skipped block and are ignored until a blank line.
        boolean prevLineIsEmpty = true;
        // state -1: looking for the next block
        // state 0: cue identifier
        // state 1: time stamp
        // state 2: cue body

        // becomes true once the first cue block is found; REGION and STYLE blocks are only skipped before it
        boolean inHeader = false;

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        BufferedReader inR = null;
        BufferedWriter outW = null;
        try {
            inR = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data), "UTF8"), 1024);
            outW = new BufferedWriter(new OutputStreamWriter(os, "UTF8"), 1024);
            // Written before any input is read, so empty input yields output holding only the byte
            // order mark.
            outW.write(UTF8_BOM);
            // check the tags:

            final Pattern PATTERN_END_OF_TAG_C  = Pattern.compile("<c>");
            // Class variants such as <c.yellow> are removed. The class part may hold dots but no
            // whitespace, so a tag with a space after the dot is left for the bracket rewriting
            // further down.
            final Pattern PATTERN_CLASS_TAG_C   = Pattern.compile("<c\\.[^>\\s]+>");
            final Pattern PATTERN_END_OF_TAG_C_END  = Pattern.compile("</c>");
            final Pattern PATTERN_END_OF_TAG_RUBY_START  = Pattern.compile("<ruby>");
            final Pattern PATTERN_CLASS_TAG_RUBY   = Pattern.compile("<ruby\\.[^>\\s]+>");
            final Pattern PATTERN_END_OF_TAG_RUBY_END  = Pattern.compile("</ruby>");
            final Pattern PATTERN_END_OF_TAG_RT_START  = Pattern.compile("<rt>");
            final Pattern PATTERN_CLASS_TAG_RT   = Pattern.compile("<rt\\.[^>\\s]+>");
            final Pattern PATTERN_END_OF_TAG_RT_END  = Pattern.compile("</rt>");
            // A voice tag is removed only when it has an annotation, e.g. <v Bob>. A bare <v> is
            // caught later by the one-character tag rule and kept.
            final Pattern PATTERN_END_OF_TAG_V_START  = Pattern.compile("<v\\s+[^>]+>");
            final Pattern PATTERN_CLASS_TAG_V   = Pattern.compile("<v\\.[^>\\s]+\\s+[^>]+>");
            final Pattern PATTERN_END_OF_TAG_V_END  = Pattern.compile("</v>");
            final Pattern PATTERN_END_OF_TAG_LANG_START  = Pattern.compile("<lang\\s+[^>]+>");
            final Pattern PATTERN_CLASS_TAG_LANG   = Pattern.compile("<lang\\.[^>\\s]+\\s+[^>]+>");
            final Pattern PATTERN_END_OF_TAG_LANG_END  = Pattern.compile("</lang>");
            // Inline karaoke timestamps such as <01:02.500> or <00:01:02.500> are dropped from the
            // text.
            final Pattern PATTERN_END_OF_TAG_SHORT_TIME  = Pattern.compile("<[0-9][0-9]:[0-9][0-9]\\.[0-9][0-9][0-9]>");
            final Pattern PATTERN_END_OF_TAG_FULL_TIME  = Pattern.compile("<[0-9][0-9]:[0-9][0-9]:[0-9][0-9]\\.[0-9][0-9][0-9]>");
            final Pattern PATTERN_CLASS_TAG_I = Pattern.compile("<i\\.[^>\\s]+>");
            final Pattern PATTERN_CLASS_TAG_U = Pattern.compile("<u\\.[^>\\s]+>");
            final Pattern PATTERN_CLASS_TAG_B = Pattern.compile("<b\\.[^>\\s]+>");
            // Matches any tag whose name is a single character, such as <i>, <b> or <u>. It must
            // run after the c tags are removed, or <c> would be kept as a tag.
            final Pattern PATTERN_UNKNOWN_TAG      = Pattern.compile("<(.)>");
            final Pattern PATTERN_UNKNOWN_TAG_END  = Pattern.compile("</(.)>");
            final Pattern PATTERN_LT = Pattern.compile("<");
            final Pattern PATTERN_GT = Pattern.compile(">");

            // single-character tags are kept as {Xmagic} while the other angle brackets
            // become square brackets, then they are restored
            final Pattern PATTERN_MAGIC = Pattern.compile("\\{(.)magic\\}");
            final Pattern PATTERN_MAGIC_END = Pattern.compile("\\{/(.)magic\\}");

            // Anchored at the start of the line, and each group stops at whitespace. For example,
            // "00:01.000 --> 00:04.500 align:start" yields "00:01.000" and "00:04.500", so cue
            // settings are ignored.
            final Pattern PATTERN_CUE_TIME_LINE = Pattern.compile("^([^\\s]+)\\s*-->\\s*([^\\s]+)");

            // Both patterns must match the whole token: 9 characters for mm:ss.mmm and 12 for
            // hh:mm:ss.mmm. A three-digit hour fails both.
            final Pattern PATTERN_SHORT_TIME = Pattern.compile("^[0-9][0-9]:[0-9][0-9]\\.[0-9][0-9][0-9]$");
            final Pattern PATTERN_FULL_TIME = Pattern.compile("^[0-9][0-9]:[0-9][0-9]:[0-9][0-9]\\.[0-9][0-9][0-9]$");

            for (;;) {
                String line = inR.readLine();
                if (line == null)
                    break;

                // (WEB)VTT can have UTF-8 BOM too
                if (line.startsWith(UTF8_BOM))
                    line = line.substring(1);

                if (state == -1) {
                    if (line.equals("")) {
                        // empty
                        prevLineIsEmpty = true;
                        continue;
                    } else {
                        // not empty
                        if (isLineStartingBlock(line, "WEBVTT")) {
                            continue;
                        }

                        // A non-empty line that does not follow a blank line continues a skipped
                        // block, such as the body of a STYLE or NOTE block.
                        if (!prevLineIsEmpty)
                            continue;
                        // the previous line was empty - we could have a new block

                        if (!inHeader) {
                            // no cue yet - REGION, STYLE and NOTE blocks are skipped
                            if (isLineStartingBlock(line, "REGION")) {
                                prevLineIsEmpty = false;
                                continue;
                            } else if (isLineStartingBlock(line, "STYLE")) {
                                prevLineIsEmpty = false;
                                continue;
                            } else if (isLineStartingBlock(line, "NOTE")) {
                                // skip lines until the next empty one
                                prevLineIsEmpty = false;
                                continue;
                            }

                            // continue to cue body/timing processing
                            inHeader = true;
                        } else {
                            // after the first cue only NOTE blocks are skipped
                            if (isLineStartingBlock(line, "NOTE")) {
                                prevLineIsEmpty = false;
                                continue;
                            }
                        }
                    }
                }

                // here we have:
                // state == -1, and the line is not empty: it is either a timing line or a cue identifier line.

                if (state == -1) {
                    // A block start holding "-->" is treated as a timing line. Anything else is
                    // taken as a cue identifier, e.g. "intro" or "12".
                    if (line.contains(separator)) {
                        state = 1;
                    } else
                        state = 0;
                }

                // The identifier text is thrown away, because SRT numbering comes from cueNum.
                if (state == 0) {
                    // cue identifier line - the timing line follows it
                    state = 1;
                    continue;
                }

                // x Cue timing parsing mode

                if (state == 1) {
                    if (line.contains(separator)) {
                        Matcher m = PATTERN_CUE_TIME_LINE.matcher(line);
                        if (m.find()) {
                            String sTime = m.group(1);
                            String eTime = m.group(2);
                            // Both ends must be well formed. Otherwise the code falls through to
                            // the start-over path below and no cue number is used.
                            if ((PATTERN_SHORT_TIME.matcher(sTime).find() || PATTERN_FULL_TIME.matcher(sTime).find())
                                && (PATTERN_SHORT_TIME.matcher(eTime).find() || PATTERN_FULL_TIME.matcher(eTime).find())) {
                                state = 2;
                                // Short times get an hour field, and the dot becomes a comma. For
                                // example, "01:02.500" becomes "00:01:02,500", while
                                // "01:01:02.500" only becomes "01:01:02,500".
                                if (sTime.length() == 9)
                                    sTime = "00:" + sTime;
                                if (eTime.length() == 9)
                                    eTime = "00:" + eTime;

                                String sTime2 = sTime.replace(".", ",");
                                String eTime2 = eTime.replace(".", ",");

                                // Writes the SRT cue number line followed by the "start --> end"
                                // line. State 2 then copies the body lines.
                                outW.write(String.valueOf(cueNum));
                                cueNum++;
                                outW.newLine();
                                outW.write(sTime2);
                                outW.write(" --> ");
                                outW.write(eTime2);
                                outW.newLine();
                                continue;
                            }
                        }
                    }
                    // not good line. Start over
                    state = -1;
                    // The timing line was rejected. A blank line simply ends the attempt. A
                    // non-empty one drops through to the prevLineIsEmpty = false step at the end
                    // of the loop, so the rest of that block is skipped.
                    if (line.equals("")) {
                        prevLineIsEmpty = true;
                        continue;
                    }
                }

                // x Cue body parsing mode

                if (state == 2) {
                    // A blank line ends the cue and is echoed as the SRT separator. If the input
                    // ends inside a cue, no trailing blank line is written.
                    if (line.equals("")) {
                        outW.newLine();
                        state = -1;
                        prevLineIsEmpty = true;
                        continue;
                    } else {
                        // Lines with no angle brackets are copied unchanged, which skips the whole
                        // regex chain.
                        if (line.indexOf("<") >= 0 || line.indexOf(">") >= 0) {
                            // do some simple transforms
                            line = PATTERN_END_OF_TAG_C.matcher(line).replaceAll("");
                            line = PATTERN_CLASS_TAG_C.matcher(line).replaceAll("");
                            line = PATTERN_END_OF_TAG_C_END.matcher(line).replaceAll("");
                            line = PATTERN_END_OF_TAG_RUBY_START.matcher(line).replaceAll("");
                            line = PATTERN_CLASS_TAG_RUBY.matcher(line).replaceAll("");
                            line = PATTERN_END_OF_TAG_RUBY_END.matcher(line).replaceAll("");
                            line = PATTERN_END_OF_TAG_RT_START.matcher(line).replaceAll("");
                            line = PATTERN_CLASS_TAG_RT.matcher(line).replaceAll("");
                            line = PATTERN_END_OF_TAG_RT_END.matcher(line).replaceAll("");
                            line = PATTERN_END_OF_TAG_V_START.matcher(line).replaceAll("");
                            line = PATTERN_CLASS_TAG_V.matcher(line).replaceAll("");
                            line = PATTERN_END_OF_TAG_V_END.matcher(line).replaceAll("");
                            line = PATTERN_END_OF_TAG_LANG_START.matcher(line).replaceAll("");
                            line = PATTERN_CLASS_TAG_LANG.matcher(line).replaceAll("");
                            line = PATTERN_END_OF_TAG_LANG_END.matcher(line).replaceAll("");
                            // Timestamp tags are removed before the single-character rule runs,
                            // though their longer names already keep them out of it.
                            line = PATTERN_END_OF_TAG_SHORT_TIME.matcher(line).replaceAll("");
                            line = PATTERN_END_OF_TAG_FULL_TIME.matcher(line).replaceAll("");
                            // Class variants of i, u and b are reduced to the bare tag so that the
                            // single-character rule keeps them.
                            line = PATTERN_CLASS_TAG_I.matcher(line).replaceAll("<i>");
                            line = PATTERN_CLASS_TAG_U.matcher(line).replaceAll("<u>");
                            line = PATTERN_CLASS_TAG_B.matcher(line).replaceAll("<b>");
                            // One-character tags are parked as placeholders while every other
                            // bracket is rewritten. For example, "<i>Hi</i> <3" becomes
                            // "{imagic}Hi{/imagic} <3", then "{imagic}Hi{/imagic} [3", and finally
                            // "<i>Hi</i> [3".
                            line = PATTERN_UNKNOWN_TAG.matcher(line).replaceAll("{$1magic}");
                            line = PATTERN_UNKNOWN_TAG_END.matcher(line).replaceAll("{/$1magic}");
                            // Any bracket left at this point is not a kept tag and is shown as a
                            // square bracket instead of being treated as markup.
                            line = PATTERN_LT.matcher(line).replaceAll("[");
                            line = PATTERN_GT.matcher(line).replaceAll("]");
                            line = PATTERN_MAGIC.matcher(line).replaceAll("<$1>");
                            line = PATTERN_MAGIC_END.matcher(line).replaceAll("</$1>");
                        }
                        outW.write(line);
                        outW.newLine();
                        continue;
                    }
                }

                // Reached only after a non-empty line fails as a timing line. Every other branch
                // ends in continue.
                prevLineIsEmpty = false;
            } // read all lines
            // Closing flushes the 1024-character buffer into os. Without it, toByteArray could
            // return truncated output.
            outW.close();
        } catch (IOException e) {
            warn("Error: %s", e);
            return null;
        }
        return os.toByteArray();
    }

    /**
     * True for the bare tag or for the tag followed by a space or tab. For example, "NOTE" and
     * "NOTE text" match, while "NOTES" and "NOTE:" do not.
     */
    private static boolean isLineStartingBlock(String line, String tag) {
        if (line.equals(tag))
            return true;
        if (line.startsWith(tag + " "))
            return true;
        if (line.startsWith(tag + "\t"))
            return true;
        return false;
    }

    public static String detectSubtitlesCodec(byte[] data) {
        FileOutputStream fout = null;
        File f = null;
        try {
            // Detection works on a file path, so the bytes are written to a file in the default temp directory.
            // The finally block deletes it even after a successful return. On IOException this
            // overload returns null, while the path overload returns "".
            f = File.createTempFile("temp_subtitle", ".txt");

            fout = new FileOutputStream(f);
            fout.write(data);
            fout.close();

            // Returns the path overload's answer, including its empty string when no pattern
            // matched. The file is still deleted afterwards.
            return detectSubtitlesCodec(f.getPath());
        } catch (IOException e) {
            warn("Could not detect subtitles type: %s", e.toString());
        } finally {
            if (fout != null)
                try {
                    fout.close();
                } catch (IOException e) {
                }
            if (f != null) {
                // The result of delete is ignored, so a temporary file that cannot be removed is
                // left behind without a log entry.
                f.delete();
            }
        }
        return null;
    }

    /**
     * Returns a short format string for the first recognised line, or an empty string when nothing
     * matches, a line is too long or reading fails.
     */
    public static String detectSubtitlesCodec(String filePath) {
        String fileExt = "";
        BufferedReader inR = null;
        // A result of 13 or 14 selects a UTF-16 charset. Any other value reads the file as UTF-8.
        int encoding = MediaInfoService.getTextSubtitlesEncoding(filePath);
        String encodingStr = "UTF8";
        if (encoding == 13) {
            encodingStr = "UTF-16LE";
        }
        if (encoding == 14) {
            encodingStr = "UTF-16BE";
        }
        // In several of these patterns an unescaped "." matches any character, so "00:00:05.16"
        // and "00:00:05,16" are treated alike.
        final Pattern PATTERN_MPL2 = Pattern.compile("\\{\\d+\\}\\{\\d+\\}");
        final Pattern PATTERN_MICRODVD_BAD = Pattern.compile("\\{\\d+\\}\\{\\}");
        final Pattern PATTERN_MPSUB = Pattern.compile("\\d+,\\d+,\\d+,"); //"0,0,0,"
        final Pattern PATTERN_MPL2_2 = Pattern.compile("\\[\\d+\\]\\[\\d+\\]"); //"[0][0]"

        final Pattern PATTERN_VPLAYER_SUB = Pattern.compile("\\d+:\\d+:\\d+.\\d+,\\d+:\\d+:\\d+.\\d+"); //"00:00:05.16,00:00:08.66,"

        final Pattern PATTERN_SRT = Pattern.compile("\\d+:\\d+:\\d+[\\,\\.:]\\d+ ?--> ?\\d+:\\d+:\\d+[\\,\\.:]\\d+");
        final Pattern PATTERN_SRT_2 = Pattern.compile("\\{T \\d+:\\d+:\\d+:\\d+ ");
        final Pattern PATTERN_PJS = Pattern.compile("\\d+:\\d+:\\d+,\\d+\\s+\\d+:\\d+:\\d+,\\d+"); //"00:02:05,00 00:02:08,43"
        final Pattern PATTERN_SMI_SAMI = Pattern.compile("<SAMI>");
        final Pattern PATTERN_PJS2 = Pattern.compile("\\d+:\\d+:\\d+.\\d+ \\d+:\\d+:\\d+.\\d+");
        final Pattern PATTERN_PJS3 = Pattern.compile("@\\d+ @\\d+");
        final Pattern PATTERN_MPL2_SUB_1 = Pattern.compile("\\d+:\\d+:\\d+[: ]");

        final Pattern PATTERN_SUB = Pattern.compile("\\d+:\\d+:\\d+.\\d+[: ]");

        final Pattern PATTERN_SUB_2 = Pattern.compile("\\d+\\d+,\"");

        final Pattern PATTERN_V1 = Pattern.compile("\\d+,+.*\\d+,");

        final Pattern PATTERN_ITA = Pattern.compile("FORMAT=\\d+");
        final Pattern PATTERN_ENG = Pattern.compile("FORMAT=TIME");
        final Pattern PATTERN_ENG_2 = Pattern.compile("-->>");

        final Pattern PATTERN_SBT = Pattern.compile("\\[\\d+:\\d+:\\d+\\]");

        final Pattern PATTERN_LRC = Pattern.compile("\\[\\d+:\\d+.\\d+\\](.*?)");
        final Pattern PATTERN_SSB = Pattern.compile("<Subtitle>");
        int counter = 0;
        try {
            inR = new BufferedReader(new InputStreamReader(new FileInputStream(new File(filePath)), encodingStr), 1024);
            String line;
            // at most 60 lines are examined
            while ((line = inR.readLine()) != null && counter < 60) {
                // A line over 3000 characters ends the scan at once, and the result is an empty
                // string.
                if (line.length() > 3000)
                    break;
                counter++;
                // Java's decoders keep a leading byte order mark as U+FEFF in all three charsets,
                // so it is stripped before the prefix checks.
                if (line.startsWith(UTF8_BOM))
                    line = line.substring(1);
                if (line.startsWith("WEBVTT"))
                    return "vtt";
                //.ASS
                if (line.startsWith("Dialogue: "))
                    return "ass";
                // The checks run in a fixed order, and the first match decides the result. Moving
                // a pattern can change the answer for a line that several patterns accept.
                Matcher result = PATTERN_MPL2.matcher(line);
                if (result.find()) {
                    return "sub";
                }
                result = PATTERN_MICRODVD_BAD.matcher(line);
                if (result.find()) {
                    return "sub";
                }

                result = PATTERN_MPSUB.matcher(line);
                if (result.find()) {
                    return "mpl";
                }

                result = PATTERN_MPL2_2.matcher(line);
                if (result.find()) {
                    return "mpl";
                }

                result = PATTERN_VPLAYER_SUB.matcher(line);
                if (result.find()) {
                    return "sub";
                }
                // For example, a cue number line "1" matches nothing, and the next line
                // "00:00:01,000 --> 00:00:04,000" gets past the earlier patterns and returns
                // "srt".
                result = PATTERN_SRT.matcher(line);
                if (result.find()) {
                    return "srt";
                }
                result = PATTERN_SRT_2.matcher(line);
                if (result.find()) {
                    return "sub";
                }
                result = PATTERN_PJS.matcher(line);
                if (result.find()) {
                    return "sub";
                }
                result = PATTERN_SMI_SAMI.matcher(line);
                if (result.find()) {
                    return "smi";
                }
                //<Subtitle>
                result = PATTERN_SSB.matcher(line);
                if (result.find()) {
                    return "xml";
                }
                result = PATTERN_PJS2.matcher(line);
                if (result.find()) {
                    return "jss";
                }
                result = PATTERN_PJS3.matcher(line);
                if (result.find()) {
                    return "jss";
                }
                result = PATTERN_MPL2_SUB_1.matcher(line);
                if (result.find()) {
                    return "txt";
                }
                result = PATTERN_SUB.matcher(line);
                if (result.find()) {
                    return "txt";
                }
                // A catch-all for markup lines. It must follow the <SAMI> and <Subtitle> checks,
                // or those files would be reported as "rt".
                if (line.startsWith("<")) {
                    return "rt";
                }
                result = PATTERN_SUB_2.matcher(line);
                if (result.find()) {
                    return "pjs";
                }
                result = PATTERN_V1.matcher(line);
                if (result.find())
                    return "pjs";
                result = PATTERN_ITA.matcher(line);
                if (result.find()) {
                    return "sub";
                }
                result = PATTERN_ENG.matcher(line);
                if (result.find()) {
                    return "sub";
                }
                result = PATTERN_ENG_2.matcher(line);
                if (result.find()) {
                    return "aqt";
                }
                result = PATTERN_SBT.matcher(line);
                if (result.find())
                    return "sub";

                // Last check. For example, "[00:12.34]text" passes every earlier pattern and
                // returns "lrc".
                result = PATTERN_LRC.matcher(line);
                if (result.find()) {
                    return "lrc";
                }
            }
        } catch (IOException e) {
            // After a read error the result falls through to the empty string, the same as for an
            // unrecognised file.
            warn("Error: %s", e);
        } finally {
            if (inR != null) {
                try {
                    inR.close();
                } catch (IOException e) {
                    warn("Error on close(): %s", e);
                }
            }
        }
        // fileExt is never reassigned, so every path that reaches this line returns an empty
        // string.
        return fileExt;
    }
}
