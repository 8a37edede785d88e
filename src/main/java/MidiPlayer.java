/*
 * Plays MIDI tracks held as byte arrays, one MMAPI Player per slot, created by loadTrack and
 * wrapped in Track. playTrack rewinds whichever track is running before starting another and
 * records it in currentIndex. A shared paused flag turns the stop, reset and play calls into
 * no-ops until resume clears it. Every player failure is swallowed, so a bad slot just stays
 * silent.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Midi player for J2ME.
 */
public final class MidiPlayer {
  /**
   * Set by pause and cleared by resume; resume does not restart any track.
   */
  private boolean paused = false;

  private VolumeControl volumeControl;

  private Track[] players;
  public int currentIndex;

  public MidiPlayer(int numOfPlayers) {
    players = new Track[numOfPlayers];
  }

  public final void loadTrack(int trackNo, byte[] midiData) {
    players[trackNo] = new Track(midiData);
  }

  public final void setVolume(int trackNo, int volume) {
    try {
      // MMAPI only hands out controls once a player is realized, so this works after setLoopCount
      // or playTrack.
      volumeControl = (VolumeControl)
          players[trackNo].player.getControl("javax.microedition.media.control.VolumeControl");
      volumeControl.setLevel(volume);
    } catch (Exception e) {}

  };

  public final void setLoopCount(int trackNo, int loopCount){
    try {
      players[trackNo].player.setLoopCount(loopCount);
      // Realizing here makes the volume control available before the first playTrack.
      players[trackNo].player.realize();
    } catch (Exception e) {}
  };

  public final void stopAll() {
    if (paused) {
      return;
    }

    for (int i = 0; i < players.length; i++) {
      // Stopping single player.
      try {
        // Stopping leaves a player PREFETCHED, so the next check also releases it and rewinds it
        // to the start.
        if (players[i].player.getState() == Player.STARTED) {
          players[i].player.stop();
        }

        if (players[i].player.getState() == Player.PREFETCHED) {
          players[i].player.deallocate();
          players[i].player.setMediaTime(0);
        }
      } catch (Exception e) {}
    }
  }

  public final void resetTrack(int index) {
    if (paused) {
      return;
    }

    try {
      if (players[index].player.getState() == Player.STARTED) {
        players[index].player.stop();
      }

      if (players[index].player.getState() == Player.PREFETCHED) {
        players[index].player.deallocate();
        players[index].player.setMediaTime(0);
      }
    } catch (Exception e) {}
  }

  public final void stopTrack(int index) {
    if (paused) {
      return;
    }

    try {
      players[index].player.stop();
    } catch (Exception e) {}
  }
  
  public final void playTrack(int index) {
    if (paused) {
      return;
    }

    try {
      // Assumes currentIndex holds a loaded slot; it starts at 0.
      if (players[currentIndex].player.getState() == Player.STARTED) {
        resetTrack(currentIndex);
      }

      players[index].player.prefetch();
      players[index].player.start();
      currentIndex = index;
    } catch (Exception e) {}
  }

  public final void pause(){
    stopTrack(currentIndex);
    paused = true;
  }

  public final void resume(){
    paused = false;
  }

  private final static class Track {
    public Player player;

    Track(byte[] midiData) {
      try {
        // If creation fails, player stays null and every later call on this slot throws inside its
        // own catch.
        player = Manager.createPlayer(new ByteArrayInputStream(midiData, 0, midiData.length), "audio/midi");
      } catch (Exception e) {}
    }
  } // Track private static class

} // MidiPlayer public final class
