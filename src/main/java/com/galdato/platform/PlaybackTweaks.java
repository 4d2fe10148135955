package com.galdato.platform;

import com.galdato.shell.MediaInfoService;

/**
 * Package-private, so only classes in com.galdato.platform can implement or call it.
 */
interface PlaybackTweaks {
    void onMainActivityStart();
    void firstInit();
    void onMainActivityStop();
    void playbackFinished();
    void prepareForPlayback(int playbackEngine, MediaInfoService.MediaInfo payload);
}
