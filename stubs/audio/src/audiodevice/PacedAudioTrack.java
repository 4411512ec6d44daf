/*
 * Stand-in for the audio output device under Robolectric, which has none: Robolectric's
 * ShadowAudioTrack takes every written byte at once; this one plays them out at the track's sample
 * rate on Robolectric's clock, as a device would. Installed for every run by
 * src/test/resources/robolectric.properties.
 */
package audiodevice;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Reports the head as anchored frames plus uptime since play() times the sample rate (500 ms at
 * 44100 Hz adds 22050), capped at ShadowAudioTrack's count; flush() restarts it at 0.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject AudioTrack track;
    boolean playing;
    long anchorMs, anchorFrames;

    long played() {
        long frames = anchorFrames;
        if (playing) frames += (SystemClock.uptimeMillis() - anchorMs) * track.getSampleRate() / 1000;
        return Math.min(frames, super.getPlaybackHeadPosition());
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) played();
    }

    @Implementation
    @Override
    protected void play() {
        anchorFrames = played();
        anchorMs = SystemClock.uptimeMillis();
        playing = true;
        super.play();
    }

    @Implementation
    protected void pause() {
        anchorFrames = played();
        playing = false;
        reflector(AudioTrackReflector.class, track).pause();
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        anchorFrames = 0;
        anchorMs = SystemClock.uptimeMillis();
    }

    @ForType(AudioTrack.class)
    interface AudioTrackReflector {
        @Direct
        void pause();
    }
}
