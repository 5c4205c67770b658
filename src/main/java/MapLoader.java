/*
 * Reads the game's binary resources into the shared GameState and decides which pictures,
 * animations and frame data stay in memory for the current map. Table loaders fill lookup arrays,
 * several of them only once, and later loaders index into those arrays, so they must run in order.
 * loadMap and loadEvents place a map's sprites, units and event channels, and mark the assets
 * these use through requireSpritePic, requireAnimation, requireColorAni and markMixAni. The mix
 * animation, frame data, recolor and picture loaders then decode the marked entries and drop the
 * unmarked ones, and markNeededPics turns pending animations into needed picture slots in between.
 * restoreGame ties the steps together: it reads a save when one is pending, or the current map
 * when none is, and then loads that map.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Apart from the two pending animation lists, the loaders keep nothing here and write their
 * results into game, so they depend on one another only through the fields they fill there.
 */
public final class MapLoader {
    /**
     * The shared game state. Every loader reads its lookup tables from it and writes its results
     * to it. The constructor sets it.
     */
    GameState game = null;
    /**
     * Animation ids already requested since the last reset, kept in request order. A linear scan
     * over this list keeps each id in it only once.
     */
    Vector pendingAniIds = new Vector();
    /**
     * Recolor animation ids already requested, kept unique the same way as pendingAniIds.
     */
    Vector pendingColorAniIds = new Vector();

    /**
     * Keeps a reference to gameState. Nothing is loaded until one of the load methods is called.
     */
    public MapLoader(GameState gameState) {
        game = gameState;
    }

    /**
     * Clears the needed flag of every picture slot, together with the frameUsed, mixAniUsed and
     * colorAniUsed marks. The picture header must already be loaded, because the loop reads
     * picCache.picIds and frameCounts. The three used arrays are skipped while they are still
     * null. It leaves pendingAniIds and pendingColorAniIds as they are, and requireAnimation marks
     * frames only for ids that are not yet pending.
     */
    public final void resetFrameFlags() {
        int count = game.picCache.picIds.length;
        // A picture has frameCounts + 1 slots, so a picture with 2 recolored variants clears 3
        // needed flags.
        for (int index = 0; index < count; index++)
            for (int frame = 0; frame < (game.picCache.frameCounts[index] + 1); frame++)
                game.picCache.needed[index][frame] = false;
        if (game.frameUsed != null) {
            GameState.fillBooleans(game.frameUsed, false);
        }
        if (game.mixAniUsed != null) {
            GameState.fillBooleans(game.mixAniUsed, false);
        }
        if (game.colorAniUsed != null)
            GameState.fillBooleans(game.colorAniUsed, false);
    }

