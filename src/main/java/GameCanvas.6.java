import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas is Nokia's full-screen canvas. Most per-player state is kept in arrays of 2, indexed
 * by player 0 or 1.
 */
final class GameCanvas extends FullCanvas implements Runnable {

    private boolean busy;
    private boolean gameOver;
    private boolean ended;
    private boolean dirty;
    private boolean dirty2 = false;

    private static Image background;
    private static Image[] spriteImages = new Image[144];
    private static int[] imageSizes = new int[144];

    private long lastTime;
    private int frameDelta;

    private Random random = new Random();

    private int phase;
    private boolean fastFall;

    private boolean[] playerReady = new boolean[3];

    private boolean[] boardSettled = new boolean[2];

    private byte difficulty;
    private byte gameMode;

    private int[] modeIndex = new int[2];
    private byte[][] cells = new byte[2][9];

    /**
     * Boards are 6 columns by 14 rows, indexed column + row * 6. Rows 0 and 1 are skipped by
     * countEmptyColumns and setCell.
     */
    private byte[][] board = new byte[2][84];
    private int[][] boardAux = new int[2][84];
    private boolean[][] garbageMask = new boolean[2][84];

    private int[] garbageCount = new int[2];

    private byte[][] attackA = new byte[2][84];
    private int[][] columnState = new int[2][6];
    private int[][] boardScores = new int[2][84];
    private boolean[][] clearedKinds = new boolean[2][5];

    private int[] lineScoreA = new int[2];
    private int[] bonus = new int[2];
    private int[] bonusA = new int[2];

    private int[] difficultyIndex = new int[2];

    private boolean[] bonusReady = new boolean[2];

    private int elapsedMs2;

    private int[] difficultyLevel = new int[2];

    private int[] incomingGarbage = new int[2];

    /**
     * Indexed by group size minus 5 in removeGroups.
     */
    private static final int[] levelThresholds = {1, 2, 3, 4, 5, 6, 8};
    /**
     * Indexed by the number of distinct colours cleared minus 2.
     */
    private static final int[] bonusTable = {2, 4, 8, 16, 16, 16};

    private static short[][] marginTable = new short[27][2];
    private static short[][][] chainBonusTable = new short[11][24][2];

    private short[][] boardDepths = new short[2][84];

    private static byte[][][] patternTable = new byte[11][14][6];

    private byte[] saveData = new byte[4992];

    private int[] aiTarget = new int[2];
    private int[] lastMoveX = new int[2];
    private int[] lastMoveY = new int[2];

    private int[] playerMaxLines = new int[2];
    private int[] lastPieceRotation = new int[2];

    private int[] maxLevel = new int[2];

    private int[] pieceSpeed = new int[2];
    private int[] dropCount = new int[2];

    private int[] minHeight = new int[2];
    private int[] pendingCount = new int[2];
    private int[] candidateCount = new int[2];

    private int[] maxDelay = new int[2];

    private byte[] level = new byte[2];

    private byte[][] board2 = new byte[2][84];
    private boolean[] playerDead = new boolean[2];
    private boolean[] visited = new boolean[84];
    private byte[] cellColor = new byte[84];

    private byte[] playerStyle = new byte[2];
    private int[] boardRules = new int[2];

    private int[] playerAnimTimer = new int[2];

    private boolean[] hasTopBlock = new boolean[2];

    private byte[] playerMenuItem = new byte[2];

    private byte[] aiPhase = new byte[2];
    private boolean[] finished = new boolean[2];

    private int[][] bestValues = new int[2][17];
    private boolean[][] bestFlags = new boolean[2][17];
    private byte[][] bestMoveCount = new byte[2][17];
    private byte[][] bestRotation = new byte[2][17];

    private byte[][] emptyCounts = new byte[2][6];
    private boolean[] clearRequested = new boolean[2];

    private int cascadeLeft;

    private byte[] lastTier = new byte[2];

    private static final byte[][] directionVectors;

