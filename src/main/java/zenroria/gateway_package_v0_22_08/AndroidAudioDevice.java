/*
 * Plays float audio as mono 16-bit PCM at 44100 Hz: the constructor starts a streaming AudioTrack,
 * write_samples converts into a reused buffer and writes it, and audio_device_release frees the
 * track.
 */
package zenroria.gateway_package_v0_22_08;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AndroidAudioDevice {

    AudioTrack track;
    /**
     * write_samples needs samples at most 4800.
     */
    short[] buffer = new short[4800];
 
    public AndroidAudioDevice() {
        int minSize =AudioTrack.getMinBufferSize( 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT );
        track = new AudioTrack( AudioManager.STREAM_MUSIC, 44100,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize,
                AudioTrack.MODE_STREAM );
        track.play();
    }
 
    public void audio_device_release() {
        track.release();
    }
 
    public int write_samples( float[] audio_data, int samples) {
        int i;
        for (i = 0; i < samples; i++)
        {
                   // Scales unit-range floats to 16-bit, e.g. 0.5 becomes 16383.
                   buffer[i] = (short)(audio_data[i] * 32767.0f);
        }

        return track.write(buffer, 0, samples);
    }
}