    /**
     * Reads the task table from the /Task resource into game.tasks. Each record is eight shorts
     * followed by two char strings, each prefixed by a short length. A missing resource leaves
     * game.tasks as it was. A read error stops silently, with the array already allocated and only
     * the earlier entries filled.
     */
    public final void loadTasks() {
        try {
            DataInputStream stream = null;
            InputStream resourceAsStream;
            if ((resourceAsStream = getClass().getResourceAsStream("/Task")) != null) {
                stream = new DataInputStream(resourceAsStream);
            }
            if (stream != null) {
                short taskCount = stream.readShort();
                game.tasks = new TaskEntry[taskCount];
                for (int index = 0; index < taskCount; index++) {
                    // Every task starts with linkState -1. restoreGame later overwrites linkState
                    // from a save, one byte per task.
                    TaskEntry task;
                    (task = new TaskEntry()).linkState = -1;
                    task.linkOwner = stream.readShort();
                    task.linkEntity = stream.readShort();
                    task.linkFrom = stream.readShort();
                    task.linkTo = stream.readShort();
                    task.linkEnd = stream.readShort();
                    task.onStart = stream.readShort();
                    task.onTo = stream.readShort();
                    task.onEnd = stream.readShort();

                    // The length counts two-byte chars, so a name length of 5 reads 10 bytes,
                    // appended one char at a time to task.name.
                    short nameLength = stream.readShort();
                    for (int k = 0; k < nameLength; k++)
                        task.name = (new StringBuffer()).append(task.name).append(stream.readChar()).toString();

                    short labelLength = stream.readShort();
                    for (int k = 0; k < labelLength; k++)
                        task.label = (new StringBuffer()).append(task.label).append(stream.readChar()).toString();

                    game.tasks[index] = task;
                }
                stream.close();
                resourceAsStream.close();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads only the leading fields of the map file: the map id, the title and the note. It steps
     * over the layer count, row and column counts and bits flag that loadMap uses, so the map
     * layout, sprites and grids are left untouched.
     */
    public final void loadMapHeader(String name) {
        try {
            DataInputStream stream = null;
            InputStream resourceAsStream;
            // The resource path is a slash, the name and ".map", so the name 12 opens /12.map.
            if ((resourceAsStream = getClass().getResourceAsStream((new StringBuffer()).append("/").append(name).append(".map").toString())) != null) {
                stream = new DataInputStream(resourceAsStream);
            }
            if (stream != null) {
                short mapId = stream.readShort();
                game.currentMap = mapId;

                // The title length is a single byte but counts two-byte chars, so a length of 4
                // reads 8 bytes.
                byte titleLength = stream.readByte();
                game.mapTitle = "";
                for (int k = 0; k < titleLength; k++)
                    game.mapTitle = (new StringBuffer()).append(game.mapTitle).append(stream.readChar()).toString();

                // These four reads step over the layer count, rows, columns and bits flag, in the
                // order loadMap reads them. The note is therefore found at the same place in both
                // methods.
                stream.readByte();
                stream.readByte();
                stream.readByte();
                stream.readBoolean();

                byte noteLength = stream.readByte();
                game.mapNote = "";
                for (int k = 0; k < noteLength; k++)
                    game.mapNote = (new StringBuffer()).append(game.mapNote).append(stream.readChar()).toString();

                stream.close();
                resourceAsStream.close();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads the map file and rebuilds everything that belongs to the current map: tile geometry,
     * the occupancy and collision grids, sprites and their positions, sprite groups, PlayerStats
     * and UnitAgent lists, the effect of saved triggers, and the set of needed assets. The sprite
     * definitions, scenes, layouts, enemies, move orders and hero must be loaded first, because
     * this method indexes all of them. On any exception it prints the phase it reached and
     * returns, leaving in game whatever it had built so far.
     */
    public final void loadMap(String name) {
        // step is 0 while the file is read, 1 during the triggers, 2 during the collision pass and
        // 3 while assets are marked. The error message prints it.
        int step = 0;
        DataInputStream stream = null;
        try {
            InputStream resourceAsStream;
            if ((resourceAsStream = getClass().getResourceAsStream((new StringBuffer()).append("/").append(name).append(".map").toString())) != null) {
                stream = new DataInputStream(resourceAsStream);
            }
            if (stream != null) {
                game.mapEntities = new Vector();

                short mapId = stream.readShort();
                game.currentMap = mapId;

                byte titleLength = stream.readByte();
                game.mapTitle = "";
                for (int k = 0; k < titleLength; k++)
                    game.mapTitle = (new StringBuffer()).append(game.mapTitle).append(stream.readChar()).toString();

                // Each count is a signed byte, so the format holds at most 127 layers, rows and
                // columns.
                game.layerCount = stream.readByte();
                game.mapRows = stream.readByte();
                game.mapCols = stream.readByte();
                // The pixel size comes from the tile size times the tile count. For example, 20
                // columns of 16-pixel tiles give a mapWidth of 320.
                game.mapWidth = game.tileWidth * game.mapCols;
                game.mapHeight = game.tileHeight * game.mapRows;
                // Scrolling restarts at the top-left corner, and its limits are set to the full
                // map size in pixels.
                game.scrollX = 0;
                game.scrollY = 0;
                game.maxScrollX = game.mapWidth;
                game.maxScrollY = game.mapHeight;
                // When the bits flag is set, the two masks come from game.readBits, not from the
                // stream, so the file layout is the same either way, and the pending event list is
                // emptied. The same flag later decides in loadMapAdorn whether the cloud image is
                // kept.
                game.useBits = stream.readBoolean();

                if (game.useBits) {
                    game.mapFlagMask0 = game.readBits(0, 15);
                    game.mapFlagMask1 = game.readBits(1, 3);
                    game.pendingEvents.removeAllElements();
                }

                byte noteLength = stream.readByte();
                game.mapNote = "";
                for (int k = 0; k < noteLength; k++)
                    game.mapNote = (new StringBuffer()).append(game.mapNote).append(stream.readChar()).toString();

                game.occupancy = null;
                // Each layer holds one short per cell, indexed row * mapCols + col. -1 marks an
                // empty cell, and any other value is an index into game.entities.
                game.occupancy = new short[game.layerCount][game.mapRows * game.mapCols];

                // Cells start at -1 and keep that value unless a layer 2 sprite writes 0, 1, 2 or
                // a footprint value in the collision pass below.
                game.collisionFlags = null;
                game.collisionFlags = new byte[game.mapRows * game.mapCols];
                GameState.fillBytes(game.collisionFlags, (byte) -1);

                for (int k = 0; k < game.layerCount; k++)
                    GameState.fillShorts(game.occupancy[k], (short) -1);

                // The sprite count sets the size of game.entities. A sprite's index in this array
                // is what occupancy cells, PlayerStats entries and trigger targets refer to.
                short spriteCount = stream.readShort();
                game.entities = null;
                game.entities = new Sprite[spriteCount];
                // spriteGroups stays null while the sprites are read and is set only once all
                // three groups are complete.
                game.spriteGroups = null;

                // Three groups collect the spriteIds of sprites whose definition is one of the
                // three specialSpriteIds. A group stays null when no sprite matches, because
                // nothing is appended to it.
                short[][] groups = new short[3][];

                GameState.fillBooleans(game.visitedSprites, false);


                // Indices of the sprites with kind 4, in file order. Each one becomes one
                // PlayerStats entry.
                Vector otherSpriteIndices = new Vector();
                // UnitAgents built from the move orders for this map, in the order of
                // game.moveOrders.
                Vector mapUnits = new Vector();

                for (int index = 0; index < spriteCount; index++) {
                    // A new Sprite is made for every record. Sprites whose kind is not 0, 1, 2 or
                    // 4 get no position from this loop.
                    game.entities[index] = new Sprite();
                    // Each record is a spriteId short, a definition id short, then layer, row and
                    // col bytes: 7 bytes in all.
                    game.entities[index].spriteId = stream.readShort();
                    short defId = stream.readShort();

                    byte layer = stream.readByte();
                    byte row = stream.readByte();
                    byte col = stream.readByte();

                    // The tile position is kept in the sprite's own fields, which hold its
                    // layer, row and col. The collision pass reads them back from there.
                    game.entities[index].layer = layer;
                    game.entities[index].row = row;
                    game.entities[index].col = col;

                    // The cell is row * mapCols + col in the sprite's layer, so row 2, col 3 on a
                    // 20-column map writes cell 43. A later sprite on the same layer and cell
                    // overwrites the index.
                    game.occupancy[layer][(row * game.mapCols) + col] = (short) index;
                    // The definition id indexes game.spriteDefs directly, so loadSprites must have
                    // run and the id must be below its count. Each sprite gets its own
                    // StateSnapshot built from that definition, and a trigger may replace it
                    // later.
                    game.entities[index].animation = new StateSnapshot(game.spriteDefs[defId]);

                    // Marks the definition's picture, animation or recolor animation as needed for
                    // this map.
                    markSpriteResource(defId);

                    // Sprites of the three special definitions are hidden and their ids grouped. A
                    // definition id equal to more than one of them goes only into the first
                    // matching group.
                    if (defId == game.specialSpriteIds[0]) {
                        groups[0] = GameState.appendShort(groups[0], game.entities[index].spriteId);
                        game.entities[index].visible = false;
                    } else if (defId == game.specialSpriteIds[1]) {
                        groups[1] = GameState.appendShort(groups[1], game.entities[index].spriteId);
                        game.entities[index].visible = false;
                    } else if (defId == game.specialSpriteIds[2]) {
                        groups[2] = GameState.appendShort(groups[2], game.entities[index].spriteId);
                        game.entities[index].visible = false;
                    }

                    // posX and posY hold the pixel x and y of the sprite. The kind value
                    // picks the anchor: 0 is the cell corner, 1 is the corner minus the scene
                    // offsets, and 2 or 4 is the cell center. For example, col 3 with 16-pixel
                    // tiles gives x = 48 at the corner and x = 56 at the center.
                    if (game.entities[index].animation.kind == 0) {
                        game.entities[index].posX = (short) (col * game.tileWidth);
                        game.entities[index].posY = (short) (row * game.tileHeight);
                    } else if (game.entities[index].animation.kind == 1) {
                        // For a kind 1 sprite, recordId indexes game.spriteScenes, so
                        // loadSpriteScenes must have run.
                        short posY = game.entities[index].animation.recordId;
                        // posY selects the scene record, whose offsetX and offsetY move the sprite
                        // left and up from its cell corner.
                        game.entities[index].posX = (short) ((col * game.tileWidth) - game.spriteScenes[posY].offsetX);
                        // For example, row 2 with 16-pixel tiles and an offsetY of 24 gives y = 32
                        // - 24 = 8.
                        game.entities[index].posY = (short) ((row * game.tileHeight) - game.spriteScenes[posY].offsetY);
                    } else if (game.entities[index].animation.kind == 2) {
                        game.entities[index].posX = (short) ((col * game.tileWidth) + (game.tileWidth >> 1));
                        game.entities[index].posY = (short) ((row * game.tileHeight) + (game.tileHeight >> 1));
                    } else if (game.entities[index].animation.kind == 4) {
                        // Sprites with kind 4 are also collected, so each one gets a
                        // PlayerStats entry below.
                        otherSpriteIndices.addElement(new Integer(index));
                        game.entities[index].posX = (short) ((col * game.tileWidth) + (game.tileWidth >> 1));
                        game.entities[index].posY = (short) ((row * game.tileHeight) + (game.tileHeight >> 1));
                    }
                }

                // After the sprite records comes a byte length and that many chars, stored as
                // stageName and stageNameCopy. The stream is closed here, because everything after
                // this uses only tables already in memory.
                byte groupNameLength = stream.readByte();
                game.stageName = "";
                for (int k = 0; k < groupNameLength; k++)
                    game.stageName = (new StringBuffer()).append(game.stageName).append(stream.readChar()).toString();
                stream.close();

                game.stageNameCopy = game.stageName;
                game.stats = null;
                game.stats = new PlayerStats[otherSpriteIndices.size()];

                // entityIndex holds the sprite index, homeX a copy of its x and homeY a copy of its y.
                // markSpriteAssets relies on entityIndex being that index.
                for (int k = 0; k < otherSpriteIndices.size(); k++) {
                    game.stats[k] = new PlayerStats();
                    game.stats[k].entityIndex = ((Integer) otherSpriteIndices.elementAt(k)).shortValue();
                    game.stats[k].homeX = game.entities[game.stats[k].entityIndex].posX;
                    game.stats[k].homeY = game.entities[game.stats[k].entityIndex].posY;
                }

                // A unit is created for every move order whose mapId equals the current map id.
                // Units are therefore rebuilt from the orders each time a map loads.
                for (int k = 0; k < game.moveOrders.length; k++) {
                    if (game.moveOrders[k].mapId == game.currentMap) {
                        // Each unit is built from game.spriteEnemies at the order's unitType, so
                        // loadSpriteEnemies must have run. assignOrder then receives the order
                        // with 1 and false.
                        UnitAgent unit;
                        (unit = new UnitAgent(game.spriteEnemies[game.moveOrders[k].unitType])).assignOrder(game.moveOrders[k], 1, false);
                        mapUnits.addElement(unit);
                    }
                }

                // The vector is copied into an array sized to the units found, so a map without
                // orders gets an empty array, not null.
                game.units = null;
                game.units = new UnitAgent[mapUnits.size()];
                for (int k = 0; k < mapUnits.size(); k++) {
                    game.units[k] = (UnitAgent) mapUnits.elementAt(k);
                }

                // Per-map display state is reset: no partner, three targets at -1, three bar
                // timers at 30, and four bars at y -26 with velocity 20 and bounce -1.
                game.partnerIndex = -1;
                game.targetIndices = (new byte[]{-1, -1, -1});
                game.barTimer = new int[]{30, 30, 30};
                game.barY = new int[]{-26, -26, -26, -26};
                game.barVelocity = new int[]{20, 20, 20, 20};
                game.barBounce = new int[]{-1, -1, -1, -1};
                // spriteGroups is set only now, once all three groups are complete.
                game.spriteGroups = groups;

                // enterMap runs with the sprites, units and groups in place, and before the saved
                // triggers are applied to the sprites.
                game.enterMap(game.currentMap);
                step = 1;

                // lockedSprites is rebuilt from scratch by the trigger loop below.
                game.lockedSprites = null;

                // game.triggers is the list restoreGame reads from a save. Only triggers whose
                // mapId is the current map take effect, and each edits the sprite at index target.
                for (int k = 0; k < game.triggers.size(); k++) {
                    MapTrigger trigger;
                    // A null trigger or a negative target leaves spriteIndex at -1, and the
                    // trigger is skipped. The id is used directly as an index into game.entities,
                    // so it must be below spriteCount.
                    short spriteIndex = (trigger = (MapTrigger) game.triggers.elementAt(k)) != null ? trigger.target : -1;

                    if (spriteIndex >= 0 && trigger.mapId == game.currentMap && (spriteIndex = trigger.target) >= 0) {
                        // A non-negative defId swaps the sprite's animation for a fresh copy of
                        // definition defId and marks that definition's assets.
                        if (trigger.defId >= 0) {
                            game.entities[spriteIndex].animation = null;
                            game.entities[spriteIndex].animation = new StateSnapshot(game.spriteDefs[trigger.defId]);
                            markSpriteResource(trigger.defId);
                        }

                        // picKind 0 requests a sprite picture and 1 requests an animation. Either
                        // way, the animation takes picKind and picId.
                        if (trigger.picKind >= 0 && trigger.picId >= 0) {
                            if (trigger.picKind == 0) {
                                requireSpritePic(trigger.picId);
                            } else if (trigger.picKind == 1) {
                                requireAnimation(trigger.picId);
                            }
                            game.entities[spriteIndex].animation.picKind = trigger.picKind;
                            game.entities[spriteIndex].animation.picId = trigger.picId;
                        }

                        // isMove moves the sprite to pixel (posX, posY), both in its own fields and
                        // through moveEntity.
                        if (trigger.isMove) {
                            game.entities[spriteIndex].posX = trigger.posX;
                            game.entities[spriteIndex].posY = trigger.posY;
                            game.scriptRunner.moveEntity(spriteIndex, trigger.posX, trigger.posY, false);
                        }

                        // A non-negative hintAnim is stored on the sprite, and its animation is
                        // requested so that its frames get loaded.
                        if (trigger.hintAnim >= 0) {
                            game.entities[spriteIndex].hintAnim = trigger.hintAnim;
                            requireAnimation(trigger.hintAnim);
                        }

                        // visible sets visibility, and the collision pass below reads that
                        // visibility.
                        game.entities[spriteIndex].visible = trigger.visible;

                        // A sprite whose animation typeId is in lockedIds is added once to
                        // lockedSprites.
                        for (int k2 = 0; k2 < game.lockedIds.length; k2++) {
                            if (game.entities[spriteIndex].animation.typeId == game.lockedIds[k2]) {
                                game.lockedSprites = GameState.appendShort(game.lockedSprites, spriteIndex);
                                break;
                            }
                        }
                    }
                }

                step = 2;

                // Build the collision grid from the sprites on layer 2
                for (int k = 0; k < spriteCount; k++) {
                    byte layer = game.entities[k].layer;
                    byte row = game.entities[k].row;
                    byte col = game.entities[k].col;

                    // Every sprite goes through game.updateSprite, including those that write
                    // nothing to the grid. Because the triggers ran first, this pass sees their
                    // visibility, animation and typeId changes.
                    game.updateSprite(k);

                    // A layer 2 sprite with kind 0 writes 0 to its own cell.
                    if (game.entities[k].animation.kind == 0 && layer == 2) {
                        game.collisionFlags[(row * game.mapCols) + col] = 0;
                    } else if (game.entities[k].animation.kind == 1 && layer == 2) {
                        short posY = game.entities[k].animation.recordId;
                        // recordId indexes spriteScenes, as in the positioning loop above.
                        LevelHeader header = game.spriteScenes[posY];

                        // A scene sprite stamps its footprintRows by footprintCols footprint
                        // block so the block's bottom-right corner lands on the sprite's cell. For
                        // example, with row 5 and footprintRows 3, the rows covered are 3, 4 and 5.
                        for (int k2 = 0; k2 < header.footprintRows; k2++) {
                            for (int k3 = 0; k3 < header.footprintCols; k3++) {
                                byte rowByte;
                                // Rows that fall above the map are clamped to 0. For example, row
                                // 1 with footprintRows 3 gives 1 - 3 + 0 + 1 = -1 for the first
                                // block row, which becomes 0.
                                byte rowValue = (byte) Math.min(rowByte = (byte) Math.max(0, (byte) (row - header.footprintRows + k2 + 1)), game.mapRows);
                                byte colByte;
                                // Columns are clamped the same way. For example, col 0 with
                                // footprintCols 2 gives -1, clamped to 0, and then 0, so both
                                // block columns land on column 0 and the second write wins.
                                byte colValue = (byte) Math.min(colByte = (byte) Math.max(0, (byte) (col - header.footprintCols + k3 + 1)), game.mapCols);

                                // A hidden scene sprite writes 0 over its whole block, and a
                                // blocking sprite writes 2. Otherwise the cell takes the value
                                // from the footprint table.
                                if (!game.entities[k].visible) {
                                    game.collisionFlags[(rowValue * game.mapCols) + colValue] = 0;
                                } else if (game.entities[k].animation.typeId == game.blockSpriteId) {
                                    game.collisionFlags[(rowValue * game.mapCols) + colValue] = 2;
                                } else {
                                    game.collisionFlags[(rowValue * game.mapCols) + colValue] = header.footprint[k2][k3];
                                }
                            }
                        }
                    } else if (game.entities[k].animation.kind != 4 || layer != 2) {
                        // Sprites with other kind values, or off layer 2, leave the grid
                        // unchanged.
                        continue;
                    } else if (game.entities[k].visible) {
                        short posY = game.entities[k].animation.recordId;
                        MenuLayout layout;
                        // A visible sprite with kind 4 writes 1 only when its layout idleMode is
                        // 4. All other cases write 0.
                        if ((layout = game.spriteOthers[posY]).idleMode == 4) {
                            game.collisionFlags[(row * game.mapCols) + col] = 1;
                        } else {
                            game.collisionFlags[(row * game.mapCols) + col] = 0;
                        }
                    } else {
                        game.collisionFlags[(row * game.mapCols) + col] = 0;
                    }
                }

                step = 3;
                // Assets are marked only after the units, stats and triggers are final, so the
                // marks follow each sprite's current definition. The order of these calls does not
                // change which ids end up marked.
                markRoleAssets();
                markEnemyAssets();
                markSpriteAssets();
                // The two frame resources are sprite definition ids, marked through their
                // definitions. The background, tile and sky ids are marked directly as pictures.
                markSpriteResource(game.frameRes);
                markSpriteResource(game.frameResB);
                requireSpritePic(game.bgRes);
                requireSpritePic(game.tileRes);
                requireSpritePic(game.skyRes);
                // Loads or drops the overlay, sun and cloud images for this map. useBits decides
                // whether the cloud image is kept.
                loadMapAdorn(game.currentMap, game.useBits);
                markSceneAssets();
                // sceneBuffer is released at the end of a successful load.
                game.sceneBuffer = null;
            }
            return;
        } catch (Exception e) {
            // An exception, such as an index outside a loaded table, ends the load here. The
            // printed step tells which phase failed, and everything built before the failure stays
            // in game.
            e.printStackTrace();
            System.out.println((new StringBuffer()).append("error at readMap ").append(e).append("debug ").append(step).toString());
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex2) {
                }
            }
            return;
        }
    }

    /**
     * Requests the ten layout animations of each sprite collected into game.stats.
     * stat.entityIndex is used as a sprite index here, as loadMap stored it.
     */
    private void markSpriteAssets() {
        if (game.stats != null) {
            for (int index = 0; index < game.stats.length; index++) {
                PlayerStats stat = game.stats[index];
                Sprite sprite = game.entities[stat.entityIndex];

                // For a kind 4 sprite, recordId indexes spriteOthers, so each collected sprite has
                // a layout to request animations from.
                MenuLayout layout = game.spriteOthers[sprite.animation.recordId];
                requireAnimation(layout.specialLeftAnim);
                requireAnimation(layout.standDownAnim);
                requireAnimation(layout.standLeftAnim);
                requireAnimation(layout.standRightAnim);
                requireAnimation(layout.walkUpAnim);
                requireAnimation(layout.walkLeftAnim);
                requireAnimation(layout.walkDownAnim);
                requireAnimation(layout.walkRightAnim);
                requireAnimation(layout.standUpAnim);
                requireAnimation(layout.specialRightAnim);
            }
        }
    }

    /**
     * Marks what the hero needs on any map: its sprite picture and definition, five four-entry mix
     * animation sets, the id at column 5 of each hit box, every mixIds entry, hitTimer, the two
     * key-frame pictures in row 0 and the pending scene animation. Only marks and requests are
     * made here. The decode passes that run later do the loading.
     */
    private void markRoleAssets() {
        requireSpritePic(game.roleSpritePic);
        markSpriteResource(game.hero.defTypeId);

        // Each of the five animation sets holds four entries, as loadSpriteRoles reads them.
        for (int index = 0; index < 4; index++) {
            markMixAni(game.hero.idleAnims[index]);
            markMixAni(game.hero.walkAnims[index]);
            markMixAni(game.hero.attackAnims[index]);
            markMixAni(game.hero.skillAnims[index]);
            markMixAni(game.hero.hitAnims[index]);
        }

        int count = game.hero.hitBoxes.length;
        for (int index = 0; index < count; index++) {
            markMixAni(game.hero.hitBoxes[index][5]);
        }

        for (int index = 0; index < game.mixIds.length; index++) {
            for (int k = 0; k < game.mixIds[index].length; k++) {
                markMixAni(game.mixIds[index][k]);
            }
        }

        markMixAni(game.hero.hitTimer);

        for (int index = 0; index < 1; index++) {
            requireSpritePic(game.hero.keyFrames[index][0]);
            requireSpritePic(game.hero.keyFrames[index][1]);
        }

        requireAnimation(game.pendingScene);
        // Running animation units are dropped so they are respawned for the new map.
        game.hero.activeUnits.removeAllElements();
    }

    /**
     * For each unit on the map, marks fourteen of its mix animation sets, four entries each, and
     * requests the unit's picture through game.unitSprites at its unitType. With no units array
     * nothing is marked. Otherwise the hero definition is marked once more at the end.
     */
    private void markEnemyAssets() {
        if (game.units != null) {
            for (int index = 0; index < game.units.length; index++) {
                for (int k = 0; k < 4; k++) {
                    markMixAni(game.units[index].idleAnims[k]);
                    markMixAni(game.units[index].walkAnims[k]);
                    markMixAni(game.units[index].attackAnims[k]);
                    markMixAni(game.units[index].hitAnims[k]);
                    markMixAni(game.units[index].deathAnims[k]);
                    markMixAni(game.units[index].skillAnims[k]);
                    markMixAni(game.units[index].castAnims[k]);
                    markMixAni(game.units[index].itemAnims[k]);
                    markMixAni(game.units[index].guardAnims[k]);
                    markMixAni(game.units[index].summonAnims[k]);
                    markMixAni(game.units[index].jumpAnims[k]);
                    markMixAni(game.units[index].fallAnims[k]);
                    markMixAni(game.units[index].riseAnims[k]);
                    markMixAni(game.units[index].specialAnims[k]);
                }
                requireSpritePic(game.unitSprites[game.units[index].unitType]);
            }
            markSpriteResource(game.hero.defTypeId);
        }
    }

    /**
     * Picks the decorative images for map mapId. The tileLayers table gives an overlay image,
     * sunIds gives three sun images and cloudIds gives flag 14 and particles. The cloud image is
     * kept only when withClouds is true. mapImage is cleared first, so the overlay is loaded again
     * on every call. Sun and cloud images are reused when already loaded and set to null when
     * unused. An IOException from Image.createImage skips the remaining steps and leaves what was
     * already set.
     */
    private void loadMapAdorn(int mapId, boolean withClouds) {
        game.mapImage = null;
        game.mapLayer = 0;
        game.hasSunShine = false;
        int layer = 0;
        try {
            // mapLayer becomes one more than the index of the tileLayers row that lists mapId. Row
            // 0 gives 1 and map1.png, row 1 gives 2 and map2.png, and later rows set mapLayer with
            // no image. The break leaves only the inner loop, so a map listed in several rows ends
            // up with the last such row's number.
            for (; layer < game.tileLayers.length; layer++)
                for (int index = 0; index < game.tileLayers[layer].length; index++)
                    if (game.tileLayers[layer][index] == mapId) {
                        game.mapLayer = layer + 1;
                        if (game.mapLayer == 1) {
                            if (game.mapImage == null) {
                                game.mapImage = Image.createImage("/map1.png");
                            }
                        } else if (game.mapLayer == 2 && game.mapImage == null) {
                            game.mapImage = Image.createImage("/map2.png");
                        }
                        break;
                    }
            for (int k = 0; k < game.sunIds.length; k++)
                if (game.sunIds[k] == mapId) {
                    game.hasSunShine = true;
                    break;
                }
            // Sun images stay loaded across maps that use them and are released on a map that does
            // not.
            if (game.hasSunShine) {
                if (game.sunShine1 == null)
                    game.sunShine1 = Image.createImage("/sunShine1.png");
                if (game.sunShine2 == null)
                    game.sunShine2 = Image.createImage("/sunShine2.png");
                if (game.sunShine3 == null)
                    game.sunShine3 = Image.createImage("/sunShine3.png");
            } else {
                game.sunShine1 = null;
                game.sunShine2 = null;
                game.sunShine3 = null;
            }

            int found;
            if (withClouds) {
                if (game.cloudImage == null)
                    game.cloudImage = Image.createImage("/cloud3.png");
            } else {
                // When withClouds is false the cloud image is dropped, even on maps listed in cloudIds.
                game.cloudImage = null;
            }

            // found records whether cloudIds lists the map. Flag 14 is set or cleared on every
            // load, and restoreGame later replaces all flags from a save.
            int index = found = 0;
            while (index < game.cloudIds.length)
                if (game.cloudIds[index] == mapId) {
                    found = 1;
                    game.centerView(true, 0, 0);
                    game.initParticles();
                    game.flags[14] = true;
                    break;
                } else {
                    index++;
                }
            if (found == 0)
                game.flags[14] = false;

            return;
        } catch (IOException e) {
            System.out.println((new StringBuffer()).append("error at readMapAdorn ").append(e).toString());
            return;
        }
    }

    /**
     * Requests the scene pictures: every spriteRefs entry, the background, every extraSprites
     * entry and the first two tileSprites, plus extraResA and extraResB while hasExtras is set.
     * requireSpritePic ignores negative ids, so slots holding -1 request nothing.
     */
    private void markSceneAssets() {
        for (int index = 0; index < game.spriteRefs.length; index++)
            requireSpritePic(game.spriteRefs[index]);
        requireSpritePic(game.bgSprite);
        for (int index = 0; index < game.extraSprites.length; index++)
            requireSpritePic(game.extraSprites[index]);
        requireSpritePic(game.tileSprites[0]);
        requireSpritePic(game.tileSprites[1]);
        if (game.hasExtras) {
            requireSpritePic(game.extraResA);
            requireSpritePic(game.extraResB);
        }
    }

    /**
     * Does nothing while game.busy is set. If a save load is pending and slot 0 holds more than 4
     * bytes, it restores state from that save and loads the saved map. Otherwise it loads the
     * events and map for currentMap. The triggers are read before loadMap, so the map applies
     * them. The flag array is read after loadMap and replaces the flag 14 value that loadMapAdorn
     * set. Either path ends with game.afterRestore.
     */
    public final void restoreGame() {
        if (!game.busy) {
            game.actionQueue.reset();
            // loaded becomes 1 as soon as a parse starts. A save that fails halfway therefore
            // still skips the fresh map load below and keeps whatever it restored.
            int loaded = 0;

            // pendingLoad is cleared right after loadSaveSlot, so a parse that fails is not tried
            // again on the next call.
            if (game.pendingLoad) {
                game.loadSaveSlot();
                game.pendingLoad = false;
                // A slot 0 save of 4 bytes or less is not parsed. Only slot 0 is ever read here.
                if (game.saveSizes[0] > 4) {
                    int debugStep = 0;
                    try {
                        loaded = 1;
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(game.saveBuffers[0]);
                        DataInputStream stream = new DataInputStream(byteStream);
                        // The level, then the save time (a long), which is read only to step
                        // past it.
                        game.level = stream.readInt();
                        stream.readLong();
                        // The note length is an int here, unlike the byte length used in the map
                        // file.
                        int noteLength = stream.readInt();
                        game.mapNote = "";
                        for (int k = 0; k < noteLength; k++)
                            game.mapNote = (new StringBuffer()).append(game.mapNote).append(stream.readChar()).toString();

                        game.hero.baseX = stream.readShort();
                        game.hero.baseY = stream.readShort();
                        // The tile position comes from the saved pixel position. For example,
                        // baseY 100 with 16-pixel tiles gives row 6.
                        game.hero.tileRow = (byte) (game.hero.baseY / game.tileHeight);
                        game.hero.tileCol = (byte) (game.hero.baseX / game.tileWidth);

                        byte typeId = stream.readByte();
                        int savedHp = stream.readInt();
                        short savedMaxHp = stream.readShort();
                        short savedMaxMp = stream.readShort();
                        short savedCounter = stream.readShort();

                        // initPlayer runs before the saved values are stored, so the values read
                        // into slot 1 of hp, mp, energyGauge and experience replace whatever it
                        // put there.
                        game.initPlayer(game.hero, typeId);

                        game.hero.hp[1] = savedHp;
                        game.hero.mp[1] = savedMaxHp;
                        game.hero.energyGauge[1] = savedMaxMp;
                        game.hero.experience[1] = savedCounter;
                        // The saved level's values: maxima, stats and the experience it needs.
                        game.refreshStats();

                        game.variables[49] = stream.readByte();
                        // currentMap comes from the save, and the map with that id is loaded
                        // below.
                        game.currentMap = stream.readShort();
                        // These flag and weather values hold only while the map loads below. The
                        // whole flag array and the weather are read from the save again
                        // afterwards.
                        game.flags[0] = true;
                        game.flags[1] = false;
                        game.weather = 0;
                        // The save holds no running event or spawn wave, so none goes on after it.
                        game.queueCount = 0;
                        game.spawning = false;

                        // stage and debugStep record how far the parse got. debugStep is printed
                        // if the parse fails.
                        int stage = 1;
                        debugStep = 3;
                        short triggerCount = stream.readShort();
                        game.triggers = new Vector();

                        // Each trigger record is 19 bytes, and the fields are read in the order
                        // loadMap uses them. The list replaces any triggers already held.
                        for (int k2 = 0; k2 < triggerCount; k2++) {
                            MapTrigger trigger;
                            (trigger = new MapTrigger()).mapId = stream.readShort();
                            trigger.target = stream.readShort();
                            trigger.picKind = stream.readByte();
                            trigger.picId = stream.readShort();
                            trigger.defId = stream.readShort();
                            trigger.isMove = stream.readBoolean();
                            trigger.destMap = stream.readShort();
                            trigger.posX = stream.readShort();
                            trigger.posY = stream.readShort();
                            trigger.hintAnim = stream.readShort();
                            trigger.visible = stream.readBoolean();
                            game.triggers.addElement(trigger);
                        }

                        debugStep = 4;
                        // One linkState byte per task, so loadTasks must have run and the task
                        // count must match the one the save was written with.
                        int length = game.tasks.length;
                        for (int k2 = 0; k2 < length; k2++)
                            game.tasks[k2].linkState = stream.readByte();

                        // One short per entry of game.variables, read in index order.
                        for (int k2 = 0; k2 < game.variables.length; k2++)
                            game.variables[k2] = stream.readShort();

                        // mapKey is the map id as text, so map 12 reads /Event12 first and then
                        // /12.map.
                        game.mapKey = (new StringBuffer()).append(game.currentMap).append("").toString();
                        loadEvents(game.currentMap);
                        loadMap(game.mapKey);

                        stage = 5;
                        debugStep = 7;
                        int eventLength;
                        // When the save holds more event flags than the array, the array grows,
                        // keeps its old values and pads the rest with 0. For example, 10 saved
                        // flags over an array of 6 copy 6 values and zero 4, and then all 10 are
                        // overwritten from the save.
                        if ((eventLength = stream.readInt()) > game.eventFlags.length) {
                            int keep = 0;
                            if (game.eventFlags != null)
                                keep = game.eventFlags.length;

                            byte[] saved = new byte[keep];
                            for (int k2 = 0; k2 < keep; k2++)
                                saved[k2] = game.eventFlags[k2];

                            game.eventFlags = new byte[eventLength];
                            for (int k2 = 0; k2 < keep; k2++)
                                game.eventFlags[k2] = saved[k2];

                            for (int k2 = keep; k2 < game.eventFlags.length; k2++)
                                game.eventFlags[k2] = 0;
                        }

                        for (int k2 = 0; k2 < eventLength; k2++)
                            game.eventFlags[k2] = stream.readByte();

                        stage = 8;
                        debugStep = 9;
                        game.cameraX = stream.readShort();
                        game.cameraY = stream.readShort();

                        // The flag array is recreated with flagCount entries and filled from the
                        // save. This replaces every flag set earlier, including flag 14 from
                        // loadMapAdorn.
                        game.flags = new boolean[game.flagCount];
                        for (int k2 = 0; k2 < game.flags.length; k2++)
                            game.flags[k2] = stream.readBoolean();

                        game.weather = stream.readByte();

                        // Column 0 of each mapFlags row is not in the save. Columns from 1 on are
                        // read row by row.
                        for (int k2 = 0; k2 < game.mapFlags.length; k2++)
                            for (int k3 = 1; k3 < game.mapFlags[k2].length; k3++)
                                game.mapFlags[k2][k3] = stream.readByte();
                    } catch (Exception e) {
                        // An exception ends the parse. Fields not yet read keep their earlier
                        // values, and loaded stays 1.
                        System.out.println((new StringBuffer()).append("readRMS:").append(e.toString()).append(" debug ").append(debugStep).toString());
                    }
                }
                int k;
                // After a pending load, save buffers 0 through saveSlotCount are released whether
                // or not a parse ran. The bound is inclusive, so saveSlotCount + 1 buffers are
                // cleared.
                for (k = 0; k <= game.saveSlotCount; k++)
                    game.saveBuffers[k] = null;
            }

            // Without a parsed save, the current map's events and then its map are loaded, with a
            // garbage collection requested between the two loads.
            if (loaded == 0) {
                game.mapKey = (new StringBuffer()).append(game.currentMap).append("").toString();
                loadEvents(game.currentMap);
                System.gc();
                loadMap(game.mapKey);
            }

            game.afterRestore();
        }
    }

    /**
     * Marks slot 0 of picture picId, the stored image, as needed. Recolored slots are marked only
     * through markNeededPics. A negative id does nothing.
     */
    public final void requireSpritePic(short picId) {
        markFrameNeeded(picId, 0);
    }

    /**
     * Sets the needed flag of one slot of a picture. picId must be within the picture header, and
     * frame must be between 0 and frameCounts. Negative picIds are ignored.
     */
    private void markFrameNeeded(int picId, int frame) {
        if (picId < 0)
            return;
        game.picCache.needed[picId][frame] = true;
    }

    /**
     * Adds an animation id to the pending list once and marks the sprites in its frames. A repeat
     * or negative id does nothing.
     */
    public final void requireAnimation(int aniId) {
        if (aniId >= 0) {
            int found = 0;
            int size = pendingAniIds.size();
            for (int index = 0; index < size; index++)
                if (((Integer) pendingAniIds.elementAt(index)).intValue() == aniId) {
                    found = 1;
                    break;
                }

            if (found == 0) {
                pendingAniIds.addElement(new Integer(aniId));
                // Only the first request for an id marks its frames. Repeat requests cost just the
                // list scan.
                markAnimationImages(aniId);
            }

            return;
        }
    }

    /**
     * Records a recolor animation id once and marks the frames of its base animation, which it
     * finds through colorAniData.baseAnims, so loadColorAni must have run. colorAniUsed is set for
     * the id even when the id was already pending. That mark tells prepareColorAni to build the
     * id's color map.
     */
    private void requireColorAni(int aniId) {
        if (aniId >= 0) {
            int found = 0;
            int size = pendingColorAniIds.size();
            for (int index = 0; index < size; index++)
                if (((Integer) pendingColorAniIds.elementAt(index)).intValue() == aniId) {
                    found = 1;
                    break;
                }

            if (found == 0) {
                pendingColorAniIds.addElement(new Integer(aniId));
                markAnimationImages(game.colorAniData.baseAnims[aniId]);
            }
        }

        if (game.colorAniData.baseAnims != null && game.colorAniUsed != null)
            game.colorAniUsed[aniId] = true;
    }

    /**
     * Sets only the mix animation's used mark. Its steps are requested when loadMixAnimations
     * decodes it. Negative ids are ignored, and nothing is marked while mixAniUsed is still null.
     */
    private void markMixAni(int aniId) {
        if (aniId < 0)
            return;
        if (game.mixAniUsed != null)
            game.mixAniUsed[aniId] = true;
    }

    /**
     * For every used mixed animation, requests each step's animation. Kind 0 steps use plain
     * animations and the others use recolor animations.
     */
    private void markMixAnis() {
        for (int i = 0; i < game.mixAniUsed.length; i++) {
            if (!game.mixAniUsed[i])
                continue;
            // A used entry must already be decoded, because its units array is read here.
            // loadMixAnimations calls this method after its decode loop for that reason.
            for (int j = 0; j < game.mixAnis[i].units.length; j++)
                if (game.mixAnis[i].units[j].type == 0)
                    requireAnimation(game.mixAnis[i].units[j].index);
                else
                    requireColorAni(game.mixAnis[i].units[j].index);
        }

    }

    /**
     * Marks in frameUsed each frame id listed by animation aniId, so that loadAnimationFrames
     * decodes those frames. loadAnimations must have run and frameUsed must exist first. An
     * animation with no frame list marks nothing.
     */
    private void markAnimationImages(int aniId) {
        if (game.animations.frames[aniId] != null) {
            for (int k = 0; k < game.animations.frames[aniId].length; k++) {
                short spriteIndex = game.animations.frames[aniId][k];
                if (!game.frameUsed[spriteIndex]) {
                    game.frameUsed[spriteIndex] = true;
                }
            }
        }
    }

    /**
     * Reads a char string with an int length and splits it on commas. Each value must be followed
     * by a comma, and text after the last comma is dropped. For example, "3, 4,5," gives {3, 4,
     * 5}, while "3,4,5" gives {3, 4}. Each piece is trimmed, and a piece that does not parse
     * becomes -1. A string with no comma gives an empty array.
     */
    public final int[] readIntArray(DataInputStream stream) {
        String text = readString(stream);

        int length = text.length();
        int count = 0;
        // This first loop only counts commas, to size the array.
        for (int k = 0; k < length; ) {
            if ((k = text.indexOf(",", k)) < 0)
                break;
            count++;
            k++;
        }

        int[] values = new int[count];
        int start = 0;
        int end = text.indexOf(",");
        int index = 0;
        while (index < count && end >= 0) {
            values[index] = parseIntSafe(text.substring(start, end).trim());
            // The next piece starts just after the comma that ended this one.
            start = end;
            start++;
            end = text.indexOf(",", start);
            index++;
        }

        return values;
    }

    /**
     * Works like readIntArray, but each parsed value is narrowed to a short, so values outside the
     * short range wrap. For example, "3,4," gives {3, 4}.
     */
    public final short[] readShortArray(DataInputStream stream) {
        String text = readString(stream);

        int length = text.length();
        int count = 0;
        for (int k = 0; k < length; ) {
            if ((k = text.indexOf(",", k)) < 0)
                break;
            count++;
            k++;
        }

        short[] values = new short[count];
        int start = 0;
        int end = text.indexOf(",");
        int index = 0;
        while (index < count && end >= 0) {
            values[index] = (short) parseIntSafe(text.substring(start, end).trim());
            start = end;
            start++;
            end = text.indexOf(",", start);
            index++;
        }

        return values;
    }

    /**
     * Picks one tip at random. It skips 4 bytes for each earlier entry, then reads an int and
     * skips that many bytes before the tip text. Errors leave the tipText as built so far.
     */
    public final void loadTips() {
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/Tips");
            DataInputStream stream;
            int tipCount = (stream = new DataInputStream(resourceAsStream)).readInt();
            // If game.randomInt returns 2, 8 bytes are skipped, which lands on the third int of
            // the table.
            stream.skip(game.randomInt(tipCount) << 2);
            stream.skip(stream.readInt());
            // tipText is cleared only after both skips succeed. A missing resource or a failed
            // skip therefore leaves the previous tip in place.
            game.menuConfig.tipText = "";

            int labelLength = stream.readInt();
            for (int k = 0; k < labelLength; k++) {
                StringBuffer buffer = new StringBuffer();
                MenuConfig menu = game.menuConfig;
                menu.tipText = buffer.append(menu.tipText).append(stream.readChar()).toString();
            }

            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads a char string with an int length and parses it as an int. A read error keeps the chars
     * read so far. Text that does not parse, including an empty string, gives -1.
     */
    public final int readIntFromString(DataInputStream stream) {
        String text = "";
        try {
            int length = stream.readInt();
            for (int k = 0; k < length; k++)
                text = (new StringBuffer()).append(text).append(stream.readChar()).toString();

        } catch (Exception e) {
        }

        return parseIntSafe(text);
    }

    /**
     * Reads an int length and then that many two-byte chars. On a read error it prints a message
     * and returns the chars read so far, so it returns a string, possibly empty, and never null. A
     * length of 0 or less reads no chars.
     */
    public static String readString(DataInputStream stream) {
        String text = "";
        try {
            int length = stream.readInt();
            for (int k = 0; k < length; k++)
                text = (new StringBuffer()).append(text).append(stream.readChar()).toString();

        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("error at readString ").append(e).toString());
        }
        return text;
    }

    /**
     * Reads the picture index at the start of /Pic once into the per-picture tables of
     * game.picCache. resetFrameFlags, markFrameNeeded and both picture loaders depend on these
     * tables. It returns true in every case: after a missing resource the tables stay null, and
     * after a read error they are left partly filled.
     */
    public final boolean loadPicHeader() {
        if (game.picCache.picIds != null) {
            return true;
        }

        try {
            DataInputStream stream = null;
            InputStream resourceAsStream;
            if ((resourceAsStream = getClass().getResourceAsStream("/Pic")) != null) {
                stream = new DataInputStream(resourceAsStream);
            }
            if (stream != null) {
                stream.readInt();
                int picCount = stream.readInt();

                game.picCache.picIds = new short[picCount];
                game.picCache.fileOrder = new short[picCount];
                game.picCache.offsets = new int[picCount];
                game.picCache.sizes = new int[picCount];
                game.picCache.count = new short[picCount];
                game.picCache.lastIndex = new short[picCount];
                game.picCache.offsetX = new short[picCount];
                game.picCache.offsetY = new short[picCount];
                game.picCache.clipWidth = new short[picCount];
                game.picCache.clipHeight = new short[picCount];
                game.picCache.clipCount = new short[picCount];
                game.picCache.images = new Image[picCount][];
                game.picCache.needed = new boolean[picCount][];
                game.picCache.frameCounts = new byte[picCount];
                game.picCache.colorCounts = new byte[picCount];

                // Each index record is a picId short, offset and size ints, seven shorts and two
                // bytes: 26 bytes in all.
                for (short index = 0; index < picCount; index++) {
                    short picId = stream.readShort();
                    // Records are stored at their picId, so every id must be below the picture
                    // count. fileOrder keeps the file order for loadPicFrames.
                    game.picCache.picIds[picId] = picId;
                    game.picCache.fileOrder[index] = picId;
                    // offsets holds a byte offset into "/Pic" and sizes the size of the record
                    // there.
                    game.picCache.offsets[picId] = stream.readInt();
                    game.picCache.sizes[picId] = stream.readInt();
                    game.picCache.count[picId] = stream.readShort();
                    game.picCache.lastIndex[picId] = stream.readShort();
                    game.picCache.offsetX[picId] = stream.readShort();
                    game.picCache.offsetY[picId] = stream.readShort();
                    game.picCache.clipWidth[picId] = stream.readShort();
                    game.picCache.clipHeight[picId] = stream.readShort();
                    game.picCache.clipCount[picId] = stream.readShort();
                    game.picCache.frameCounts[picId] = stream.readByte();
                    game.picCache.colorCounts[picId] = stream.readByte();
                    // Slot 0 holds the stored image and slots 1 to frameCounts hold recolored
                    // variants, so both arrays get frameCounts + 1 entries. A picture with 0
                    // variants has one slot.
                    game.picCache.images[picId] = new Image[game.picCache.frameCounts[picId] + 1];
                    game.picCache.needed[picId] = new boolean[game.picCache.frameCounts[picId] + 1];
                    clearBooleans(game.picCache.needed[picId], false);
                }

                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    private static void clearBooleans(boolean[] flags, boolean value) {
        for (int k = 0; k < flags.length; k++)
            flags[k] = false;
    }

    /**
     * Loads one slot of one picture on demand, reading /Pic from the start instead of making the
     * forward pass of loadPicFrames. A slot already held returns true at once, and a frame above
     * frameCounts returns false. Slot 0 comes straight from the stored image bytes. A higher slot
     * recolors those bytes with its row of the color table through PngPalette. A missing /Pic
     * returns true with nothing loaded. A read error or running out of memory returns false.
     */
    public final boolean loadPicFrame(int picId, int frame) {
        if (game.picCache.images[picId][frame] != null)
            return true;

        if (frame > game.picCache.frameCounts[picId])
            return false;

        boolean ok = true;
        DataInputStream stream = null;

        byte mode = game.picCache.colorCounts[picId];
        // colors holds one row of the color table. Its length, mode, comes from colorCounts.
        int[] colors = new int[mode];
        // The record starts with a color table of mode ints for each variant, and the image bytes
        // follow it. For example, a record of 1000 with 2 variants and mode 3 leaves 1000 - 24
        // = 976 image bytes.
        int size = game.picCache.sizes[picId] - (4 * game.picCache.frameCounts[picId] * mode);
        try {
            InputStream resourceAsStream;
            if ((resourceAsStream = getClass().getResourceAsStream("/Pic")) != null) {
                stream = new DataInputStream(resourceAsStream);
            }
            if (stream == null) {
                return ok;
            }

            // The stream starts at the beginning of /Pic, so this skip goes straight to the
            // record's offset.
            stream.skip(game.picCache.offsets[picId]);

            // Only the color table row for this variant is kept, as in loadPicFrames.
            for (int k = 0; k < game.picCache.frameCounts[picId]; k++) {
                for (int m = 0; m < mode; m++) {
                    int color = stream.readInt();
                    // Variant row k belongs to slot k + 1, so slot 2 keeps row 1. Slot 0 keeps no
                    // row, because it needs no recoloring.
                    if (k == frame - 1) {
                        colors[m] = color;
                    }
                }
            }


            byte[] bytes;
            // A failed allocation is retried once after a garbage collection is requested. A
            // second failure reaches the outer OutOfMemoryError handler, which returns false.
            try {
                bytes = new byte[size];
            } catch (OutOfMemoryError e) {
                System.gc();
                bytes = new byte[size];
            }

            stream.readFully(bytes);

            try {
                // The slot loaded here is marked needed, so a later loadPicFrames pass keeps the
                // image instead of freeing it.
                game.picCache.needed[picId][frame] = true;

                if (frame == 0) {
                    // Frame 0 is the stored image as is: the size image bytes after the color
                    // table.
                    game.picCache.images[picId][0] = Image.createImage(bytes, 0, size);
                } else {
                    // PngPalette.readPalette and recolorPng turn the stored bytes and this row of
                    // colors into the variant image.
                    int[] indexes = PngPalette.readPalette(bytes);
                    game.picCache.images[picId][frame] = PngPalette.recolorPng(bytes, indexes, colors);
                }
            } catch (OutOfMemoryError e) {
                System.gc();
                game.picCache.needed[picId][frame] = true;

                if (frame == 0) {
                    game.picCache.images[picId][0] = Image.createImage(bytes, 0, size);
                } else {
                    int[] indexes = PngPalette.readPalette(bytes);
                    game.picCache.images[picId][frame] = PngPalette.recolorPng(bytes, indexes, colors);
                }
            }
        } catch (Exception e) {
            ok = false;
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
            return ok;

        } catch (OutOfMemoryError e) {
            ok = false;
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
            return ok;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }

        return ok;
    }

    /**
     * Brings picCache.images in line with the needed flags. It first frees every slot not marked
     * needed, then reads each needed slot that is still missing from /Pic in one forward pass.
     * Pictures are visited in fileOrder, the order in which the index listed them. A record that
     * lies behind the current position reopens the resource. A failure to decode one image is
     * printed and the pass goes on. A stream error or running out of memory ends the pass with
     * false.
     */
    public final boolean loadPicFrames() {
        boolean ok = true;
        DataInputStream stream = null;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/Pic");
            stream = new DataInputStream(resourceAsStream);
            // position tracks the stream's byte offset in /Pic, so that each skip can be made
            // relative to it.
            int position = 0;
            int count = game.picCache.picIds.length;

            // The free pass runs first, so memory held by unneeded images can be reclaimed before
            // new images are decoded.
            for (int index = 0; index < count; index++) {
                if (game.picCache.picIds[index] >= 0) {
                    for (int frame = 0; frame < (game.picCache.frameCounts[index] + 1); frame++)
                        if (!game.picCache.needed[index][frame])
                            game.picCache.images[index][frame] = null;
                }
            }

            for (int index = 0; index < count; index++) {
                short picId;
                if ((picId = game.picCache.fileOrder[index]) >= 0) {
                    for (int frame = 0; frame < (game.picCache.frameCounts[picId] + 1); frame++)
                        if (game.picCache.needed[picId][frame] && game.picCache.images[picId][frame] == null) {
                            byte mode;
                            int[] colors = new int[mode = game.picCache.colorCounts[picId]];
                            int size = game.picCache.sizes[picId] - (4 * game.picCache.frameCounts[picId] * mode);

                            // The stream only moves forward, so reopen it when the picture lies behind
                            if (game.picCache.offsets[picId] < position) {
                                // Reopening resets position to 0, so the skip below moves over the
                                // record's full offset.
                                position = 0;
                                InputStream reopenedStream = getClass().getResourceAsStream("/Pic");
                                stream.close();
                                stream = new DataInputStream(reopenedStream);
                            }

                            // For example, with position 1500 after a record at 1200 of size 300,
                            // a record at 2000 skips 500 bytes.
                            stream.skip(game.picCache.offsets[picId] - position);

                            for (int k = 0; k < game.picCache.frameCounts[picId]; k++) {
                                for (int m = 0; m < mode; m++) {
                                    int color = stream.readInt();
                                    if (k == frame - 1) {
                                        colors[m] = color;
                                    }
                                }
                            }


                            byte[] bytes;
                            try {
                                bytes = new byte[size];
                            } catch (OutOfMemoryError e) {
                                System.gc();
                                bytes = new byte[size];
                            }

                            stream.readFully(bytes);

                            try {
                                if (frame == 0) {
                                    game.picCache.images[picId][0] = Image.createImage(bytes, 0, size);
                                } else {
                                    int[] indexes = PngPalette.readPalette(bytes);
                                    game.picCache.images[picId][frame] = PngPalette.recolorPng(bytes, indexes, colors);
                                }
                            } catch (OutOfMemoryError e) {
                                System.gc();

                                if (frame == 0) {
                                    game.picCache.images[picId][0] = Image.createImage(bytes, 0, size);
                                } else {
                                    int[] indexes = PngPalette.readPalette(bytes);
                                    game.picCache.images[picId][frame] = PngPalette.recolorPng(bytes, indexes, colors);
                                }
                            } catch (Exception e) {
                                System.out.println(e.toString());
                            }

                            // After the record's color table and image bytes, the stream sits at
                            // offset + size. This position is recorded even when decoding failed,
                            // because the bytes were read either way.
                            position = game.picCache.offsets[picId] + game.picCache.sizes[picId];
                        }
                }
            }
        } catch (Exception e) {
            ok = false;
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
            return ok;

        } catch (OutOfMemoryError e) {
            ok = false;
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
            return ok;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }

        return ok;
    }

    /**
     * Reads the header of every recolor animation in /changeColorAni, its id and its base
     * animation, into colorAniData, which is allocated for the count. Each record is an aniId
     * short, a baseAnim short, an entry count short, that many key shorts and that many value
     * bytes. This pass skips the keys and values, which prepareColorAni reads. colorAniUsed is
     * allocated at the same count if it does not exist yet. This method must run before
     * requireColorAni, which looks up baseAnims.
     */
    public final boolean loadColorAni() {
        int step = 0;
        boolean ok = true;
        DataInputStream stream = null;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/changeColorAni");
            short count = (stream = new DataInputStream(resourceAsStream)).readShort();
            game.colorAniData.allocate(count);
            if (game.colorAniUsed == null)
                game.colorAniUsed = new boolean[count];
            step = 1;

            for (int index = 0; index < count; index++) {
                game.colorAniData.aniIds[index] = stream.readShort();
                game.colorAniData.baseAnims[index] = stream.readShort();
                step = index + 1;

                short entryCount = stream.readShort();
                // For example, an entry count of 3 skips 6 key bytes and then 3 value bytes.
                stream.skip((entryCount << 1));
                stream.skip(entryCount);

                step = index + 3;
            }
        } catch (Exception e) {
            ok = false;
            System.out.println((new StringBuffer()).append("error at ReadJChangeColorAni debug ").append(step).append(e.toString()).toString());
            return ok;
        } catch (OutOfMemoryError e) {
            ok = false;
            System.out.println((new StringBuffer()).append("error at ReadJChangeColorAni").append(e.toString()).toString());
            return ok;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }

        return ok;
    }

    /**
     * For each recolor animation marked in colorAniUsed, builds a color map that gives, for every
     * frame of its base animation and every tile in that frame, the picture slot to draw. The slot
     * is chosen by matching the tile's clip picture against the record's keys. Unused entries get
     * null, and their records are skipped. It reads game.animations, game.clips and game.tiles, so
     * the base animation frames must already have been decoded by loadAnimationFrames.
     * markNeededPics reads the maps afterwards.
     */
    public final boolean prepareColorAni() {
        int step = 0;
        boolean ok = true;
        DataInputStream stream = null;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/changeColorAni");
            short count = (stream = new DataInputStream(resourceAsStream)).readShort();

            if (game.colorAniData.aniIds == null)
                game.colorAniData.allocate(count);
            if (game.colorAniUsed == null) {
                game.colorAniUsed = new boolean[count];
            }
            step = 1;

            for (int index = 0; index < count; index++)
                if (game.colorAniUsed[index]) {
                    // The 4 skipped bytes are the aniId and baseAnim shorts, which loadColorAni
                    // has already read.
                    stream.skip(4L);
                    short entryCount;
                    int[] keys = new int[entryCount = stream.readShort()];
                    int[] values = new int[entryCount];

                    for (int k = 0; k < entryCount; k++)
                        keys[k] = stream.readShort();
                    for (int k = 0; k < entryCount; k++)
                        values[k] = stream.readByte();
                    step = index + 2;

                    int frameCount = game.animations.frames[game.colorAniData.baseAnims[index]].length;
                    step = index + 3;
                    game.colorAniData.colorMaps[index] = new byte[frameCount][];

                    for (int k = 0; k < frameCount; k++) {
                        short spriteId = game.animations.frames[game.colorAniData.baseAnims[index]][k];
                        step = 11;
                        int tileCount = game.tiles[spriteId].clipIds.length;
                        step = 12;
                        game.colorAniData.colorMaps[index][k] = new byte[tileCount];

                        for (int m = 0; m < tileCount; m++) {
                            short tileId = game.tiles[spriteId].clipIds[m];
                            short colorKey = game.clips[tileId].picId;
                            // For example, keys {12} and values {2} give slot 2 to each tile whose
                            // clip uses picture 12. A tile with no matching key keeps slot 0, the
                            // stored image, and so does every tile when the entry count is 0.
                            if (entryCount != 0) {
                                for (int n = 0; n < entryCount; n++)
                                    if (keys[n] == colorKey) {
                                        game.colorAniData.colorMaps[index][k][m] = (byte) values[n];
                                        break;
                                    }
                            } else {
                                game.colorAniData.colorMaps[index][k][m] = 0;
                            }
                        }
                    }
                } else {
                    game.colorAniData.colorMaps[index] = null;
                    stream.skip(4L);
                    short entryCount = stream.readShort();
                    stream.skip((entryCount << 1));
                    stream.skip(entryCount);
                }
        } catch (Exception e) {
            ok = false;
            System.out.println((new StringBuffer()).append("error at ReadJChangeColorAni debug ").append(step).append(e.toString()).toString());
            return ok;
        } catch (OutOfMemoryError e) {
            ok = false;
            System.out.println((new StringBuffer()).append("error at ReadJChangeColorAni").append(e.toString()).toString());
            return ok;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }

        return ok;
    }

    /**
     * Reads the animation table from /ani into game.animations, one record per animation id:
     * width, loop value, height, x offset, a byte frame count followed by that many frame ids, y
     * offset and delay. Frame ids index the frame data that loadAnimationFrames reads and the
     * frameUsed marks. It reloads on every call and replaces any earlier table.
     */
    public final boolean loadAnimations() {
        boolean ok = true;
        DataInputStream stream = null;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/ani");
            short count = (stream = new DataInputStream(resourceAsStream)).readShort();
            AnimationTable table = game.animations;
            table.widths = new short[count];
            table.heights = new short[count];
            table.offsetsX = new short[count];
            table.loops = new byte[count];
            table.frames = new short[count][];
            table.offsetsY = new short[count];
            table.delays = new short[count];

            for (int index = 0; index < count; index++) {
                game.animations.widths[index] = stream.readShort();
                // The loop value is a short in the file but is kept as a byte.
                game.animations.loops[index] = (byte) stream.readShort();
                game.animations.heights[index] = stream.readShort();
                game.animations.offsetsX[index] = stream.readShort();
                byte frameCount = stream.readByte();
                game.animations.frames[index] = new short[frameCount];
                for (int k = 0; k < frameCount; k++)
                    game.animations.frames[index][k] = stream.readShort();

                game.animations.offsetsY[index] = stream.readShort();
                game.animations.delays[index] = stream.readShort();
            }
        } catch (Exception e) {
            ok = false;
            System.out.println((new StringBuffer()).append("error at readAnimation").append(e.toString()).toString());
            return ok;
        } catch (OutOfMemoryError e) {
            ok = false;
            System.out.println((new StringBuffer()).append("error at readAnimation").append(e.toString()).toString());
            return ok;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }

        return ok;
    }

    /**
     * Decodes frame data only for sprites marked in frameUsed. Unmarked entries are freed, and
     * entries already held are kept without decoding again.
     */
    public final boolean loadAnimationFrames() {
        boolean ok = true;
        DataInputStream stream = null;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/af");
            short count = (stream = new DataInputStream(resourceAsStream)).readShort();

            // The tile, used and duration arrays are sized from /af on first use and kept across
            // calls, so frameUsed marks made before this call survive it.
            if (game.tiles == null)
                game.tiles = new TileData[count];
            if (game.frameUsed == null)
                game.frameUsed = new boolean[count];
            if (game.frameDurations == null) {
                game.frameDurations = new byte[count];
            }
            // The free pass runs before decoding, so unmarked frames release their tile data
            // first.
            for (int index = 0; index < count; index++)
                if (!game.frameUsed[index]) {
                    game.tiles[index] = null;
                }
            for (int index = 0; index < count; index++)
                if (game.frameUsed[index] && game.tiles[index] == null) {
                    // Each record is duration, moveX, moveY and tile count bytes, then for each
                    // tile a clip id, an x short, a y short and a transform byte. A record with n
                    // tiles is 4 + 7n bytes.
                    game.tiles[index] = new TileData();
                    game.frameDurations[index] = stream.readByte();
                    game.tiles[index].moveX = stream.readByte();
                    game.tiles[index].moveY = stream.readByte();
                    byte tileCount = stream.readByte();
                    game.tiles[index].clipIds = new short[tileCount];
                    game.tiles[index].clipXs = new short[tileCount];
                    game.tiles[index].clipYs = new short[tileCount];
                    game.tiles[index].transforms = new byte[tileCount];

                    for (int k = 0; k < tileCount; k++) {
                        game.tiles[index].clipIds[k] = stream.readShort();
                        game.tiles[index].clipXs[k] = stream.readShort();
                        game.tiles[index].clipYs[k] = stream.readShort();
                        game.tiles[index].transforms[k] = stream.readByte();
                    }
                } else {
                    // Records that are skipped still update frameDurations, so every frame's
                    // duration is current whether or not its tiles are held.
                    game.frameDurations[index] = stream.readByte();
                    stream.skip(2L);
                    // This skips moveX and moveY (2 bytes), then 7 bytes per tile: three shorts and
                    // a byte.
                    stream.skip((stream.readByte() * 7));
                }
        } catch (Exception e) {
            ok = false;
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
            return ok;
        } catch (OutOfMemoryError e) {
            ok = false;
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
            return ok;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }

        return ok;
    }

    /**
     * Requests the asset a sprite definition points to. picKind 0 means a sprite picture, 1 an
     * animation and 2 a recolor animation, and any other value requests nothing.
     */
    private void markSpriteResource(int defId) {
        if (defId < 0)
            return;
        // defId indexes spriteDefs directly, so it must be below the definition count.
        if (game.spriteDefs[defId].picKind == 0)
            requireSpritePic(game.spriteDefs[defId].picId);
        else if (game.spriteDefs[defId].picKind == 1)
            requireAnimation(game.spriteDefs[defId].picId);
        else if (game.spriteDefs[defId].picKind == 2)
            requireColorAni(game.spriteDefs[defId].picId);
    }

    /**
     * Turns the pending animation and recolor lists into needed frame flags for every clip picture
     * their animations use.
     */
    public final void markNeededPics() {
        int step = 0;
        try {
            int length;
            // flags is sized from game.animations.widths, so loadAnimations must have run.
            int[] flags = new int[length = game.animations.widths.length];

            for (int k = 0; k < flags.length; k++)
                flags[k] = 0;

            // 1 = plain animation, 2 = recolored only, 3 = both
            int size = pendingAniIds.size();
            for (int k = 0; k < size; k++) {
                int id = ((Integer) pendingAniIds.elementAt(k)).intValue();
                // Pending ids beyond the animation table are skipped.
                if (id >= length)
                    continue;
                flags[id] = 1;
            }

            int colorAniCount = pendingColorAniIds.size();
            for (int k = 0; k < colorAniCount; k++) {
                int aniId = ((Integer) pendingColorAniIds.elementAt(k)).intValue();
                // A recolor animation adds its base animation. If that base is also pending as a
                // plain animation, the flag becomes 3. For example, base 5 requested plainly and
                // also through recolor animation 3 gives flags[5] = 3.
                if (game.colorAniData.baseAnims[aniId] >= length)
                    continue;
                if (flags[game.colorAniData.baseAnims[aniId]] == 0)
                    flags[game.colorAniData.baseAnims[aniId]] = 2;
                else
                    flags[game.colorAniData.baseAnims[aniId]] = 3;
            }
            step = 1;

            length = game.animations.widths.length;
            for (int k = 0; k < length; k++)
                if (flags[k] > 0) {
                    step = 2;
                    short[] frames;
                    if ((frames = game.animations.frames[k]) != null)
                        for (int k2 = 0; k2 < frames.length; k2++) {
                            if (frames[k2] < 0)
                                continue;
                            step = 3;
                            // game.tiles[frame] is read here, so the frame must already be decoded
                            // by loadAnimationFrames. requireAnimation marked it in frameUsed so
                            // that it would be.
                            short[] tileIds;
                            if ((tileIds = game.tiles[frames[k2]].clipIds) != null)
                                for (int k3 = 0; k3 < tileIds.length; k3++) {
                                    if (tileIds[k3] < 0)
                                        continue;
                                    step = 4;
                                    short picId = game.clips[tileIds[k3]].picId;
                                    // Plain use marks slot 0 of the clip's picture.
                                    if (flags[k] != 2) {
                                        requireSpritePic(picId);
                                    }
                                    if (flags[k] != 1) {
                                        // Recolored use marks the slot named by the color map of
                                        // every pending recolor animation based on this one, so
                                        // prepareColorAni must have built those maps. For example,
                                        // if tile 1 of frame 0 uses picture 40 and
                                        // colorMaps[3][0][1] is 2, needed[40][2] is set.
                                        for (int k4 = 0; k4 < colorAniCount; k4++) {
                                            int colorAniId = (Integer) pendingColorAniIds.elementAt(k4);
                                            if (game.colorAniData.baseAnims[colorAniId] == k) {
                                                markFrameNeeded(picId, game.colorAniData.colorMaps[colorAniId][k2][k3]);
                                            }
                                        }
                                    }
                                }
                        }
                }
            return;
        } catch (Exception e) {
            // An error stops the marking, keeps the flags already set and prints the step: 1 after
            // the pending lists are folded in, then 2 to 4 at deeper levels of the frame walk.
            System.out.println((new StringBuffer()).append("error at ReadJAnimationNeedPic ").append(e).append("debug ").append(step).toString());
            return;
        }
    }

    /**
     * Reads the clip table from /clips into game.clips and replaces any earlier table. Each record
     * is a source rectangle of four unsigned bytes, so x, y, width and height each range from 0 to
     * 255, followed by the picture id the rectangle belongs to.
     */
    public final boolean loadClips() {
        boolean ok = true;
        DataInputStream stream = null;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/clips");
            short count = (stream = new DataInputStream(resourceAsStream)).readShort();
            game.clips = new ClipInfo[count];

            for (int index = 0; index < count; index++) {
                game.clips[index] = new ClipInfo();
                game.clips[index].srcX = (short) stream.readUnsignedByte();
                game.clips[index].srcY = (short) stream.readUnsignedByte();
                game.clips[index].srcW = (short) stream.readUnsignedByte();
                game.clips[index].srcH = (short) stream.readUnsignedByte();
                game.clips[index].picId = stream.readShort();
            }
        } catch (Exception e) {
            ok = false;
            System.out.println((new StringBuffer()).append("error at readClips").append(e.toString()).toString());
            return ok;
        } catch (OutOfMemoryError e) {
            ok = false;
            System.out.println((new StringBuffer()).append("error at readClips").append(e.toString()).toString());
            return ok;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }
        return ok;
    }

    /**
     * Reads the sprite definitions from /Sprite once: typeId, kind, recordId, picKind and picId, 8
     * bytes each, with loopCount and frameIndex set to 0. kind decides how recordId is used
     * elsewhere: kind 1 points into spriteScenes, kind 3 matches the hero record and kind 4 points
     * into spriteOthers. It must run before the scene, layout and role loaders, which scan these
     * definitions.
     */
    public final boolean loadSprites() {
        if (game.spriteDefs != null)
            return true;
        boolean ok = true;
        DataInputStream stream = null;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/Sprite");
            short count = (stream = new DataInputStream(resourceAsStream)).readShort();
            game.spriteDefs = new StateSnapshot[count];
            for (int index = 0; index < count; index++) {
                game.spriteDefs[index] = new StateSnapshot();
                game.spriteDefs[index].typeId = stream.readShort();
                game.spriteDefs[index].kind = stream.readByte();
                game.spriteDefs[index].recordId = stream.readShort();
                game.spriteDefs[index].picKind = stream.readByte();
                game.spriteDefs[index].picId = stream.readShort();
                game.spriteDefs[index].loopCount = 0;
                game.spriteDefs[index].frameIndex = 0;
            }
        } catch (Exception e) {
            ok = false;
            System.out.println((new StringBuffer()).append("error at readSprite").append(e.toString()).toString());
            return ok;
        } catch (OutOfMemoryError e) {
            ok = false;
            System.out.println((new StringBuffer()).append("error at readSprite").append(e.toString()).toString());
            return ok;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }
        return ok;
    }

