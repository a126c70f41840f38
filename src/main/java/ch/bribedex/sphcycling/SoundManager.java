/*
 * Plays short beeps of a fixed 0.1-second sine tone through one streaming AudioTrack created in
 * the constructor. playTone starts a background thread that, for each requested beep, builds
 * 16-bit mono PCM with generateTone, writes it to the track and calls play, then sleeps before the
 * next beep. Every call shares the same track, so overlapping calls write into it from separate
 * threads.
 */
package ch.bribedex.sphcycling;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class SoundManager {
    public static final int SOUND_FREQUENCY_LOW = 600;
    public static final int SOUND_FREQUENCY_HIGH = 1100;
    public static final int SOUND_ONE_BEEP = 1;
    public static final int SOUND_TWO_BEEP = 2;
    public static final int SOUND_THREE_BEEP = 3;
    private final float SOUND_DURATION = 0.1F;
    private final int SOUND_SAMPLING_RATE = 8000;
    /**
     * 0.1 s at 8000 Hz is 800 samples; at two bytes each that is 1600 bytes, which is also the
     * track's buffer size.
     */
    private final int SAMPLES_NUMBER = Math.round(SOUND_DURATION*SOUND_SAMPLING_RATE);
    private final int ARRAY_SIZE = SAMPLES_NUMBER*2;
    AudioTrack audioTrack;

    public SoundManager() {
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                SOUND_SAMPLING_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                ARRAY_SIZE, AudioTrack.MODE_STREAM);
    }

    public void playTone(final int frequency, final int count) {

        Thread thread = new Thread() {
            public void run() {
                Log.e("SSS", "Sto per riprodurre per " + count + " volte un suono a frequenza " + frequency);
                for (int i = 0 ; i < count ; i ++){
                    audioTrack.write(generateTone(frequency), 0, ARRAY_SIZE);
                    audioTrack.play();
                    try {
                        // Pause of 750 ms after a high tone and 1500 ms after any other frequency.
                        Thread.sleep(frequency == 1100?750:1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        };

        thread.start();
    }

    private byte[] generateTone(int frequency) {
        int index = 0;

        byte[] generatedSound = new byte[ARRAY_SIZE];
        double[] sample = new double[SAMPLES_NUMBER];

        for (int i = 0; i < SAMPLES_NUMBER; i++) {
            // The period in samples is an integer quotient: 8000/600 = 13 and 8000/1100 = 7.
            sample[i] = Math.sin(2 * Math.PI * i / (SOUND_SAMPLING_RATE /frequency));
        }

        // 16-bit PCM, little endian
        for (final double dVal : sample) {
            // Scales the range -1..1 to the signed 16-bit range; the low byte is stored first,
            // then the high byte.
            final short val = (short) ((dVal * 32767));

            generatedSound[index++] = (byte) (val & 0x00ff);
            generatedSound[index++] = (byte) ((val & 0xff00) >>> 8);
        }

        return generatedSound;

    }
}