    /**
     * Rows run from 0 at the top to 13 at the bottom, since dropMarkedCells moves cells to row +
     * 1. A cell counts as floating when any empty cell lies below it in its column. The result is
     * 1 for a column with floating cells, 2 for a column that just became settled, or 0, and it
     * holds whatever the last column to set it wrote.
     */
    private int scanColumns(int player) {
        int result = 0;
        for (int column = 0; column < 6; column++) {
            int found = 0;
            boolean emptySeen = false;
            for (int row = 13; row >= 0; row--) {
                garbageMask[player][column + row * 6] = false;
                if (board[player][column + row * 6] == 0) {
                    emptySeen = true;
                    continue;
                }
                if (emptySeen) {
                    garbageMask[player][column + row * 6] = true;
                    found = 1;
                }
            }
            if (found != 0) {
                // columnState per column is 0 while cells are falling, 1 on the first settled scan
                // and 2 after that.
                columnState[player][column] = 0;
                result = 1;
                continue;
            }
            if (columnState[player][column] == 0) {
                columnState[player][column] = 1;
                result = 2;
                continue;
            }
            columnState[player][column] = 2;
        }
        return result;
    }

    /**
     * Each call moves every floating cell down by exactly one row. Going bottom-up lets a lower
     * cell vacate its slot before the cell above moves into it. Row 13 is never marked, so row + 1
     * stays on the board.
     */
    private void dropMarkedCells(int player) {
        for (int column = 0; column < 6; column++) {
            for (int row = 13; row >= 0; row--) {
                if (!garbageMask[player][column + row * 6]) {
                    continue;
                }
                garbageMask[player][column + row * 6] = false;
                board[player][column + (row + 1) * 6] = board[player][column + row * 6];
                board[player][column + row * 6] = 0;
            }
        }
        boardSettled[player] = true;
    }

    /**
     * Zeroes, in the given array, every cell that the last removeGroups pass marked 1.
     */
    private void clearMarkedCells(int player, byte[] values) {
        int index = 0;
        for (; index < 84; index++) {
            if (boardAux[player][index] == 1) {
                values[index] = 0;
            }
        }
    }

    /**
     * boardAux codes are 0 unvisited, 1 marked for removal, 2 finished, 3 in the group being
     * filled, and 4 a differently coloured neighbour touched by this fill. The fill recurses once
     * per group cell, so the depth is at most 84.
     */
    private void floodFill(int player, int column, int row, boolean markAttacks) {
        boardAux[player][column + row * 6] = 3;
        if (markAttacks) {
            attackA[player][column + row * 6] = 0;
        }
        // attackA gets bit dir for each same-coloured neighbour. A link that involves a floating
        // cell from garbageMask is kept only for the first two directions.
        for (int dir = 0; dir < 4; dir++) {
            int nextColumn = column + directionVectors[dir][0];
            int nextRow = row + directionVectors[dir][1];
            if (nextColumn < 0 || nextColumn >= 6 || nextRow < 0 || nextRow >= 14) {
                continue;
            }
            if (boardAux[player][nextColumn + nextRow * 6] == 0) {
                if (board2[player][nextColumn + nextRow * 6] == board2[player][column + row * 6]) {
                    boardAux[player][nextColumn + nextRow * 6] = 3;
                    garbageCount[player]++;
                    if (markAttacks
                            && (!garbageMask[player][column + row * 6]
                            && !garbageMask[player][nextColumn + nextRow * 6]
                            || dir <= 1)) {
                        attackA[player][column + row * 6] |= (byte) (1 << dir);
                    }
                    // Recursively visit all connected same-colored neighbors
                    floodFill(player, nextColumn, nextRow, markAttacks);
                } else {
                    // Mark differently-colored neighbor for cleanup later
                    boardAux[player][nextColumn + nextRow * 6] = 4;
                }
            } else if (markAttacks && boardAux[player][nextColumn + nextRow * 6] == 3
                    && (!garbageMask[player][column + row * 6]
                    && !garbageMask[player][nextColumn + nextRow * 6]
                    || dir <= 1)) {
                attackA[player][column + row * 6] |= (byte) (1 << dir);
            }
        }
    }