    /**
     * Reads scene records once. Each one copies the fields of the first definition with kind
     * 1 and a matching recordId.
     */
    public final boolean loadSpriteScenes() {
        if (game.spriteScenes != null)
            return true;
        boolean ok = true;
        DataInputStream stream = null;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/SpriteScene");
            short count = (stream = new DataInputStream(resourceAsStream)).readShort();

            game.spriteScenes = new LevelHeader[count];

            for (int index = 0; index < count; index++) {
                game.spriteScenes[index] = new LevelHeader();
                game.spriteScenes[index].sceneId = stream.readShort();

                // This scan over spriteDefs means loadSprites must run first. A scene with no
                // matching definition keeps the fields of a new LevelHeader.
                for (int k = 0; k < game.spriteDefs.length; k++) {
                    if (game.spriteDefs[k].kind == 1
                            && game.spriteDefs[k].recordId == game.spriteScenes[index].sceneId) {
                        LevelHeader scene;
                        StateSnapshot def = game.spriteDefs[k];
                        (scene = game.spriteScenes[index]).typeId = def.typeId;
                        scene.picKind = def.picKind;
                        scene.picId = def.picId;
                        scene.kind = def.kind;
                        scene.recordId = def.recordId;
                        scene.frameIndex = def.frameIndex;
                        scene.loopCount = def.loopCount;
                        break;
                    }
                }

                // offsetX and offsetY are signed bytes that loadMap subtracts from the cell
                // corner.
                game.spriteScenes[index].offsetX = stream.readByte();
                game.spriteScenes[index].offsetY = stream.readByte();

                byte rows = stream.readByte();
                byte cols = stream.readByte();

                game.spriteScenes[index].footprintRows = rows;
                game.spriteScenes[index].footprintCols = cols;
                // The footprint is a rows by cols block of collision values, which loadMap stamps
                // into the grid.
                game.spriteScenes[index].footprint = new byte[rows][cols];

                for (int r = 0; r < rows; r++)
                    for (int c = 0; c < cols; c++)
                        game.spriteScenes[index].footprint[r][c] = stream.readByte();

                stream.readByte();
            }
        } catch (Exception e) {
            ok = false;
            System.out.println((new StringBuffer()).append("error at ReadSpriteScene").append(e.toString()).toString());
            return ok;
        } catch (OutOfMemoryError e) {
            ok = false;
            System.out.println((new StringBuffer()).append("error at ReadSpriteScene").append(e.toString()).toString());
            return ok;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }

