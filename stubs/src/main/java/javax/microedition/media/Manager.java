// Stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager, whose createPlayer(String)
// returns null. Goes ahead of the emulator jar; the other members behave as the emulator's.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

/** Creates players; createPlayer(String) gives a player that only downloads the locator. */
public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        return new UrlPlayer(locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }

    /**
     * On start, reads the locator's bytes on a thread, then reports STARTED and END_OF_MEDIA
     * (ERROR when the read fails) unless it was stopped meanwhile. It has no controls.
     */
    private static class UrlPlayer implements Player {
        private final String locator;
        private final List<PlayerListener> listeners = new CopyOnWriteArrayList<PlayerListener>();
        private int state = UNREALIZED;

        UrlPlayer(String locator) {
            this.locator = locator;
        }

        public synchronized void realize() {
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public synchronized void prefetch() {
            if (state == UNREALIZED || state == REALIZED) {
                state = PREFETCHED;
            }
        }

        /**
         * Unlike JSR 135, which throws IllegalStateException on a closed player, this stub goes to
         * STARTED from any state, CLOSED included. It plays no audio and reports STARTED only
         * after the whole locator has been read.
         */
        public synchronized void start() {
            if (state == STARTED) {
                return;
            }
            state = STARTED;
            new Thread(new Runnable() {
                public void run() {
                    String event = PlayerListener.END_OF_MEDIA;
                    Object data = null;
                    try (InputStream in = new URL(locator).openStream()) {
                        while (in.read() != -1) {
                        }
                    } catch (IOException e) {
                        event = PlayerListener.ERROR;
                        data = e.toString();
                    }
                    synchronized (UrlPlayer.this) {
                        if (state != STARTED) {
                            return;
                        }
                        state = PREFETCHED;
                    }
                    notifyListeners(PlayerListener.STARTED, null);
                    notifyListeners(event, data);
                }
            }).start();
        }

        private void notifyListeners(String event, Object data) {
            for (PlayerListener l : listeners) {
                l.playerUpdate(this, event, data);
            }
        }

        public synchronized void stop() {
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public synchronized void deallocate() {
            if (state > REALIZED) {
                state = REALIZED;
            }
        }

        public synchronized void close() {
            state = CLOSED;
        }

        public synchronized int getState() {
            return state;
        }

        /**
         * Ignores the requested time and returns 0, whereas JSR 135 returns the media time
         * actually set.
         */
        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return null;
        }

        /**
         * The count is ignored, so playback never loops as JSR 135 specifies.
         */
        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener playerListener) {
            listeners.add(playerListener);
        }

        public void removePlayerListener(PlayerListener playerListener) {
            listeners.remove(playerListener);
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public Control getControl(String controlType) {
            return null;
        }
    }
}
