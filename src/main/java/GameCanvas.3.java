import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that runs the menus, story and dialogue scenes, and the result tally as a
 * state machine.
 */
final class GameCanvas extends FullCanvas implements Runnable {
    private boolean busy;
    private boolean gameOver;
    private boolean ended;
    private boolean dirty;
    private boolean dirty2 = false;
    private static Graphics graphics;
    private static int[] imageSizes = new int[144];
    private long lastTime;
    private int frameDelta;
    private int phase;
    private boolean[] playerReady = new boolean[3];
    private int[] playerLines = new int[3];
    private int[] counts = new int[3];
    private boolean[] needsRedraw = new boolean[2];
    private int animFrame;
    private byte difficulty;
    private byte gameMode;
    private int playerCount;
    private int[] bannerY = new int[2];
    private int[] lastCols = new int[2];
    private int bannerBase;
    private int chainLinks;
    private int missCount;
    private int elapsedMs;
    private int elapsedSec;
    private int finalScore;
    private byte resultKind;
    private int colorBonus;
    private int timeBonus;
    private int chainLinkBonus;
    private int clearedStages;
    private int maxChainBonus;
    private int clearBonus;
    private byte penaltyPercent;
    private int[] difficultyIndex = new int[2];
    private int[] attackTimer = new int[2];
    private boolean[] bonusReady = new boolean[2];
    private int[] maxChains = new int[2];
    private boolean[] almostFull = new boolean[2];
    private static String[] dropNames = new String[9];
    private static short[][] marginTable = new short[27][2];
    private static short[][][] chainBonusTable = new short[11][24][2];
    private static byte[][] moveTable = new byte[11][16];
    private static byte[][][] patternTable = new byte[11][14][6];
    private static String[] labels = new String[25];
    /**
     * Slots used here: 17 selects the state and 18 takes the next one. 10 holds input bits tested
     * with masks. 19 and 20 are menu cursors 0..3, 21 is music on/off, 22 is the page and 23 the
     * line.
     */
    private static int[] inputFlags = new int[31];
    private static String[][] characterMenuText = new String[4][3];
    private static String[][] courseTexts = new String[2][3];
    /**
     * Line counts for each story page, one row per difficulty. No entry may exceed 7, the depth of
     * dialogLines.
     */
    private static final int[][] colorIndices = new int[][]{{7, 5}, {5, 7, 7}};
    private static String[][][] dialogLines = new String[2][3][7];
    private static final int[][] branchTable;
    private static final String[][][] dialogTexts;
    private static String[][] helpTextA;
    private static String[][] aboutTexts;
    private static final int[] menuSizes;
    private static String[][] creditLines;
    private int[] aiTarget = new int[2];
    private boolean[] clearRequested = new boolean[2];
    private boolean gameOverShown;
    private static short[] speedTable;
    private static final int[] bonusTable2;
    private final Fever owner;
    private static int debugCounterB;
    private int loadStep = 0;