        return ok;
    }

    /**
     * Reads the enemy templates from /SpriteEnemy once into game.spriteEnemies, each one a
     * UnitAgent bound to game. A record is four shorts, then fifteen animation ids for each of
     * four indexes, then a count and that many cost triples. loadMap builds its units from these
     * templates by unitType, and loadEvents marks their animations for code 9 commands.
     */
    public final boolean loadSpriteEnemies() {
        if (game.spriteEnemies != null)
            return true;
        boolean ok = true;
        DataInputStream stream = null;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/SpriteEnemy");
            short count = (stream = new DataInputStream(resourceAsStream)).readShort();
            game.spriteEnemies = new UnitAgent[count];

            for (int index = 0; index < count; index++) {
                game.spriteEnemies[index] = new UnitAgent(game);
                game.spriteEnemies[index].unitType = stream.readShort();
                game.spriteEnemies[index].expReward = stream.readShort();
                game.spriteEnemies[index].dropCount = stream.readShort();
                game.spriteEnemies[index].behaviourId = stream.readShort();

                // All fifteen ids for index 0 come first, then those for index 1, and so on.
                // Reordering these reads would shift every later value of the record.
                for (int k = 0; k < 4; k++) {
                    game.spriteEnemies[index].idleAnims[k] = stream.readShort();
                    game.spriteEnemies[index].walkAnims[k] = stream.readShort();
                    game.spriteEnemies[index].attackAnims[k] = stream.readShort();
                    game.spriteEnemies[index].hitAnims[k] = stream.readShort();
                    game.spriteEnemies[index].deathAnims[k] = stream.readShort();
                    game.spriteEnemies[index].skillAnims[k] = stream.readShort();
                    game.spriteEnemies[index].castAnims[k] = stream.readShort();
                    game.spriteEnemies[index].itemAnims[k] = stream.readShort();
                    game.spriteEnemies[index].sightAnims[k] = stream.readShort();
                    game.spriteEnemies[index].guardAnims[k] = stream.readShort();
                    game.spriteEnemies[index].summonAnims[k] = stream.readShort();
                    game.spriteEnemies[index].jumpAnims[k] = stream.readShort();
                    game.spriteEnemies[index].fallAnims[k] = stream.readShort();
                    game.spriteEnemies[index].riseAnims[k] = stream.readShort();
                    game.spriteEnemies[index].specialAnims[k] = stream.readShort();
                }

                game.spriteEnemies[index].costCount = stream.readShort();
                game.spriteEnemies[index].costsA = new short[game.spriteEnemies[index].costCount];
                game.spriteEnemies[index].costsB = new short[game.spriteEnemies[index].costCount];
                game.spriteEnemies[index].costsC = new short[game.spriteEnemies[index].costCount];

                for (int k = 0; k < game.spriteEnemies[index].costCount; k++) {
                    game.spriteEnemies[index].costsA[k] = stream.readShort();
                    // Each cost triple is a short followed by two ints, 10 bytes in all. The two
                    // ints are narrowed to shorts when stored.
                    game.spriteEnemies[index].costsB[k] = (short) stream.readInt();
                    game.spriteEnemies[index].costsC[k] = (short) stream.readInt();
                }
            }
        } catch (Exception e) {
            ok = false;
            System.out.println((new StringBuffer()).append("error at ReadSpriteEnemy").append(e.toString()).toString());
            return ok;
        } catch (OutOfMemoryError e) {
            ok = false;
            System.out.println((new StringBuffer()).append("error at ReadSpriteEnemy").append(e.toString()).toString());
            return ok;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }
        return ok;
    }

    /**
     * Reads the hero from /SpriteRole once, while game.hero is null. Each record builds a new
     * PlayerController into game.hero, so when there are several records the last one is kept. The
     * hero's def fields come from the kind 3 definition whose recordId equals spawnDelay, so
     * loadSprites must have run.
     */
    public final boolean loadSpriteRoles() {
        if (game.hero != null)
            return true;
        boolean ok = true;
        DataInputStream stream = null;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/SpriteRole");
            short count = (stream = new DataInputStream(resourceAsStream)).readShort();
            for (int index = 0; index < count; index++) {
                game.hero = new PlayerController(game);
                game.hero.spawnDelay = stream.readByte();

                for (int k = 0; k < game.spriteDefs.length; k++) {
                    if (game.spriteDefs[k].kind == 3
                            && game.spriteDefs[k].recordId == game.hero.spawnDelay) {
                        PlayerController role;
                        StateSnapshot def = game.spriteDefs[k];
                        (role = game.hero).defTypeId = def.typeId;
                        role.defPicKind = def.picKind;
                        role.defPicId = def.picId;
                        role.defKind = def.kind;
                        role.defRecordId = def.recordId;
                        role.defFrameIndex = def.frameIndex;
                        role.defLoopCount = def.loopCount;
                        break;
                    }
                }

                stream.readShort();
                game.hero.state2 = stream.readByte();
                byte startRow = stream.readByte();
                byte startCol = stream.readByte();
                game.hero.hitTimer = stream.readShort();

                // Five sets of four animation ids follow, in the order idle, walk, attack, skill
                // and hit.
                for (int r = 0; r < 4; r++)
                    game.hero.idleAnims[r] = stream.readShort();
                for (int r = 0; r < 4; r++)
                    game.hero.walkAnims[r] = stream.readShort();
                for (int r = 0; r < 4; r++)
                    game.hero.attackAnims[r] = stream.readShort();
                for (int r = 0; r < 4; r++)
                    game.hero.skillAnims[r] = stream.readShort();
                for (int r = 0; r < 4; r++)
                    game.hero.hitAnims[r] = stream.readShort();

                game.hero.altWalkUp = stream.readShort();
                game.hero.altWalkDown = stream.readShort();
                game.hero.altWalkLeft = stream.readShort();
                game.hero.altWalkRight = stream.readShort();
                game.hero.altStandUp = stream.readShort();
                game.hero.altStandDown = stream.readShort();
                game.hero.altStandLeft = stream.readShort();
                game.hero.altStandRight = stream.readShort();

                // keyFrames holds five rows of two picture ids.
                for (int r = 0; r < 5; r++) {
                    game.hero.keyFrames[r][0] = stream.readShort();
                    game.hero.keyFrames[r][1] = stream.readShort();
                }

                byte hitBoxCount = stream.readByte();
                // Each hit box has nine shorts: columns 0 to 4 are read before its collision bytes
                // and columns 5 to 8 after them. markRoleAssets marks column 5 as a mix animation.
                game.hero.hitBoxes = new short[hitBoxCount][9];
                game.hero.collisionMap = new byte[hitBoxCount][];

                for (int r = 0; r < hitBoxCount; r++) {
                    game.hero.hitBoxes[r][0] = stream.readShort();
                    game.hero.hitBoxes[r][1] = stream.readShort();
                    game.hero.hitBoxes[r][2] = (short) stream.readByte();
                    game.hero.hitBoxes[r][3] = stream.readShort();
                    game.hero.hitBoxes[r][4] = stream.readShort();

                    byte mapCount = stream.readByte();
                    game.hero.collisionMap[r] = new byte[mapCount];
                    for (int m = 0; m < mapCount; m++)
                        game.hero.collisionMap[r][m] = stream.readByte();

                    game.hero.hitBoxes[r][5] = stream.readShort();
                    game.hero.hitBoxes[r][6] = (short) stream.readByte();
                    game.hero.hitBoxes[r][7] = stream.readShort();
                    game.hero.hitBoxes[r][8] = stream.readShort();
                }

                // init takes the start tile and 30 before startRow and startCol are stored.
                game.hero.init(startRow, startCol, 30);
                game.hero.tileRow = startRow;
                game.hero.tileCol = startCol;
            }
        } catch (Exception e) {
            ok = false;
            System.out.println((new StringBuffer()).append("error at ReadSpriteRole").append(e.toString()).toString());
            return ok;
        } catch (OutOfMemoryError e) {
            ok = false;
            System.out.println((new StringBuffer()).append("error at ReadSpriteRole").append(e.toString()).toString());
            return ok;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }
        return ok;
    }

    /**
     * Reads extra sprite layouts once. Each layout copies the first kind 4 definition with a
     * matching recordId.
     */
    public final boolean loadSpriteOthers() {
        if (game.spriteOthers != null)
            return true;
        boolean ok = true;
        DataInputStream stream = null;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/SpriteOther");
            short count = (stream = new DataInputStream(resourceAsStream)).readShort();
            game.spriteOthers = new MenuLayout[count];

            for (int index = 0; index < count; index++) {
                game.spriteOthers[index] = new MenuLayout();
                game.spriteOthers[index].otherId = stream.readShort();

                for (int k = 0; k < game.spriteDefs.length; k++) {
                    if (game.spriteDefs[k].kind == 4
                            && game.spriteDefs[k].recordId == game.spriteOthers[index].otherId) {
                        MenuLayout layout;
                        StateSnapshot def = game.spriteDefs[k];
                        (layout = game.spriteOthers[index]).typeId = def.typeId;
                        ((StateSnapshot) layout).picKind = def.picKind;
                        layout.picId = def.picId;
                        ((StateSnapshot) layout).kind = def.kind;
                        layout.recordId = def.recordId;
                        layout.frameIndex = def.frameIndex;
                        layout.loopCount = def.loopCount;
                        break;
                    }
                }

                // After the id, the rest of each record is a box of four shorts, idleMode and
                // alertMode bytes and ten animation ids: 30 bytes. An idleMode of 4 makes loadMap
                // write 1 to a visible sprite's cell.
                game.spriteOthers[index].boxOffsetX = stream.readShort();
                game.spriteOthers[index].boxOffsetY = stream.readShort();
                game.spriteOthers[index].boxWidth = stream.readShort();
                game.spriteOthers[index].boxHeight = stream.readShort();
                game.spriteOthers[index].idleMode = stream.readByte();
                game.spriteOthers[index].alertMode = stream.readByte();
                game.spriteOthers[index].specialLeftAnim = stream.readShort();
                game.spriteOthers[index].standDownAnim = stream.readShort();
                game.spriteOthers[index].standLeftAnim = stream.readShort();
                game.spriteOthers[index].standRightAnim = stream.readShort();
                game.spriteOthers[index].walkUpAnim = stream.readShort();
                game.spriteOthers[index].walkLeftAnim = stream.readShort();
                game.spriteOthers[index].walkDownAnim = stream.readShort();
                game.spriteOthers[index].walkRightAnim = stream.readShort();
                game.spriteOthers[index].standUpAnim = stream.readShort();
                game.spriteOthers[index].specialRightAnim = stream.readShort();
            }
        } catch (Exception e) {
            ok = false;
            System.out.println((new StringBuffer()).append("error at ReadSpriteOther").append(e.toString()).toString());
            return ok;
        } catch (OutOfMemoryError e) {
            ok = false;
            System.out.println((new StringBuffer()).append("error at ReadSpriteOther").append(e.toString()).toString());
            return ok;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }
        return ok;
    }

    /**
     * Decodes from /mixAni the mix animations marked in mixAniUsed that are not yet held, frees
     * the unmarked ones, and skips the bytes of every other record to stay aligned. A mix
     * animation is a list of steps. Each step names a plain or recolored animation and carries
     * offsets, optional movement, and a body box and optional attack box for each frame. The
     * number of frame boxes equals the frame count of the step's animation, so loadAnimations must
     * have run. At the end, markMixAnis requests the animations of every used entry.
     */
    public final boolean loadMixAnimations() {
        boolean ok = true;
        DataInputStream stream = null;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/mixAni");
            short count = (stream = new DataInputStream(resourceAsStream)).readShort();

            if (game.mixAnis == null)
                game.mixAnis = new Column[count];
            if (game.mixAniUsed == null) {
                game.mixAniUsed = new boolean[count];
            }
            for (int index = 0; index < count; index++)
                if (!game.mixAniUsed[index]) {
                    game.mixAnis[index] = null;
                }
            for (int index = 0; index < count; index++)
                if (game.mixAniUsed[index] && game.mixAnis[index] == null) {
                    game.mixAnis[index] = new Column();
                    // mixId holds the entry's own index here. Each step copies it into
                    // columnId.
                    game.mixAnis[index].mixId = (short) index;

                    byte unitCount;
                    // More than one step sets multiStep.
                    if ((unitCount = stream.readByte()) > 1)
                        game.mixAnis[index].multiStep = true;
                    game.mixAnis[index].units = new AnimStep[unitCount];

                    for (int k = 0; k < unitCount; k++) {
                        game.mixAnis[index].units[k] = new AnimStep(game);
                        AnimStep step;
                        (step = game.mixAnis[index].units[k]).columnId = game.mixAnis[index].mixId;
                        step.index = stream.readShort();

                        // A negative id refers to a recolored animation
                        int spriteKey = step.index;
                        // For example, an id of -1 refers to recolor animation 0 and an id of -4
                        // to recolor animation 3. The result of game.resolveSprite indexes the
                        // animation table for the frame count.
                        if (step.index < 0) {
                            step.type = 1;
                            spriteKey = game.resolveSprite(step.index);
                            step.index = (short) (Math.abs(step.index) - 1);
                        }

                        step.startFrame = stream.readByte();
                        step.offsetX = stream.readShort();
                        step.offsetY = stream.readShort();
                        step.moveType = stream.readByte();

                        // moveType 1 stores one delta pair and a duration. moveType 2 stores a
                        // duration and that many delta pairs. Any other value stores no movement.
                        if (step.moveType == 1) {
                            step.deltaX = new short[1];
                            step.deltaY = new short[1];
                            step.deltaX[0] = stream.readShort();
                            step.deltaY[0] = stream.readShort();
                            step.duration = stream.readByte();
                        } else if (step.moveType == 2) {
                            step.duration = stream.readByte();
                            step.deltaX = new short[step.duration];
                            step.deltaY = new short[step.duration];
                            for (int k2 = 0; k2 < step.deltaX.length; k2++) {
                                step.deltaX[k2] = stream.readShort();
                                step.deltaY[k2] = stream.readShort();
                            }
                        }

                        step.deferred = stream.readBoolean();
                        step.heroRelative = stream.readBoolean();
                        step.drawLayer = stream.readByte();
                        // drawLayer 0 marks the primary step, and mainStep records its position.
                        if (step.drawLayer == 0) {
                            step.primary = true;
                            game.mixAnis[index].mainStep = (byte) k;
                        }

                        int length = game.animations.frames[spriteKey].length;
                        step.items = new ImageData[length];

                        for (int k2 = 0; k2 < length; k2++) {
                            step.items[k2] = new ImageData();
                            // Each frame has a four-short body box and a flag. When the flag is
                            // set, an attack box and its hit values follow.
                            ImageData keyFrame;
                            (keyFrame = step.items[k2]).bodyBox = new short[4];

                            for (int k3 = 0; k3 < keyFrame.bodyBox.length; k3++)
                                keyFrame.bodyBox[k3] = stream.readShort();

                            keyFrame.hasAttack = stream.readBoolean();
                            if (keyFrame.hasAttack) {
                                keyFrame.attackBox = new short[4];

                                for (int k3 = 0; k3 < keyFrame.attackBox.length; k3++) {
                                    keyFrame.attackBox[k3] = stream.readShort();
                                }

                                keyFrame.power = stream.readShort();
                                keyFrame.hitState = stream.readByte();
                                keyFrame.pushX = stream.readShort();
                                keyFrame.pushY = stream.readShort();
                                keyFrame.mode = stream.readByte();
                                keyFrame.lastIndex = (short) stream.readByte();
                            }
                        }
                    }

                    game.mixAnis[index].duration = stream.readByte();
                } else {
                    // The skip branch must consume exactly the bytes the decode branch reads, or
                    // every later record would be read from the wrong place.
                    byte unitCount = stream.readByte();

                    for (int k = 0; k < unitCount; k++) {
                        short spriteKey;
                        int key = spriteKey = stream.readShort();
                        if (spriteKey < 0)
                            key = game.resolveSprite(spriteKey);
                        // This skips startFrame (1 byte) and offsetX and offsetY (2 bytes each).
                        stream.skip(5L);

                        byte kind;
                        if ((kind = stream.readByte()) == 1) {
                            // moveType 1 data is two shorts and a duration byte, 5 bytes. moveType
                            // 2 data is a count byte and 4 bytes per point.
                            stream.skip(5L);
                        } else if (kind == 2) {
                            byte pointCount = stream.readByte();

                            for (int k2 = 0; k2 < pointCount; k2++)
                                stream.skip(4L);
                        }

                        stream.readBoolean();
                        stream.readBoolean();
                        stream.readByte();
                        int length = game.animations.frames[key].length;

                        for (int k2 = 0; k2 < length; k2++) {
                            // Per frame come the 8-byte body box and the flag. When the flag is
                            // set, 17 more bytes follow: an 8-byte attack box, power 2, hitState
                            // 1, pushX and pushY 4, mode 1 and lastIndex 1.
                            stream.skip(8L);
                            boolean hasExtra;
                            if (hasExtra = stream.readBoolean())
                                stream.skip(17L);
                        }
                    }

                    // This skips the duration byte.
                    stream.skip(1L);
                }

            // markMixAnis runs after the record loop, so it sees the final set of decoded entries.
            markMixAnis();
        } catch (Exception e) {
            ok = false;
            System.out.println((new StringBuffer()).append("error at ReadNeedMixAnimation ").append(e.toString()).toString());
            return ok;
        } catch (OutOfMemoryError e) {
            ok = false;
            System.out.println((new StringBuffer()).append("error at ReadNeedMixAnimation ").append(e.toString()).toString());
            return ok;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }

        return ok;
    }

    /**
     * Reads the move orders from /VisMongen once. Records are read until the stream ends, and the
     * end-of-file exception is the normal way out of the loop. A partial last record is dropped,
     * because an order is added only after all its fields are read. A missing resource gives an
     * empty array. loadMap creates a UnitAgent for each order whose mapId is the current map.
     */
    public final void loadMoveOrders() {
        if (game.moveOrders != null)
            return;

        Vector orders = new Vector();
        DataInputStream stream = null;
        try {
            InputStream resourceAsStream;
            if ((resourceAsStream = getClass().getResourceAsStream("/VisMongen")) != null) {
                stream = new DataInputStream(resourceAsStream);
            }
            if (stream != null) {
                // Records are read until the end of the resource
                for (; ; ) {
                    MoveOrder order;
                    (order = new MoveOrder()).unitType = stream.readShort();
                    order.direction = (short) stream.readByte();
                    order.mapId = stream.readShort();
                    order.targetX = stream.readShort();
                    order.targetY = stream.readShort();

                    short[] pair;
                    (pair = new short[2])[0] = stream.readShort();
                    pair[1] = stream.readShort();
                    pair[0] = stream.readShort();
                    pair[1] = stream.readShort();
                    order.timer = stream.readShort();
                    stream.readShort();
                    orders.addElement(order);
                }
            }
        } catch (Exception e) {
            // the end of the resource ends the loop here
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }

        // The array is built even after an error, so game.moveOrders is not null after this call
        // and the once-guard at the top holds.
        game.moveOrders = new MoveOrder[orders.size()];
        orders.copyInto(game.moveOrders);
    }

    /**
     * Reads the AI behaviour tables once.
     */
    public final void loadAi() {
        try {
            if (game.aiBehaviours != null) {
                return;
            }
            DataInputStream stream = null;
            InputStream resourceAsStream;

            if ((resourceAsStream = getClass().getResourceAsStream("/AI")) != null) {
                stream = new DataInputStream(resourceAsStream);
            }
            if (stream != null) {
                // The behaviour count is one byte. Each record is a short that is not kept, three
                // range shorts, 15 wait bytes and a byte row count, followed by the rows.
                byte frameCount = stream.readByte();
                game.aiBehaviours = new FrameData[frameCount];

                for (int index = 0; index < game.aiBehaviours.length; index++) {
                    game.aiBehaviours[index] = new FrameData();
                    stream.readShort();
                    game.aiBehaviours[index].wanderRange = stream.readShort();
                    game.aiBehaviours[index].leashRange = stream.readShort();
                    game.aiBehaviours[index].sightRange = stream.readShort();

                    // Each record has exactly 15 waitTicks bytes.
                    for (int k = 0; k < 15; k++)
                        game.aiBehaviours[index].waitTicks[k] = stream.readByte();

                    byte rows = stream.readByte();
                    game.aiBehaviours[index].minDistances = new short[rows];
                    game.aiBehaviours[index].maxDistances = new short[rows];
                    game.aiBehaviours[index].hpPercents = new short[rows];
                    game.aiBehaviours[index].requiredActions = new byte[rows];
                    game.aiBehaviours[index].optionWeights = new short[rows][];
                    game.aiBehaviours[index].optionActions = new byte[rows][];

                    // Each row holds a distance range, an hp percent, a required action read as a
                    // short and kept as a byte, and a byte count of options. Each option is an
                    // action byte followed by its weight short.
                    for (int r = 0; r < rows; r++) {
                        game.aiBehaviours[index].minDistances[r] = stream.readShort();
                        game.aiBehaviours[index].maxDistances[r] = stream.readShort();
                        game.aiBehaviours[index].hpPercents[r] = stream.readShort();
                        game.aiBehaviours[index].requiredActions[r] = (byte) stream.readShort();

                        byte cellCount = stream.readByte();
                        game.aiBehaviours[index].optionWeights[r] = new short[cellCount];
                        game.aiBehaviours[index].optionActions[r] = new byte[cellCount];

                        for (int c = 0; c < cellCount; c++) {
                            game.aiBehaviours[index].optionActions[r][c] = stream.readByte();
                            game.aiBehaviours[index].optionWeights[r][c] = stream.readShort();
                        }
                    }
                }
            }
            if (stream != null) {
                stream.close();
            }
            return;
        } catch (IOException e) {
            System.out.println((new StringBuffer()).append("error at readAI ").append(e).toString());
            return;
        }
    }

    /**
     * Reads the menu configuration from /MenuUI once. menuConfig is created before reading, so a
     * missing or broken resource still leaves a non-null config, and later calls return at once
     * without reading again. Picture ids other than 0 are requested as animations, so their frames
     * are decoded along with the map's.
     */
    public final void loadMenuUi() {
        if (game.menuConfig != null)
            return;
        game.menuConfig = new MenuConfig();
        try {
            DataInputStream stream = null;
            InputStream resourceAsStream;
            if ((resourceAsStream = getClass().getResourceAsStream("/MenuUI")) != null) {
                stream = new DataInputStream(resourceAsStream);
            }
            if (stream != null) {
                stream.readInt();

                byte titleLength = stream.readByte();
                for (int k = 0; k < titleLength; k++) {
                    StringBuffer buffer = new StringBuffer();
                    MenuConfig menu = game.menuConfig;
                    menu.title = buffer.append(menu.title).append(stream.readChar()).toString();
                }

                // counts, slotsA and slotsB are read as one triple of ints per entry of counts, so
                // slotsA and slotsB must be at least as long as counts.
                for (int k = 0; k < game.menuConfig.counts.length; k++) {
                    game.menuConfig.counts[k] = stream.readInt();
                    game.menuConfig.slotsA[k] = stream.readInt();
                    game.menuConfig.slotsB[k] = stream.readInt();
                }

                int indexCount = stream.readInt();
                game.menuConfig.pictureIds = new int[indexCount];
                game.menuConfig.iconAnimIds = new int[indexCount];
                game.menuConfig.indexC = new int[indexCount];

                for (int k = 0; k < game.menuConfig.pictureIds.length; k++) {
                    game.menuConfig.pictureIds[k] = stream.readInt();
                    if (game.menuConfig.pictureIds[k] != 0) {
                        requireAnimation(game.menuConfig.pictureIds[k]);
                    }
                    game.menuConfig.iconAnimIds[k] = stream.readInt();
                    game.menuConfig.indexC[k] = stream.readInt();
                }
            }
            if (stream != null) {
                stream.close();
            }
            return;
        } catch (Exception e) {
            System.out.println(e.toString());
            return;
        }
    }

    /**
     * Loads the event channels for map mapId from /Event<mapId> and merges them into
     * game.channels. mapId -1 loads the global events, resizes eventFlags and replaces all
     * channels. Any other map appends its channels after the existing game.channelCount channels.
     * Each channel has header conditions followed by a command list, whose arguments are split by
     * type into byte, short, int and string arrays, with assets requested as they are read.
     * Afterwards the first channelCount channels are walked again to request their pictures, and
     * channelIndex is rebuilt.
     */
    public final void loadEvents(int mapId) {
        Vector mapChannels = new Vector();
        int maxTick = 0;
        // lastCode holds the last command code read and is printed with any error.
        byte lastCode = -1;
        try {
            DataInputStream stream = null;
            InputStream resourceAsStream;
            if ((resourceAsStream = getClass().getResourceAsStream((new StringBuffer()).append("/Event").append(mapId).toString())) != null) {
                stream = new DataInputStream(resourceAsStream);
            }
            if (stream != null) {
                short recordCount = stream.readShort();
                // Only the global file carries an event flag count. The array becomes size + 1
                // entries, keeping old values and zeroing new ones. For example, size 20 over an
                // array of 8 keeps 8 values and zeroes 13.
                if (mapId == -1) {
                    short size = stream.readShort();
                    int keep = 0;
                    if (game.eventFlags != null)
                        keep = game.eventFlags.length;
                    byte[] saved = new byte[keep];

                    for (int k = 0; k < keep; k++)
                        saved[k] = game.eventFlags[k];

                    game.eventFlags = new byte[size + 1];

                    for (int k = 0; k < keep; k++)
                        game.eventFlags[k] = saved[k];

                    int length = game.eventFlags.length;
                    for (int k = keep; k < length; k++)
                        game.eventFlags[k] = 0;
                }
                for (int index = 0; index < recordCount; index++) {
                    ChannelState ch;
                    (ch = new ChannelState()).eventId = stream.readShort();
                    // maxTick tracks the largest eventId, which sets the size of channelIndex.
                    if (ch.eventId > maxTick)
                        maxTick = ch.eventId;
                    stream.readShort();
                    // The adjacent entity follows only when adjacentMap is not negative.
                    ch.adjacentMap = stream.readShort();
                    if (ch.adjacentMap >= 0)
                        ch.adjacentEntity = stream.readShort();
                    ch.requiredMode = stream.readByte();
                    ch.requiredMap = stream.readShort();
                    // Each list count is a signed byte. A negative count reads no list and
                    // allocates no array, while 0 gives an empty array.
                    ch.excludedMapCount = stream.readByte();
                    if (ch.excludedMapCount >= 0) {
                        ch.excludedMaps = new short[ch.excludedMapCount];
                        for (int k = 0; k < ch.excludedMapCount; k++)
                            ch.excludedMaps[k] = stream.readShort();
                    }
                    ch.counterGoalCount = stream.readByte();
                    if (ch.counterGoalCount >= 0) {
                        ch.counterGoalIds = new short[ch.counterGoalCount];
                        ch.counterGoals = new int[ch.counterGoalCount];
                        for (int k = 0; k < ch.counterGoalCount; k++) {
                            ch.counterGoalIds[k] = stream.readShort();
                            ch.counterGoals[k] = stream.readInt();
                        }
                    }
                    ch.counterLimitCount = stream.readByte();
                    if (ch.counterLimitCount >= 0) {
                        ch.counterLimitIds = new short[ch.counterLimitCount];
                        ch.counterLimits = new int[ch.counterLimitCount];
                        for (int k = 0; k < ch.counterLimitCount; k++) {
                            ch.counterLimitIds[k] = stream.readShort();
                            ch.counterLimits[k] = stream.readInt();
                        }
                    }
                    ch.heldKey = stream.readByte();
                    ch.pressedKey = stream.readByte();
                    ch.doneCount = stream.readByte();
                    if (ch.doneCount >= 0) {
                        ch.doneIds = new short[ch.doneCount];
                        for (int k = 0; k < ch.doneCount; k++)
                            ch.doneIds[k] = stream.readShort();
                    }
                    ch.notDoneCount = stream.readByte();
                    if (ch.notDoneCount >= 0) {
                        ch.notDoneIds = new short[ch.notDoneCount];
                        for (int k = 0; k < ch.notDoneCount; k++)
                            ch.notDoneIds[k] = stream.readShort();
                    }
                    ch.areaMap = stream.readShort();
                    if (ch.areaMap >= 0) {
                        ch.areaX = stream.readShort();
                        ch.areaY = stream.readShort();
                        stream.readShort();
                        ch.areaWidth = stream.readShort();
                        ch.areaHeight = stream.readShort();
                    }
                    ch.activeNote = stream.readShort();
                    ch.activeChannel = stream.readShort();
                    ch.activeSound = stream.readShort();
                    ch.stateTrigger = stream.readByte();
                    ch.varTestCount = stream.readByte();
                    if (ch.varTestCount >= 0) {
                        ch.varTestIds = new short[ch.varTestCount];
                        ch.varTestOps = new short[ch.varTestCount];
                        ch.varTestValues = new int[ch.varTestCount];
                        for (int k = 0; k < ch.varTestCount; k++) {
                            ch.varTestIds[k] = stream.readShort();
                            ch.varTestOps[k] = (short) stream.readByte();
                            ch.varTestValues[k] = stream.readInt();
                        }
                    }

                    // Command arguments are kept in separate lists by type
                    Vector codes = new Vector();
                    Vector byteArgs = new Vector();
                    Vector shortArgs = new Vector();
                    Vector intArgs = new Vector();
                    Vector stringArgs = new Vector();

                    // Command codes run until a byte of -1. Each code reads its own argument
                    // layout, and a code without a case reads no arguments.
                    while ((lastCode = stream.readByte()) != -1) {
                        byte code = lastCode;
                        codes.addElement(new Integer(code));
                        switch (code) {
                            case 0: {
                                byte firstByte = stream.readByte();
                                byte secondByte = stream.readByte();
                                byteArgs.addElement(new Integer(firstByte));
                                byteArgs.addElement(new Integer(secondByte));
                                // Code 0 holds a list of entries, each a picture kind, a picture
                                // id, an extra flag, optional extras and a text. Kind 1 requests a
                                // picture and kind 2 an animation, in both cases only for a
                                // non-zero id.
                                int count = stream.readUnsignedShort();
                                shortArgs.addElement(new Integer(count));
                                for (int k = 0; k < count; k++) {
                                    byte picKind = stream.readByte();
                                    short picId = stream.readShort();
                                    if (picKind == 1 && picId != 0)
                                        requireSpritePic(picId);
                                    else if (picKind == 2 && picId != 0)
                                        requireAnimation(picId);
                                    byteArgs.addElement(new Integer(picKind));
                                    shortArgs.addElement(new Integer(picId));
                                    byte hasExtra = stream.readByte();
                                    byteArgs.addElement(new Integer(hasExtra));
                                    if (hasExtra == 1) {
                                        shortArgs.addElement(new Integer(stream.readShort()));
                                        shortArgs.addElement(new Integer(stream.readShort()));
                                        short extraAni = stream.readShort();
                                        short extraPic = stream.readShort();
                                        // A positive extraAni is a plain animation and a negative
                                        // one is a recolor animation, so -1 means recolor
                                        // animation 0. extraPic is passed to requireAnimation in
                                        // every case.
                                        if (extraAni != 0) {
                                            if (extraAni > 0)
                                                requireAnimation(extraAni);
                                            else
                                                requireColorAni(Math.abs(extraAni) - 1);
                                        }
                                        requireAnimation(extraPic);
                                        shortArgs.addElement(new Integer(extraAni));
                                        shortArgs.addElement(new Integer(extraPic));
                                        byteArgs.addElement(new Integer(stream.readByte()));
                                        byteArgs.addElement(new Integer(stream.readByte()));
                                    }
                                    // The text length is an int here, while code 17 uses a byte
                                    // length.
                                    int textLength = stream.readInt();
                                    StringBuffer buffer = new StringBuffer();
                                    for (int k2 = 0; k2 < textLength; k2++)
                                        buffer.append(stream.readChar());

                                    stringArgs.addElement(buffer);
                                }
                                break;
                            }
                            case 1: {
                                byte firstByte = stream.readByte();
                                byte secondByte = stream.readByte();
                                short firstShort = stream.readShort();
                                short secondShort = stream.readShort();
                                byte picKind = stream.readByte();
                                short picId = stream.readShort();
                                byte lastByte = stream.readByte();
                                // Codes 1 and 2 request their asset only when the second byte is
                                // 0. Picture kinds 1, 2 and 3 mean a picture, an animation and a
                                // recolor animation.
                                if (secondByte == 0) {
                                    if (picKind == 1)
                                        requireSpritePic(picId);
                                    else if (picKind == 2)
                                        requireAnimation(picId);
                                    else if (picKind == 3)
                                        requireColorAni(picId);
                                }
                                byteArgs.addElement(new Integer(firstByte));
                                byteArgs.addElement(new Integer(secondByte));
                                shortArgs.addElement(new Integer(firstShort));
                                shortArgs.addElement(new Integer(secondShort));
                                byteArgs.addElement(new Integer(picKind));
                                shortArgs.addElement(new Integer(picId));
                                byteArgs.addElement(new Integer(lastByte));
                                break;
                            }
                            case 2: {
                                byte firstByte = stream.readByte();
                                byte secondByte = stream.readByte();
                                short firstShort = stream.readShort();
                                byte picKind = stream.readByte();
                                short picId = stream.readShort();
                                byte lastByte = stream.readByte();
                                if (secondByte == 0) {
                                    if (picKind == 1)
                                        requireSpritePic(picId);
                                    else if (picKind == 2)
                                        requireAnimation(picId);
                                    else if (picKind == 3)
                                        requireColorAni(picId);
                                }
                                byteArgs.addElement(new Integer(firstByte));
                                byteArgs.addElement(new Integer(secondByte));
                                shortArgs.addElement(new Integer(firstShort));
                                byteArgs.addElement(new Integer(picKind));
                                shortArgs.addElement(new Integer(picId));
                                byteArgs.addElement(new Integer(lastByte));
                                break;
                            }
                            case 3: {
                                byte count = stream.readByte();
                                byteArgs.addElement(new Integer(count));
                                for (int k = 0; k < count; k++) {
                                    shortArgs.addElement(new Integer(stream.readShort()));
                                    shortArgs.addElement(new Integer(stream.readShort()));
                                    shortArgs.addElement(new Integer(stream.readShort()));
                                    shortArgs.addElement(new Integer(stream.readShort()));
                                    byteArgs.addElement(new Integer(stream.readByte()));
                                    shortArgs.addElement(new Integer(stream.readShort()));
                                    byteArgs.addElement(new Integer(stream.readByte()));
                                    byteArgs.addElement(new Integer(stream.readByte()));
                                    byteArgs.addElement(new Integer(stream.readByte()));
                                    short first = stream.readShort();
                                    short second = stream.readShort();
                                    short third = stream.readShort();
                                    shortArgs.addElement(new Integer(first));
                                    shortArgs.addElement(new Integer(second));
                                    shortArgs.addElement(new Integer(third));
                                    byteArgs.addElement(new Integer(stream.readByte()));
                                }
                                break;
                            }
                            case 9: {
                                shortArgs.addElement(new Integer(stream.readShort()));
                                shortArgs.addElement(new Integer(stream.readShort()));
                                shortArgs.addElement(new Integer(stream.readShort()));
                                shortArgs.addElement(new Integer(stream.readShort()));
                                byte count = stream.readByte();
                                byteArgs.addElement(new Integer(count));
                                for (int k = 0; k < count; k++) {
                                    // Code 9 marks the mix animations and unit picture of every
                                    // listed enemy template, so loadSpriteEnemies must have run.
                                    short enemyId = stream.readShort();
                                    for (int k2 = 0; k2 < 4; k2++) {
                                        markMixAni(game.spriteEnemies[enemyId].idleAnims[k2]);
                                        markMixAni(game.spriteEnemies[enemyId].walkAnims[k2]);
                                        markMixAni(game.spriteEnemies[enemyId].attackAnims[k2]);
                                        markMixAni(game.spriteEnemies[enemyId].hitAnims[k2]);
                                        markMixAni(game.spriteEnemies[enemyId].deathAnims[k2]);
                                        markMixAni(game.spriteEnemies[enemyId].skillAnims[k2]);
                                        markMixAni(game.spriteEnemies[enemyId].castAnims[k2]);
                                        markMixAni(game.spriteEnemies[enemyId].itemAnims[k2]);
                                        markMixAni(game.spriteEnemies[enemyId].guardAnims[k2]);
                                        markMixAni(game.spriteEnemies[enemyId].summonAnims[k2]);
                                        markMixAni(game.spriteEnemies[enemyId].jumpAnims[k2]);
                                        markMixAni(game.spriteEnemies[enemyId].fallAnims[k2]);
                                        markMixAni(game.spriteEnemies[enemyId].riseAnims[k2]);
                                        markMixAni(game.spriteEnemies[enemyId].specialAnims[k2]);
                                    }
                                    requireSpritePic(game.unitSprites[game.spriteEnemies[enemyId].unitType]);
                                    shortArgs.addElement(new Integer(enemyId));
                                    byteArgs.addElement(new Integer(stream.readByte()));
                                    shortArgs.addElement(new Integer(stream.readShort()));
                                    shortArgs.addElement(new Integer(stream.readShort()));
                                    byteArgs.addElement(new Integer(stream.readByte()));
                                    byteArgs.addElement(new Integer(stream.readByte()));
                                }
                                break;
                            }
                            case 10: {
                                short count = stream.readShort();
                                shortArgs.addElement(new Integer(count));
                                for (int k = 0; k < count; k++) {
                                    byteArgs.addElement(new Integer(stream.readByte()));
                                    shortArgs.addElement(new Integer(stream.readShort()));
                                }
                                break;
                            }
                            case 13: {
                                short count = stream.readShort();
                                shortArgs.addElement(new Integer(count));
                                for (int k = 0; k < count; k++)
                                    shortArgs.addElement(new Integer(stream.readShort()));
                                break;
                            }
                            case 15: {
                                byteArgs.addElement(new Integer(stream.readByte()));
                                intArgs.addElement(new Integer(stream.readInt()));
                                intArgs.addElement(new Integer(stream.readInt()));
                                byteArgs.addElement(new Integer(stream.readByte()));
                                byteArgs.addElement(new Integer(stream.readByte()));
                                short count = stream.readShort();
                                shortArgs.addElement(new Integer(count));
                                for (int k = 0; k < count; k++) {
                                    byteArgs.addElement(new Integer(stream.readByte()));
                                    short value = stream.readShort();
                                    int first = stream.readInt();
                                    int second = stream.readInt();
                                    shortArgs.addElement(new Integer(value));
                                    intArgs.addElement(new Integer(first));
                                    intArgs.addElement(new Integer(second));
                                }
                                break;
                            }
                            case 16: {
                                short count = stream.readShort();
                                shortArgs.addElement(new Integer(count));
                                for (int k = 0; k < count; k++) {
                                    shortArgs.addElement(new Integer(stream.readShort()));
                                    intArgs.addElement(new Integer(stream.readInt()));
                                    shortArgs.addElement(new Integer(stream.readShort()));
                                }
                                break;
                            }
                            case 17: {
                                byte textLength = stream.readByte();
                                byteArgs.addElement(new Integer(textLength));
                                StringBuffer buffer = new StringBuffer();
                                for (int k = 0; k < textLength; k++)
                                    buffer.append(stream.readChar());
                                stringArgs.addElement(buffer);
                                break;
                            }
                            case 18: {
                                short firstShort = stream.readShort();
                                short secondShort = stream.readShort();
                                byte hasValues = stream.readByte();
                                shortArgs.addElement(new Integer(firstShort));
                                shortArgs.addElement(new Integer(secondShort));
                                byteArgs.addElement(new Integer(hasValues));
                                // values has seven entries, but they are read and stored only when
                                // hasValues is 1.
                                int[] values = new int[7];
                                if (hasValues == 1) {
                                    for (int k = 0; k < values.length; k++) {
                                        values[k] = stream.readShort();
                                        shortArgs.addElement(new Integer(values[k]));
                                    }
                                }
                                break;
                            }
                            case 19:
                                shortArgs.addElement(new Integer(stream.readShort()));
                                byteArgs.addElement(new Integer(stream.readByte()));
                                break;
                            case 20: {
                                short count = stream.readShort();
                                shortArgs.addElement(new Integer(count));
                                for (int k = 0; k < count; k++)
                                    shortArgs.addElement(new Integer(stream.readShort()));
                                break;
                            }
                            case 21:
                                shortArgs.addElement(new Integer(stream.readShort()));
                                break;
                            case 24:
                            case 28: {
                                short firstShort = stream.readShort();
                                short secondShort = stream.readShort();
                                shortArgs.addElement(new Integer(firstShort));
                                shortArgs.addElement(new Integer(secondShort));
                                break;
                            }
                            case 25: {
                                int textLength = stream.readInt();
                                StringBuffer buffer = new StringBuffer();
                                for (int k = 0; k < textLength; k++)
                                    buffer.append(stream.readChar());
                                stringArgs.addElement(buffer);
                                break;
                            }
                            case 26:
                            case 27: {
                                short value = stream.readShort();
                                shortArgs.addElement(new Integer(value));
                                break;
                            }
                            case 29: {
                                short targetX = 0;
                                short targetY = 0;
                                byte targetByte = 0;
                                int value = stream.readInt();
                                byte kind = stream.readByte();
                                byte hasTarget;
                                if ((hasTarget = stream.readByte()) == 1) {
                                    targetX = stream.readShort();
                                    targetY = stream.readShort();
                                    targetByte = stream.readByte();
                                }
                                int textLength = stream.readInt();
                                StringBuffer buffer = new StringBuffer();
                                for (int k = 0; k < textLength; k++)
                                    buffer.append(stream.readChar());
                                intArgs.addElement(new Integer(value));
                                byteArgs.addElement(new Integer(kind));
                                byteArgs.addElement(new Integer(hasTarget));
                                if (hasTarget == 1) {
                                    shortArgs.addElement(new Integer(targetX));
                                    shortArgs.addElement(new Integer(targetY));
                                    byteArgs.addElement(new Integer(targetByte));
                                }
                                stringArgs.addElement(buffer);
                                break;
                            }
                            case 30: {
                                byte kind = stream.readByte();
                                short firstShort = stream.readShort();
                                short secondShort = stream.readShort();
                                short picId = stream.readShort();
                                requireAnimation(picId);
                                byteArgs.addElement(new Integer(kind));
                                shortArgs.addElement(new Integer(firstShort));
                                shortArgs.addElement(new Integer(secondShort));
                                shortArgs.addElement(new Integer(picId));
                                break;
                            }
                            case 31: {
                                byte hasValues = stream.readByte();
                                short first = 0;
                                short second = 0;
                                short third = 0;
                                short fourth = 0;
                                int value = 0;
                                if (hasValues == 1) {
                                    first = stream.readShort();
                                    second = stream.readShort();
                                    third = stream.readShort();
                                    fourth = stream.readShort();
                                    value = stream.readInt();
                                }
                                byteArgs.addElement(new Integer(hasValues));
                                if (hasValues == 1) {
                                    shortArgs.addElement(new Integer(first));
                                    shortArgs.addElement(new Integer(second));
                                    shortArgs.addElement(new Integer(third));
                                    shortArgs.addElement(new Integer(fourth));
                                    intArgs.addElement(new Integer(value));
                                }
                                break;
                            }
                            case 33: {
                                short firstShort = stream.readShort();
                                short secondShort = stream.readShort();
                                short spriteId = stream.readShort();
                                // The third short of code 33 is a sprite definition id, and its
                                // asset is marked.
                                markSpriteResource(spriteId);
                                shortArgs.addElement(new Integer(firstShort));
                                shortArgs.addElement(new Integer(secondShort));
                                shortArgs.addElement(new Integer(spriteId));
                                break;
                            }
                            case 34: {
                                short value = stream.readShort();
                                byte kind = stream.readByte();
                                int amount = stream.readInt();
                                shortArgs.addElement(new Integer(value));
                                byteArgs.addElement(new Integer(kind));
                                intArgs.addElement(new Integer(amount));
                            }
                        }
                    }

                    // The vectors are copied into fixed arrays on the channel. Readers walk these
                    // arrays with cursors in the same order in which the values were appended.
                    int codeCount = codes.size();
                    int byteCount = byteArgs.size();
                    int shortCount = shortArgs.size();
                    int intCount = intArgs.size();
                    int stringCount = stringArgs.size();

                    ch.codes = new byte[codeCount];
                    ch.dataBytes = new byte[byteCount];
                    ch.dataShorts = new short[shortCount];
                    ch.dataInts = new int[intCount];
                    ch.dataStrings = new StringBuffer[stringCount];

                    for (int k = 0; k < codeCount; k++)
                        ch.codes[k] = (byte) ((Integer) codes.elementAt(k)).intValue();
                    for (int k = 0; k < byteCount; k++)
                        ch.dataBytes[k] = (byte) ((Integer) byteArgs.elementAt(k)).intValue();
                    for (int k = 0; k < shortCount; k++)
                        ch.dataShorts[k] = (short) ((Integer) shortArgs.elementAt(k)).intValue();
                    for (int k = 0; k < intCount; k++)
                        ch.dataInts[k] = (Integer) intArgs.elementAt(k);
                    for (int k = 0; k < stringCount; k++)
                        ch.dataStrings[k] = (StringBuffer) stringArgs.elementAt(k);

                    // A channel is kept when each of its map fields is negative or equals mapId,
                    // and no entry of excludedMaps equals mapId.
                    if ((ch.adjacentMap < 0 || ch.adjacentMap == mapId) && (ch.requiredMap < 0 || ch.requiredMap == mapId) && (ch.areaMap < 0 || ch.areaMap == mapId)) {
                        int keep = 1;
                        if (ch.excludedMapCount >= 0)
                            for (int k = 0; k < ch.excludedMapCount; k++)
                                if (ch.excludedMaps[k] == mapId) {
                                    keep = 0;
                                    break;
                                }
                        if (keep != 0)
                            mapChannels.addElement(ch);
                    }
                }

            }

            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            // A read error keeps the channels gathered so far, and they are still merged below.
            System.out.println((new StringBuffer()).append("readEvent: ").append(e.toString()).append(lastCode).toString());
        }

        int size = mapChannels.size();
        // The global load replaces all channels and sets channelCount to their number.
        if (mapId == -1) {
            game.channels = new ChannelState[size];
            mapChannels.copyInto(game.channels);
            game.channelCount = size;
        } else {
            // Existing channels are copied to the front, and their eventIds also count toward
            // maxTick.
            ChannelState[] old = new ChannelState[game.channelCount];
            for (int k = 0; k < game.channelCount; k++)
                old[k] = game.channels[k];

            game.channels = new ChannelState[size + game.channelCount];
            for (int k = 0; k < game.channelCount; k++) {
                game.channels[k] = old[k];
                if (game.channels[k].eventId > maxTick)
                    maxTick = game.channels[k].eventId;
            }
            for (int k = game.channelCount; k < game.channels.length; k++)
                game.channels[k] = (ChannelState) mapChannels.elementAt(k - game.channelCount);
        }

        // Walk the stored commands again to mark the pictures they use
        int channelCount = game.channelCount;
        // Only the first channelCount channels are walked. The cursors must advance over dataBytes and
        // dataShorts in the same order loadEvents appended them for each code.
        for (int k = 0; k < channelCount; k++) {
            ChannelState ch = game.channels[k];
            int byteCursor = 0;
            int shortCursor = 0;
            int length = ch.codes.length;

            for (int codeIndex = 0; codeIndex < length; codeIndex++) {
                switch (ch.codes[codeIndex]) {
                    // For example, a code 0 command with one entry that has extras consumes 2 + 1
                    // + 1 + 2 = 6 bytes and 1 + 1 + 4 = 6 shorts.
                    case 0: {
                        byteCursor++;
                        byteCursor++;
                        short count = ch.dataShorts[shortCursor];
                        shortCursor++;
                        for (int k2 = 0; k2 < count; k2++) {
                            byteCursor++;
                            shortCursor++;
                            // an entry with extra data also stored 4 shorts and 2 bytes
                            if (ch.dataBytes[byteCursor++] == 1) {
                                shortCursor += 4;
                                byteCursor += 2;
                            }
                        }
                        break;
                    }
                    case 1: {
                        byteCursor++;
                        // The picture is requested again unless the second byte is 1, so the
                        // channels walked here request their pictures again on this load.
                        int checkPic = 1;
                        if (ch.dataBytes[byteCursor] == 1)
                            checkPic = 0;
                        byteCursor++;
                        shortCursor++;
                        shortCursor++;
                        if (checkPic != 0) {
                            if (ch.dataBytes[byteCursor] == 1)
                                requireSpritePic(ch.dataShorts[shortCursor]);
                            else if (ch.dataBytes[byteCursor] == 2)
                                requireAnimation(ch.dataShorts[shortCursor]);
                        }
                        byteCursor++;
                        shortCursor++;
                        byteCursor++;
                        break;
                    }
                    case 2: {
                        byteCursor++;
                        int checkPic = 1;
                        if (ch.dataBytes[byteCursor] == 1)
                            checkPic = 0;
                        byteCursor++;
                        shortCursor++;
                        if (checkPic != 0) {
                            if (ch.dataBytes[byteCursor] == 1)
                                requireSpritePic(ch.dataShorts[shortCursor]);
                            else if (ch.dataBytes[byteCursor] == 2)
                                requireAnimation(ch.dataShorts[shortCursor]);
                        }
                        byteCursor++;
                        shortCursor++;
                        byteCursor++;
                        break;
                    }
                    case 3: {
                        byte count = ch.dataBytes[byteCursor++];
                        for (int k4 = 0; k4 < count; k4++) {
                            shortCursor++;
                            shortCursor++;
                            shortCursor++;
                            shortCursor++;
                            byteCursor++;
                            shortCursor++;
                            byteCursor++;
                            byteCursor++;
                            byteCursor++;
                            shortCursor++;
                            shortCursor++;
                            shortCursor++;
                            byteCursor++;
                        }
                        break;
                    }
                    case 9:
                        shortCursor++;
                        shortCursor++;
                        shortCursor++;
                        shortCursor++;
                        // The unit count is a byte.
                        byte unitCount = ch.dataBytes[byteCursor++];
                        for (int k4 = 0; k4 < unitCount; k4++) {
                            shortCursor++;
                            byteCursor++;
                            shortCursor++;
                            shortCursor++;
                            byteCursor++;
                            byteCursor++;
                        }
                        break;
                    case 10: {
                        short count = ch.dataShorts[shortCursor];
                        shortCursor++;
                        for (int k4 = 0; k4 < count; k4++) {
                            byteCursor++;
                            shortCursor++;
                        }
                        break;
                    }
                    case 13: {
                        short count = ch.dataShorts[shortCursor];
                        shortCursor++;
                        for (int k4 = 0; k4 < count; k4++)
                            shortCursor++;
                        break;
                    }
                    // The ints of code 15 were stored in intArgs, which this walk does not track.
                    // Only its three bytes, its count, and a byte and a short per entry are
                    // stepped over.
                    case 15: {
                        byteCursor++;
                        byteCursor++;
                        byteCursor++;
                        short count = ch.dataShorts[shortCursor];
                        shortCursor++;
                        for (int k4 = 0; k4 < count; k4++) {
                            byteCursor++;
                            shortCursor++;
                        }
                        break;
                    }
                    case 16: {
                        short count = ch.dataShorts[shortCursor];
                        shortCursor++;
                        for (int k4 = 0; k4 < count; k4++) {
                            shortCursor++;
                            shortCursor++;
                        }
                        break;
                    }
                    case 17:
                        byteCursor++;
                        break;
                    case 18:
                        shortCursor++;
                        shortCursor++;
                        // the seven values follow only when the flag is 1
                        if (ch.dataBytes[byteCursor++] == 1)
                            shortCursor += 7;
                        break;
                    case 19:
                        shortCursor++;
                        byteCursor++;
                        break;
                    case 20: {
                        short count = ch.dataShorts[shortCursor];
                        shortCursor++;
                        for (int k4 = 0; k4 < count; k4++)
                            shortCursor++;
                        break;
                    }
                    case 21:
                        shortCursor++;
                        break;
                    // Codes 24 and 28 fall through into the case for 26 and 27, so 24 and 28 step
                    // over two shorts and 26 and 27 step over one.
                    case 24:
                    case 28:
                        shortCursor++;
                    case 26:
                    case 27:
                        shortCursor++;
                        break;
                    case 29:
                        byteCursor++;
                        if (ch.dataBytes[byteCursor++] == 1) {
                            shortCursor += 2;
                            byteCursor++;
                        }
                        break;
                    case 30:
                        byteCursor++;
                        shortCursor += 3;
                        break;
                    case 31:
                        if (ch.dataBytes[byteCursor++] == 1)
                            shortCursor += 4;
                        break;
                    case 33:
                        shortCursor++;
                        shortCursor++;
                        // The definition id in the third short is marked again, as it was during
                        // the read.
                        markSpriteResource(ch.dataShorts[shortCursor]);
                        shortCursor++;
                        break;
                    case 34:
                        shortCursor++;
                        byteCursor++;
                }

            }
        }

        // channelIndex maps an eventId to its channel index. A channel read later overwrites an earlier
        // one with the same eventId.
        game.channelIndex = new int[maxTick + 1];

        // channelIndex has maxTick + 1 entries, so every eventId must be non-negative. An eventId
        // with no channel keeps index 0.
        int length = game.channels.length;
        for (int k = 0; k < length; k++)
            game.channelIndex[game.channels[k].eventId] = k;
    }

    /**
     * Parses text as a decimal int and returns -1 when it does not parse, so callers cannot tell a
     * parsed -1 from a failure.
     */
    private static int parseIntSafe(String text) {
        int value = -1;
        try {
            value = Integer.parseInt(text);
        } catch (Exception e) {
        }
        return value;
    }
}
