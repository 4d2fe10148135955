// Stand-in for the native media probe behind com.galdato.shell.MediaInfoService (part of the
// native core): reads RIFF/WAVE files only, reporting the WAV container with its one PCM track
// from the file's fmt chunk; anything else is unknown (null), as a failed probe.
package shadows.shell;

import com.galdato.shell.MediaInfoService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import shadows.media.RiffWave;

@Implements(MediaInfoService.class)
public class ShadowMediaInfoService
{
    @Implementation
    protected static MediaInfoService.MediaInfo getMediaInfoNative(String fileUrl)
    {
        RiffWave wav = RiffWave.read(fileUrl.startsWith("file://") ? fileUrl.substring(7) : fileUrl);

        if(wav == null)
            return null;

        int codec = wav.format == RiffWave.FORMAT_PCM ? MediaInfoService.AUDIO_CODEC_PCM : MediaInfoService.AUDIO_CODEC_UNKNOWN;
        MediaInfoService.AudioInfo audio = new MediaInfoService.AudioInfo(0, 0, "", codec, wav.sampleRate, wav.byteRate * 8,
            wav.channels, MediaInfoService.AUDIO_CHANNELS_LAYOUT_UNKNOWN, wav.bitsPerSample, true, null);
        MediaInfoService.MediaInfo info = new MediaInfoService.MediaInfo(MediaInfoService.CONTAINER_WAV, (int)wav.durationMs(), audio.bitrate);
        info.audio = new MediaInfoService.AudioInfo[] { audio };
        return info;
    }
}
