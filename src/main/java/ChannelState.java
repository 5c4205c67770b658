/**
 * Plain holder with no behaviour; -1 in the track and active fields means none selected, and
 * arrays stay null until assigned elsewhere.
 */
public final class ChannelState {
   public int tick;
   short startIndex;
   short endIndex;
   byte trackIndex = -1;
   short volumeLevel;
   byte panLevel = 0;
   short[] noteOffsets;
   byte flagC = 0;
   short[] noteLengths;
   int[] eventTicks;
   byte flagD = 0;
   short[] pitchValues;
   int[] velocities;
   byte flagE = 0;
   short[] durations;
   short[] tieValues;
   int[] channelIndices;
   byte flagF;
   byte flagG;
   byte flagH = 0;
   short[] programValues;
   byte flagI = 0;
   short[] bankValues;
   short lastPitch;
   short lastVelocity;
   short lastProgram;
   short lastBank;
   short lastController;
   short activeNote = -1;
   short activeTrack = -1;
   short activeChannel = -1;
   short activeSound = -1;
   short activeLoop = -1;
   byte activeState = -1;
   byte[] dataA = null;
   byte[] dataB = null;
   short[] dataShorts = null;
   int[] dataInts = null;
   StringBuffer[] dataStrings = null;
   boolean isPlaying = false;
   boolean isPaused = false;
   int counterA = 0;
   int counterB = 0;
   int counterC = 0;
   int counterD = 0;
   int counterE = 0;
}