    private void markGroups(int player, boolean skipCopy) {
        for (int i = 0; i < 84; i++) {
            boardAux[player][i] = 0;
        }
        if (!skipCopy) {
            for (int column = 0; column < 6; column++) {
                for (int row = 0; row < 14; row++) {
                    board2[player][column + row * 6] = board[player][column + row * 6];
                }
            }
        }
        for (int column = 0; column < 6; column++) {
            for (int row = 0; row < 14; row++) {
                byte cell;
                if (boardAux[player][column + row * 6] != 0) {
                    continue;
                }
                cell = board2[player][column + row * 6];
                if (cell == 0) {
                    boardAux[player][column + row * 6] = 2;
                    continue;
                }
                if (cell == 6) { // garbage block, never grouped
                    boardAux[player][column + row * 6] = 2;
                    continue;
                }
                floodFill(player, column, row, true);
                // Code 4 goes back to 0 so a neighbour of another colour can still seed its own
                // group later in this pass. Code 3 becomes 2 so the group is not filled again.
                for (int i = 0; i < 84; i++) {
                    if (boardAux[player][i] == 4) {
                        boardAux[player][i] = 0;
                        continue;
                    }
                    if (boardAux[player][i] == 3) {
                        boardAux[player][i] = 2;
                        continue;
                    }
                }
            }
        }
    }

    /**
     * The scoring argument is ignored, so removal always runs with scoring on.
     */
    private boolean snapshotAndCheck(int player, boolean scoring) {
        for (int column = 0; column < 6; column++) {
            for (int row = 0; row < 14; row++) {
                board2[player][column + row * 6] = board[player][column + row * 6];
            }
        }
        return removeGroups(player, true);
    }

    private boolean removeGroups(int player, boolean scoring) {
        boolean cleared = false;
        if (scoring) {
            for (int kind = 0; kind < 5; kind++) {
                clearedKinds[player][kind] = false;
            }
            lineScoreA[player] = 0;
            bonus[player] = 0;
        }
        for (int i = 0; i < 84; i++) {
            boardAux[player][i] = 0;
        }
        for (int column = 0; column < 6; column++) {
            for (int row = 0; row < 14; row++) {
                byte cell;
                if (boardAux[player][column + row * 6] != 0) {
                    continue;
                }
                cell = board2[player][column + row * 6];
                if (cell == 0) {
                    boardAux[player][column + row * 6] = 2;
                    continue;
                }
                if (cell == 6) {
                    boardAux[player][column + row * 6] = 2;
                    continue;
                }
                // Group size starts at 1 for the seed cell, and floodFill adds one for each
                // further cell. Only groups of 4 or more are marked 1 for removal.
                garbageCount[player] = 1;
                floodFill(player, column, row, scoring);
                for (int i = 0; i < 84; i++) {
                    if (boardAux[player][i] == 4) {
                        boardAux[player][i] = 0;
                        continue;
                    }
                    if (boardAux[player][i] == 3) {
                        if (garbageCount[player] >= 4) {
                            boardAux[player][i] = 1;
                            if (scoring) {
                                cleared = true;
                            }
                            continue;
                        }
                        boardAux[player][i] = 2;
                    }
                }
                if (!scoring || garbageCount[player] < 4) {
                    continue;
                }
                // Each cleared group scores 10 per cell, so a group of 4 adds 40.
                lineScoreA[player] += garbageCount[player] * 10;
                // In difficulty 2 mode, cleared cells count down cascadeLeft. Once it goes
                // negative, gameMode rises (capped at 99), level[0] rises and wraps from 100 back
                // to 90, and the counter restarts at 30.
                if (difficulty == 2) {
                    cascadeLeft -= garbageCount[player];
                    if (cascadeLeft < 0) {
                        gameMode = (byte) Math.min(gameMode + 1, 99);
                        level[0]++;
                        if (level[0] > 99) {
                            level[0] = 90;
                        }
                        cascadeLeft = 30;
                    }
                }
                // Colours here are 1 to 5, since 0 and 6 were skipped above. Any other value would
                // index outside clearedKinds.
                clearedKinds[player][cell - 1] = true;
                if (garbageCount[player] < 5) {
                    continue;
                }
                int tierIndex;
                // Groups of 5 or more also add levelThresholds[size - 5], with the index capped at
                // 6. Size 5 adds 1, size 10 adds 6, and size 11 or more adds 8. bonusA accumulates
                // across calls, while only lineScoreA and bonus are reset above.
                if ((tierIndex = garbageCount[player] - 5) >= 7) {
                    tierIndex = 6;
                }
                bonusA[player] += levelThresholds[tierIndex];
            }
        }
        if (cleared) {
            // A garbage block (6) next to a removed coloured cell is removed with it. Only
            // coloured cells spread this, so removal does not chain from garbage to garbage.
            for (int column = 0; column < 6; column++) {
                for (int row = 0; row < 14; row++) {
                    if (boardAux[player][column + row * 6] != 1 || board2[player][column + row * 6] == 6) {
                        continue;
                    }
                    for (int dir = 0; dir < 4; dir++) {
                        int nextColumn = column + directionVectors[dir][0];
                        int nextRow = row + directionVectors[dir][1];
                        if (nextColumn < 0 || nextColumn >= 6 || nextRow < 0 || nextRow >= 14) {
                            continue;
                        }
                        if (board2[player][nextColumn + nextRow * 6] == 6) {
                            boardAux[player][nextColumn + nextRow * 6] = 1;
                        }
                    }
                }
            }
            int count = 0;
            for (int kind = 0; kind < 5; kind++) {
                if (clearedKinds[player][kind]) {
                    count++;
                }
            }
            // The bonus depends on how many colours were cleared at once: 2 colours give 2, 3 give
            // 4, 4 give 8 and 5 give 16. With at most 5 colours the index never passes 3.
            if (count >= 2) {
                bonus[player] = bonusTable[count - 2];
            }
        }
        return cleared;
    }

