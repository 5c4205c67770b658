/**
 * Runs one frame of input and animation for the title menu and its side screens, chosen by
 * state.screenId. All progress lives in GameState fields such as menuIndex, rowIndex, subState,
 * slideOffset and pageRows, so each call picks up where the last one left off. A pause in
 * state.paused is handled first and blocks everything else. Screen 0 plays a two-stage slide-in
 * before it reads keys, then moves menuIndex and leads to loading, the save list (100), sound
 * (200), help (300), about (400) or the exit prompt (800). Most side screens return to screen 0 on
 * key 13, and several ask the MIDlet platform to open an external link or shut the canvas down.
 */
public final class MainMenuScreen {
    private GameThread thread = null;
    private GameState state = null;
    /**
     * Read through isKeyPressed, while some screens test state.keysPressed directly instead.
     */
    SoundStateReset input = null;

    public MainMenuScreen(GameThread thread, GameState game, SoundStateReset input) {
        this.thread = thread;
        this.state = game;
        this.input=input;
    }

    public final void update() {
        // A MapLoader is built from the state at the start of every call, and the reference is not
        // kept.
        new MapLoader(this.state);

        // While paused, pauseState 0 waits for key 12, 13 or 18 to unpause, pauseState 6 resumes
        // the game, and any other value just returns.
        if (this.state.paused) {
            switch (this.state.pauseState) {
                case 0:
                    if (input.isKeyPressed((byte) 12) || input.isKeyPressed((byte) 13) || input.isKeyPressed((byte) 18)) {
                        this.state.paused = false;
                        return;
                    }
                    return;
              
                case 6:
                    this.state.resumeGame();
                    break;
            }
            return;
        }
        // Each screen id below has its own handler; an id not listed does nothing.
        switch (this.state.screenId) {
            case 0:
            	int iconWidth;
                // slideOffset 9 means the slide-in below has finished; only then does the menu react to
                // keys.
                if(state.slideOffset==9){
                    if (input.isKeyPressed((byte) 16)) {
                        // Key 16 wraps from item 0 to the last item, and landing on item 1 while
                        // continue is off moves on to 0. Key 17 below wraps past the end to 0 and
                        // skips item 1 to reach 2.
                        state.menuIndex--;
                        if( state.menuIndex<0){
                            state. menuIndex = state. menuConfig.itemCount- 1;
                        }
                        if(state. menuIndex== 1&&!state. continueEnabled){
                            state. menuIndex= 0;
                            return;
                        }

                    }else if (input.isKeyPressed((byte) 17)) {
                        state.menuIndex++;
                        if( state.menuIndex> state. menuConfig.itemCount- 1){
                            state. menuIndex= 0;
                        }
                        if( state.menuIndex==1&&!state. continueEnabled){
                            state. menuIndex= 2;
                            return;
                        }

                    } else if (input.isKeyPressed((byte) 12)||input.isKeyPressed((byte) 18)) {
                        // Items 0 and 1 both set nextScreen to 200 and start loading at 25%; only item 0
                        // also prepares a new game. On map 54 it opens the dialog 20 px below
                        // mid-screen, e.g. screenHeight 320 gives dialogY 180 and dialogTargetY
                        // 183.
                        if(state. menuIndex==0) {
                            state. nextScreen=200;
                            state.prepareNewGame();
                            state.startLoading(100,0x19);
                            if(state. currentMap==54) {
                                state. dialogOffsetX =0;
                                state. dialogOffsetY =0;
                                state. dialogOpen =true;
                                state. dialogY= (state. screenHeight>>1)+0x14;
                                state. dialogTargetY= state. dialogY+3;
                            }
                        }else if(state. menuIndex==1) {
                            // Item 1 skips prepareNewGame and returns at once.
                            state. nextScreen=200;
                            state.startLoading(100,0x19);
                            return;
                        }else if(state. menuIndex==2) {
                            // The save list opens on slot 0 with row 0 selected.
                            state. screenId=100;
                            state. saveIndex= 0;
                            state. rowIndex= 0;
                        }else if(state. menuIndex==3) {
                            try {
                                // Asks the MIDlet platform to open a fixed link; any failure is
                                // ignored.
                                thread. canvas. midlet. platformRequest( "http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                            }catch(Exception e){
                            }
                        }else if(state. menuIndex==4) {
                            state. screenId= 200;
                            // The sound screen opens on the current setting: rowIndex 0 when music
                            // is on, 1 when it is off.
                            if( state.midi.enabled) {
                                state. rowIndex=0;
                            }else {
                                state. rowIndex=1;
                            }
                        }else if(state. menuIndex== 6) {
                            // Rows that fit under the header, minus two. For example, screenHeight
                            // 320, icon 40 and fontHeight 14 give (320-20-40-10-44)/16 = 12, so
                            // pageRows is 10.
                            iconWidth=state. animations. widths[state. menuConfig. iconAnimIds[state.menuIndex]];
                            state.pageRows = (state.screenHeight-(state.screenHeight >> 4)-iconWidth-(state.screenHeight >> 5)-44)/ (state.fontHeight + 2);

                            state.pageRows-=2;
                            state.openSubPanel( state. helpTextId,0xa6,1);
                            state. screenId=300;
                        }else if(state. menuIndex==5) {
                            // 与序号 6 共用同一列的图标宽度
                            iconWidth=state. animations. widths[state. menuConfig. iconAnimIds[6]];
                            state.pageRows = (state.screenHeight-(state.screenHeight >> 4)-iconWidth-(state.screenHeight >> 5)-44)/ (state.fontHeight + 2);

                            state.pageRows-=2;
                            // Unlike help, about is opened without the third argument.
                            state.openSubPanel(state. aboutTextId,0xa6);
                            state. screenId=400;
                        }else if(state. menuIndex==7){
                        	// Item 7 opens the exit prompt handled by case 800; any other index
                        	// just returns.
                        	state. screenId=800;
                        }
                        return;
                    } else if (state.continueEnabled && input.isKeyPressed((byte) 13)) {
                        state. nextScreen=200;
                        state.startLoading(100,0x19);
                        return;
                    }
                    return;
                }
                // The slide-in has two stages. First menuY rises by a speed that grows by 3 each
                // frame and is clamped to screenHeight-50, so the != test always ends. Then
                // panelTop grows by a step that rises by 4 each frame, up to (screenWidth-90)>>1,
                // which is 75 for width 240. Reaching it clears both speeds and sets slideOffset 9.
                if( state.menuY!=( state.screenHeight-50)) {
                    state. panelVelocity+=3;
                    state. menuY-= state.panelVelocity;
                    state. menuY=Math.max(state.menuY,(state. screenHeight-50));
                    return;
                }else {
                    state. panelAccel+=4;
                    state. panelTop+= state.panelAccel;
                    state. panelTop=Math.min(state.panelTop, (state. screenWidth-90>>1));
                    if(state. panelTop==(state. screenWidth-90>>1)) {
                        state. panelVelocity=0;
                        state. panelAccel=0;
                        state. slideOffset=9;
                    }
                    return;
                }

            case 0xa:
                // slideOffset adds 1, 2, 3, … each frame and is capped at 150, so it gets there on frame
                // 17 (136 + 17 = 153, capped). It then resets and asks for screen 200.
                state.slideStep++;
                state.slideOffset += state.slideStep;
                state.slideOffset=state.slideOffset>0x96?0x96:state.slideOffset;
                if(state.slideOffset==0x96){
                    state.slideOffset=0;
                    state.slideStep=0;
                    state. nextScreen=200;
                }
                return;
            case 100:
            	state.blinkFrame++;
                // blinkFrame counts 0, 1, 2, 3 and wraps; screens 200, 300 and 400 use the same
                // cycle.
                state.blinkFrame=state.blinkFrame > 3?(byte)0: state.blinkFrame;
                switch (state.subState) {
                    case 0:
                        // Slot names are refreshed on every frame of subState 0. Key 13 goes back
                        // to the menu but does not return, so the checks below still run in the
                        // same frame.
                        state.refreshSaveSlots();
                        if (input.isKeyPressed((byte) 13)) {
                            state. screenId= 0;
                            state. saveIndex=0;
                        }
                        // Confirming with menu item 1 while continue is off, or with item 2 when
                        // the selected slot's name equals the listed string, moves to subState 2.
                        if (!state.continueEnabled && (input.isKeyPressed((byte) 12)
                                || input.isKeyPressed((byte) 18))
                                && state.menuIndex == 1) {
                            state.subState = 2;
                            return;
                        }
                        if ((input.isKeyPressed((byte) 12)
                                || input.isKeyPressed((byte) 18)) && state.menuIndex == 2
                                && state.saveNames[state.saveIndex].equals("空存档")) {
                            state.subState = 2;
                            return;
                        }
                        break;

                    case 1:

                        // rowIndex is clamped to 0..1, with no wrap.
                        if (state.keysPressed[16]) {
                            state.rowIndex = --state.rowIndex < 0 ? 0 : state.rowIndex;
                            return;
                        }
                        if( state.keysPressed[17]) {
                            state. rowIndex= ++state. rowIndex> 1 ?1: state. rowIndex;
                            return;
                        }
                        // Key 13 leaves the choice and goes back to subState 0 with row 0.
                        if (input.isKeyPressed((byte) 13)) {
                            state.subState=0;
                            state.rowIndex=0;
                            return;
                        }
                        if (state.keysPressed[18] || state.keysPressed[12]) {
                            // With rowIndex 0, menu item 1 moves to subState 2 only if slot 0 has
                            // a save, and item 2 only if slot 0 is not available; otherwise it
                            // stays in subState 1. rowIndex 1 cancels back to subState 0.
                            if( state. rowIndex==0) {
                                if(state. menuIndex==1) {
                                    if( state.saveMenu.saveRecord(0)) {
                                        state. subState=0x02;
                                    }
                                }else if(state. menuIndex==2) {
                                    if(!state. saveMenu.chooseSlot(0)) {
                                        state. subState=0x02;
                                        return;
                                    }
                                }
                                return;
                            }
                            state.subState=0;
                            state.rowIndex=0;
                            return;

                        }
                        return;
                    // subState 2 waits for key 18, 12 or 13 and then returns to subState 0.
                    case 0x02:
                        if (state.keysPressed[18] || state.keysPressed[12] || input.isKeyPressed((byte) 13)) {
                            state. subState=0;
                            return;
                        }
                        return;
                }
                	return;

            case 200:
            	state.blinkFrame++;
                state. blinkFrame=state. blinkFrame > 3 ? (byte) 0: state. blinkFrame;
                // Up and down set rowIndex to 0 or 1 directly. Key 13 is tested before confirm, so
                // cancel wins when both arrive in one frame.
                if (input.isKeyPressed((byte) 16)) {
                    state.rowIndex = 0;
                } else if (input.isKeyPressed((byte) 17)) {
                    state.rowIndex = 1;
                }
                if (input.isKeyPressed((byte) 13)) {
                    state. screenId= 0;
                    return;
                }
                if (input.isKeyPressed((byte) 12)
                        || input.isKeyPressed((byte) 18)) {
                    state.screenId = 0;
                    // Choice 0 turns music on, records nextMusic as currentMusic and plays it;
                    // choice 1 stops all playback and turns music off. Both return to the menu.
                    if (state.rowIndex == 0) {
                        state.midi.enabled = true;
                        state.currentMusic = state.nextMusic;
                        state.midi.play(state.nextMusic, -1);
                    } else {
                        state.midi.stopAll();
                        state.midi.enabled = false;
                    }
                    return;
                }
                return;

            case 300:
            case 400:
                state.blinkFrame++;
                state.blinkFrame = state.blinkFrame > 3 ? (byte) 0 : state.blinkFrame;
                // Keys 16 and 17 scroll the text, and the other three keys close it back to the
                // menu. The break falls to the end of update, which is the same as a return.
                if (state.keysPressed[16]) {
                    state.scrollUp();
                    return;
                }
                if (state.keysPressed[17]) {
                    state.scrollDown();
                    return;
                }
                if (state.keysPressed[18] || state.keysPressed[12] || input.isKeyPressed((byte) 13)) {
                    state.screenId = 0;
                    return;
                }
                break;
            case 500:
            case 600:
            case 620:
            case 630:
            case 900:
                // Keys 14 and 15 scroll on every screen in this group.
                if (input.isKeyPressed((byte) 14)) {
                    state.scrollUp();
                    return;
                } else if (input.isKeyPressed((byte) 15)) {
                    state.scrollDown();
                    return;
                }
                else if(input.isKeyPressed((byte) 16)||input.isKeyPressed((byte) 17)) {
                    // 只有提示板在两条链接之间切换
                    if (this.state.screenId == 900) {
                        // With two links, counting down from 0 wraps to 1, so up and down both
                        // toggle. For height 320 and fontHeight 14, pageRows becomes
                        // (160+40-50)/16 = 9.
                        this.state.urlIndex--;
                        if (this.state.urlIndex < 0) {
                            this.state.urlIndex = 1;
                        }
                        this.state.showText(this.state.urls[this.state.urlIndex], this.state.screenWidth - (this.state.screenWidth >> 4) - 14);
                        this.state.pageRows = ((this.state.screenHeight >> 1) + (this.state.screenHeight >> 3) - 50) / (this.state.fontHeight + 2);
                        return;
                    }
                	// On the other screens of this group, keys 16 and 17 do nothing.
                	return;
                }else if (input.isKeyPressed((byte) 13)) {
                    // Key 13 blanks every slot and name string in menuConfig when it exists, then
                    // returns to the menu. It also resets pageRows to rows of fontHeight+2 in 5/8
                    // of the screen height, e.g. (160 + 40) / 16 = 12 for height 320 and
                    // fontHeight 14.
                    if(state. menuConfig!=null) {
                        for(int i=0; i< state. menuConfig. slots.length; i++) {
                            state. menuConfig. slots[i]=new String();
                        }
                        for(int i=0; i< state. menuConfig. names.length; i++) {
                            state. menuConfig. names[i]=new String();
                        }
                    }
                    state. screenId=0;
                    state.pageRows=((state.screenHeight>>1)+(state.screenHeight>>3))/(state.fontHeight + 2);
                    return;
                }
                else if (input.isKeyPressed((byte) 12) || input.isKeyPressed((byte) 18)) {
                    // Confirm acts per screen. Screen 500 opens one of two fixed links chosen by
                    // useQqUrl, 600 opens the link from a MIDlet property, 620 and 630 show
                    // menuConfig slot 0 as screen 600, and 900 opens the link picked by urlIndex;
                    // failures are printed.
                    switch (state.screenId) {
                        case 500:
                            try {
                                if( state. useQqUrl) {
                                    thread. canvas. midlet. platformRequest ("http://3g.qq.com/forward.jsp?from=kjavagame&bid=4");
                                }else {
                                    thread. canvas. midlet. platformRequest ("http://wap.partner.example");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        case 600:
                            // Screen 600 does nothing in modes 8 to 12, and nothing when the
                            // property is absent.
                            if (state.mode == 8 || state.mode == 9 || state.mode == 12 || state.mode == 10|| state.mode == 11) {
                                return;
                            }
                            String url = thread.canvas.midlet.getAppProperty("Tj1Url");
                            if (url != null) {
                                try {
                                    thread.canvas.midlet.platformRequest(url);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return;
                        case 620:

                            // The text is wrapped to the screen width less a sixteenth of it and
                            // 14 px, e.g. 240 - 15 - 14 = 211.
                            state.showText(state.menuConfig.slots[0], state.screenWidth - (state.screenWidth >> 4) - 14);
                            state.screenId = 600;
                            return;
                        case 630:
                            state.showText(state.menuConfig.slots[0], state.screenWidth - (state.screenWidth >> 4) - 14);
                            state.screenId = 600;
                            return;
                        case 800:
                            thread. canvas. shutdown();
                            break;
                        case 900:
                            String address = "";
                            // urlIndex 0 or 1 picks the property; any other index keeps the empty
                            // address.
                            if (this.state.urlIndex == 0) {
                                address = this.thread.canvas.midlet.getAppProperty("Tj1Url");
                            } else if (this.state.urlIndex == 1) {
                                address = this.thread.canvas.midlet.getAppProperty("Tj2Url");
                            }
                            try {
                                this.thread.canvas.midlet.platformRequest(address);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        default:
                            return;
                    }
                }
                return;

            // Screens 610 and 700 take no input here.
            case 610:
                return;
            case 700:
                return;
            case 800:
                // Exit prompt: key 12 goes back to the menu. Key 13 drops the current dialog,
                // loads the exit page and moves to the final screen 1000.
                if (input.isKeyPressed((byte) 12)) {
                    this.state.screenId = 0;
                    return;
                }
                if (input.isKeyPressed((byte) 13)) {
                    this.state.currentDialog = null;
                	this.state.loadExitPage();
                    this.state.screenId = 1000;
                    return;
                }
                return;
            case 1000:
                // Final screen: key 12 shuts the canvas down and then asks the platform to open a
                // fixed link, printing any failure; key 13 only shuts down.
                if (input.isKeyPressed((byte) 12)) {
                    this.thread.canvas.shutdown();
                    try {
                        thread. canvas. midlet. platformRequest( "http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                if (input.isKeyPressed((byte) 13)) {
                    this.thread.canvas.shutdown();
                    return;
                }
                return;
            default:
        }

    }
}
