/**
 * One event: the conditions that start it and its script (codes, operand arrays, cursors). -1 in
 * requiredMode, stateTrigger and the active fields means none set; arrays start null.
 */
public final class ChannelState {
   public int eventId;
   short adjacentMap;
   short adjacentEntity;
   byte requiredMode = -1;
   short requiredMap;
   byte excludedMapCount = 0;
   short[] excludedMaps;
   byte counterGoalCount = 0;
   short[] counterGoalIds;
   int[] counterGoals;
   byte counterLimitCount = 0;
   short[] counterLimitIds;
   int[] counterLimits;
   byte varTestCount = 0;
   short[] varTestIds;
   short[] varTestOps;
   int[] varTestValues;
   byte heldKey;
   byte pressedKey;
   byte doneCount = 0;
   short[] doneIds;
   byte notDoneCount = 0;
   short[] notDoneIds;
   short areaMap;
   short areaX;
   short areaY;
   short areaWidth;
   short areaHeight;
   short activeNote = -1;
   short activeTrack = -1;
   short activeChannel = -1;
   short activeSound = -1;
   short activeLoop = -1;
   byte stateTrigger = -1;
   byte[] codes = null;
   byte[] dataBytes = null;
   short[] dataShorts = null;
   int[] dataInts = null;
   StringBuffer[] dataStrings = null;
   boolean blocksItself = false;
   boolean isPaused = false;
   int codeCursor = 0;
   int byteCursor = 0;
   int shortCursor = 0;
   int intCursor = 0;
   int stringCursor = 0;
}