    /**
     * This always configures player 1, whatever player is passed, and it resets that player's
     * flags first. An unknown stage keeps the previous tuning and uses pattern 0. The boardRules
     * bits read here limit where the slot search starts to maxLevel + 1 (bit 4), skip the garbage
     * check in evaluateStack (bit 8), and let incoming garbage force a high slot in chooseMove
     * (bit 512). 588 holds bits 4, 8 and 512, 620 adds 32 to that, 516 holds 4 and 512, and 1024
     * holds none of them.
     */
    private byte setLevel(int player, int stage) {
        int patternIndex = 0;
        finished[1] = false;
        boardRules[1] = 0;
        playerDead[1] = false;
        switch (stage) {
            case 0:
                patternIndex = 0;
                boardRules[1] |= 588;
                playerAnimTimer[1] = 8000;
                pieceSpeed[1] = 1;
                maxLevel[1] = 1;
                minHeight[1] = 6000;
                dropCount[1] = 30;
                maxDelay[1] = 100;
                level[1] = 0;
                break;
            case 1:
                patternIndex = 4;
                boardRules[1] |= 588;
                playerAnimTimer[1] = 8000;
                pieceSpeed[1] = 1;
                maxLevel[1] = 1;
                minHeight[1] = 6000;
                dropCount[1] = 30;
                maxDelay[1] = 100;
                level[1] = 0;
                break;
            case 2:
                patternIndex = 6;
                boardRules[1] |= 620;
                playerAnimTimer[1] = 2000;
                pieceSpeed[1] = 2;
                maxLevel[1] = 1;
                minHeight[1] = 200;
                dropCount[1] = 30;
                maxDelay[1] = 100;
                level[1] = 0;
                break;
            case 3:
                patternIndex = 7;
                boardRules[1] |= 588;
                playerAnimTimer[1] = 500;
                pieceSpeed[1] = 2;
                maxLevel[1] = 1;
                minHeight[1] = 120;
                dropCount[1] = 16;
                maxDelay[1] = 100;
                level[1] = 0;
                break;
            case 4:
                patternIndex = 5;
                boardRules[1] |= 588;
                playerAnimTimer[1] = 4000;
                pieceSpeed[1] = 2;
                maxLevel[1] = 1;
                minHeight[1] = 600;
                dropCount[1] = 30;
                maxDelay[1] = 100;
                level[1] = 0;
                break;
            case 5:
                patternIndex = 1;
                boardRules[1] |= 588;
                playerAnimTimer[1] = 2000;
                pieceSpeed[1] = 2;
                maxLevel[1] = 1;
                minHeight[1] = 140;
                dropCount[1] = 20;
                maxDelay[1] = 80;
                level[1] = 0;
                break;
            case 6:
                patternIndex = 4;
                boardRules[1] |= 588;
                playerAnimTimer[1] = 500;
                pieceSpeed[1] = 2;
                maxLevel[1] = 1;
                minHeight[1] = 120;
                dropCount[1] = 20;
                maxDelay[1] = 70;
                level[1] = 1;
                break;
            case 7:
                patternIndex = 3;
                boardRules[1] |= 516;
                pieceSpeed[1] = 3;
                maxLevel[1] = 1;
                playerAnimTimer[1] = 30;
                minHeight[1] = 80;
                dropCount[1] = 10;
                maxDelay[1] = 70;
                level[1] = 1;
                playerDead[1] = true;
                break;
            case 8:
                patternIndex = 2;
                boardRules[1] |= 516;
                pieceSpeed[1] = 3;
                maxLevel[1] = 2;
                playerAnimTimer[1] = 30;
                minHeight[1] = 60;
                dropCount[1] = 8;
                maxDelay[1] = 50;
                level[1] = 2;
                break;
            case 9:
                patternIndex = 8;
                boardRules[1] |= 516;
                pieceSpeed[1] = 3;
                maxLevel[1] = 1;
                playerAnimTimer[1] = 30;
                minHeight[1] = 40;
                dropCount[1] = 8;
                maxDelay[1] = 50;
                level[1] = 2;
                break;
            case 10:
                patternIndex = 9;
                // maxLevel keeps its previous value for stages 10 and 11, where bit 4 is clear.
                boardRules[1] |= 1024;
                pieceSpeed[1] = 5;
                playerAnimTimer[1] = 40;
                minHeight[1] = 20;
                dropCount[1] = 6;
                maxDelay[1] = 30;
                level[1] = 4;
                break;
            case 11:
                patternIndex = 10;
                boardRules[1] |= 1024;
                pieceSpeed[1] = 3;
                playerAnimTimer[1] = 30;
                minHeight[1] = 20;
                dropCount[1] = 8;
                maxDelay[1] = 20;
                level[1] = 4;
                break;
        }
        for (int row = 0; row < 14; row++) {
            for (int column = 0; column < 6; column++) {
                byte depth;
                // Depth is half the pattern value, capped at 25.
                if ((depth = (byte) (patternTable[patternIndex][row][column] / 2)) > 25) {
                    depth = 25;
                }
                boardDepths[1][column + row * 6] = depth;
            }
        }
        return (byte) patternIndex;
    }

