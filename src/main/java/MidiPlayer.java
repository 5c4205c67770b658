/*
 * Plays MIDI and WAV resources through MMAPI Players held in parallel arrays of players and
 * resource names, with at most maxPlayers slots. play records the request on the host and returns
 * early if that sound is already started. Otherwise it stops everything when the extension matches
 * the current sound or the slots are full, then reuses a slot with the same name or appends one
 * and loads it through loadPlayer. stopAll releases every player and clears currentIndex.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
   GameState host = null;
   boolean enabled = true;
   private int playerCount = 0;
   private int maxPlayers = 1;
   private Player[] players;
   private String[] sourceNames;
   private int volume = 60;
   private int currentIndex = 0;

   public MidiPlayer(GameState host) {
      this.host = host;
   }

   private void loadPlayer(int index) {
      try {
         InputStream stream;
         // Resources are looked up from the classpath root by prepending a slash; a null result is
         // tried once more with the same path.
         if ((stream = this.getClass().getResourceAsStream((new StringBuffer()).append("/").append(this.sourceNames[index]).toString())) == null) {
            stream = this.getClass().getResourceAsStream((new StringBuffer()).append("/").append(this.sourceNames[index]).toString());
         }

         String type;
         // The content type comes from the last three characters: "theme.midi" gives "idi", which
         // becomes "midi", so the player is created for "audio/midi"; other extensions pass
         // through unchanged.
         if((type = this.sourceNames[index].substring(this.sourceNames[index].length() - 3).toLowerCase()).equals("mid") || type.equals("idi")) {
            type = "midi";
         } else if (type.equals("wav")) {
            type = "x-wav";
         }
 
         this.players[index] = Manager.createPlayer(stream, (new StringBuffer()).append("audio/").append(type).toString());
         this.players[index].realize();
         this.players[index].prefetch();
         // On these platforms volume is left at the player default.
         if (this.host.platform == 2 || this.host.platform == 3 || this.host.platform == 9 || this.host.platform == 12 || this.host.platform == 4 || this.host.platform == 1 || this.host.platform == 11) {
            return;
         }

         // The field itself is overwritten, so on platform 0 every later load also uses 50.
         if (this.host.platform == 0) {
            this.volume = 50;
         }

         VolumeControl control;
         if ((control = (VolumeControl)this.players[index].getControl("VolumeControl")) != null) {
            control.setLevel(this.volume);
         } else {
            System.out.println((new StringBuffer()).append(this.sourceNames[index]).append(" VolumeControl is null").toString());
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void play(String name, int loops) {
      // The literal string "null" is treated like a missing name.
      if (name != null && name.length() != 0 && !name.equals("null")) {
         String suffix;
         if (((suffix = name.substring(name.length() - 4).toLowerCase()).equals(".mid") || suffix.equals("midi") || suffix.equals(".wav")) && this.enabled) {
            // The request is stored on the host before loading, even if creating or starting the
            // player then fails.
            this.host.currentMusic = name;
            this.host.lastLoops = loops;

            try {
               // 400 is Player.STARTED: the same sound is already playing
               if (this.currentIndex >= 0 && this.sourceNames != null && this.players != null && this.players[this.currentIndex] != null && name.equals(this.sourceNames[this.currentIndex]) && this.players[this.currentIndex].getState() == 400) {
                  return;
               }

               // A new name with the same last three characters as the current sound stops every
               // player first.
               if (this.currentIndex >= 0 && this.sourceNames != null && name.substring(name.length() - 3, name.length()).equals(this.sourceNames[this.currentIndex].substring(this.sourceNames[this.currentIndex].length() - 3, this.sourceNames[this.currentIndex].length()))) {
                  this.stopAll();
               }

               // Wraps the slot count; with maxPlayers 1, playerCount 1 becomes 0 and the copy
               // below keeps nothing, so the players it drops are stopped and closed first.
               if (this.playerCount >= this.maxPlayers) {
                  this.stopAll();
                  this.playerCount = 0;
               }

               // One spare slot lets a new name go at index playerCount.
               Player[] newPlayers = new Player[this.playerCount + 1];
               String[] newNames = new String[this.playerCount + 1];
               boolean found = false;
               int index;
               for(index = 0; index < this.playerCount; ++index) {
                  if (this.players != null) {
                     newPlayers[index] = this.players[index];
                  }

                  if (this.sourceNames != null) {
                     newNames[index] = this.sourceNames[index];
                  }

                  // A match leaves index at that slot and discards the new arrays; with no match
                  // the loop ends with index equal to playerCount.
                  if (this.sourceNames[index].equals(name)) {
                     if (this.players[index] == null) {
                        this.loadPlayer(index);
                        newPlayers[index] = this.players[index];
                     }

                     found = true;
                     break;
                  }
               }

               if (!found) {
                  newNames[index] = name;
                  this.sourceNames = newNames;
                  this.players = newPlayers;
                  // The arrays are swapped in first because loadPlayer writes into
                  // this.players[index].
                  this.loadPlayer(index);
                  this.playerCount++;
               }

               this.currentIndex = index;
               // MMAPI treats a loop count of -1 as endless repetition.
               this.players[this.currentIndex].setLoopCount(loops);
               this.players[this.currentIndex].start();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
   }

   public final void stopAll() {
      for(int i = 0; i < this.playerCount; ++i) {
         try {
            // This only runs when at least one slot exists, so with playerCount 0 currentIndex
            // keeps its value.
            this.currentIndex = -1;
            if (this.players != null && this.players[i] != null) {
               this.players[i].stop();
               this.players[i].deallocate();
               this.players[i].close();
               // A null slot makes play reload it through loadPlayer when that name is requested
               // again.
               this.players[i] = null;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
}
