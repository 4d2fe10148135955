// Stand-in for the native A/V player library (jnidvbplayer): keeps the A/V parameters it is told to
// play and reports, as the native player does, whether data of those pids arrives from the tuner
// (onAVDataResume), arrives scrambled (onAVScambled) or does not arrive (onAVNoData).
package shadows.dvb;

import com.eltavan.dvb.DVBPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DVBPlayer.class)
public class ShadowDVBPlayer {

    @RealObject
    private DVBPlayer realPlayer;

    @Implementation
    protected int native_play(int dev_id, int video_pid, int audio_pid, int pcr_pid, int video_format,
                              int audio_format) {
        DvbAir.playing = new int[] {video_pid, audio_pid, pcr_pid, video_format, audio_format};
        DvbAir.Service s = DvbAir.serviceByPids(video_pid, audio_pid);
        if (s == null) {
            realPlayer.onAVNoData();
        } else if (s.scrambled) {
            realPlayer.onAVScambled();
        } else {
            realPlayer.onAVDataResume();
        }
        return 0;
    }

    @Implementation
    protected int native_stop(int dev_id) {
        DvbAir.playing = null;
        return 0;
    }

    @Implementation
    protected int native_switchAudio(int dev_id, int apid, int afmt) {
        if (DvbAir.playing != null) {
            DvbAir.playing[1] = apid;
            DvbAir.playing[4] = afmt;
        }
        return 0;
    }
}
