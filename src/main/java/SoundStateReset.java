/**
 * Clears per-voice flags held on the shared GameState; keeps no state of its own, so every call
 * reads and writes the host arrays.
 */
public final class SoundStateReset {
   GameState host = null;

   public SoundStateReset(GameState host) {
      this.host = host;
   }

   public final boolean isVoiceActive(byte voice) {
      // A voice counts as active while keyed on or after release; non-short-circuit OR reads both
      // flags.
      return this.host.keyOn[voice] | this.host.released[voice];
   }

   public final boolean isVoiceKeyOn(byte voice) {
      return this.host.keyOn[voice];
   }

   public final void resetVoices() {
      int count = this.host.keyOn.length;

      for(int i = 0; i < count; ++i) {
         this.host.keyOn[i] = false;
      }

      this.host.pendingReset = false;
      // -100 is out of the 0..100 volume range, so the next volume compare always differs.
      this.host.lastVolume = -100;
   }

   public final void clearVoices() {
      // Loop bound comes from released; voiceData and keyOn must be at least as long.
      int count = this.host.released.length;

      for(int i = 0; i < count; ++i) {
         this.host.voiceData[i] = 0;
         this.host.released[i] = false;
         this.host.keyOn[i] = false;
      }

      this.host.flagged = false;
      this.host.pendingReset = false;
   }
}
