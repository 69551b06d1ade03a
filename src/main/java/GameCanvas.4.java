import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameCanvas extends FullCanvas implements Runnable {
    private static Player bgmPlayer;
    private boolean ended;
    private boolean busy;
    private boolean started;
    private boolean dirty2 = false;
    private static final int[] levelValues = {4, 4, 5, 4, 4, 4, 5, 5, 5, 6, 7};
    private static Graphics graphics;
    private static Image background;
    private static Image[] spriteImages = new Image[144];
    private Random random = new Random();
    private int phase;
    private boolean[] playerReady = new boolean[3];
    private int[] playerLines = new int[3];
    private int[] counts = new int[3];
    private byte difficulty;
    private byte gameMode;
    private int[] dropTimer = new int[2];
    private byte[] pieceType = new byte[2];
    private byte[][] moveCodes = new byte[2][2];
    private byte[] playerSpin = new byte[2];
    private int[] rotation = new int[2];
    private byte[][] cells = new byte[2][9];
    private byte[][] nextShape = new byte[2][9];
    private byte[][][] cellColors = new byte[2][2][9];
    private int[] column = new int[2];
    private int[] moveCount = new int[2];
    private byte[] pieceColor = new byte[2];
    private byte[][] board = new byte[2][84];
    private byte[] colorCount = new byte[2];
    private int[] bannerY = new int[2];
    private int bannerBase;
    private int[] difficultyIndex = new int[2];
    private boolean[] bonusReady = new boolean[2];
    private static byte[][] moveTable = new byte[11][16];
    private static int[] inputFlags = new int[31];
    private static final int[][] colorPalette;
    private static final int[] columnX;
    private boolean isRunning = true;
    private static int debugCounterA;
    private static String labelTop;
    private static String labelBottom;
    private static int currentMusicId;
    private boolean firstShow = true;
    private boolean loopActive = false;
    private boolean exitLoop = false;

    private void drawPlayerPanel(int row) {
        graphics.setColor(0x9cceFE);
        graphics.fillRect(row * 68, 34, row + 51, 120);
        if (bonusReady[row]) {
            fillBlackRect(columnX[row], 35, 49, 84, graphics);
            drawImageAt(spriteImages[80], columnX[row], 49, graphics);
        } else if (2 == difficulty) {
            drawImageAt(spriteImages[79], columnX[row] - 1, 35, graphics);
        } else {
            drawImageAt(spriteImages[78], columnX[row] - 1, 35, graphics);
        }
    }

    private static void drawPlayerHeader(int index) {
        // Header sprites start at index 68, spaced 60 pixels apart.
        drawImageAt(spriteImages[index + 68], index * 60, 0, graphics);
    }

    private void drawScoreHeader() {
        drawImageAt(spriteImages[70], 45, 0, graphics);
        // Eight zero-padded digits ending at x 76.
        drawDigits(76, 0, bannerBase + bannerY[0], 8);
        // The two-digit gameMode counter is drawn only on difficulty 2 once phase is 2 or more.
        if (difficulty == 2 && phase >= 2) {
            graphics.setColor(0x9cceFE);
            graphics.fillRect(52, 15, 16, 8);
            graphics.drawImage(spriteImages[56], 60, 8, 17);
            drawDigits(65, 18, gameMode, 2);
        }

    }

    /** Draws value right-aligned at x_edge, one 4-pixel-wide digit sprite per digit. */
    private static void drawNumber(int x_edge, int y, int value) {
        int countDigits_divide = value, countDigits = 0;
        int offset = 0;
        // Counts digits first so the number can be drawn right to left. Example: 307 gives 3
        // digits at x_edge-4 (7), -8 (0), -12 (3); 0 draws a single "0".
        for (countDigits = 1; countDigits_divide >= 10; ++countDigits) {
            countDigits_divide /= 10;
        }
        int i;
        for (countDigits_divide = value, i = 0; i < countDigits; ++i) {
            int countDigits_Modulo = countDigits_divide % 10;
            offset += 4;
            drawImageAt(spriteImages[countDigits_Modulo + 35], x_edge - offset, y, graphics);
            if (countDigits_divide > 0) {
                countDigits_divide /= 10;
            }
        }
    }

    /**
     * Always draws count digits, zero-padded, right-aligned at x. Example: 42 with count 4 draws
     * "0042" starting at x-16. Digits beyond count are dropped.
     */
    private static void drawDigits(int x, int y, int number, int count) {
        int remaining = number;
        int offset = 0;
        for (int i = 0; i < count; i++) {
            offset += 4;
            drawImageAt(spriteImages[35 + remaining % 10], x - offset, y, graphics);
            if (remaining > 0) {
                remaining /= 10;
            }
        }
    }

    private static void drawRoundedBox(int x, int y, int width, int height, int colorIndex, int marker) {
        // Two overlapping rectangles form a cross that leaves the 8x8 corners for the corner
        // sprites. The second color, inset by 1 pixel, leaves an outline of the first.
        graphics.setColor(colorPalette[colorIndex][0]);
        graphics.fillRect(x + 8, y, width - 16, height);
        graphics.fillRect(x, y + 8, width, height - 16);
        graphics.setColor(colorPalette[colorIndex][1]);
        graphics.fillRect(x + 8, y + 1, width - 16, height - 2);
        graphics.fillRect(x + 1, y + 8, width - 2, height - 16);
        // one corner sprite, rotated for the other three corners
        drawImageAt(spriteImages[74 + colorIndex], x, y, graphics);
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        // Anchor 20 is TOP|LEFT, and the angles turn the top-left corner sprite to fit the other
        // three corners.
        dg.drawImage(spriteImages[74 + colorIndex], x + width - 8, y, 20, 270);
        dg.drawImage(spriteImages[74 + colorIndex], x, y + height - 8, 20, 90);
        dg.drawImage(spriteImages[74 + colorIndex], x + width - 8, y + height - 8, 20, 180);
        // marker > 0 puts the marker sprite near the right edge and 0 near the left edge; negative
        // draws none.
        if (marker > 0) {
            drawImageAt(spriteImages[73], (x + width) - 28, y - 6, graphics);
        } else if (marker == 0) {
            drawImageAt(spriteImages[73], x + 22, y - 6, graphics);
        }
    }


    public final void paint(Graphics graphics) {
        // Checked in priority order: the two SoundPlayer screens, then the pause screen set by
        // hideNotify, then the normal background.
        if (loopActive) {
            SoundPlayer.drawFirstScreen(graphics, getWidth(), getHeight());
        } else if (exitLoop) {
            SoundPlayer.drawSecondScreen(graphics, getWidth(), getHeight());

        } else if (dirty2) {
            graphics.setColor(packColor(0, 0, 0));
            graphics.fillRect(0, 0, 128, 130);
            graphics.setColor(packColor(255, 255, 255));
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawString("-暂停-", 64, 44, Graphics.TOP | Graphics.HCENTER);
            // Blinks the prompt: shown during even half-seconds, hidden during odd ones.
            if (System.currentTimeMillis() / 500L % 2L == 0L) {
                graphics.drawString("返回游戏", 64, 64, Graphics.TOP | Graphics.HCENTER);
            }
            graphics.drawString("确定", 4, 120, Graphics.BOTTOM | Graphics.LEFT);

        } else {
            graphics.setColor(packColor(0, 0, 0));
            graphics.fillRect(0, 0, 128, 130);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawImage(background, 4, 0, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(packColor(255, 255, 255));
            graphics.drawString(labelTop, 4, 126, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(labelBottom, 124, 126, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public final void showNotify() {
        if (firstShow) {
            dirty2 = false;
        } else {
            debugCounterA = 0;
        }
        repaint();
        serviceRepaints();
    }

    public final void hideNotify() {
        if (!firstShow) {
            // isRunning ends up false for music ids -1, 10 and 11 and true for any other.
            if (currentMusicId == -1 || currentMusicId == 10 || currentMusicId == 11) {
                isRunning = false;
            } else {
                isRunning = true;
            }
            if (inputFlags[21] != 0) {
                // Exceptions from stopping the player are ignored so hiding always reaches the
                // pause flag.
                try {
                    bgmPlayer.stop();
                } catch (Exception e) {

                }
            }
        }

        // Set on every hide so the next paint shows the pause screen. Only the first show clears
        // it.
        dirty2 = true;
    }

    private void saveState() {
        try {
            ByteArrayOutputStream bais = new ByteArrayOutputStream(223);
            DataOutputStream dos = new DataOutputStream(bais);
            byte idx;
            // The byte layout here is a file format: any loader must read the same fields in the
            // same order. Total is 136 bytes: 1 + 3*9 + 3 + 15*7.
            dos.writeByte(inputFlags[21]);
            for (idx = 0; idx < 3; idx++) {
                if (playerReady[idx]) {
                    dos.write(1);
                } else {
                    dos.write(0);
                }
                dos.writeInt(playerLines[idx]);
                dos.writeInt(counts[idx]);
            }
            // Stored as one byte after subtracting 2000; write keeps only the low 8 bits, so the
            // value must stay within 2000..2255 to read back unchanged.
            dos.write(inputFlags[25] - 2000);
            dos.write(inputFlags[26]);
            dos.write(inputFlags[27]);
            for (idx = 0; idx < 3; idx++) {
                for (byte i = 0; i < 5; i++) {
                    dos.writeInt(highScoreTable[idx][i][0]);
                    dos.write(highScoreTable[idx][i][1]);
                    dos.writeShort(highScoreTable[idx][i][2]);
                }
            }
            saveSaveData(1, bais.toByteArray());
            bais.close();
            dos.close();
        } catch (Exception e) {
        }
    }

    private static int cellIndex(int x, int y) {
        // Board is 6 columns by 14 rows, row-major, matching board's 84 entries. Example: (2,3) is
        // 20.
        return x + (y * 6);
    }

    private int boardColumn(int playerIndex, int x) {
        // column is the board column of the piece grid's middle cell, so local x 0..2 maps to
        // column-1..column+1.
        return column[playerIndex] - 1 + x;
    }

    private void spawnPiece(int playerIndex) {
        int index;
        // Runs once. It moves the preview piece (slot 1) into the current slot (slot 0) before a
        // new preview is built in slot 1.
        for (index = 0; index < 1; ++index) {
            byte cellIndex;
            for (cellIndex = 0; cellIndex < 9; ++cellIndex) {
                cellColors[playerIndex][0][cellIndex] = cellColors[playerIndex][1][cellIndex];
            }
            moveCodes[playerIndex][0] = moveCodes[playerIndex][1];
        }
        for (index = 0; index < 9; ++index) {
            cellColors[playerIndex][1][index] = 0;
        }
        if (difficulty == 2) {
            moveCodes[playerIndex][1] = 0;
        } else {
            // playerSpin picks one of the 16 entries in this difficulty's row of moveTable, so the
            // sequence of piece kinds repeats every 16 spawns. Difficulty 2 always spawns code 0.
            moveCodes[playerIndex][1] = moveTable[difficultyIndex[playerIndex]][playerSpin[playerIndex]];
        }
        ++playerSpin[playerIndex];
        if (playerSpin[playerIndex] >= 16) {
            playerSpin[playerIndex] = 0;
        }
        switch (moveCodes[playerIndex][1]) {
            case 0: {
                // Colors are 1..colorCount. colorCount must be non-zero here or the modulo throws.
                byte color = (byte) (1 + Math.abs(random.nextInt()) % colorCount[playerIndex]);
                byte color2 = (byte) (1 + Math.abs(random.nextInt()) % colorCount[playerIndex]);
                cellColors[playerIndex][1][1] = color;
                cellColors[playerIndex][1][4] = color2;
                break;
            }
            case 1: {
                byte color = (byte) (1 + Math.abs(random.nextInt()) % colorCount[playerIndex]);
                byte color2 = (byte) (1 + Math.abs(random.nextInt()) % colorCount[playerIndex]);
                cellColors[playerIndex][1][1] = color;
                cellColors[playerIndex][1][4] = color;
                cellColors[playerIndex][1][5] = color2;
                break;
            }
            case 2: {
                byte color;
                byte color2;
                // Draws again until the two colors differ, so colorCount must be at least 2 or
                // this never ends.
                do {
                    color = (byte) (1 + Math.abs(random.nextInt()) % colorCount[playerIndex]);
                    color2 = (byte) (1 + Math.abs(random.nextInt()) % colorCount[playerIndex]);
                } while (color == color2);
                cellColors[playerIndex][1][1] = color;
                cellColors[playerIndex][1][2] = color2;
                cellColors[playerIndex][1][4] = color;
                cellColors[playerIndex][1][5] = color2;
                break;
            }
            case 3:
                cellColors[playerIndex][1][1] = pieceColor[playerIndex];
                cellColors[playerIndex][1][2] = pieceColor[playerIndex];
                cellColors[playerIndex][1][4] = pieceColor[playerIndex];
                cellColors[playerIndex][1][5] = pieceColor[playerIndex];
                ++pieceColor[playerIndex];
                // Cycles the solid 2x2 color 1..colorCount. With 5 colors: 1,2,3,4,5,1...
                if (colorCount[playerIndex] == 5 && pieceColor[playerIndex] > 5 || colorCount[playerIndex] == 4 && pieceColor[playerIndex] > 4 || colorCount[playerIndex] == 3 && pieceColor[playerIndex] > 3) {
                    pieceColor[playerIndex] = 1;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Rotates the 3x3 piece grid into nextShape and commits only if it fits, possibly after a
     * one-cell kick. Direction 0 adds one quarter turn, 1 subtracts one (adding 3 mod 4 keeps it
     * non-negative), anything else adds a half turn.
     */
    private boolean rotatePiece(int playerIndex, int direction) {
        boolean allow = true;
        int newRotation;
        if (direction == 0) {
            newRotation = (rotation[playerIndex] + 1) % 4;
        } else if (direction == 1) {
            newRotation = (rotation[playerIndex] + 3) % 4;
        } else {
            newRotation = (rotation[playerIndex] + 2) % 4;
        }
        for (int cellX = 0; cellX < 3; ++cellX) {
            for (int cellY = 0; cellY < 3; ++cellY) {
                // Type 2 pieces rotate only the 2x2 block at columns 1-2, rows 0-1; column 0 and
                // row 2 are forced empty, and both rotation formulas read only inside that block.
                if (pieceType[playerIndex] == 2) {
                    if (cellX == 0 || cellY == 2) {
                        nextShape[playerIndex][cellX + cellY * 3] = 0;
                    } else {
                        int rotatedX;
                        int rotatedY;
                        if (direction == 0) {
                            rotatedX = cellY + 1;
                            rotatedY = 2 - cellX;
                        } else {
                            rotatedX = 2 - cellY;
                            rotatedY = cellX - 1;
                        }
                        nextShape[playerIndex][cellX + cellY * 3] = cells[playerIndex][rotatedX + rotatedY * 3];
                    }
                } else {
                    int rotatedX;
                    int rotatedY;
                    if (direction == 0) {
                        rotatedX = cellY;
                        rotatedY = 2 - cellX;
                    } else if (direction == 1) {
                        rotatedX = 2 - cellY;
                        rotatedY = cellX;
                    } else {
                        rotatedX = 2 - cellX;
                        rotatedY = 2 - cellY;
                    }
                    nextShape[playerIndex][cellX + cellY * 3] = cells[playerIndex][rotatedX + rotatedY * 3];
                }
            }
        }
        int type = -1;
        int newColumn = column[playerIndex];
        int newRow = moveCount[playerIndex];
        // For type 2 the blocked-cell scan is skipped, so type stays -1 and the rotation is
        // committed without a collision test.
        if (pieceType[playerIndex] != 2) {
            // The scan runs column by column (cellX outer), so type is the first blocked cell in
            // that order, not the lowest index.
            label301:
            for (int cellX = 0; cellX < 3; ++cellX) {
                for (int cellY = 0; cellY < 3; ++cellY) {
                    if (nextShape[playerIndex][cellX + cellY * 3] != 0) {
                        int boardX = column[playerIndex] - 1 + cellX;
                        int boardY = moveCount[playerIndex] - 1 + cellY;
                        if (dropTimer[playerIndex] > 0) {
                            ++boardY;
                        }
                        if (boardX < 0 || boardX >= 6 || boardY >= 14) {
                            type = cellX + cellY * 3;
                            break label301;
                        }
                        if (board[playerIndex][boardX + boardY * 6] != 0) {
                            type = cellX + cellY * 3;
                            break label301;
                        }
                    }
                }
            }
        }
        // the rotated piece is blocked: try shifting it one cell away from the blocked cell
        if (type > 0) {
            switch (type) {
                case 3:
                    newColumn = column[playerIndex] + 1;
                    newRow = moveCount[playerIndex];
                    break;
                case 5:
                    newColumn = column[playerIndex] - 1;
                    newRow = moveCount[playerIndex];
                    break;
                case 7:
                    newColumn = column[playerIndex];
                    newRow = moveCount[playerIndex] - 1;
                    break;
                default:
            }
            label257:
            for (int cellX = 0; cellX < 3; ++cellX) {
                for (int cellY = 0; cellY < 3; ++cellY) {
                    if (nextShape[playerIndex][cellX + cellY * 3] != 0) {
                        int boardX = newColumn - 1 + cellX;
                        int boardY = newRow - 1 + cellY;
                        if (dropTimer[playerIndex] > 0) {
                            ++boardY;
                        }
                        if (boardX < 0 || boardX >= 6 || boardY >= 14) {
                            allow = false;
                            break label257;
                        }
                        if (board[playerIndex][boardX + boardY * 6] != 0) {
                            allow = false;
                            break label257;
                        }
                    }
                }
            }
        }
        if (allow) {
            column[playerIndex] = newColumn;
            moveCount[playerIndex] = newRow;
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    cells[playerIndex][i + j * 3] = nextShape[playerIndex][i + j * 3];
                }
            }
            rotation[playerIndex] = newRotation;
        }
        return allow;
    }

    private boolean canMoveDown(int playerIndex) {
        // True when the piece would still fit one row lower.
        return !this.collides(playerIndex, this.column[playerIndex], this.moveCount[playerIndex] + 1);
    }


    /**
     * Any filled piece cell outside the 6x14 board, or on a filled board cell, counts as a
     * collision. The piece's 3x3 grid is anchored with its centre at (pieceColumn, pieceRow), and
     * an active dropTimer shifts it one row lower.
     */
    private boolean collides(int playerIndex, int pieceColumn, int pieceRow) {
        for (int cellX = 0; cellX < 3; ++cellX) {
            for (int cellY = 0; cellY < 3; ++cellY) {
                if (this.cells[playerIndex][cellX + cellY * 3] != 0) {
                    int boardX = pieceColumn - 1 + cellX;
                    int boardY = pieceRow - 1 + cellY;
                    if (this.dropTimer[playerIndex] > 0) {
                        ++boardY;
                    }

                    if (boardX < 0 || boardX > 5 || boardY < 0 || boardY > 13) {
                        return true;
                    }

                    if (this.board[playerIndex][boardX + boardY * 6] != 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


}
