import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen canvas driven by run(). vars[17] selects what each frame draws, and vars[18]
 * requests the next state.
 */
final class GameCanvas extends FullCanvas implements Runnable {

    private static Player musicPlayer;
    private boolean busy;
    private boolean dirty;
    private boolean finished;
    private boolean started;
    private boolean waitingForResume = false;
    private static final int[] stepTable = {4, 4, 5, 4, 4, 4, 5, 5, 5, 6, 7};
    private static Graphics gfx;
    private static Image[] images = new Image[144];
    private static int[] imageInfo = new int[144];
    private long lastTime;
    private int frameDelta;
    private int playState;
    private int[] counters = new int[3];
    private boolean[] fullRedraw = new boolean[2];
    private boolean[] fieldRedraw = new boolean[2];
    private boolean[] pieceRedraw = new boolean[2];
    private boolean[] headerRedraw = new boolean[2];
    private boolean[] previewRedraw = new boolean[2];
    private int textTimer;
    private byte gameMode;
    private byte stage;
    private int[] playerState = new int[2];
    private byte[] pieceKind = new byte[2];
    private int[] pieceFrame = new int[2];
    private byte[][] previousShape = new byte[2][9];
    /**
     * Each piece is a 3x3 shape indexed dx + dy * 3 and centred on its column and row.
     */
    private byte[][] pieceShape = new byte[2][9];
    private int[] piecePixelX = new int[2];
    private int[] piecePixelY = new int[2];
    private int[] prevPieceCol = new int[2];
    private int[] prevPieceRow = new int[2];
    private int[] pieceState = new int[2];
    /**
     * Two boards of 6 columns by 14 rows, row-major.
     */
    private byte[][] cells = new byte[2][84];
    private int[][] markers = new int[2][84];
    /**
     * Compared against markers so that only changed marker cells are repainted.
     */
    private int[][] drawnMarkers = new int[2][84];
    private int playerCount;
    private int[] bonusScore = new int[2];
    private int score;
    private int shownScore;
    private int chainCount;
    private int rankCount;
    private int playSeconds;
    private int totalScore;
    private byte clearCount;
    private int bestClearCount;
    private int bestPlaySeconds;
    private int bestChainCount;
    private int comboCount;
    private int bestComboCount;
    private int bestAttackCount;
    private byte hitRate;
    private int stageCount;
    private int[] portraitIndex = new int[2];
    private boolean[] hasBonus = new boolean[2];
    private boolean[] bonusReady = new boolean[2];
    private int[] attackCount = new int[2];
    private boolean[] showWarning = new boolean[2];
    private static String[] labels = new String[25];
    private static int[] vars = new int[31];
    private static String[][] menuHelp = new String[4][3];
    private static String[][] modeHelp = new String[2][3];
    private static String[][][] storyLines = new String[2][3][7];
    private static final int[][] dialogSpeakers;
    private static final String[][][] dialogText;
    private static String[][] optionHelp;
    private static String[][] helpPages;
    private static final int[] tipImages;
    private static String[][] tipText;
    private static final int[][] palette;
    private boolean dialogDrawn;
    private static final int[] columnX;
    private boolean musicEnabled = true;
    private final Fever midlet;
    private static int helpPage;
    private static int scrollOffset;
    private static int playingTrack;
    private int currentTrack = 0;
    private boolean showingIntro = true;
    private boolean introRunning = false;
    private boolean outroRunning = false;