    /**
     * playerStyle[player] serves as the append position in cellColor. A cell is appended once, and
     * only when its colour matches the cell it was reached from.
     */
    private void addCandidate(int player, int from, int to) {
        if (!visited[to] && board2[player][from] == board2[player][to]) {
            visited[to] = true;
            cellColor[playerStyle[player]++] = (byte) to;
        }
    }

    /**
     * An aiTarget of -1 disables the search. Otherwise all 17 slots are cleared, with rotation -1
     * meaning no move and a value far below any real score, and the search enters phase 1.
     */
    private void resetSearch(int player) {
        if (aiTarget[player] == -1) {
            return;
        }
        for (int i = 0; i < 17; i++) {
            bestRotation[player][i] = -1;
            bestMoveCount[player][i] = 0;
            bestFlags[player][i] = false;
            bestValues[player][i] = -100000000;
        }
        candidateCount[player] = 0;
        pendingCount[player] = 0;
        aiPhase[player] = 1;
        finished[player] = false;
    }

    /**
     * Height is clamped to 23, the last column of chainBonusTable. The second weight applies once
     * bonusReady is set.
     */
    private int getWeight(int player, int height) {
        int min = Math.min(23, height);
        int weightIndex = 0;
        if (bonusReady[player]) {
            weightIndex = 1;
        }
        return chainBonusTable[difficultyIndex[player]][min][weightIndex];
    }

