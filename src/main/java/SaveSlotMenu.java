/**
 * Runs one step of the in-game menu per tick() call, reading keys from the shared input object and
 * keeping all menu state (menuState, subState, menuPos, rowIndex, subIndex, animPhase) in the
 * shared GameState. State -2 sets up resources and hands over to -1, the five-entry main list.
 * From there, confirming enters the state numbered by menuPos; states 3, 4 and 6 run their own
 * subState machines, and most sub-screens return to -1 on key 13. Loading and saving go through
 * chooseSlot and saveRecord, which touch only save slot zero in the paths tick() uses.
 */
public final class SaveSlotMenu
{
    /**
     * Used only to reach the canvas for a forced repaint before music switches in settings state
     * 3.
     */
    private GameThread thread = null;
    /**
     * Shared game state; every menu variable read or written here lives in it, so other code sees
     * each change at once.
     */
    private GameState gameData = null;
    /**
     * Gives edge-style key checks through isKeyPressed and can clear pending keys; other checks
     * read gameData.keysPressed directly.
     */
    private SoundStateReset keyInput = null;

    public SaveSlotMenu(GameThread thread, GameState gameData, SoundStateReset keyInput) {
        this.thread = thread;
        this.gameData = gameData;
        this.keyInput = keyInput;
    }


    /**
     * Prints a trace line and returns saveToSlot's result unchanged; tick() calls it only with
     * slot 0 from state 6.
     */
    public final boolean saveRecord(int recordIndex) {
        System.out.println("saveRecord  " + recordIndex);
        boolean result = this.gameData.saveToSlot(recordIndex);
        return result;
    }

    /**
     * Returns false and changes nothing when the slot's name equals the fixed empty-slot label;
     * otherwise reloads save slot zero, hides the title and sets loading with a 200-tick screen timer.
     */
    public final boolean chooseSlot(int slotIndex) {
        if (this.gameData.saveNames[slotIndex].equals("\u7a7a\u5b58\u6863")) {
            return false;
        } else {
            this.gameData.reloadSave();
            this.gameData.showTitle = false;
            this.gameData.loading = true;
            this.gameData.screenTimer = 200;
            return true;
        }
    }

