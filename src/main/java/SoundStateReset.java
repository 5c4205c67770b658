/**
 * Reads and clears the key-slot flags on the shared GameState; keeps no state of its own, so every call
 * reads and writes the host arrays.
 */
public final class SoundStateReset {
   GameState host = null;

   public SoundStateReset(GameState host) {
      this.host = host;
   }

   public final boolean isPressedOrHeld(byte key) {
      // A key counts as down while pressed this frame or still held; non-short-circuit OR reads both
      // flags.
      return this.host.keysPressed[key] | this.host.keysHeld[key];
   }

   public final boolean isKeyPressed(byte key) {
      return this.host.keysPressed[key];
   }

   public final boolean isPressed(byte key) {
      return isKeyPressed(key);
   }

   public final boolean isDown(byte key) {
      return isPressedOrHeld(key);
   }

   public final boolean isHeld(byte key) {
      return isPressedOrHeld(key);
   }

   public final void clearKeys() {
      clearAllKeys();
   }

   public final void clearPressedKeys() {
      int count = this.host.keysPressed.length;

      for(int i = 0; i < count; ++i) {
         this.host.keysPressed[i] = false;
      }

      this.host.inputChanged = false;
      // -100 is no key code, so until the next key event lastKey reads as "no key".
      this.host.lastKey = -100;
   }

   public final void clearAllKeys() {
      // Loop bound comes from keysHeld; voiceData and keysPressed must be at least as long.
      int count = this.host.keysHeld.length;

      for(int i = 0; i < count; ++i) {
         this.host.voiceData[i] = 0;
         this.host.keysHeld[i] = false;
         this.host.keysPressed[i] = false;
      }

      this.host.inputActive = false;
      this.host.inputChanged = false;
   }
}