    private int getFallDelay() {
        if (elapsedMs2 / 1000 >= 96) {
            int index;
            // Shift binds looser than subtraction, so this is (seconds - 96) / 8. At 120 s the
            // index is 3, and from 312 s on it stays at 26, the last row of marginTable.
            if ((index = elapsedMs2 / 1000 - 96 >> 3) >= 27) {
                index = 26;
            }
            // The base delay of 120 is scaled by the row's ratio and never drops below 1.
            return Math.max(120 * marginTable[index][0] / marginTable[index][1], 1);
        }
        return 120;
    }

    /**
     * Only rows 2 to 13 are counted, so each column gives 0 to 12 empty cells. The board total is
     * at most 72, which fits the byte total in evaluateStack.
     */
    private void countEmptyColumns(int player) {
        for (int column = 0; column < 6; column++) {
            emptyCounts[player][column] = 0;
        }
        for (int column = 0; column < 6; column++) {
            for (int row = 0; row < 12; row++) {
                switch (board[player][column + (row + 2) * 6]) {
                    case 0:
                        emptyCounts[player][column]++;
                        break;
                }
            }
        }
    }

    /**
     * Rows 0 and 1 are never written. The byte cast keeps the index, since indices stay below 84.
     */
    private void setCell(int player, int column, int row, byte value) {
        if (row < 2) {
            return;
        }
        board2[player][(byte) (column + row * 6)] = value;
    }

    private boolean hasBlocksNearTop(int player) {
        hasTopBlock[player] = false;
        if (board2[player][2 + 2 * 6] != 0) {
            hasTopBlock[player] = true;
        }
        if (board2[player][3 + 2 * 6] != 0) {
            hasTopBlock[player] = true;
        }
        return hasTopBlock[player];
    }

    /**
     * Returns urgency 0, 1 or 2, also stored in playerMenuItem. Without bonusReady, 30 or fewer
     * empty cells give 1 and 24 or fewer give 2. A block at column 2 or 3 of row 3 forces 2. With
     * rule bit 8 the incoming-garbage check is skipped. Otherwise pending garbage forces 2, or
     * with bonusReady only when more than 4 is pending.
     */
    private byte evaluateStack(int player) {
        playerMenuItem[player] = 0;
        byte total = 0;
        for (int column = 0; column < 6; column++) {
            total += emptyCounts[player][column];
        }
        if (!bonusReady[player]) {
            if (total <= 30 && playerMenuItem[player] == 0) {
                playerMenuItem[player] = 1;
            }
            if (total <= 24) {
                playerMenuItem[player] = 2;
            }
        }
        if (board2[player][2 + 3 * 6] == 0) {
            if (board2[player][3 + 3 * 6] != 0) {
                playerMenuItem[player] = 2;
            }
        } else {
            playerMenuItem[player] = 2;
        }
        if ((boardRules[player] & 8) > 0) {
            return playerMenuItem[player];
        }
        if (incomingGarbage[player] > 0) {
            if (!bonusReady[player]) {
                playerMenuItem[player] = 2;
            } else if (incomingGarbage[player] > 4) {
                playerMenuItem[player] = 2;
            }
        }
        return playerMenuItem[player];
    }

    /**
     * Looks at slots from + 1 up to 16, starting no later than maxLevel + 1 under rule bit 4.
     * Returns 0 when no slot is flagged.
     */
    private int findBestRotation(int player, int from) {
        int index = from + 1;
        int score = 0;
        int best = -100000000;
        if (index > 16) {
            index = 16;
        }
        if ((boardRules[player] & 4) > 0 && index > maxLevel[player] + 1) {
            index = maxLevel[player] + 1;
        }
        do {
            if (bestFlags[player][index]) {
                if (best < bestValues[player][index] || score > 0) {
                    score = index;
                    best = bestValues[player][index];
                }
            }
        } while (++index <= 16);
        return score;
    }

    /**
     * Returns the highest flagged slot above from, with the same start limits, or 0 when none is
     * flagged.
     */
    private int findHighestValid(int player, int from) {
        int index = from + 1;
        int score = 0;
        if (index > 16) {
            index = 16;
        }
        if ((boardRules[player] & 4) > 0 && index > maxLevel[player] + 1) {
            index = maxLevel[player] + 1;
        }
        do {
            if (bestFlags[player][index]) {
                score = index;
            }
        } while (++index <= 16);
        return score;
    }