    /**
     * Advances the menu state one frame. States 1 and 2 also perform the initial table and
     * save-data load.
     */
    private void updateMenuState() {
        // Only cases 1 and 2 leave this block by break labelBlock and fall into the loading code
        // after it. Every other case either returns itself or reaches the return after the switch,
        // so the loading code never runs for them.
        labelBlock: {
            // Slot 17 of inputFlags picks the case, and each case writes the next state into slot
            // 18. The nested switches use break stateSwitch to reach the common return.
            stateSwitch:
            switch(inputFlags[17]) {
                case 0:
                    inputFlags[18] = 2;
                    return;
                case 1:
                    inputFlags[18] = 0;
                    break labelBlock;
                case 2:
                    break labelBlock;
                case 3:
                    try {
                        inputFlags[18] = 4;
                        setLabel(1, (String)null);
                        loadResources("image.bin", 0, 143, true, 0, 143);
                        inputFlags[4] = 101519;
                        return;
                    } catch (Exception e) {
                        return;
                    }
                case 4:
                    try {
                        inputFlags[18] = 5;
                        return;
                    } catch (Exception e) {
                        return;
                    }
                case 5:
                    inputFlags[18] = 6;
                    inputFlags[22] = 0;
                    inputFlags[23] = 0;
                    stopTrack();
                    loadStep = 0;
                    playTrack();
                    gameOverShown = false;
                    break;
                case 6:
                    if((inputFlags[10] & 0x300020) != 0) {
                        inputFlags[18] = 7;
                        phase = 0;
                        stopTrack();
                        loadStep = 1;
                        playTrack();
                        break;
                    }

                    if((inputFlags[10] & 0x400000) != 0) {
                        inputFlags[18] = 28;
                        return;
                    }
                    break;
                case 7:
                    busy = false;
                    inputFlags[18] = 8;
                    break;
                case 8:
                    if((inputFlags[10] & 0x100020) != 0) {
                        bannerY[0] = 0;
                        bonusReady[1] = false;
                        almostFull[0] = false;
                        almostFull[1] = false;
                        // Item 3 leaves the inner switch with a plain break and the outer switch
                        // at the next break, which has the same effect as break stateSwitch.
                        switch(inputFlags[19]) {
                            case 0:
                                inputFlags[18] = 9;
                                difficulty = 0;
                                gameMode = 0;
                                playerCount = 2;
                                aiTarget[0] = -1;
                                bonusReady[0] = false;
                                attackTimer[0] = 15000;
                                break stateSwitch;
                            case 1:
                                inputFlags[18] = 16;
                                difficulty = 2;
                                gameMode = 1;
                                playerCount = 1;
                                aiTarget[0] = -1;
                                bonusReady[0] = true;
                                attackTimer[0] = 60000;
                                break stateSwitch;
                            case 2:
                                inputFlags[18] = 29;
                                break stateSwitch;
                            case 3:
                                inputFlags[18] = 18;
                                break;
                        }
                        break;
                    }

                    if((inputFlags[10] & 0x20004) != 0) {
                        inputFlags[18] = 7;
                        // (x+3)%4 steps back with wraparound; 0 becomes 3. Returning to 7 runs
                        // that one-frame step again before input is read in 8.
                        inputFlags[19] = (inputFlags[19] + 3) % 4;
                        return;
                    }

                    if((inputFlags[10] & 0x80100) != 0) {
                        inputFlags[18] = 7;
                        inputFlags[19] = (inputFlags[19] + 1) % 4;
                        return;
                    }

                    if((inputFlags[10] & 0x200000) != 0) {
                        inputFlags[18] = 7;
                        // Toggles slot 21 between 0 and 1. The track restarts only when it becomes
                        // 1, and the value is saved as the first byte of the save record.
                        inputFlags[21] = (inputFlags[21] + 1) % 2;
                        stopTrack();
                        if(0 != inputFlags[21]) {
                            loadStep = 1;
                            playTrack();
                        }
                        saveState();
                        return;
                    }

                    if((inputFlags[10] & 0x400000) != 0) {
                        inputFlags[18] = 5;
                        clearPendingTrack();
                        return;
                    }
                    break;
                case 9:
                    inputFlags[18] = 10;
                    return;
                case 10:
                    if((inputFlags[10] & 0x100020) != 0) {
                        inputFlags[18] = 11;
                        inputFlags[22] = 0;
                        inputFlags[23] = 0;
                        ended = false;
                        return;
                    }

                    if((inputFlags[10] & 0xa0104) != 0) {
                        inputFlags[18] = 9;
                        // Difficulty alternates 0 and 1 here, and gameMode follows as 0 or 3.
                        difficulty = (byte)((difficulty + 1) % 2);
                        gameMode = (byte)(difficulty * 3);
                        return;
                    }

                    if((inputFlags[10] & 0x400000) != 0) {
                        inputFlags[18] = 7;
                        return;
                    }
                    break;
                case 11:
                    inputFlags[18] = 12;
                    // Clamps the page and line into range for this difficulty's colorIndices row.
                    // For example, difficulty 1 limits the page to 0..2.
                    inputFlags[22] = Math.min(inputFlags[22], colorIndices[difficulty].length - 1);
                    inputFlags[23] = Math.min(inputFlags[23], colorIndices[difficulty][inputFlags[22]] - 1);
                    bannerBase = 0;
                    chainLinks = 0;
                    lastCols[0] = -1;
                    lastCols[1] = -1;
                    maxChains[0] = 0;
                    maxChains[1] = 0;
                    missCount = 0;
                    elapsedMs = 0;
                    // The track restarts only on the first pass through 11. Redrawing a page
                    // between 11 and 13 leaves it playing.
                    if(!ended) {
                        stopTrack();
                        loadStep = 2;
                        playTrack();
                        ended = true;
                    }
                    break;
                case 12:
                    inputFlags[18] = 13;
                    return;
                case 13:
                    gameOver = false;
                    // Cancel skips the rest of the story and goes straight to 14.
                    if((inputFlags[10] & 0x400000) != 0) {
                        inputFlags[18] = 14;
                        inputFlags[22] = 0;
                        inputFlags[23] = 0;
                        animFrame = 0;
                        return;
                    }

                    if((inputFlags[10] & 0x300020) != 0) {
                        // If every line of the page is shown, confirm moves to the next page and
                        // goes to 14 after the last page. Otherwise confirm reveals all lines at
                        // once.
                        if(colorIndices[difficulty][inputFlags[22]] - 1 <= inputFlags[23]) {
                            inputFlags[18] = 11;
                            inputFlags[23] = 0;
                            ++inputFlags[22];
                            if(colorIndices[difficulty].length <= inputFlags[22]) {
                                inputFlags[18] = 14;
                                inputFlags[22] = 0;
                            }
                            animFrame = 0;
                            return;
                        }

                        inputFlags[18] = 12;
                        inputFlags[23] = colorIndices[difficulty][inputFlags[22]] - 1;
                        return;
                    }

                    // One line is revealed per 1000 ms. After the last line, slot 23 is held at
                    // the line count and animFrame at 1000, so later frames keep coming back here
                    // with every line shown.
                    if(1000 < animFrame) {
                        animFrame = 0;
                        inputFlags[18] = 12;
                        ++inputFlags[23];
                        if(colorIndices[difficulty][inputFlags[22]] <= inputFlags[23]) {
                            inputFlags[18] = 13;
                            inputFlags[23] = colorIndices[difficulty][inputFlags[22]];
                            animFrame = 1000;
                            return;
                        }
                        break;
                    }

                    animFrame += frameDelta;
                    return;
                case 14:
                    inputFlags[18] = 15;
                    inputFlags[22] = Math.min(inputFlags[22], branchTable[gameMode].length - 1);
                    inputFlags[23] = Math.min(inputFlags[23], 2);
                    // Case 13 clears gameOver every frame, so the track restarts once on entering
                    // 14. Going back and forth between 14 and 15 leaves it playing.
                    if(!gameOver) {
                        stopTrack();
                        loadStep = 3;
                        playTrack();
                        gameOver = true;
                        break;
                    }
                    break;
                case 15:
                    if((inputFlags[10] & 0x400000) != 0) {
                        inputFlags[18] = 35;
                        inputFlags[22] = 0;
                        inputFlags[23] = 0;
                        animFrame = 0;
                        clearPendingTrack();
                        // With at least one player, slot 1 of the AI state is set up from gameMode
                        // before case 35 calls reset().
                        if(playerCount > 0) {
                            aiTarget[1] = gameMode + 1;
                            difficultyIndex[1] = setLevel(1, aiTarget[1]);
                            return;
                        }
                        break;
                    }

                    if(inputFlags[22] < branchTable[gameMode].length) {
                        if((inputFlags[10] & 0x300020) != 0) {
                            inputFlags[18] = 14;
                            if(2 == inputFlags[23]) {
                                gameOverShown = false;
                                ++inputFlags[22];
                                if(branchTable[gameMode].length <= inputFlags[22]) {
                                    inputFlags[18] = 35;
                                    inputFlags[22] = 0;
                                    if(playerCount > 0) {
                                        aiTarget[1] = gameMode + 1;
                                        difficultyIndex[1] = setLevel(1, aiTarget[1]);
                                    }
                                }

                                inputFlags[23] = 0;
                                animFrame = 0;
                                return;
                            }

                            inputFlags[23] = 2;
                            // Text types out at 50 ms per character, so a 12-character line is
                            // complete after 600 ms. Confirm mid-page jumps to line 2, fully
                            // typed.
                            animFrame = dialogTexts[gameMode][inputFlags[22]][inputFlags[23]].length() * 50;
                            return;
                        }

                        inputFlags[18] = 14;
                        // Once the elapsed time covers the whole line, the next line starts typing
                        // from zero.
                        if(dialogTexts[gameMode][inputFlags[22]][inputFlags[23]].length() <= animFrame / 50) {
                            ++inputFlags[23];
                            animFrame = 0;
                            // Each page has exactly three lines, 0..2, matching the three fields
                            // per page in the loader.
                            if(2 < inputFlags[23]) {
                                inputFlags[18] = 15;
                                inputFlags[23] = 2;
                                animFrame = dialogTexts[gameMode][inputFlags[22]][2].length() * 50;
                                return;
                            }
                            break;
                        }

                        animFrame += frameDelta;
                        return;
                    }
                    break;
                case 16:
                    inputFlags[18] = 17;
                    bannerBase = 0;
                    chainLinks = 0;
                    lastCols[0] = -1;
                    lastCols[1] = -1;
                    maxChains[0] = 0;
                    maxChains[1] = 0;
                    missCount = 0;
                    elapsedMs = 0;
                    // Case 7 clears busy. Case 17 sets busy before going back to 16, so moving the
                    // selection does not restart the track.
                    if(!busy) {
                        stopTrack();
                        loadStep = 9;
                        playTrack();
                        busy = true;
                        break;
                    }
                    break;
                case 17:
                    if((inputFlags[10] & 0x100020) != 0) {
                        inputFlags[18] = 35;
                        return;
                    }

                    if((inputFlags[10] & 0x20004) != 0) {
                        busy = true;
                        inputFlags[18] = 16;
                        // (g+2)%3 steps back with wraparound; 0 becomes 2.
                        gameMode = (byte)((gameMode + 2) % 3);
                        return;
                    }

                    if((inputFlags[10] & 0x80100) != 0) {
                        busy = true;
                        inputFlags[18] = 16;
                        gameMode = (byte)((gameMode + 1) % 3);
                        return;
                    }
                    break;
                case 18:
                    inputFlags[18] = 19;
                    return;
                case 19:
                    if((inputFlags[10] & 0x100020) != 0) {
                        switch(inputFlags[20]) {
                            case 0:
                                inputFlags[18] = 20;
                                inputFlags[23] = 0;
                                break stateSwitch;
                            case 1:
                                inputFlags[18] = 22;
                                break stateSwitch;
                            case 2:
                                inputFlags[18] = 24;
                                break stateSwitch;
                            case 3:
                                // The about pages always start from the first page.
                                debugCounterB = 0;
                                inputFlags[18] = 26;
                                setLabel(0, labels[4]);
                        }
                        break;
                    }

                    if((inputFlags[10] & 0x20004) != 0) {
                        inputFlags[18] = 18;
                        inputFlags[20] = (inputFlags[20] + 3) % 4;
                        return;
                    }

                    if((inputFlags[10] & 0x80100) != 0) {
                        inputFlags[18] = 18;
                        inputFlags[20] = (inputFlags[20] + 1) % 4;
                        return;
                    }

                    if((inputFlags[10] & 0x400000) != 0) {
                        inputFlags[18] = 7;
                        return;
                    }
                    break;
                case 20:
                    inputFlags[18] = 21;
                    return;
                case 21:
                    if((inputFlags[10] & 0x300020) != 0) {
                        inputFlags[18] = 20;
                        ++inputFlags[23];
                        // Paging past the last item returns to the options menu, and so does
                        // paging back before the first.
                        if(menuSizes.length <= inputFlags[23]) {
                            inputFlags[18] = 18;
                            return;
                        }
                        break;
                    }

                    if((inputFlags[10] & 0x400000) != 0) {
                        inputFlags[18] = 20;
                        --inputFlags[23];
                        if(inputFlags[23] < 0) {
                            inputFlags[18] = 18;
                            inputFlags[23] = 0;
                            return;
                        }
                    }
                    break;
                case 22:
                    inputFlags[18] = 23;
                    return;
                case 23:
                    if((inputFlags[10] & 0xa0104) != 0) {
                        inputFlags[21] = (inputFlags[21] + 1) % 2;
                        inputFlags[18] = 22;
                        return;
                    }

                    // Confirm and cancel both apply the music setting and save it.
                    if((inputFlags[10] & 0x500020) != 0) {
                        inputFlags[18] = 18;
                        if(0 != inputFlags[21]) {
                            stopTrack();
                            loadStep = 1;
                            playTrack();
                        } else {
                            stopTrack();
                        }

                        saveState();
                        return;
                    }
                    break;
                case 24:
                    inputFlags[18] = 25;
                    return;
                case 25:
                    // Difficulty is edited only when this state is reached from options item 2.
                    // When it is reached from 42 instead, confirm returns to the title state 5.
                    if(inputFlags[20] == 2) {
                        if((inputFlags[10] & 0x400000) != 0) {
                            inputFlags[18] = 18;
                            return;
                        }

                        if((inputFlags[10] & 0x10010) != 0) {
                            inputFlags[18] = 24;
                            difficulty = (byte)((difficulty + 2) % 3);
                            return;
                        }

                        if((inputFlags[10] & 0x40040) != 0) {
                            inputFlags[18] = 24;
                            difficulty = (byte)((difficulty + 1) % 3);
                            return;
                        }
                        break;
                    }

                    if((inputFlags[10] & 0x300020) != 0) {
                        inputFlags[18] = 5;
                        return;
                    }
                    break;
                case 26:
                    inputFlags[18] = 27;
                    return;
                case 27:
                    if((inputFlags[10] & 0x300020) != 0) {
                        // debugCounterB pages through 0..aboutTexts.length-1. Confirm on the last
                        // page, or cancel on the first page, leaves for the options menu.
                        if(debugCounterB == aboutTexts.length - 1) {
                            inputFlags[18] = 18;
                            setLabel(0, (String)null);
                        } else {
                            ++debugCounterB;
                            inputFlags[18] = 26;
                        }
                    }

                    if((inputFlags[10] & 0x400000) != 0) {
                        if(debugCounterB == 0) {
                            inputFlags[18] = 18;
                            setLabel(0, (String)null);
                            return;
                        }

                        --debugCounterB;
                        inputFlags[18] = 26;
                        return;
                    }
                    break;
                case 28:
                    if((inputFlags[10] & 0x200000) != 0) {
                        inputFlags[18] = 5;
                        return;
                    }

                    if((inputFlags[10] & 0x400000) != 0) {
                        inputFlags[0] = 1;
                        clearPendingTrack();
                        return;
                    }
                    break;
                case 29:
                    if((inputFlags[10] & 0x200000) != 0) {
                        inputFlags[18] = 7;
                        return;
                    }

                    if((inputFlags[10] & 0x400000) != 0) {
                        // Sound is shut down before the owner quits.
                        SoundPlayer.shutdown();
                        owner.quit();
                        return;
                    }
                    break;
                case 35:
                    reset();
                    return;
                case 36:
                    // 36 runs updateMusic once, then 37 calls updateState every frame.
                    inputFlags[18] = 37;
                    updateMusic();
                    return;
                case 37:
                    updateState();
                    return;
                case 38:
                    inputFlags[18] = 39;
                    if(!dirty) {
                        stopTrack();
                        loadStep = 5;
                        playTrack();
                        dirty = true;
                        break;
                    }
                    break;
                case 39:
                    // Dialogue rows 11 and 12 belong to difficulties 0 and 1. Apart from this row,
                    // the paging rules match case 15.
                    int dialogIndex = 11 + difficulty;
                    if((inputFlags[10] & 0x400000) != 0) {
                        inputFlags[18] = 40;
                        inputFlags[22] = 0;
                        inputFlags[23] = 0;
                        animFrame = 0;
                        break;
                    }

                    if(inputFlags[22] < branchTable[dialogIndex].length) {
                        if((inputFlags[10] & 0x300020) != 0) {
                            inputFlags[18] = 38;
                            if(2 == inputFlags[23]) {
                                gameOverShown = false;
                                ++inputFlags[22];
                                if(branchTable[dialogIndex].length <= inputFlags[22]) {
                                    inputFlags[18] = 40;
                                    inputFlags[22] = 0;
                                }

                                inputFlags[23] = 0;
                                animFrame = 0;
                                break;
                            }

                            inputFlags[23] = 2;
                            animFrame = dialogTexts[dialogIndex][inputFlags[22]][inputFlags[23]].length() * 50;
                            break;
                        }

                        inputFlags[18] = 38;
                        if(dialogTexts[dialogIndex][inputFlags[22]][inputFlags[23]].length() <= animFrame / 50) {
                            inputFlags[18] = 38;
                            ++inputFlags[23];
                            animFrame = 0;
                            if(2 < inputFlags[23]) {
                                inputFlags[18] = 39;
                                inputFlags[23] = 2;
                                animFrame = dialogTexts[dialogIndex][inputFlags[22]][2].length() * 50;
                                break;
                            }
                        } else {
                            animFrame += frameDelta;
                        }
                    }
                    // Every path in this case, including each break, ends here without running
                    // other code.
                    return;
                case 40:
                    // lastCols starts at -1 in cases 11 and 16, so no cleared stage gives 0.
                    clearedStages = lastCols[0] + 1;
                    elapsedSec = elapsedMs / 1000;
                    resultKind = gameMode;
                    // Difficulty 1 uses gameModes from 3 up, so subtracting 3 puts resultKind back
                    // in the same range as difficulty 0.
                    if(difficulty != 0) {
                        resultKind -= 3;
                    }

                    if(clearRequested[0]) {
                        if(resultKind == 0) {
                            colorBonus = 0;
                        } else {
                            // When clearRequested[0] is set, the table is indexed one below
                            // gameMode. resultKind 0 gets no colour bonus, which keeps index
                            // gameMode-1 from going negative.
                            colorBonus = bonusTable2[gameMode - 1];
                        }
                    } else {
                        ++resultKind;
                        // When clearRequested[0] is not set, resultKind moves up by one and the
                        // table is indexed by gameMode itself.
                        colorBonus = bonusTable2[gameMode];
                    }

                    if(difficulty == 0) {
                        if(elapsedSec < 100) {
                            timeBonus = 10000;
                        } else if(elapsedSec < 350) {
                            // This is continuous at 100 s (14000-4000 = 10000). For example, 200 s
                            // gives 6000, and 349 s gives 40.
                            timeBonus = 14000 - elapsedSec * 40;
                        } else {
                            timeBonus = 0;
                        }
                    } else if(elapsedSec < 200) {
                        timeBonus = 100000;
                    } else if(elapsedSec < 500) {
                        // 200 s gives 100000 and 300 s gives 80000. It meets the next band near
                        // 500 s: 40200 against 40000.
                        timeBonus = 140000 - elapsedSec * 200;
                    } else if(elapsedSec < 900) {
                        // 899 s gives 100.
                        timeBonus = 90000 - elapsedSec * 100;
                    } else {
                        timeBonus = 0;
                    }

                    if(clearRequested[0]) {
                        // With clearRequested[0] set, only a tenth of the time bonus is kept. For
                        // example, 10000 becomes 1000.
                        timeBonus /= 10;
                    }

                    if(chainLinks == 0) {
                        if(clearRequested[0]) {
                            chainLinkBonus = 0;
                        } else {
                            chainLinkBonus = 24240;
                        }
                    } else if(chainLinks <= 4) {
                        // The bands join up: 4 gives 10000, 5 gives 15000, 8 gives 30000, 9 gives
                        // 40000, and 14 gives 90000 before the 100000 cap.
                        chainLinkBonus = chainLinks * 2500;
                    } else if(chainLinks <= 8) {
                        chainLinkBonus = chainLinks * 5000 - 10000;
                    } else if(chainLinks <= 14) {
                        chainLinkBonus = chainLinks * 10000 - 50000;
                    } else {
                        chainLinkBonus = 100000;
                    }

                    if(clearedStages == 0) {
                        maxChainBonus = 0;
                    } else if(clearedStages == 1) {
                        if(clearRequested[0]) {
                            maxChainBonus = 0;
                        } else {
                            maxChainBonus = 24240;
                        }
                    } else if(clearedStages <= 4) {
                        // Same band shape as the chain bonus, with an extra 7500 step: 12 gives
                        // 60000, 13 gives 70000, and 16 or more caps at 100000.
                        maxChainBonus = clearedStages * 2500;
                    } else if(clearedStages <= 8) {
                        maxChainBonus = clearedStages * 5000 - 10000;
                    } else if(clearedStages <= 12) {
                        maxChainBonus = clearedStages * 7500 - 30000;
                    } else if(clearedStages <= 15) {
                        maxChainBonus = clearedStages * 10000 - 60000;
                    } else {
                        maxChainBonus = 100000;
                    }

                    if(maxChains[0] == 0) {
                        clearBonus = 0;
                    } else if(maxChains[0] <= 4) {
                        // maxChains[0] uses the same bands as clearedStages. For example, 6 gives
                        // 20000.
                        clearBonus = maxChains[0] * 2500;
                    } else if(maxChains[0] <= 8) {
                        clearBonus = maxChains[0] * 5000 - 10000;
                    } else if(maxChains[0] <= 12) {
                        clearBonus = maxChains[0] * 7500 - 30000;
                    } else if(maxChains[0] <= 15) {
                        clearBonus = maxChains[0] * 10000 - 60000;
                    } else {
                        clearBonus = 100000;
                    }

                    // Each miss costs 20 percent, with a floor of 20. For example, 0 misses gives
                    // 100, 2 gives 60, and 4 or more gives 20.
                    penaltyPercent = (byte)Math.max(100 - missCount * 20, 20);
                    // Multiplying before dividing keeps the percentage exact in integers. For
                    // example, a sum of 200000 with one miss gives 160000.
                    finalScore = (bannerBase + colorBonus + timeBonus + chainLinkBonus + maxChainBonus + clearBonus) * penaltyPercent / 100;
                    recordHighScore();
                    inputFlags[18] = 41;
                    return;
                case 41:
                    // After the tally, the track started with loadStep 1 replaces the current one.
                    inputFlags[18] = 42;
                    stopTrack();
                    loadStep = 1;
                    playTrack();
                    return;
                case 42:
                    if((inputFlags[10] & 0x300020) != 0) {
                        inputFlags[18] = 24;
                        return;
                    }
                    break;
                case 47:
                    inputFlags[18] = 48;
                    stopTrack();
                    return;
                case 48:
                    if((inputFlags[10] & 0x200000) != 0) {
                        // Both needsRedraw entries are set before resuming through 36.
                        inputFlags[18] = 36;
                        needsRedraw[0] = true;
                        needsRedraw[1] = true;
                        return;
                    }

                    if((inputFlags[10] & 0x400000) != 0) {
                        inputFlags[18] = 5;
                        phase = 0;
                        return;
                    }
                    break;
                case 49:
                    if((inputFlags[10] & 0x400000) != 0) {
                        // In state 49, cancel is the only way out.
                        inputFlags[0] = 1;
                        owner.quit();
                        return;
                    }
                    break;
                default:
                    break;
            }

            return;
        }

        // Loading screen with an empty progress bar
        graphics.setColor(rgb(0, 0, 0));
        graphics.fillRect(0, 0, 120, 120);
        graphics.setColor(rgb(255, 255, 255));
        // Anchor 65 is Graphics.HCENTER | Graphics.BASELINE. The text is centred on x 60 with its
        // baseline at y 55.
        graphics.drawString("装载中", 60, 55, 65);
        graphics.setColor(rgb(128, 0, 0));
        graphics.fillRect(10, 70, 100, 7);
        graphics.setColor(rgb(255, 0, 0));
        graphics.fillRect(10, 70, 0, 7);
        graphics.setColor(rgb(192, 192, 192));
        graphics.drawRect(10, 70, 100, 7);
        // The repaint is forced through before the blocking resource reads below, so the loading
        // screen is on screen while they run.
        this.repaint();
        this.serviceRepaints();

        try {
            DataInputStream sizeStream = new DataInputStream(this.getClass().getResourceAsStream("image_sz.bin"));

            // One big-endian short per image 0..143, the same range that case 3 loads from
            // image.bin.
            for(int i = 0; i < 144; ++i) {
                imageSizes[i] = sizeStream.readShort();
            }

            sizeStream.close();
            System.gc();
            byte[] saveData = new byte[223];
            boolean saveLoaded = this.loadSaveData(1, saveData);
            DataInputStream saveStream = new DataInputStream(new ByteArrayInputStream(saveData));
            // Save record layout: a music byte (slot 21), then per player a flag byte, two ints,
            // then three bytes and the high-score table. Reading stops after 136 of the 223 bytes.
            inputFlags[21] = saveStream.readByte();

            for(int i = 0; i < 3; ++i) {
                playerReady[i] = false;
                // Only bit 0 of the flag byte counts.
                if((saveStream.read() & 1) != 0) {
                    playerReady[i] = true;
                }

                playerLines[i] = saveStream.readInt();
                counts[i] = saveStream.readInt();
            }

            // read() is unsigned, so slot 25 ends up in 2000..2255.
            inputFlags[25] = saveStream.read() + 2000;
            inputFlags[26] = saveStream.read();
            inputFlags[27] = saveStream.read();
            // High-score entries are read only from a record that actually loaded. Otherwise
            // saveState writes a record so the next start finds one.
            if(saveLoaded) {
                for(int i = 0; i < 3; ++i) {
                    for(int j = 0; j < 5; ++j) {
                        highScoreTable[i][j][0] = saveStream.readInt();
                        highScoreTable[i][j][1] = saveStream.read();
                        highScoreTable[i][j][2] = saveStream.readShort();
                    }
                }
            } else {
                this.saveState();
            }

            saveStream.close();
            System.gc();
        } catch (Exception e) {
        }

        try {
            InputStream speedStream = new DataInputStream(this.getClass().getResourceAsStream("LevelSpeedTbl.dat"));
            byte[] speedData = new byte[100];
            speedStream.read(speedData);
            speedStream.close();

            for(int i = 0; i < 100; ++i) {
                // The mask keeps the bytes unsigned, 0..255.
                speedTable[i] = (short)(speedData[i] & 0xff);
            }

            InputStream chainStream = new DataInputStream(this.getClass().getResourceAsStream("PuyoChainBonusTbl.dat"));
            byte[] chainData = new byte[1056];
            chainStream.read(chainData);
            chainStream.close();

            for(int i = 0; i < 11; ++i) {
                for(int j = 0; j < 24; ++j) {
                    for(int k = 0; k < 2; ++k) {
                        // Each i row holds 24 pairs, which is 48 big-endian shorts. For example,
                        // i=1, j=2, k=1 reads bytes 106 and 107.
                        int offset = 2 * (i * 48 + (j << 1) + k);
                        chainBonusTable[i][j][k] = (short)(chainData[offset] << 8 & 0xff00 | chainData[offset + 1] & 0xff);
                    }
                }
            }

            InputStream marginStream = new DataInputStream(this.getClass().getResourceAsStream("PuyoMarginTbl.dat"));
            byte[] marginData = new byte[108];
            marginStream.read(marginData);
            marginStream.close();

            for(int i = 0; i < 27; ++i) {
                for(int j = 0; j < 2; ++j) {
                    // Two shorts per row. For example, i=3, j=1 reads bytes 14 and 15.
                    int offset = 2 * ((i << 1) + j);
                    marginTable[i][j] = (short)(marginData[offset] << 8 & 0xff00 | marginData[offset + 1] & 0xff);
                }
            }

            InputStream typeStream = new DataInputStream(this.getClass().getResourceAsStream("s_puyoTypeTable.dat"));
            byte[] typeData = new byte[176];
            typeStream.read(typeData);
            typeStream.close();

            for(int i = 0; i < 11; ++i) {
                for(int j = 0; j < 16; ++j) {
                    moveTable[i][j] = typeData[(i << 4) + j];
                }
            }

            InputStream courseStream = new DataInputStream(this.getClass().getResourceAsStream("saCourseDescription.dat"));
            byte[] courseData = new byte[192];
            courseStream.read(courseData);
            courseStream.close();
            // Every field, the last one included, must end in a comma. A missing comma makes
            // indexOf return -1, substring throws, and the catch at the end takes over. Any bytes
            // after the last counted field are ignored.
            String courseText = new String(courseData, "UTF-8");

            for(int i = 0; i < 2; ++i) {
                for(int j = 0; j < 3; ++j) {
                    int comma = courseText.indexOf(",");
                    courseTexts[i][j] = courseText.substring(0, comma);
                    courseText = courseText.substring(comma + 1);
                }
            }

            InputStream dropStream = new DataInputStream(this.getClass().getResourceAsStream("saDropFile.dat"));
            byte[] dropData = new byte[288];
            dropStream.read(dropData);
            dropStream.close();
            // This file is decoded with the platform default encoding, not UTF-8 like the other
            // text files.
            String dropText = new String(dropData);

            for(int i = 0; i < 9; ++i) {
                int comma = dropText.indexOf(",");
                dropNames[i] = dropText.substring(0, comma);
                dropText = dropText.substring(comma + 1);
            }

            InputStream manzaiStream = new DataInputStream(this.getClass().getResourceAsStream("saManzai.dat"));
            // Shift binds looser than multiply, so this is (length*13*3) << 5: 32 bytes for each
            // of up to 13 pages of three lines per dialogue.
            byte[] manzaiData = new byte[dialogTexts.length * 13 * 3 << 5];
            manzaiStream.read(manzaiData);
            manzaiStream.close();
            String manzaiText = new String(manzaiData, "UTF-8");

            for(int i = 0; i < dialogTexts.length; ++i) {
                // Page counts come from branchTable, the same counts the dialogue cases 14/15 and
                // 38/39 walk through.
                for(int j = 0; j < branchTable[i].length; ++j) {
                    for(int k = 0; k < 3; ++k) {
                        int comma = manzaiText.indexOf(",");
                        dialogTexts[i][j][k] = manzaiText.substring(0, comma);
                        manzaiText = manzaiText.substring(comma + 1);
                    }
                }
            }

            InputStream optionStream = new DataInputStream(this.getClass().getResourceAsStream("saOptionDescription.dat"));
            // 4*n << 5 equals 128*n bytes: 32 bytes per field across four rows.
            byte[] optionData = new byte[4 * helpTextA[0].length << 5];
            optionStream.read(optionData);
            optionStream.close();
            String optionText = new String(optionData, "UTF-8");

            for(int i = 0; i < 4; ++i) {
                for(int j = 0; j < helpTextA[0].length; ++j) {
                    int comma = optionText.indexOf(",");
                    helpTextA[i][j] = optionText.substring(0, comma);
                    optionText = optionText.substring(comma + 1);
                }
            }

            InputStream aboutStream = new DataInputStream(this.getClass().getResourceAsStream("saAbout.dat"));
            byte[] aboutData = new byte[aboutTexts.length * 6 << 5];
            aboutStream.read(aboutData);
            aboutStream.close();
            String aboutText = new String(aboutData, "UTF-8");

            for(int i = 0; i < aboutTexts.length; ++i) {
                for(int j = 0; j < 6; ++j) {
                    int comma = aboutText.indexOf(",");
                    aboutTexts[i][j] = aboutText.substring(0, comma);
                    aboutText = aboutText.substring(comma + 1);
                }
            }

            InputStream selectStream = new DataInputStream(this.getClass().getResourceAsStream("saSelectDescription.dat"));
            byte[] selectData = new byte[288];
            selectStream.read(selectData);
            selectStream.close();
            String selectText = new String(selectData, "UTF-8");

            for(int i = 0; i < characterMenuText.length; ++i) {
                for(int j = 0; j < 3; ++j) {
                    int comma = selectText.indexOf(",");
                    characterMenuText[i][j] = selectText.substring(0, comma);
                    selectText = selectText.substring(comma + 1);
                }
            }

            InputStream storyStream = new DataInputStream(this.getClass().getResourceAsStream("saStory.dat"));
            byte[] storyData = new byte[1344];
            storyStream.read(storyData);
            storyStream.close();
            String storyText = new String(storyData, "UTF-8");

            for(int i = 0; i < 2; ++i) {
                for(int j = 0; j < colorIndices[i].length; ++j) {
                    // Line counts come from colorIndices: 7+5 fields for row 0 and 5+7+7 for row
                    // 1, 31 in all. No page may exceed 7 lines, the depth of dialogLines.
                    for(int k = 0; k < colorIndices[i][j]; ++k) {
                        int comma = storyText.indexOf(",");
                        dialogLines[i][j][k] = storyText.substring(0, comma);
                        storyText = storyText.substring(comma + 1);
                    }
                }
            }

            InputStream tutorialStream = new DataInputStream(this.getClass().getResourceAsStream("saTutrial.dat"));
            byte[] tutorialData = new byte[2496];
            tutorialStream.read(tutorialData);
            tutorialStream.close();
            String tutorialText = new String(tutorialData, "UTF-8");

            for(int i = 0; i < creditLines.length; ++i) {
                for(int j = 0; j < 3; ++j) {
                    int comma = tutorialText.indexOf(",");
                    creditLines[i][j] = tutorialText.substring(0, comma);
                    tutorialText = tutorialText.substring(comma + 1);
                }
            }

            InputStream wordStream = new DataInputStream(this.getClass().getResourceAsStream("saWord.dat"));
            byte[] wordData = new byte[800];
            wordStream.read(wordData);
            wordStream.close();
            String wordText = new String(wordData, "UTF-8");

            for(int i = 0; i < 25; ++i) {
                int comma = wordText.indexOf(",");
                labels[i] = wordText.substring(0, comma);
                wordText = wordText.substring(comma + 1);
            }

            InputStream thinkStream = new DataInputStream(this.getClass().getResourceAsStream("ThinkFieldTbl.dat"));
            byte[] thinkData = new byte[924];
            thinkStream.read(thinkData);

            for(int i = 0; i < 11; ++i) {
                for(int j = 0; j < 14; ++j) {
                    for(int k = 0; k < 6; ++k) {
                        // 84 = 14*6 bytes per i. For example, i=1, j=2, k=3 reads byte 99.
                        patternTable[i][j][k] = thinkData[i * 84 + j * 6 + k];
                    }
                }
            }

            thinkStream.close();
        } catch (Exception e) {
            inputFlags[18] = 49;
        }

        // Slot 4, set in case 3, is cleared here too. The next state is 3, so the image archive is
        // loaded only after all of these tables.
        inputFlags[2] = 0;
        inputFlags[3] = 0;
        inputFlags[4] = 0;
        inputFlags[18] = 3;
    }
}