    /**
     * While gameData.busy is set, nothing advances, not even stateTicks or the cursor.
     */
    public final void tick() {
        if (this.gameData.busy) {
            return;
        }
        // Outside setup, keys 16 and 17 wrap selectedSlot over 0..maxSlot, e.g. at 0 key 16 gives
        // maxSlot. The switch below reads the same keys in the same call, so one press can also
        // move menuPos or rowIndex.
        if (this.gameData.menuState != -2) {
            ++this.gameData.stateTicks;
            if (this.keyInput.isKeyPressed((byte) 16)) {
                this.gameData.idleTicks = 0;
                if (this.gameData.selectedSlot == 0) {
                    this.gameData.selectedSlot = this.gameData.maxSlot;
                } else {
                    --this.gameData.selectedSlot;
                }
            } else if (this.keyInput.isKeyPressed((byte) 17)) {
                this.gameData.idleTicks = 0;
                if (this.gameData.selectedSlot == this.gameData.maxSlot) {
                    this.gameData.selectedSlot = 0;
                } else {
                    ++this.gameData.selectedSlot;
                }
            }
        }

        // Dispatch on menuState: -2 setup, -1 main list, then the sub-screens 0 to 4 and 6.
        switch (this.gameData.menuState) {
            // Setup runs once, because menuState becomes -1 before anything else. The return skips
            // the rest of tick() for this call.
            case (-2):
                this.gameData.menuState = -1;
                this.gameData.stateTicks = 0;
                MapLoader loader = new MapLoader(this.gameData);
                this.gameData.resetState();
                this.gameData.attachLoader(loader);
                loader.loadMixAnimations();
                loader.loadAnimationFrames();
                loader.prepareColorAni();
                loader.markNeededPics();
                loader.loadPicFrames();
                return;
            case (-1):
                // slotBobIndex cycles every tick through the slotBobOffsets array and restarts at 0 after
                // the last entry; any move of the cursor also resets it to 0.
                ++this.gameData.slotBobIndex;
                if (this.gameData.slotBobIndex > this.gameData.slotBobOffsets.length - 1) {
                    this.gameData.slotBobIndex = 0;
                }
                // menuPos wraps over five entries 0..4, e.g. 0 with key 14 becomes 4, and 4 with
                // key 15 becomes 0.
                if (this.keyInput.isKeyPressed((byte) 14) || this.keyInput.isKeyPressed((byte) 16)) {
                    this.gameData.slotBobIndex = 0;
                    --this.gameData.menuPos;
                    if (this.gameData.menuPos < 0) {
                        this.gameData.menuPos = 4;
                    }
                } else if (this.keyInput.isKeyPressed((byte) 15) || this.keyInput.isKeyPressed((byte) 17)) {
                    this.gameData.slotBobIndex = 0;
                    ++this.gameData.menuPos;
                    if (this.gameData.menuPos > 4) {
                        this.gameData.menuPos = 0;
                    }
                } else if (this.keyInput.isKeyPressed((byte) 18) || this.keyInput.isKeyPressed((byte) 12)) {
                    // The chosen entry number becomes the state, so entry 2 opens state 2. For
                    // every entry, actionTimer and subState start at 0.
                    this.gameData.menuState = this.gameData.menuPos;
                    if (this.gameData.menuState == 1) {
                        this.gameData.subIndex = 0;
                        // The task list is rebuilt each time state 1 opens; subIndex 0 points at
                        // its first entry.
                        this.gameData.taskIds = this.gameData.getTaskIds();
                        // A null or empty list shows a fixed text instead, so tasks[] is never
                        // indexed without an id.
                        if (this.gameData.taskIds != null && this.gameData.taskIds.length > 0) {
                            int taskID = this.gameData.taskIds[0];
                            this.gameData.showText(this.gameData.tasks[taskID].name + "\uff1a" + this.gameData.tasks[taskID].label, 186);
                        } else {
                            this.gameData.showText("\u65e0\u4efb\u52a1", 186);
                        }
                    }
                    this.gameData.actionTimer = 0;
                    this.gameData.subState = 0;
                } else if (this.keyInput.isKeyPressed((byte) 13)) {
                    // Key 13 leaves the menu: the state is reset, the menu closes with pending
                    // input keys cleared, and the cursor returns to the first position.
                    this.gameData.resetState();
                    this.gameData.leaveGameMenu();
                    this.keyInput.clearAllKeys();
                    // Leaving also puts introY off screen at -100 and sets a 300-tick screen
                    // timer, longer than the 200 that chooseSlot uses.
                    this.gameData.introY = -100;
                    this.gameData.screenTimer = 300;
                    this.gameData.menuPos = 0;
                }
                break;
            case (0):
                // rowIndex wraps over eight rows 0..7, e.g. 7 plus one gives 0.
                if (this.keyInput.isKeyPressed((byte) 16)) {
                    --this.gameData.rowIndex;
                    if (this.gameData.rowIndex < 0) {
                        this.gameData.rowIndex = 7;
                    }
                } else if (this.keyInput.isKeyPressed((byte) 17)) {
                    ++this.gameData.rowIndex;
                    if (this.gameData.rowIndex > 7) {
                        this.gameData.rowIndex = 0;
                    }
                } else if (this.keyInput.isKeyPressed((byte) 13)) {
                    this.gameData.menuState = -1;
                    this.gameData.subIndex = 0;
                }
                break;
            case (1):
                // animPhase counts 0,1,2,3 then back to 0: at 3 the increment gives 4, which is
                // over 3, so 0 is stored.
                this.gameData.animPhase = ++this.gameData.animPhase > 3 ? 0 : this.gameData.animPhase;
                if (this.gameData.keysPressed[16]) {
                    this.gameData.scrollUp();
                } else if (this.gameData.keysPressed[17]) {
                    this.gameData.scrollDown();
                } else if (this.keyInput.isKeyPressed((byte) 13) || this.gameData.keysPressed[18] || this.gameData.keysPressed[12]) {
                    this.gameData.menuState = -1;
                    this.gameData.subIndex = 0;
                }
                break;
            case (2):
                // State 2 has no input of its own; any of the three leave keys returns to the main
                // list.
                if (this.keyInput.isKeyPressed((byte) 13) || this.gameData.keysPressed[18] || this.gameData.keysPressed[12]) {
                    this.gameData.menuState = -1;
                    this.gameData.subIndex = 0;
                }
                break;
            case (3):
                this.gameData.animPhase = ++this.gameData.animPhase > 3 ? 0 : this.gameData.animPhase;
                // subState 0 picks among three items, 1 sets music on or off, 2 scrolls help text.
                switch (this.gameData.subState) {
                    case (0):
                        if (this.gameData.keysPressed[14]) {
                            // subIndex is clamped to 0..2, not wrapped, unlike menuPos in the main
                            // list.
                            this.gameData.subIndex = this.gameData.subIndex - 1 < 0 ? 0 : this.gameData.subIndex - 1;
                        } else if (this.gameData.keysPressed[15]) {
                            this.gameData.subIndex = this.gameData.subIndex + 1 > 2 ? 2 : this.gameData.subIndex + 1;
                        } else if (this.keyInput.isKeyPressed((byte) 13)) {
                            this.gameData.menuState = -1;
                            this.gameData.subIndex = 0;
                        } else if (this.gameData.keysPressed[18] || this.gameData.keysPressed[12]) {
                            // Confirm sets rowIndex to 0 before the branch, so every sub-screen
                            // starts on its first row.
                            this.gameData.rowIndex = 0;
                            if (this.gameData.subIndex == 0) {
                                this.gameData.subState = 1;
                                // With music off, the cursor starts on row 1, the row that keeps
                                // it off in subState 1.
                                if (!this.gameData.midi.enabled) {
                                    this.gameData.rowIndex = 1;
                                }
                            } else if (this.gameData.subIndex == 1) {
                                this.gameData.subState = 2;
                                // Rows that fit: width minus a sixteenth, the picture's clip
                                // width, a thirty-second and 44, divided by itemCount+2, then less
                                // 2 below. E.g. width 240, clip 30, itemCount 10:
                                // (240-15-30-7-44)/12 = 12, so 10 rows.
                                this.gameData.pageRows = (this.gameData.screenWidth - (this.gameData.screenWidth >> 4) - this.gameData.picCache.clipWidth[this.gameData.menuConfig.pictureIds[6]] - (this.gameData.screenWidth >> 5) - 44) / (this.gameData.itemCount + 2);
                                this.gameData.pageRows -= 2;
                                this.gameData.openSubPanel(this.gameData.helpTextId, 166, 1);
                            } else {
                                // The third item stops all music, starts loading, pauses the
                                // transition, then switches to mode 1 with the next track.
                                this.gameData.midi.stopAll();
                                this.gameData.startLoading(100, 25);
                                this.gameData.transition.setPaused(true);
                                this.thread.canvas.repaint();
                                // serviceRepaints blocks until the queued repaint is painted, so
                                // the screen is redrawn after startLoading and before the mode and
                                // music change.
                                this.thread.canvas.serviceRepaints();
                                this.gameData.setBusy(false);
                                this.gameData.mode = 1;
                                this.gameData.currentMusic = this.gameData.nextMusic;
                                // currentMusic is updated first so that a later music-on choice in
                                // subState 1 replays this track.
                                this.gameData.midi.play(this.gameData.nextMusic, -1);
                            }
                        }
                        break;
                    case (1):
                        if (this.gameData.keysPressed[16]) {
                            // rowIndex is clamped to 0..2 here; only row 0 turns music on, and any
                            // other row turns it off.
                            this.gameData.rowIndex = this.gameData.rowIndex - 1 < 0 ? 0 : this.gameData.rowIndex - 1;
                        } else if (this.gameData.keysPressed[17]) {
                            this.gameData.rowIndex = this.gameData.rowIndex + 1 > 2 ? 2 : this.gameData.rowIndex + 1;
                        } else if (this.keyInput.isKeyPressed((byte) 13)) {
                            this.gameData.subState = 0;
                            this.gameData.rowIndex = 0;
                        } else if (this.gameData.keysPressed[18] || this.gameData.keysPressed[12]) {
                            if (this.gameData.rowIndex == 0) {
                                this.gameData.midi.enabled = true;
                                // Turning music on restarts currentMusic with the same -1 argument
                                // used for nextMusic above.
                                this.gameData.midi.play(this.gameData.currentMusic, -1);
                            } else {
                                this.gameData.midi.stopAll();
                                this.gameData.midi.enabled = false;
                            }
                            this.gameData.subState = 0;
                        }
                        break;
                    case (2):
                        // Help scrolling uses isKeyPressed for keys 16 and 17, where state 1 reads
                        // keysPressed.
                        if (this.keyInput.isKeyPressed((byte) 17)) {
                            this.gameData.scrollDown();
                        } else if (this.keyInput.isKeyPressed((byte) 16)) {
                            this.gameData.scrollUp();
                        } else if (this.gameData.keysPressed[18] || this.gameData.keysPressed[12] || this.keyInput.isKeyPressed((byte) 13)) {
                            this.gameData.subState = 0;
                        }
                        break;
                }
                break;
            case (4):
                this.gameData.animPhase = ++this.gameData.animPhase > 3 ? 0 : this.gameData.animPhase;
                switch (this.gameData.subState) {
                    case ((byte) 0):
                        // The load view refreshes the slot list on every tick while subState is 0.
                        this.gameData.refreshSaveSlots();
                        if (this.keyInput.isKeyPressed((byte) 13)) {
                            this.gameData.menuState = -1;
                            this.gameData.subIndex = 0;
                        }
                        break;
                    case ((byte) 1):
                        if (this.gameData.keysPressed[16]) {
                            this.gameData.rowIndex = this.gameData.rowIndex - 1 < 0 ? 0 : this.gameData.rowIndex - 1;
                        } else if (this.gameData.keysPressed[17]) {
                            this.gameData.rowIndex = this.gameData.rowIndex + 1 > 2 ? 2 : this.gameData.rowIndex + 1;
                        } else if (this.keyInput.isKeyPressed((byte) 13)) {
                            this.gameData.subState = 0;
                            this.gameData.rowIndex = 0;
                        } else if (this.gameData.keysPressed[18] || this.gameData.keysPressed[12]) {
                            if (this.gameData.rowIndex == 0) {
                                // chooseSlot returning false means slot 0 holds the empty label;
                                // subState 2 then shows a notice. On true, loading has already
                                // started.
                                if (!this.chooseSlot(0)) {
                                    this.gameData.subState = 2;
                                }
                            } else {
                                // Any row but 0 cancels back to the slot view with the cursor
                                // reset.
                                this.gameData.subState = 0;
                                this.gameData.rowIndex = 0;
                            }
                        }
                        break;
                    case ((byte) 2):
                        // The notice closes on any of the three keys and returns to the slot view.
                        if (this.gameData.keysPressed[18] || this.gameData.keysPressed[12] || this.keyInput.isKeyPressed((byte) 13)) {
                            this.gameData.subState = 0;
                        }
                        break;
                }
                break;
            case (6):
                // The save flow mirrors state 4 step by step; only the confirm on row 0 differs.
                this.gameData.animPhase = ++this.gameData.animPhase > 3 ? 0 : this.gameData.animPhase;
                switch (this.gameData.subState) {
                    case ((byte) 0):
                        // Refreshing each tick keeps the shown names current after a save made in
                        // subState 1.
                        this.gameData.refreshSaveSlots();
                        if (this.keyInput.isKeyPressed((byte) 13)) {
                            this.gameData.menuState = -1;
                            this.gameData.subIndex = 0;
                        }
                        break;
                    case ((byte) 1):
                        if (this.gameData.keysPressed[16]) {
                            this.gameData.rowIndex = this.gameData.rowIndex - 1 < 0 ? 0 : this.gameData.rowIndex - 1;
                        } else if (this.gameData.keysPressed[17]) {
                            this.gameData.rowIndex = this.gameData.rowIndex + 1 > 2 ? 2 : this.gameData.rowIndex + 1;
                        } else if (this.keyInput.isKeyPressed((byte) 13)) {
                            this.gameData.subState = 0;
                            this.gameData.rowIndex = 0;
                        } else if (this.gameData.keysPressed[18] || this.gameData.keysPressed[12]) {
                            if (this.gameData.rowIndex == 0) {
                                // Confirming row 0 saves into slot 0 and then waits in state 2 for any
                                // confirm or back key.
                                this.saveRecord(0);
                                this.gameData.subState = 2;
                            } else {
                                // Rows 1 and 2 cancel without saving and reset the cursor to row
                                // 0.
                                this.gameData.subState = 0;
                                this.gameData.rowIndex = 0;
                            }
                        }
                        break;
                    case ((byte) 2):
                        // After a save, any of the three keys returns to the slot view, which
                        // refreshes the names again.
                        if (this.gameData.keysPressed[18] || this.gameData.keysPressed[12] || this.keyInput.isKeyPressed((byte) 13)) {
                            this.gameData.subState = 0;
                        }
                        break;
                }
                break;
        }
    }
}
