// Stand-in for the native media probe behind com.galdato.shell.MediaInfoService (part of the
// native core): reads RIFF/WAVE files only, reporting the WAV container with its one PCM track
// from the file's fmt chunk; anything else is unknown (null), as a failed probe.
package shadows.shell;

import com.galdato.shell.MediaInfoService;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaInfoService.class)
public class ShadowMediaInfoService
{
    @Implementation
    protected static MediaInfoService.MediaInfo getMediaInfoNative(String fileUrl)
    {
        String path = fileUrl.startsWith("file://") ? fileUrl.substring(7) : fileUrl;

        try(DataInputStream in = new DataInputStream(new FileInputStream(path)))
        {
            byte[] head = new byte[12];
            in.readFully(head);

            if(!new String(head, 0, 4, "US-ASCII").equals("RIFF") || !new String(head, 8, 4, "US-ASCII").equals("WAVE"))
                return null;

            MediaInfoService.AudioInfo audio = null;
            byte[] chunk = new byte[8];

            for(;;)
            {
                in.readFully(chunk);
                String id = new String(chunk, 0, 4, "US-ASCII");
                int size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();

                if(id.equals("fmt "))
                {
                    byte[] fmt = new byte[size];
                    in.readFully(fmt);
                    ByteBuffer b = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    int format = b.getShort() & 0xffff;
                    int channels = b.getShort() & 0xffff;
                    int sampleRate = b.getInt();
                    int byteRate = b.getInt();
                    b.getShort();
                    int bits = b.getShort() & 0xffff;
                    int codec = format == 1 ? MediaInfoService.AUDIO_CODEC_PCM : MediaInfoService.AUDIO_CODEC_UNKNOWN;
                    audio = new MediaInfoService.AudioInfo(0, 0, "", codec, sampleRate, byteRate * 8, channels,
                        MediaInfoService.AUDIO_CHANNELS_LAYOUT_UNKNOWN, bits, true, null);
                }
                else if(id.equals("data") && audio != null)
                {
                    int durationMs = audio.bitrate > 0 ? (int)(size * 8000L / audio.bitrate) : 0;
                    MediaInfoService.MediaInfo info = new MediaInfoService.MediaInfo(MediaInfoService.CONTAINER_WAV, durationMs, audio.bitrate);
                    info.audio = new MediaInfoService.AudioInfo[] { audio };
                    return info;
                }
                else
                {
                    in.skipBytes(size + (size & 1));
                }
            }
        }
        catch(IOException e)
        {
            return null;
        }
    }
}
