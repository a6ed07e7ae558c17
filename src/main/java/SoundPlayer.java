/*
 * Plays background music and short effects from tone-format byte data and drives the vibrator.
 * Each action is gated by the public soundEnabled and vibrationEnabled flags that SettingsForm
 * sets. The flags are checked on each call, so a change affects later calls; music already playing
 * is not stopped. Every method swallows exceptions, so a failed call or an out-of-range effect
 * index is silently ignored.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public class SoundPlayer {

    private static final byte[] musicData = {2,74,58,64,4,0,-117,32,-126,100,44,67,68,73,52,21,97,102,24,97,102,21,97,54,18,33,-92,19,97,102,26,97,102,19,65,-94,24,65,22,21,97,-122,21,97,20,26,33,100,32,-29,18,77,-123,-104,77,-120,56,-124,-104,33,84,32,-45,18,73,-123,88,69,-120,52,-124,-106,33,86,22,97,86,19,97,36,22,65,86,22,97,86,19,98,13,33,36,-48,73,-124,-40,85,-124,-40,76,-128,0};
    private static final byte[] popSoundData = {2,74,58,89,-63,-27,-67,-71,-63,-124,4,0,35,28,-53,-51,81,74,21,-95,10,24,-95,-102,44,-83,8,80,-99,9,80,-115,8,-80,0};
    private static final byte[] moveSoundData = {2,74,58,-128,64,1,-110,77,-88,-126,-48,39,20,-111,-126,13,65,39,32,0};
    private static final byte[] burstSoundData = {2,74,58,-128,64,1,18,-52,-88,-125,16,57,2,49,43,0,0};
    
    /**
     * The only music ID; stopMusic and playMusic ignore any other value.
     */
    public static final int MUSIC_MENU = 0;
    
    private Sound music;
    private Sound[] effects;
    public boolean vibrationEnabled;
    public boolean soundEnabled;
    
    private boolean musicPlaying;

    public SoundPlayer() {
        try {
            vibrationEnabled = true;
            soundEnabled = true;
            music = new Sound(musicData, Sound.FORMAT_TONE);
            // Effect IDs for playEffect are the array positions: 0 is built from popSoundData, 1
            // from moveSoundData and 2 from burstSoundData.
            effects = new Sound[3];
            effects[0] = new Sound(popSoundData, Sound.FORMAT_TONE);
            effects[1] = new Sound(moveSoundData, Sound.FORMAT_TONE);
            effects[2] = new Sound(burstSoundData, Sound.FORMAT_TONE);
            music.setGain(150);
            effects[0].setGain(120);
            effects[1].setGain(150);
            effects[2].setGain(150);
            musicPlaying = false;
        } catch(Exception e) {

        }
    }

    public void vibrate(int frequency, long duration) {
        try {
            if(vibrationEnabled) {
                DeviceControl.startVibra(frequency,duration);
            }
        } catch(Exception e) {

        }
    }

    public void playEffect(int effectID) {
        try {
            if(soundEnabled) {
                effects[effectID].play(1);
            }
        } catch(Exception e) {

        }
    }

    /**
     * Stopping does not check soundEnabled, so music started before sound was switched off can
     * still be stopped.
     */
    public void stopMusic(int musicID) {
        try {
            if(musicID == MUSIC_MENU) {
                musicPlaying = false;
                music.stop();
            }
        } catch(Exception e) {

        }
    }

    public void playMusic(int musicID) {
        try {
            if(musicID == MUSIC_MENU && soundEnabled) {
                musicPlaying = true;
                music.play(0);
            }
        } catch(Exception e) {

        }
    }
}