    /**
     * Acts only in phase 0. If the search has not finished, it is restarted and no move is made.
     * True means a move was taken from the slots.
     */
    private boolean chooseMove(int player) {
        if (aiPhase[player] != 0) {
            return false;
        }
        if (!finished[player]) {
            resetSearch(player);
            return false;
        }
        int chosen;
        if (bestFlags[player][1]) {
            chosen = 1;
        } else {
            evaluateStack(player);
            int total = 0;
            for (int column = 0; column < 6; column++) {
                total += emptyCounts[player][column];
            }
            // With bonusReady, the start slot comes from difficultyLevel and drops as lastTier
            // grows. lastTier above 5 or 6 also raises the urgency to 1 or 2. Without bonusReady,
            // a board with more than 48 empty cells starts one slot higher.
            int speed = pieceSpeed[player];
            if (bonusReady[player]) {
                if ((speed = difficultyLevel[player]) >= 5) {
                    speed--;
                }
                if (lastTier[player] > 2) {
                    speed--;
                }
                if (lastTier[player] > 4) {
                    speed--;
                }
                if (lastTier[player] > 5) {
                    playerMenuItem[player] = 1;
                }
                if (lastTier[player] > 6) {
                    playerMenuItem[player] = 2;
                }
                if (speed < 0) {
                    speed = 1;
                }
            } else if (total > 48) {
                speed++;
            }
            chosen = findBestRotation(player, speed);
            if (bestRotation[player][chosen] == -1) {
                chosen = findBestRotation(player, 1);
            } else if (incomingGarbage[player] > 0 && (boardRules[player] & 512) > 0 && !bonusReady[player]) {
                chosen = findHighestValid(player, 1);
            }
        }
        // Urgency overrides the slot chosen above: 1 takes the highest flagged slot above 2, and 2
        // the highest above 1.
        if (playerMenuItem[player] == 1) {
            chosen = findHighestValid(player, 2);
        }
        if (playerMenuItem[player] >= 2) {
            chosen = findHighestValid(player, 1);
        }
        // Slot 0 is the fallback when the chosen slot holds no move.
        if (bestRotation[player][chosen] == -1 && bestRotation[player][0] != -1) {
            chosen = 0;
        }
        // bestRotation holds a board index, split into column (% 6) and row (/ 6).
        playerMaxLines[player] = bestMoveCount[player][chosen] - 1;
        lastMoveX[player] = bestRotation[player][chosen] % 6;
        lastMoveY[player] = bestRotation[player][chosen] / 6;
        if (bestRotation[player][chosen] == -1) {
            playerMaxLines[player] = 0;
            lastPieceRotation[player] = cells[player][1];
            lastMoveX[player] = 2;
            lastMoveX[player] = 1;
        }
        // lastTier counts moves made while bonusReady is set, which lowers later start slots
        // above.
        if (bonusReady[player]) {
            lastTier[player]++;
        }
        finished[player] = false;
        return true;
    }

    /**
     * Clears the whole board. In difficulty 2 mode it also clears the scores and attack bits and
     * passes a grid number to fillShuffledGrid.
     */
    private void resetPlayer(int player) {
        clearRequested[player] = false;
        for (int i = 0; i < 84; i++) {
            board[player][i] = 0;
        }
        if (difficulty == 2) {
            for (int i = 0; i < 84; i++) {
                boardScores[player][i] = 0;
            }
            modeIndex[player] = 20;
            // Shift binds looser than subtraction, so the grid number is (difficultyLevel - 3) * 4
            // plus a random offset of 0 to 3. A difficultyLevel of 5 picks one of 8 to 11.
            fillShuffledGrid(saveData, (difficultyLevel[player] - 3 << 2) + Math.abs(random.nextInt()) % 4, player);
            for (int i = 0; i < 84; i++) {
                attackA[player][i] = 0;
            }
        } else {
            modeIndex[player] = 1;
        }
    }

}
