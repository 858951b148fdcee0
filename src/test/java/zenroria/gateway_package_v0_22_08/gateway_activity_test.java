/*
 * Drives gateway_activity under Robolectric and checks what each action produces: the views, the
 * picture shown, the vibration length, the saved channel and the byte encoded in the tone buffer.
 * Each test launches the activity through the package's launcher intent, after making sure an
 * accelerometer exists. It then feeds in accelerometer readings, menu clicks or lifecycle steps,
 * and reads results back from the activity's fields and from Robolectric shadows. Calls to
 * System.exit are caught by a temporary security manager so the test run continues. One test
 * checks AndroidAudioDevice's float-to-PCM conversion on its own.
 */
package zenroria.gateway_package_v0_22_08;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Vibrator;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import java.security.Permission;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class gateway_activity_test {

    Context app = RuntimeEnvironment.getApplication();
    SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * The cast truncates, so a maximum of 15 would give 14 (15 × 0.95 = 14.25).
     */
    int volume_95 = (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.95F);

    /** The app as the launcher starts it: the manifest's launcher entry, on a phone with an accelerometer. */
    ActivityController<gateway_activity> launch() {
        // The sensor is added only when none exists, so a second launch in the same test does not
        // register a duplicate.
        if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
            shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails before any lifecycle step runs if the launcher entry resolves to another class.
        assertEquals(gateway_activity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the start frame has been
        // written and the sensor listener registered by the time this returns.
        return Robolectric.buildActivity(gateway_activity.class, intent).setup();
    }

    gateway_activity start() {
        return launch().get();
    }

    void tilt(float x, float y, float z) {
        // The event reaches only the listeners registered at that moment, so after a pause the
        // reading is dropped.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, z}).build());
    }

    /** The byte that the last frame carries: a silent bit is 1, a pulse is 0. */
    static int last_byte(gateway_activity a) {
        // A frame is made of five-sample slots: slot 0 is the start pulse and slots 1 to 8 hold
        // the data bits, least significant first. This reads the first sample of each data slot at
        // indices 5, 10, … 40. For example, the slots s p p p p s s p give bits 1,0,0,0,0,1,1,0,
        // which is 1 + 32 + 64 = 0x61. If the buffer was filled with 1s and never rewritten, the
        // result is 0.
        int value = 0;
        for (int bit = 0; bit < 8; bit++)
            if (a.rs232_tone_track_buffer[5 + bit * 5] == 0) value |= 1 << bit;
        return value;
    }

    long last_vibration() {
        // Reports the duration of the most recent vibrate call.
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    int image(gateway_activity a) {
        // Gives the resource id the drawable was built from, so it can be compared with R.drawable
        // values.
        return shadowOf(a.im05.getDrawable()).getCreatedFromResId();
    }

    String saved_channel() {
        // Returns null when no channel has been saved yet.
        return app.getSharedPreferences("TOY_DATABASE1", Context.MODE_PRIVATE).getString("TOY_FILED1", null);
    }

    /** Traps System.exit, which would end the test run, and keeps its status. */
    static class exit_trap extends SecurityManager {
        Integer status;
        /**
         * The empty override lets every other permission check pass, including the later reset of
         * the manager to null.
         */
        @Override public void checkPermission(Permission perm) {}
        /**
         * The throw is required, because a checkExit that returns normally lets the exit go ahead
         * and ends the JVM.
         */
        @Override public void checkExit(int s) { status = s; throw new SecurityException("exit " + s); }
    }

    /**
     * The status stays null if the job never calls exit, so comparing it with 1 also proves that
     * an exit happened.
     */
    Integer exit_status_of(Runnable job) {
        exit_trap trap = new exit_trap();
        System.setSecurityManager(trap);
        try {
            // The SecurityException from checkExit, like any other RuntimeException from the job,
            // is swallowed here.
            job.run();
        } catch (RuntimeException expected) {
        } finally {
            // The manager is restored even on failure, so later tests run without the trap.
            System.setSecurityManager(null);
        }
        return trap.status;
    }

    // The start command of the README.
    @Test
    public void start_shows_the_screen_in_landscape_and_sends_the_start_bytes() {
        gateway_activity a = start();
        assertTrue(a.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNotNull(a.mylayout);
        assertEquals(a.getString(R.string.title), a.tv2.getText().toString());
        assertEquals(R.drawable.stop_480x320, image(a));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertEquals("Orientation = LANDSCAPE", a.tv10.getText().toString());
        assertEquals(Color.GREEN, a.tv10.getCurrentTextColor());
        assertEquals("data flow: *ok* ", a.tv11.getText().toString());
        assertEquals("command:  via channel A", a.tv12.getText().toString());
        // The start sequence raises the music stream to 95% of its maximum.
        assertEquals(volume_95, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0x73, last_byte(a));
        assertEquals(100, last_vibration());
    }

    @Test
    public void choosing_channel_b_saves_and_sends_it_and_the_next_start_uses_it() {
        gateway_activity a = start();
        // Muting first lets the check below prove that choosing a channel raises the volume again.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        shadowOf(a).clickMenuItem(Menu.FIRST + 1);
        assertEquals("B", saved_channel());
        assertEquals(0x62, last_byte(a));
        assertEquals(volume_95, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("command: now change to channel B", a.tv12.getText().toString());
        assertEquals(50, last_vibration());
        // A second launch in the same test reads the preference written by the first.
        assertEquals("command:  via channel B", start().tv12.getText().toString());
    }

    @Test
    public void about_shows_the_version_lines() {
        shadowOf(start()).clickMenuItem(Menu.FIRST + 3);
        String text = ShadowToast.getTextOfLatestToast();
        assertTrue(text, text.contains("h/w: v3\nf/w: v0.d1.06.04\ns/w: v0.22.08(4)"));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void tilting_steers_the_car() {
        gateway_activity a = start();
        // An x of -5 with level y counts as forward in landscape, the orientation set at start.
        tilt(-5, 0, 5);
        assertEquals(R.drawable.up_480x320, image(a));
        assertEquals(0x75, last_byte(a));
        assertEquals("command: Car FORWARD", a.tv12.getText().toString());
        assertEquals("LANDSCAPE", a.tv10.getText().toString());
        assertEquals(50, last_vibration());
    }

    @Test
    public void holding_it_level_stops_the_car() {
        gateway_activity a = start();
        tilt(-5, 0, 5);
        // A flat reading after a direction brings back the stop picture and stop byte.
        tilt(0, 0, 9.8f);
        assertEquals(R.drawable.stop_480x320, image(a));
        assertEquals(0x73, last_byte(a));
        assertEquals("command: Car STOP", a.tv12.getText().toString());
    }

    @Test
    public void face_down_stops_the_car_and_leaves() {
        gateway_activity a = start();
        // Filling with 1s makes last_byte read 0 unless a new frame is written, so the 0x73 below
        // must come from the face-down handling.
        Arrays.fill(a.rs232_tone_track_buffer, (short) 1);
        // A negative z reading means the screen is facing down.
        assertEquals(Integer.valueOf(1), exit_status_of(() -> tilt(0, 0, -9.8f)));
        assertEquals("command: Car STOP(face down)", a.tv12.getText().toString());
        assertEquals(0x73, last_byte(a));
        assertEquals("A", saved_channel());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, a.rs232_tone_track.getState());
    }

    @Test
    public void leaving_sends_the_stop_bytes_saves_the_channel_and_exits() {
        ActivityController<gateway_activity> c = launch();
        gateway_activity a = c.get();
        Arrays.fill(a.rs232_tone_track_buffer, (short) 1);
        // The exit is expected while the controller runs pause and then stop.
        assertEquals(Integer.valueOf(1), exit_status_of(() -> c.pause().stop()));
        assertEquals(0x73, last_byte(a));
        assertEquals("A", saved_channel());
        assertEquals(200, last_vibration());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, a.rs232_tone_track.getState());
    }

    @Test
    public void the_sensor_is_heard_only_while_in_front() {
        ActivityController<gateway_activity> c = launch();
        // Exactly one listener is registered while the activity is resumed.
        assertEquals(1, shadowOf(sm).getListeners().size());
        c.pause();
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        tilt(-5, 0, 5);
        assertEquals(R.drawable.stop_480x320, image(c.get()));
    }

    @Test
    public void audio_device_plays_samples_as_16_bit_pcm() {
        AndroidAudioDevice device = new AndroidAudioDevice();
        assertEquals(44100, device.track.getSampleRate());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, device.track.getPlayState());
        device.write_samples(new float[] {0.5f, -1f, 0f}, 2);
        // 0.5 × 32767 = 16383.5 is truncated to 16383, and -1 maps to -32767, not -32768.
        assertArrayEquals(new short[] {16383, -32767, 0}, Arrays.copyOf(device.buffer, 3));
        device.audio_device_release();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, device.track.getState());
    }

    @Test
    public void a_frame_is_a_start_pulse_eight_bits_least_significant_first_and_stop_samples() {
        gateway_activity a = start();
        shadowOf(a).clickMenuItem(Menu.FIRST);
        // p is a pulse slot and s a silent slot.
        short[] p = {32767, 32767, -32767, -32767, 0}, s = {0, 0, 0, 0, 0};
        short[][] parts = {p, s, p, p, p, p, s, s, p, s}; // 0x61 = 0110 0001
        short[] frame = new short[50];
        // Ten slots of five samples make 50, and assertArrayEquals also requires the buffer to be
        // exactly that long.
        for (int i = 0; i < parts.length; i++) System.arraycopy(parts[i], 0, frame, i * 5, 5);
        assertArrayEquals(frame, a.rs232_tone_track_buffer);
    }

    @Test
    public void tilts_map_one_way_in_landscape_another_in_portrait_and_stop_when_unknown() {
        gateway_activity a = start();
        float[][] tilts = {{0, -5}, {-5, 0}, {0, 5}, {5, 0}, {-5, -5}, {-5, 5}, {5, -5}, {5, 5}};
        int[][] landscape = {{R.drawable.up_left_480x320, 0x6c}, {R.drawable.up_480x320, 0x75},
                {R.drawable.up_right_480x320, 0x72}, {R.drawable.down_480x320, 0x64},
                {R.drawable.up_left_480x320, 0x6c}, {R.drawable.up_right_480x320, 0x72},
                {R.drawable.down_left_480x320, 0x38}, {R.drawable.down_right_480x320, 0x39}};
        // Portrait reuses the landscape rows in a rotated order: for example, {0, -5} gives
        // up_left in landscape but up in portrait.
        int[][] portrait = {landscape[1], landscape[2], landscape[3], landscape[0],
                landscape[2], landscape[7], landscape[0], landscape[6]};
        for (int i = 0; i < tilts.length; i++) {
            // The orientation is set again before each reading, because the loop switches between
            // landscape and portrait.
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            tilt(tilts[i][0], tilts[i][1], 5);
            assertArrayEquals("landscape " + i, landscape[i], new int[] {image(a), last_byte(a)});
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            tilt(tilts[i][0], tilts[i][1], 5);
            assertArrayEquals("portrait " + i, portrait[i], new int[] {image(a), last_byte(a)});
            // After a reading in a known orientation the label turns cyan, while the start screen
            // shows it in green.
            assertEquals(Color.CYAN, a.tv10.getCurrentTextColor());
        }
        // SENSOR is neither landscape nor portrait, so the reading is treated as unknown and the
        // car stops.
        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        tilt(-5, 0, 5);
        assertEquals("UNKNOWN", a.tv10.getText().toString());
        assertEquals(Color.RED, a.tv10.getCurrentTextColor());
        assertArrayEquals(new int[] {R.drawable.stop_480x320, 0x73}, new int[] {image(a), last_byte(a)});
    }

    @Test
    public void level_stop_is_sent_at_most_twice_until_a_direction_resets_the_count() {
        gateway_activity a = start();
        float[] x = {0, 0, 0, 5, 0};
        // The third flat reading sends no frame, so last_byte reads 0 from the buffer of 1s. The x
        // = 5 reading sends 0x64 and resets the count, so the next flat reading sends 0x73 again.
        int[] sent = {0x73, 0x73, 0 /* nothing */, 0x64, 0x73};
        for (int i = 0; i < x.length; i++) {
            // The buffer is refilled before each reading, so a reading that sends nothing shows up
            // as 0.
            Arrays.fill(a.rs232_tone_track_buffer, (short) 1);
            tilt(x[i], 0, 9.8f);
            assertEquals("reading " + i, sent[i], last_byte(a));
        }
    }

    @Test
    public void an_unknown_saved_channel_starts_on_a() {
        // commit writes the value synchronously, so the launch below reads it.
        app.getSharedPreferences("TOY_DATABASE1", Context.MODE_PRIVATE).edit().putString("TOY_FILED1", "Z").commit();
        gateway_activity a = start();
        assertEquals("command:  via channel A", a.tv12.getText().toString());
        assertEquals("A", a.str_toy_channel_state);
    }
}
