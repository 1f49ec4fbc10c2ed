/*
 * Plays music and sound effects from game resources, driven by a polling thread. start launches
 * run, which loops while running is set. Each pass copies the engine's sound switch in, publishes
 * the current index and playing flag back to the engine, and passes any pending request to
 * playIndex. playIndex starts a short-lived worker that, holding this object's lock, releases
 * loaded players, builds or reuses the track's Player through playTrack and starts it. Players sit
 * in a 24-slot array indexed by track number, and releaseAll stops, deallocates and closes them.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer implements Runnable {

    /**
     * Slot number equals track number; releaseAll walks exactly these 24 slots.
     */
    private Player[] players;
    /**
     * Counts created players; release decrements it with a floor of 0, and releaseAll closes
     * players that are not prefetched only while it is at least 2.
     */
    private byte loadedCount;
    private boolean playing;
    /**
     * Track whose player was last started, or -1 when none.
     */
    public int currentIndex;
    /**
     * -1 means no request is waiting.
     */
    static int pendingTrack = -1;
    static boolean running;
    static boolean soundEnabled;
    static GameEngine gameEngine;

    public final void start(GameEngine engine) {
        SoundPlayer.gameEngine = engine;
        running = true;
        new Thread(this).start();
    }

    /**
     * A request is ignored while another is still pending, so requestTrack(3) followed by
     * requestTrack(9) before the next poll plays only 3.
     */
    public static void requestTrack(int track) {
        if (pendingTrack == -1) {
            pendingTrack = track;
        }
    }

    public final void run() {
        while (running) {
            // Copied on every pass so that playIndex sees the engine's current setting.
            SoundPlayer.soundEnabled = GameEngine.soundEnabled;
            gameEngine.soundIndex = this.currentIndex;
            gameEngine.soundPlaying = this.playing;
            if (SoundPlayer.pendingTrack != -1) {
                this.playIndex(SoundPlayer.pendingTrack, true);
                // Cleared only after playIndex returns, so a request made while playIndex is still
                // running is dropped.
                SoundPlayer.pendingTrack = -1;
            }

            Thread.yield();
        }
    }

    public SoundPlayer() {
        this.players = new Player[24];
        this.loadedCount = 0;
        this.playing = false;
    }

    /**
     * Forgets the current track without stopping or closing any player.
     */
    public final void reset() {
        this.playing = false;
        this.currentIndex = -1;
    }

    private static byte[] getResourceBytes(int resourceId) {
        return GameEngine.readResource(resourceId);
    }

    /**
     * Returns null if the player cannot be created; the stream is closed only on success.
     */
    private static Player createPlayer(int resourceId, String type) {
        Player player = null;
        ByteArrayInputStream stream = new ByteArrayInputStream(getResourceBytes(resourceId));
        try {
            player = Manager.createPlayer(stream, type);
            stream.close();
        } catch (Exception e) {
        }
        return player;
    }

    /**
     * Maps a track to its resource id, with -1 meaning the track has no resource.
     */
    private static int lookupIndex(int track) {
        return GameEngine.lookupIndex(track);
    }

    /**
     * Makes the track's player the only loaded one. If the track has no resource, all players are
     * released. If its slot is empty, the others are released and a new player is created,
     * realized and prefetched so that start can begin at once.
     */
    private void playTrack(int track) {
        int index;
        if ((index = lookupIndex(track)) != -1) {
            if (this.players[track] == null) {
                try {
                    this.releaseAll();
                    if (this.players[track] == null) {
                        // tracks 0..6 are MIDI music, the rest are WAV effects
                        this.players[track] = createPlayer(index, track >= 7 ? "audio/x-wav" : "audio/midi");
                        this.players[track].realize();
                        this.players[track].prefetch();
                        ++this.loadedCount;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // The track's own player is kept and reused; only the others are released.
                    Player kept = this.players[track];
                    this.players[track] = null;
                    this.releaseAll();
                    this.players[track] = kept;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            this.releaseAll();
        }
    }

    /**
     * Starts track unless sound is off or track is -1; with restart false it does not interrupt a
     * player that is still running.
     */
    private void playIndex(int track, boolean restart) {
        final int requested = track;
        if (SoundPlayer.soundEnabled && track != -1) {
            if (this.currentIndex != -1) {
                // A current player that has finished or stopped is released, and releaseAll also
                // sets currentIndex back to -1.
                if (this.players[this.currentIndex] != null && this.players[this.currentIndex].getState() != Player.STARTED) {
                    this.releaseAll();
                }
            }
            // On screen 8, effects never interrupt music: with current track 2, track 9 is
            // skipped, but with current track 9, track 3 proceeds.
            if (ScreenManager.currentScreen != 8 || this.currentIndex == -1 || this.currentIndex > 6 || track <= 6) {
                // A track whose player is already running is not started again.
                if (this.players[track] == null || this.players[track].getState() != Player.STARTED) {
                    try {
                        if (restart || this.currentIndex == -1 || this.players[this.currentIndex].getState() != Player.STARTED) {
                            (new Thread() {

                                // The anonymous class can only capture final locals, hence the
                                // copy of track.
                                private final int index = requested;

                                // Workers run one at a time, so a later request does not
                                // close or replace a player that an earlier one is starting.
                                public final void run() {
                                    synchronized (SoundPlayer.this) {
                                        try {
                                            if (SoundPlayer.this.currentIndex != -1) {
                                                SoundPlayer.this.releaseAll();
                                                SoundPlayer.this.playing = false;
                                                SoundPlayer.this.currentIndex = -1;
                                            }

                                            SoundPlayer.this.playTrack(this.index);
                                            if (SoundPlayer.this.players[this.index] != null) {
                                                SoundPlayer.this.playing = true;
                                                // prefetch returns at once if playTrack already
                                                // prefetched the player.
                                                SoundPlayer.this.players[this.index].prefetch();
                                                SoundPlayer.this.players[this.index].start();
                                                SoundPlayer.this.currentIndex = this.index;
                                            }
                                        } catch (Exception ignored) {
                                            SoundPlayer.this.playing = false;
                                        }
                                    }

                                }

                            }).start();
                            // Waits at most 8 yields for the worker to create the player and
                            // reach STARTED, so the caller never blocks until playback begins.
                            int wait;
                            for (wait = 0; (this.players[track] == null || this.players[track].getState() != Player.STARTED) && wait++ < 8;) {
                                Thread.yield();
                            }

                        }
                    } catch (Exception e) {
                        // Setting the count to 2 lets the next releaseAll close players that are
                        // not prefetched.
                        this.currentIndex = -1;
                        this.loadedCount = 2;
                    }

                }
            }
        }

    }

    /**
     * Shares its lock with the worker threads. Each started player is stopped and given up to 8
     * yields to reach PREFETCHED; a PREFETCHED player is then deallocated, given up to 8 yields to
     * reach REALIZED, closed and dropped from its slot.
     */
    public final synchronized void releaseAll() {
        try {
            for (int index = 0; index < 24; ++index) {
                if (this.players[index] != null) {
                    int wait;
                    if (this.players[index].getState() == Player.STARTED) {
                        this.players[index].stop();

                        for (wait = 0; this.players[index].getState() != Player.PREFETCHED && wait++ < 8;) {
                            Thread.yield();
                        }

                    }

                    if (this.players[index].getState() == Player.PREFETCHED) {
                        this.players[index].deallocate();

                        for (wait = 0; this.players[index].getState() != Player.REALIZED && wait++ < 8;) {
                            Thread.yield();
                        }

                        this.players[index].close();
                        this.players[index] = null;
                        this.loadedCount = this.loadedCount > 0 ? (byte) (this.loadedCount - 1) : 0;
                    } else if (this.loadedCount >= 2 && index != this.currentIndex) {
                        this.players[index].close();
                        this.players[index] = null;
                        --this.loadedCount;
                        this.loadedCount = this.loadedCount < 0 ? 0 : this.loadedCount;
                    }
                }
            }
            // After the loop nothing counts as playing, whichever slots were closed.
            this.playing = false;
            this.currentIndex = -1;
        } catch (Exception e) {
            this.playing = false;
            this.currentIndex = -1;
            e.printStackTrace();
        }

    }

    /**
     * Reports only music tracks 0 to 6 that are running, so an effect or a stopped track gives -1.
     */
    public final int getPlayingIndex() {
        if (this.currentIndex <= 6 && this.currentIndex != -1 && this.players[this.currentIndex] != null) {
            return this.players[this.currentIndex].getState() != Player.STARTED ? -1 : this.currentIndex;
        } else {
            return -1;
        }
    }
}