    /**
     * Runs on its own thread in three phases: the intro loop until a sound choice ends it, the
     * main loop until vars[0] becomes nonzero, then the outro loop that exits the MIDlet.
     */
    public final void run() {
        this.introRunning = true;
        System.currentTimeMillis();

        while (this.introRunning) {
            pollKeys();
            // Confirm is checked first, so when both masks are set only the confirm press is
            // passed on.
            if ((vars[10] & 3145760) != 0) {
                SoundPlayer.pressConfirm();
            } else if ((vars[10] & 4194304) != 0) {
                SoundPlayer.pressBack();
            }

            // Choices 1 and 2 set the sound flag vars[21] and apply it; 3 or 4 end the intro.
            switch (SoundPlayer.getChoice()) {
                case 1:
                    vars[21] = 1;
                    this.applySoundSetting();
                    break;
                case 2:
                    vars[21] = 0;
                    this.applySoundSetting();
                    break;
                case 3:
                case 4:
                    this.introRunning = false;
                    break;
                default:
                    break;
            }

            // serviceRepaints waits for the paint, so each 25 ms pass paints exactly once.
            try {
                Thread.sleep(25L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.repaint();
            this.serviceRepaints();
        }

        this.showingIntro = false;
        // Reset here so the first frameDelta is measured from the end of the intro, not from its
        // start.
        this.lastTime = System.currentTimeMillis();

        // main loop: runs until vars[0] is set
        while (vars[0] == 0) {
            long now = System.currentTimeMillis();
            // States below 35 run a frame on every pass; from 35 up a frame runs only once more
            // than 29 ms have passed, and frameDelta keeps the real gap. With the 20 ms sleep
            // below, a cheap frame runs about every second pass, around 40 ms.
            if (vars[17] < 35 || 29L < now - this.lastTime) {
                this.frameDelta = (int) (now - this.lastTime);
                this.lastTime = now;
                pollKeys();
                // While waiting, updateState and updateEffects are skipped, but the screen switch
                // below still draws. Only the confirm key mask ends the wait.
                if (this.waitingForResume) {
                    if ((vars[10] & 3145760) != 0) {
                        // Music restarts only when both musicEnabled and vars[21] allow it. A
                        // failing start is ignored so the wait still ends, and playingTrack then
                        // stays unchanged.
                        if (this.musicEnabled && vars[21] != 0) {
                            try {
                                musicPlayer.start();
                                playingTrack = this.currentTrack;
                            } catch (Exception e) {
                            }
                        }

                        this.waitingForResume = false;
                    }
                } else {
                    if (1 == vars[16]) {
                        // Cleared before handling, so each interruption is processed once.
                        vars[16] = 0;
                        this.handleInterruption();
                        switch (vars[18]) {
                            case 6:
                            case 8:
                            case 10:
                            case 15:
                            case 17:
                            case 19:
                            case 21:
                            case 23:
                            case 25:
                            case 27:
                            case 39:
                            case 44:
                                // Each of these states steps back to the state just below it and
                                // then falls through on purpose, so it also gets the sound stop of
                                // the states listed next.
                                vars[18]--;
                            case 5:
                            case 7:
                            case 9:
                            case 14:
                            case 16:
                            case 18:
                            case 20:
                            case 22:
                            case 24:
                            case 35:
                            case 38:
                            case 43:
                                // Sound is stopped only when vars[21] is on and vars[6] is not -1.
                                if (vars[21] != 0 && vars[6] != -1) {
                                    this.stopSound();
                                    vars[5] = -1;
                                }
                                break;
                            case 11:
                            case 12:
                            case 13:
                                // States 11-13 all resume at 11.
                                vars[18] = 11;
                                if (vars[21] != 0 && vars[6] != -1) {
                                    this.stopSound();
                                    vars[5] = -1;
                                }
                                break;
                            case 36:
                            case 47:
                            case 48:
                                // States 36, 47 and 48 all resume at 47.
                                vars[18] = 47;
                                break;
                            case 37:
                                // State 37 resumes in 47 unless playState is 6 or 7, and saves in
                                // either case.
                                if (6 != this.playState && 7 != this.playState) {
                                    vars[18] = 47;
                                }

                                saveState();
                                break;
                            case 40:
                            case 41:
                            case 42:
                                vars[18] = 41;
                                // handleInterruption already ran above; states 40-42 get a second
                                // call.
                                this.handleInterruption();
                                break;
                            default:
                                // Any other state resumes at 49, after saving.
                                vars[18] = 49;
                                saveState();
                                break;
                        }

                        // Interruptions in any state below 5 always end in state 49, whatever the
                        // mapping above chose.
                        if (vars[17] < 5) {
                            vars[18] = 49;
                        }

                        // The remapped state applies at once, and the key variables are zeroed so
                        // a key held during the interruption does not act in the resumed state.
                        vars[17] = vars[18];
                        vars[9] = 0;
                        vars[10] = 0;
                        vars[14] = 0;
                        vars[11] = 0;
                    } else if (vars[17] != vars[18]) {
                        vars[17] = vars[18];
                    }

                    this.updateState();
                    this.updateEffects();
                }

                switch (vars[17]) {
                    case 0:
                        drawSoftKey(0, (String) null);
                        drawSoftKey(1, (String) null);
                        break;
                    case 1:
                        fillBlackRect(0, 0, 120, 120, gfx);
                        drawText(labels[1], 18, 55, gfx);
                        gfx.setColor(packColor(128, 0, 0));
                        gfx.fillRect(10, 70, 100, 7);
                        gfx.setColor(packColor(255, 0, 0));
                        // Bar width is 100 * vars[1] / 10, so vars[1] from 0 to 10 fills 0 to 100
                        // px; 4 gives 40 px. Multiplying first avoids losing the integer
                        // remainder.
                        gfx.fillRect(10, 70, 100 * vars[1] / 10, 7);
                        gfx.setColor(packColor(192, 192, 192));
                        gfx.drawRect(10, 70, 100, 7);
                        gfx.setColor(packColor(255, 255, 255));
                        break;
                    case 5:
                    case 28:
                        drawImageAt(images[0], 0, 0, gfx);
                        drawImageAt(images[1], 0, 0, gfx);
                        drawImageAt(images[2], 46, 112, gfx);
                        // State 28 shares this art with state 5 but shows a different soft-key
                        // pair and skips images[3].
                        if (vars[17] == 28) {
                            drawSoftKey(0, "\u5426");
                            drawSoftKey(1, "\u662f");
                            break;
                        }

                        drawImageAt(images[3], 32, 97, gfx);
                        drawSoftKey(0, labels[3]);
                        drawSoftKey(1, labels[2]);
                        break;
                    case 7:
                    case 29:
                        drawImageAt(images[0], 0, 0, gfx);

                        // Four menu rows 16 px apart; row vars[19] gets the highlighted images[5].
                        for (int index = 0; index < 4; ++index) {
                            if (index == vars[19]) {
                                drawImageAt(images[5], 32, 0 + (index << 4), gfx);
                            } else {
                                drawImageAt(images[4], 32, 0 + (index << 4), gfx);
                            }

                            // Row 3's label is images[9] at its own offset; rows 0-2 use
                            // images[6..8].
                            if (3 == index) {
                                drawImageAt(images[9], 44, 49, gfx);
                            } else {
                                drawImageAt(images[index + 6], 32, 1 + (index << 4), gfx);
                            }
                        }

                        drawRoundedBox(4, 64, 112, 52, 1, -1);
                        gfx.setColor(palette[1][2]);
                        if (vars[17] == 29) {
                            gfx.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f", 60, 80, 65);
                            gfx.drawString("\u5e76\u8fde\u63a5\u7f51\u7edc", 60, 94, 65);
                        } else {
                            for (int index = 0; index < 3; ++index) {
                                // Anchor 65 is HCENTER | BASELINE, centred on x 60 with 14 px
                                // spacing.
                                gfx.drawString(menuHelp[vars[19]][index], 60, 80 + index * 14, 65);
                            }
                        }

                        if (vars[17] == 29) {
                            drawSoftKey(0, "\u5426");
                            drawSoftKey(1, "\u662f");
                            break;
                        }

                        // The left soft-key label follows the sound flag vars[21].
                        if (vars[21] != 0) {
                            drawSoftKey(0, labels[12]);
                        } else {
                            drawSoftKey(0, labels[11]);
                        }

                        drawSoftKey(1, labels[5]);
                        break;
                    case 9:
                        drawImageAt(images[20], 0, 0, gfx);

                        for (int index = 0; index < 2; ++index) {
                            // (index << 5) / 2 is index * 16, so rows sit at y 16 and 32. modeHelp
                            // has two rows, so gameMode must be 0 or 1 in this state.
                            if (index == this.gameMode) {
                                drawImageAt(images[5], 32, 16 + (index << 5) / 2, gfx);
                            } else {
                                drawImageAt(images[4], 32, 16 + (index << 5) / 2, gfx);
                            }

                            drawImageAt(images[11 - index], 38, 17 + (index << 5) / 2, gfx);
                        }

                        drawRoundedBox(4, 64, 112, 52, 1, -1);
                        gfx.setColor(palette[1][2]);

                        for (int index = 0; index < 3; ++index) {
                            // (160 + index * 28) / 2 gives y 80, 94 and 108, the same lines as the
                            // menu help.
                            gfx.drawString(modeHelp[this.gameMode][index], 60, (160 + index * 28) / 2, 65);
                        }

                        drawSoftKey(0, (String) null);
                        break;
                    case 11:
                        drawImageAt(images[20], 0, 0, gfx);
                        drawSoftKey(0, labels[4]);
                        drawSoftKey(1, labels[23]);
                    // State 11 falls through after drawing its background and soft keys. State 12
                    // draws only the text, on top of what is already on screen.
                    case 12:
                        // Lines 0 through vars[23] inclusive are shown. storyLines is 2x3x7, so
                        // vars[22] must stay below 3 and vars[23] below 7.
                        for (int line = 0; line < vars[23] + 1; ++line) {
                            String text = storyLines[this.gameMode][vars[22]][line];
                            // Centres the line on x 60 using the small plain system font.
                            int textX = 60 - Font.getFont(0, 0, 8).stringWidth(text) / 2;
                            // line * 29 / 2 rounds down to 14.5 px spacing, giving y 15, 29, 44,
                            // 58.
                            int textY = 15 + line * 29 / 2;
                            int[][] offsets = new int[][]{{-1, 0}, {0, -1}, {1, 0}, {0, 1}};
                            gfx.setColor(packColor(0, 0, 0));

                            // outline drawn by offsetting the text in four directions
                            for (int offset = 0; offset < 4; ++offset) {
                                drawText(text, textX + offsets[offset][0], textY + offsets[offset][1], gfx);
                            }

                            gfx.setColor(packColor(255, 255, 171));
                            drawText(text, textX, textY, gfx);
                        }
                        break;
                    case 14:
                        drawSoftKey(0, labels[4]);
                        drawSoftKey(1, labels[23]);
                    // State 14 adds its soft keys, then falls through to the shared dialog
                    // drawing.
                    case 38: {
                        // The board, dialog box and portraits are drawn only while dialogDrawn is
                        // false. Once it is set, later frames in these states repaint only the
                        // text.
                        if (!this.dialogDrawn) {
                            for (int index = 0; index < 2; ++index) {
                                gfx.setColor(21, 90, 120);
                                gfx.fillRect(index * 140 / 2, 0, 50, 26);
                                this.drawBoardFrame(index);
                            }

                            drawPlayerInfo(0);
                            drawPlayerInfo(1);
                            this.drawPreview(0);
                            this.drawPreview(1);
                            this.drawBorder();
                            this.drawScore();
                        }

                        // The dialog row is the stage number, except in state 38, which uses row
                        // 11 or 12 chosen by gameMode.
                        int dialog = this.stage;
                        if (38 == vars[17]) {
                            dialog = 11 + this.gameMode;
                            drawSoftKey(0, labels[4]);
                            drawSoftKey(1, labels[23]);
                        }

                        int speaker = dialogSpeakers[dialog][vars[22]];
                        if (this.dialogDrawn) {
                            if (speaker != 0) {
                                gfx.setColor(palette[0][2]);
                            } else {
                                gfx.setColor(packColor(0, 0, 0));
                            }
                        } else {
                            this.dialogDrawn = true;
                            int portraitX = 0;
                            // Speaker 0's portrait goes on the left and any other speaker's at x
                            // 88; the text colour follows the same split.
                            if (speaker != 0) {
                                portraitX = 88;
                            }

                            drawImageAt(images[speaker + 122], portraitX, 0, gfx);
                            drawRoundedBox(0, 26, 120, 52, 0, speaker);
                            if (speaker != 0) {
                                gfx.setColor(palette[0][2]);
                            } else {
                                gfx.setColor(packColor(0, 0, 0));
                            }

                            // pick the other speaker of this dialog for the opposite portrait
                            if (0 == vars[22]) {
                                // On the first line, the other portrait is whoever speaks line 1.
                                speaker = dialogSpeakers[dialog][1];
                            } else if (speaker == 0) {
                                // Speaker 0 is talking, so look back for the latest different
                                // speaker. If none exists, speaker stays 0 and the same portrait
                                // is drawn again at x 0.
                                for (int line = vars[22] - 1; line >= 0; --line) {
                                    if (speaker != dialogSpeakers[dialog][line]) {
                                        speaker = dialogSpeakers[dialog][line];
                                        break;
                                    }
                                }
                            } else {
                                // The partner of a nonzero speaker is always speaker 0.
                                speaker = 0;
                            }

                            portraitX = 0;
                            if (speaker != 0) {
                                portraitX = 88;
                            }

                            drawImageAt(images[speaker + 122], portraitX, 0, gfx);
                        }

                        int textY = 42;

                        for (int line = 0; line < vars[23]; ++line) {
                            drawText(dialogText[dialog][vars[22]][line], 6, textY, gfx);
                            textY += 14;
                        }

                        // vars[23] is the line being revealed; earlier lines are drawn in full
                        // above it, 14 px apart from y 42.
                        int length = dialogText[dialog][vars[22]][vars[23]].length();
                        if (length > 0) {
                            // Typewriter effect: one character per 50 units of textTimer, clamped
                            // to 0..length. For example, textTimer 375 shows 7 characters.
                            int shown = Math.max(0, Math.min(this.textTimer / 50, length));
                            drawText(dialogText[dialog][vars[22]][vars[23]].substring(0, shown), 6, textY, gfx);
                        }
                        break;
                    }
                    case 16:
                        gfx.setColor(21, 90, 120);
                        gfx.fillRect(0, 0, 120, 26);

                        for (int index = 0; index < 2; ++index) {
                            this.drawBoardFrame(index);
                            drawPlayerInfo(index);
                            this.drawPreview(index);
                        }

                        this.drawBorder();
                        this.drawScore();
                        drawImageAt(images[122], 0, 0, gfx);
                        drawImageAt(images[34], 5, 43, gfx);
                        drawImageAt(images[22], 30, 46 + this.stage * 23, gfx);
                        drawSoftKey(0, (String) null);
                        drawSoftKey(1, (String) null);
                        break;
                    case 18:
                        drawImageAt(images[20], 0, 0, gfx);

                        for (int index = 0; index < 4; ++index) {
                            Image image = images[4];
                            if (index == vars[20]) {
                                image = images[5];
                            }

                            drawImageAt(image, 32, 0 + (index << 4) + 1, gfx);
                            Image caption;
                            // The caption is centred on x 60 and on the row middle, y 8 + index *
                            // 16.
                            drawImageAt(caption = images[index + 12], 60 - caption.getWidth() / 2, 8 + (index << 4) - caption.getHeight() / 2, gfx);
                        }

                        drawRoundedBox(4, 64, 112, 52, 2, -1);
                        gfx.setColor(palette[2][2]);

                        for (int index = 0; index < 2; ++index) {
                            gfx.drawString(optionHelp[vars[20]][index], 60, 80 + index * 14, 65);
                        }

                        drawSoftKey(0, (String) null);
                        break;
                    case 20:
                        fillBlackRect(0, 0, 120, 120, gfx);
                        drawImageAt(images[135], 0, 0, gfx);
                        // A tip picture is drawn only for entries above 0, centred on x 45.
                        if (0 < tipImages[vars[23]]) {
                            Image image;
                            drawImageAt(image = images[tipImages[vars[23]]], 45 - image.getWidth() / 2, 12, gfx);
                        }

                        gfx.setColor(packColor(255, 255, 255));

                        for (int index = 0; index < 3; ++index) {
                            gfx.drawString(tipText[vars[23]][index], 60, 75 + index * 14, 65);
                        }

                        drawSoftKey(0, labels[4]);
                        break;
                    case 22:
                        drawImageAt(images[20], 0, 0, gfx);

                        for (int index = 0; index < 2; ++index) {
                            Image image = images[4];
                            if (index == vars[21]) {
                                image = images[5];
                            }

                            // The rows are reversed: index 0 at y 32, index 1 at y 16. The
                            // highlight follows vars[21].
                            drawImageAt(image, 32, 32 - (index << 4), gfx);
                            Image caption;
                            drawImageAt(caption = images[index + 16], 60 - caption.getWidth() / 2, 33 - (index << 4), gfx);
                        }

                        drawRoundedBox(4, 64, 112, 52, 2, -1);
                        gfx.setColor(palette[2][2]);

                        for (int index = 0; index < 2; ++index) {
                            // The help text here is still chosen by vars[20].
                            gfx.drawString(optionHelp[vars[20]][index], 60, 80 + index * 14, 65);
                        }

                        drawSoftKey(0, (String) null);
                        break;
                    case 24:
                        drawImageAt(images[20], 0, 0, gfx);
                        // Game mode 2 shows images[7] alone; modes 0 and 1 also show images[11 -
                        // gameMode]. palette needs a row for each mode, including 2.
                        if (this.gameMode != 2) {
                            drawImageAt(images[6], 32, 2, gfx);
                            drawImageAt(images[11 - this.gameMode], 36, 14, gfx);
                        } else {
                            drawImageAt(images[7], 32, 8, gfx);
                        }

                        drawRoundedBox(4, 32, 112, 84, this.gameMode, -1);
                        gfx.setColor(palette[this.gameMode][0]);
                        gfx.fillRect(4, 48, 112, 1);
                        gfx.fillRect(4, 100, 112, 1);
                        drawImageAt(images[51], 6, 40, gfx);
                        drawImageAt(images[52], 34, 40, gfx);
                        drawImageAt(images[53], 64, 40, gfx);
                        drawImageAt(images[54], 83, 40, gfx);

                        for (int rank = 0; rank < 5; ++rank) {
                            // Each rank row has its separator at y 60 + rank * 10, with its images
                            // 7 px above it.
                            int lineY = 60 + rank * 10;
                            gfx.drawLine(4, lineY, 116, lineY);
                            lineY -= 7;
                            drawImageAt(images[rank + 36], 12, lineY, gfx);
                            drawImageAt(images[45], 20, lineY, gfx);
                            drawNumber(53, lineY, this.highScores[this.gameMode][rank][0]);
                            drawImageAt(images[50], 57, lineY, gfx);
                            drawNumber(76, lineY, this.highScores[this.gameMode][rank][1]);
                            // Column 2 holds seconds, shown as minutes plus two zero-padded
                            // digits, so 125 shows 2 and 05.
                            drawNumber(95, lineY, this.highScores[this.gameMode][rank][2] / 60);
                            drawImageAt(images[45], 94, lineY, gfx);
                            drawDigits(105, lineY, this.highScores[this.gameMode][rank][2] % 60, 2);
                        }

                        // When vars[20] is 2, images[18] and [19] at the top replace the soft
                        // keys.
                        if (vars[20] == 2) {
                            drawImageAt(images[18], 24, 8, gfx);
                            drawImageAt(images[19], 88, 8, gfx);
                            break;
                        }

                        drawSoftKey(0, labels[4]);
                        drawSoftKey(1, (String) null);
                        break;
                    case 26:
                        drawImageAt(images[20], 0, 0, gfx);
                        gfx.drawImage(images[15], 60, 2, 17);
                        drawRoundedBox(4, 17, 112, 99, 0, -1);
                        gfx.setColor(palette[0][2]);

                        for (int line = 0; line < 6; ++line) {
                            // Anchor 17 is HCENTER | TOP; six lines per page, 15 px apart.
                            gfx.drawString(helpPages[helpPage][line], 60, 22 + line * 15, 17);
                        }
                        break;
                    case 36:
                        this.drawBoardFrame(0);
                        this.drawBoardFrame(1);

                        for (int player = 0; player < this.playerCount; ++player) {
                            this.redrawField(player);
                            // Headers appear only once playState is past 1.
                            if (1 < this.playState) {
                                this.drawHeader(player);
                            }

                            drawPlayerInfo(player);
                            this.drawPreview(player);
                            drawImageAt(images[122 + this.portraitIndex[player]], player * 88, 0, gfx);
                        }

                        this.drawScore();
                        this.drawBorder();
                        drawSoftKey(0, labels[6]);
                        drawSoftKey(1, (String) null);
                        break;
                    case 37: {
                        int player;
                        for (player = 0; player < this.playerCount; ++player) {
                            if (this.fullRedraw[player]) {
                                this.fullRedraw[player] = false;
                                this.drawBoardFrame(player);

                                for (int col = 0; col < 6; ++col) {
                                    for (int row = 2; row < 14; ++row) {
                                        byte cell;
                                        // Each board is 6 columns by 14 rows stored row-major (col
                                        // + row * 6, 84 cells); rows 0 and 1 are never drawn.
                                        // Column 2, row 5 lands at columnX + 16, y 56.
                                        if ((cell = this.cells[player][col + row * 6]) != 0) {
                                            // The cell value plus 85 picks the tile image, so 0
                                            // means an empty cell.
                                            drawImageAt(images[cell + 85], columnX[player] + col * 8, 21 + row * 7, gfx);
                                        }
                                    }
                                }

                                if (2 < this.pieceState[player]) {
                                    this.drawPiece(this.pieceKind[player], this.pieceFrame[player], this.piecePixelX[player], this.piecePixelY[player], this.pieceShape[player]);
                                }
                            } else if (3 != this.playerState[player] && this.fieldRedraw[player]) {
                                this.redrawField(player);
                            } else if (this.pieceRedraw[player] && (player == 0 || 22 != this.playerState[player])) {
                                // restore the cells the piece covered before it moved
                                for (int dx = 0; dx < 3; ++dx) {
                                    for (int dy = 0; dy < 3; ++dy) {
                                        if (0 != this.previousShape[player][dx + dy * 3]) {
                                            int col = this.prevPieceCol[player] + dx - 1;
                                            int row = this.prevPieceRow[player] + dy - 1;
                                            this.eraseCell(player, col, row);
                                            if (col >= 0 && col < 6 && 1 < row && row < 14) {
                                                byte cell = this.cells[player][col + row * 6];
                                                if (cell != 0) {
                                                    drawImageAt(images[cell + 85], columnX[player] + (col << 3), row * 7 + 21, gfx);
                                                }
                                            }
                                        }
                                    }
                                }

                                // Marker overlay for player 0 only. Cells whose drawn marker went
                                // back to 0 are erased. Markers that differ from drawnMarkers are
                                // painted with image marker + 53.
                                if (player == 0) {
                                    for (int col = 0; col < 6; ++col) {
                                        for (int row = 2; row < 14; ++row) {
                                            int cellIndex = col + row * 6;
                                            if (0 != this.drawnMarkers[player][cellIndex] && 0 == this.markers[player][cellIndex]) {
                                                this.eraseCell(player, col, row);
                                            }

                                            int marker;
                                            if ((marker = this.markers[player][cellIndex]) != 0 && marker != this.drawnMarkers[player][cellIndex]) {
                                                drawImageAt(images[marker + 53], columnX[player] + (col << 3), row * 7 + 21, gfx);
                                            }
                                        }
                                    }
                                }

                                // Here the piece is drawn once pieceState is above 1; the full
                                // redraw above needs it above 2.
                                if (1 < this.pieceState[player]) {
                                    this.drawPiece(this.pieceKind[player], this.pieceFrame[player], this.piecePixelX[player], this.piecePixelY[player], this.pieceShape[player]);
                                }
                            }

                            if (this.headerRedraw[player]) {
                                // Each player's header strip is 60 px wide. The fill covers the
                                // portrait, so the portrait is drawn again.
                                int headerX = player * 60;
                                gfx.setColor(21, 90, 120);
                                gfx.fillRect(headerX, 0, 60, 26);
                                this.drawHeader(player);
                                drawPlayerInfo(player);
                                if (images[122 + this.portraitIndex[player]] != null) {
                                    drawImageAt(images[122 + this.portraitIndex[player]], player * 88, 0, gfx);
                                }

                                // -1 makes the score comparison at the end of this state redraw
                                // the score over the refreshed header, unless score plus bonus is
                                // exactly -1.
                                this.shownScore = -1;
                            }

                            // && binds tighter than ||: the preview is redrawn when flagged, or
                            // when the piece moved while pieceState is 2 and pieceShape[1] is set,
                            // with player 1 again skipped in playerState 22.
                            if (this.previewRedraw[player] || this.pieceRedraw[player] && 2 == this.pieceState[player] && this.pieceShape[player][1] != 0
                                    && (player == 0 || 22 != this.playerState[player])) {
                                this.drawPreview(player);
                            }

                            // Icons appear only in playState 4 for player states 0, 20 and 21, and
                            // the warning takes precedence over the bonus icon.
                            if (this.playState == 4 && (0 == this.playerState[player] || 20 == this.playerState[player] || 21 == this.playerState[player])) {
                                if (this.showWarning[player]) {
                                    drawImageAt(images[72], 5 + player * 70, 37, gfx);
                                } else if (this.hasBonus[player] && this.bonusReady[player]) {
                                    drawImageAt(images[24], 5 + player * 70, 37, gfx);
                                }
                            }
                        }

                        switch (this.playState) {
                            case 2:
                            case 3:
                                for (int index = 0; index < this.playerCount; ++index) {
                                    drawImageAt(images[25], 6 + index * 68, 69, gfx);
                                }
                                break;
                            case 6:
                                this.drawBoardFrame(1);
                                drawImageAt(images[71], 5, 59, gfx);
                                if (this.playerCount == 2) {
                                    drawImageAt(images[21], 74, 54, gfx);
                                }

                                drawSoftKey(0, labels[4]);
                                drawSoftKey(1, (String) null);
                                break;
                            case 7:
                                this.drawBoardFrame(0);
                                drawImageAt(images[21], 5, 38, gfx);
                                if (this.playerCount == 2) {
                                    drawImageAt(images[71], 74, 59, gfx);
                                } else {
                                    // The clip keeps the scrolling result lines inside the right
                                    // board area. It is reset to the full 120x120 screen below;
                                    // without that, later drawing would be cut off.
                                    gfx.setClip(columnX[1] - 1, 35, 49, 84);
                                    // player is the loop variable from above and now equals
                                    // playerCount, which is 1 in this branch, so this image is
                                    // placed at columnX[1].
                                    drawImageAt(images[79], columnX[player] - 1, 35, gfx);
                                    drawImageAt(images[55], 70, 36 + scrollOffset, gfx);
                                    drawNumber(118, 46 + scrollOffset, this.score);
                                    drawImageAt(images[56], 70, 56 + scrollOffset, gfx);
                                    drawNumber(78, 66 + scrollOffset, this.stage);
                                    drawNumber(118, 66 + scrollOffset, this.stageCount);
                                    drawImageAt(images[47], 90, 66 + scrollOffset, gfx);
                                    drawImageAt(images[58], 70, 77 + scrollOffset, gfx);
                                    // Seconds are split into minutes and two zero-padded digits,
                                    // so 125 shows as 2 and 05.
                                    drawNumber(78, 87 + scrollOffset, this.playSeconds / 60);
                                    drawDigits(88, 87 + scrollOffset, this.playSeconds % 60, 2);
                                    drawNumber(118, 87 + scrollOffset, this.bestPlaySeconds);
                                    drawImageAt(images[45], 77, 87 + scrollOffset, gfx);
                                    drawImageAt(images[47], 90, 87 + scrollOffset, gfx);
                                    drawImageAt(images[60], 70, 97 + scrollOffset, gfx);
                                    drawNumber(78, 107 + scrollOffset, this.comboCount);
                                    drawNumber(118, 107 + scrollOffset, this.bestComboCount);
                                    drawImageAt(images[47], 90, 107 + scrollOffset, gfx);
                                    drawImageAt(images[61], 70, 117 + scrollOffset, gfx);
                                    drawNumber(78, 127 + scrollOffset, this.attackCount[0]);
                                    drawNumber(118, 127 + scrollOffset, this.bestAttackCount);
                                    drawImageAt(images[47], 90, 127 + scrollOffset, gfx);
                                    drawImageAt(images[63], 70, 141 + scrollOffset, gfx);
                                    drawNumber(118, 151 + scrollOffset, this.totalScore);
                                    gfx.setClip(0, 0, 120, 120);
                                    this.drawBorder();
                                }

                                drawSoftKey(0, labels[9]);
                                drawSoftKey(1, labels[14]);
                                break;
                            default:
                                break;
                        }

                        // The score is repainted only when the displayed value differs from score
                        // plus player 0's bonus.
                        if (this.shownScore != this.score + this.bonusScore[0]) {
                            this.drawScore();
                        }

                        this.drawBorder();
                        break;
                    }
                    case 40:
                        drawSoftKey(0, labels[4]);
                        drawSoftKey(1, (String) null);
                        break;
                    case 41:
                        drawImageAt(images[20], 0, 0, gfx);
                        if (this.gameMode != 2) {
                            drawImageAt(images[6], 32, 2, gfx);
                            drawImageAt(images[11 - this.gameMode], 36, 14, gfx);
                        } else {
                            drawImageAt(images[7], 64, 16, gfx);
                        }

                        drawRoundedBox(4, 32, 112, 84, this.gameMode, -1);
                        gfx.setColor(palette[this.gameMode][0]);
                        gfx.fillRect(4, 48, 112, 1);
                        gfx.fillRect(4, 100, 112, 1);
                        drawImageAt(images[52], 52, 40, gfx);
                        drawNumber(108, 40, this.score);

                        for (int index = 0; index < 6; ++index) {
                            // (index << 4) / 2 is index * 8, so separators fall at y 60 to 100
                            // with labels 7 px above. Only the first five rows get images[47].
                            int lineY = 60 + (index << 4) / 2;
                            gfx.drawLine(4, lineY, 115, lineY);
                            lineY -= 7;
                            drawImageAt(images[index + 57], 6, lineY, gfx);
                            if (index < 5) {
                                drawImageAt(images[47], 76, lineY, gfx);
                            }
                        }

                        drawNumber(69, 53, this.clearCount);
                        drawNumber(108, 53, this.bestClearCount);
                        drawImageAt(images[45], 59, 61, gfx);
                        drawNumber(59, 61, this.playSeconds / 60);
                        drawDigits(69, 61, this.playSeconds % 60, 2);
                        drawNumber(108, 61, this.bestPlaySeconds);
                        drawNumber(69, 69, this.chainCount);
                        drawNumber(108, 69, this.bestChainCount);
                        drawNumber(69, 77, this.comboCount);
                        drawNumber(108, 77, this.bestComboCount);
                        drawNumber(69, 85, this.attackCount[0]);
                        drawNumber(108, 85, this.bestAttackCount);
                        drawNumber(69, 93, this.rankCount);
                        drawImageAt(images[48], 90, 93, gfx);
                        // hitRate's hundreds digit picks images[35 + hitRate / 100], followed by
                        // two digits; 85 gives images[35] and 85. As a byte it cannot exceed 127.
                        drawImageAt(images[35 + this.hitRate / 100], 94, 93, gfx);
                        drawImageAt(images[49], 97, 93, gfx);
                        drawDigits(108, 93, this.hitRate % 100, 2);
                        drawImageAt(images[63], 6, 104, gfx);
                        drawNumber(108, 104, this.totalScore);
                        drawSoftKey(0, labels[4]);
                        drawSoftKey(1, (String) null);
                        break;
                    case 47:
                        gfx.setColor(21, 90, 120);
                        gfx.fillRect(0, 0, 120, 26);
                        this.drawBoardFrame(0);
                        this.drawBoardFrame(1);
                        drawPlayerInfo(0);
                        drawPlayerInfo(1);

                        for (int player = 0; player < this.playerCount; ++player) {
                            drawImageAt(images[122 + this.portraitIndex[player]], player * 88, 0, gfx);
                        }

                        this.drawPreview(0);
                        this.drawPreview(1);
                        this.drawBorder();
                        this.drawScore();
                        drawImageAt(images[77], 37, 68, gfx);
                        drawSoftKey(0, labels[7]);
                        drawSoftKey(1, labels[8]);
                        break;
                    case 49:
                        fillBlackRect(0, 0, 120, 120, gfx);
                        gfx.setColor(packColor(255, 255, 255));
                        drawText(labels[0], 6, 60, gfx);
                        drawSoftKey(1, labels[2]);
                        break;
                    default:
                        break;
                }

                // Per-frame redraw requests are dropped after every drawn frame whatever the
                // state. A flag set by updateState is only acted on if state 37 draws in that same
                // frame. fullRedraw is cleared only where it is consumed.
                this.fieldRedraw[0] = false;
                this.fieldRedraw[1] = false;
                this.pieceRedraw[0] = false;
                this.pieceRedraw[1] = false;
                this.headerRedraw[0] = false;
                this.headerRedraw[1] = false;
                this.previewRedraw[0] = false;
                this.previewRedraw[1] = false;
                this.repaint();
                this.serviceRepaints();
            }

            // The sleep runs on every pass, whether or not a frame ran.
            try {
                Thread.sleep(20L);
            } catch (Exception e) {
            }
        }

        this.outroRunning = true;
        System.currentTimeMillis();

        while (this.outroRunning) {
            pollKeys();
            if ((vars[10] & 3145760) != 0) {
                SoundPlayer.pressConfirm();
            } else if ((vars[10] & 4194304) != 0) {
                SoundPlayer.pressBack();
            }

            // A return of 0 ends the outro and exits the app; any other value keeps looping.
            switch (SoundPlayer.update(true)) {
                case 0:
                    this.outroRunning = false;
                    this.midlet.exitApp();
                    break;
                default:
                    break;
            }

            try {
                Thread.sleep(25L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.repaint();
            this.serviceRepaints();
        }
    }

}
