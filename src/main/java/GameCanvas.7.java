import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable {

    private boolean busy;

    private boolean gameOver;
    private boolean ended;
    private static Image background;
    private static Image[] spriteImages = new Image[144];
    private static int[] imageSizes = new int[144];
    private long lastTime;
    private int frameDelta;
    private Random random = new Random();
    private int phase;
    private boolean fastFall;

    private int[] playerLines = new int[3];

    private int[] counts = new int[3];

    private boolean[] boardSettled = new boolean[2];

    private boolean[] needsRedraw = new boolean[2];

    private boolean[] clearPending = new boolean[2];

    private byte difficulty;

    private byte gameMode;

    private byte mode;

    private int[] modeIndex = new int[2];
    private int[] savedModeIndex = new int[2];
    private int[] fallCounter = new int[2];

    private int[] dropCounter = new int[2];
    private int[] dropState = new int[2];

    private int[] dropTimer = new int[2];

    private byte[] pieceType = new byte[2];

    private byte[][] moveCodes = new byte[2][2];

    /**
     * This is the piece as a 3×3 grid. Placement treats 4 as the pivot, 1 as the cell above it, 5
     * as the cell to its right and 2 as the cell above 5.
     */
    private byte[][] cells = new byte[2][9];
    private byte[][][] cellColors = new byte[2][2][9];

    /**
     * Indexes split as x = i % 6 and y = i / 6: 6 columns × 14 rows, with row 13 at the bottom.
     */
    private byte[][] board = new byte[2][84];

    private byte[][] drawnBoard = new byte[2][84];

    private byte[][] garbageBoard = new byte[2][84];

    private byte[][] garbageRows = new byte[2][84];

    private int[] garbageRowIndex = new int[2];

    private int[][] boardAux = new int[2][84];

    private boolean[] garbageReady = new boolean[2];

    private byte[][] attackA = new byte[2][84];
    private byte[][] attackB = new byte[2][84];

    private byte[] colorCount = new byte[2];

    private int[][] boardScores = new int[2][84];

    private int[][] prevOwnerGrid = new int[2][84];

    private int[] comboCount = new int[2];

    private int[] lineScoreA = new int[2];
    private int[] lineScoreB = new int[2];

    private int[] pieceScoreA = new int[2];

    private int[] bonus = new int[2];
    private int[] bonusA = new int[2];

    private int[] bannerY = new int[2];

    private int[] pieceScore = new int[2];

    private int[] carryScore = new int[2];

    private int[] lastCols = new int[2];

    private int bonusCount;

    private int[] barHeights = new int[2];

    private int[] savedLevelMeter = new int[2];

    private int[] attackTimer = new int[2];

    private int[] savedAttackTimer = new int[2];

    private boolean[] bonusReady = new boolean[2];

    private boolean[] bonusActive = new boolean[2];

    private boolean[] dropped = new boolean[2];

    private int[] maxChains = new int[2];

    private boolean[] almostFull = new boolean[2];

    private int[] difficultyLevel = new int[2];

    private int[] incomingGarbage = new int[2];

    private int[] lineCountB = new int[2];

    private int[] bonusPoints = new int[2];

    private int[] garbageToSend = new int[2];
    private int[][] attackTable = new int[2][3];
    private int[][] attackTableB = new int[2][6];
    private int menuCursor;

    private short[][] boardDepths = new short[2][84];

    private byte[] saveData = new byte[4992];

    private int[] aiTarget = new int[2];

    private int[] lastMoveX = new int[2];
    private int[] lastMoveY = new int[2];
    private int[] lastPieceRotation = new int[2];

    private byte[][] board2 = new byte[2][84];
    private byte[][] boardCellsB = new byte[2][84];
    private boolean[] visited = new boolean[84];
 
    private byte[] cellColor = new byte[84];
 
    private byte[] playerStyle = new byte[2];

    private int[] boardRules = new int[2];
    
    private int[] playerAnimTimer = new int[2];
    
    private byte[] lockMaxCount = new byte[2];
    
    private byte[] moveCount2 = new byte[2];

    private byte[] phaseIndex = new byte[2];

    private byte[] phaseLimit = new byte[2];

    private boolean[] hasTopBlock = new boolean[2];

    private byte[] playerMenuItem = new byte[2];

    private int[] playerMenuTimer = new int[2];

    private byte[] aiPhase = new byte[2];

    private boolean[] finished = new boolean[2];

    private boolean highSpeedMode;

    /**
     * Index 0 is the shape score and index 1 the chain gain of the candidate being scored.
     */
    private int[][] bestScores = new int[2][2];
    /**
     * Slot 0 is for no chain, slot 1 for a full clear, and slots 2 to 16 for chain length + 1.
     */
    private int[][] bestValues = new int[2][17];
    private boolean[][] bestFlags = new boolean[2][17];
    private byte[][] bestMoveCount = new byte[2][17];
    private byte[][] bestRotation = new byte[2][17];

    private boolean[] fullClear = new boolean[2];

    private byte[] chainLength = new byte[2];

    private byte[][] emptyCounts = new byte[2][6];

    private boolean[] clearRequested = new boolean[2];

    private int[] lastScoreGain = new int[2];

    private static final int[] columnOrder;

    private static int scrollOffset;

    /**
     * This advances one player by one call. First it runs one step of the placement search for a
     * computer player, then one step of the turn states in modeIndex. Players are 0 and 1, and the
     * opponent is always the other index.
     */
    private void updatePlayer(int player) {
        // These copies of the entering state are taken before anything below changes it.
        for (int i = 0; i < 84; i++) {
            drawnBoard[player][i] = board[player][i];
        }

        savedModeIndex[player] = modeIndex[player];
        savedLevelMeter[player] = barHeights[player];
        savedAttackTimer[player] = attackTimer[player];

        for (int i = 0; i < 84; i++) {
            prevOwnerGrid[player][i] = boardScores[player][i];
        }

        // aiTarget -1 marks a human player; any other value runs the search.
        if (aiTarget[player] != -1) {
            // AI: 置き方を一つずつ試して盤面を評価する
            stateLoop:
            while (true) {
                switch (aiPhase[player]) {
                    case 0: {
                        break stateLoop;
                    }
                    case 1: {

                        hasTopBlock[player] = false;
                        playerMenuItem[player] = 0;
                        playerMenuTimer[player] = 0;

                        countEmptyColumns(player);

                        // Types 2 and 3 always cover phase + 1, so only columns 0 to 4 are tried.
                        // Types 0 and 1 try all six columns and reject out-of-range orientations
                        // case by case. With rule bit 1, only one orientation is tried per column.
                        // The square tries one orientation per color, up to colorCount.
                        switch (pieceType[player]) {
                            case 0: {
                                phaseLimit[player] = 5;
                                lockMaxCount[player] = 4;
                                if ((boardRules[player] & 1) > 0) {
                                    lockMaxCount[player] = 1;
                                }
                                break;
                            }
                            case 1: {
                                phaseLimit[player] = 5;
                                lockMaxCount[player] = 4;

                                if ((boardRules[player] & 1) > 0) {
                                    lockMaxCount[player] = 1;
                                }
                                break;
                            }
                            case 2: {
                                phaseLimit[player] = 4;
                                lockMaxCount[player] = 4;
                                if ((boardRules[player] & 1) > 0) {
                                    lockMaxCount[player] = 1;
                                }
                                break;
                            }
                            case 3: {
                                phaseLimit[player] = 4;
                                lockMaxCount[player] = colorCount[player];
                                break;
                            }
                        }

                        moveCount2[player] = 0;
                        phaseIndex[player] = 0;
                        // There is no break here: the first candidate is tried in this same call
                        // by falling into state 3.
                        aiPhase[player] = 3;
                    }
                    case 3: {
                        // Only one placement is scored per call. The counter is raised after each
                        // evaluation at the end of the loop, so the next pass through here leaves
                        // the search and resumes in this state on the next call. Skipped or
                        // rejected orientations do not raise it, so several of them can be passed
                        // over in one call.
                        if (playerMenuTimer[player] >= 1) {
                            playerMenuTimer[player] = 0;
                            break stateLoop;
                        }
                        
                        lineScoreA[player] = lineScoreB[player] = pieceScoreA[player] = bonusA[player] = bonus[player] = 0;

                        for (int i = 0; i < 84; i++) {
                            board2[player][i] = board[player][i];
                            boardCellsB[player][i] = attackA[player][i];
                        }

                        moveCount2[player]++;
                        switch (pieceType[player]) {
                            case 0: {
                                // Orientations that cannot fit or that repeat an earlier one are
                                // skipped: rightward at column 5, leftward at column 0, and from
                                // the third on when both cells share a color.
                                if (((phaseIndex[player] == 5) && (moveCount2[player] == 2))) {
                                    moveCount2[player]++;
                                } else if (((phaseIndex[player] == 0) && (moveCount2[player] == 4))) {
                                    moveCount2[player]++;
                                } else if ((cells[player][4] == cells[player][1]) && (moveCount2[player] >= 3)) {
                                    moveCount2[player] = (byte) (lockMaxCount[player] + 1);
                                }
                                break;
                            }
                            case 1: {

                                // When cells 4 and 5 share a color, orientations 2 and 4 are
                                // skipped; otherwise orientation 3 is skipped.
                                if (cells[player][4] == cells[player][5]) {
                                    if ((moveCount2[player] == 2) || (moveCount2[player] == 4)) {
                                        moveCount2[player]++;
                                    }
                                } else if (moveCount2[player] == 3) {
                                    moveCount2[player]++;
                                }
                                break;
                            }
                        }

                        // moveCount2 is the orientation number within column phaseIndex. Past
                        // lockMaxCount, the search moves one column to the right.
                        if (moveCount2[player] > lockMaxCount[player]) {

                            moveCount2[player] = 0;
                            phaseIndex[player]++;

                            if (phaseIndex[player] > phaseLimit[player]) {
                                aiPhase[player] = 0;
                                finished[player] = true;
                            }
                            // The switch is re-entered with aiPhase unchanged, so the next
                            // orientation or column is tried at once. After the last column, state
                            // 0 ends the loop and finished marks the search done.
                            continue;
                        }

                        boolean ok;

                        byte phase = phaseIndex[player];
                        byte moveIdx = moveCount2[player];

                        int colLeftHeight = -1;
                        int colRightHeight = -1;

                        // This is the landing row for the piece: emptyCounts + 1, so a count of 12
                        // gives row 13, the bottom row. At the board edges the neighbor values
                        // stay -1, so the "< 2" checks reject both placements off the board and
                        // placements in rows 0 and 1.
                        int colHeight = emptyCounts[player][phase] - 1 + 2;

                        if (phase > 0) {
                            colLeftHeight = emptyCounts[player][phase - 1] - 1 + 2;
                        }
                        if (phase < 5) {
                            colRightHeight = emptyCounts[player][phase + 1] - 1 + 2;
                        }

                        boolean allowed = true;

                        // Columns 1 and 4 are not tried while row 1 of that column is occupied.
                        if ((phase == 1 && board2[player][cellIndex(1, 1)] != 0) ||
                                (phase == 4 && board2[player][cellIndex(4, 1)] != 0)) {
                            allowed = false;
                        }

                        placement:
                        {
                            if ((!allowed) || (colHeight < 2)) {
                                ok = false;
                                break placement;
                            }

                            switch (pieceType[player]) {
                                case 0: {
                                    switch (moveIdx - 1) {
                                        case 0: { // 置く（flipなし）
                                            lastMoveX[player] = phase;
                                            lastMoveY[player] = colHeight;

                                            setCell(player, phase, colHeight, cells[player][4]);
                                            setCell(player, phase, colHeight - 1, cells[player][1]);
                                            break;
                                        }
                                        case 1: { // 右へ
                                            if (colRightHeight < 2) {
                                                ok = false;
                                                break placement;
                                            }

                                            lastMoveX[player] = phase;
                                            lastMoveY[player] = colHeight;

                                            setCell(player, phase, colHeight, cells[player][4]);
                                            setCell(player, phase + 1, colRightHeight, cells[player][1]);
                                            break;
                                        }
                                        case 2: { // 上下反転
                                            lastMoveX[player] = phase;
                                            lastMoveY[player] = colHeight - 1;

                                            setCell(player, phase, (colHeight - 1), cells[player][4]);
                                            setCell(player, phase, colHeight, cells[player][1]);
                                            break;
                                        }
                                        case 3: { // 左へ
                                            if (colLeftHeight < 2) {
                                                ok = false;
                                                break placement;
                                            }

                                            lastMoveX[player] = phase;
                                            lastMoveY[player] = colLeftHeight;

                                            setCell(player, phase, colHeight, cells[player][4]);
                                            setCell(player, phase - 1, colLeftHeight, cells[player][1]);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    switch (moveIdx - 1) {
                                        case 0: {
                                            if ((colRightHeight < 2) || (phase > 4)) {
                                                ok = false;
                                                break placement;
                                            }

                                            lastMoveX[player] = phase;
                                            lastMoveY[player] = colHeight;

                                            setCell(player, phase, colHeight, cells[player][4]);
                                            setCell(player, phase, colHeight - 1, cells[player][1]);
                                            setCell(player, phase + 1, colRightHeight, cells[player][5]);
                                            break;
                                        }
                                        case 1: {
                                            if ((colRightHeight < 2) || (phase > 4)) {
                                                ok = false;
                                                break placement;
                                            }
                                            lastMoveX[player] = phase;
                                            lastMoveY[player] = colHeight - 1;

                                            setCell(player, phase, (colHeight - 1), cells[player][4]);
                                            setCell(player, phase + 1, colRightHeight, cells[player][1]);
                                            setCell(player, phase, colHeight, cells[player][5]);
                                            break;
                                        }
                                        case 2: {
                                            if ((colLeftHeight < 2) || (phase < 1)) {
                                                ok = false;
                                                break placement;
                                            }
                                            lastMoveX[player] = phase;
                                            lastMoveY[player] = (colHeight - 1);

                                            setCell(player, lastMoveX[player], lastMoveY[player], cells[player][4]);
                                            setCell(player, phase, colHeight, cells[player][1]);
                                            setCell(player, phase - 1, colLeftHeight, cells[player][5]);
                                            break;
                                        }
                                        case 3: {
                                            if ((colRightHeight < 2) || (phase < 1)) {
                                                ok = false;
                                                break placement;
                                            }
                                            lastMoveX[player] = phase;
                                            lastMoveY[player] = colHeight;

                                            setCell(player, lastMoveX[player], lastMoveY[player], cells[player][4]);
                                            setCell(player, phase - 1, colRightHeight, cells[player][1]);
                                            setCell(player, phase, colHeight - 1, cells[player][5]);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    if (colRightHeight < 2) {
                                        ok = false;
                                        break placement;
                                    }

                                    lastMoveX[player] = phase;
                                    lastMoveY[player] = colHeight;
                                    switch (moveIdx - 1) {
                                        case 0: {
                                            setCell(player, phase, colHeight, cells[player][4]);
                                            setCell(player, phase, colHeight - 1, cells[player][1]);
                                            setCell(player, phase + 1, colRightHeight, cells[player][5]);
                                            setCell(player, phase + 1, colRightHeight - 1, cells[player][2]);
                                            break;
                                        }
                                        case 1: {
                                            setCell(player, phase, colHeight, cells[player][2]);
                                            setCell(player, phase, colHeight - 1, cells[player][4]);
                                            setCell(player, phase + 1, colRightHeight, cells[player][5]);
                                            setCell(player, phase + 1, colRightHeight - 1, cells[player][1]);
                                            break;
                                        }
                                        case 2: {
                                            setCell(player, phase, colHeight, cells[player][2]);
                                            setCell(player, phase, colHeight - 1, cells[player][5]);
                                            setCell(player, phase + 1, colRightHeight, cells[player][1]);
                                            setCell(player, phase + 1, colRightHeight - 1, cells[player][4]);
                                            break;
                                        }
                                        case 3: {
                                            setCell(player, phase, colHeight, cells[player][1]);
                                            setCell(player, phase, colHeight - 1, cells[player][2]);
                                            setCell(player, phase + 1, colRightHeight, cells[player][4]);
                                            setCell(player, phase + 1, colRightHeight - 1, cells[player][5]);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 3: { // 四角形
                                    if (colRightHeight < 2) {
                                        ok = false;
                                        break placement;
                                    }

                                    byte color;

                                    // Each orientation of the square tries a different color. The
                                    // first uses cells[4], and later ones step from the previous
                                    // color and wrap to 1 past colorCount. With colorCount 4,
                                    // color 4 is followed by 1.
                                    if (moveIdx == 1) {
                                        color = cells[player][4];
                                    } else {
                                        color = (byte) (lastPieceRotation[player] + 1);
                                        if (color > colorCount[player]) {
                                            color = 1;
                                        }
                                    }

                                    lastPieceRotation[player] = color;

                                    lastMoveX[player] = phase;
                                    lastMoveY[player] = colHeight;

                                    setCell(player, phase, colHeight, color);
                                    setCell(player, phase, colHeight - 1, color);
                                    setCell(player, phase + 1, colRightHeight, color);
                                    setCell(player, phase + 1, colRightHeight - 1, color);
                                    break;
                                }
                            }

                            ok = true;
                        }

                        if (!ok) {
                            continue;
                        }

                        bestScores[player][0] = -100000000;
                        bestScores[player][1] = -100000000;

                        // This falls into state 4, whose break leaves the switch and runs the
                        // chain simulation below on board2.
                        aiPhase[player] = 4;
                    }
                    case 4: {
                        break;
                    }
                    default: {
                        continue;
                    }
                }

                fullClear[player] = false;

                byte chains = 0;
                boolean moved = false;
                lastScoreGain[player] = 0;

                // This simulates the whole chain on the trial board. Each round clears the marked
                // groups, scores them, lets blocks fall and marks again. The gain follows the
                // garbageToSend formula of state 5, without the difficulty-2 multiplier and with
                // the product capped at 99999999.
                while (removeGroups(player, true)) {
                    clearMarkedCells(player, board2[player]);

                    chains++;
                    pieceScoreA[player] = getWeight(player, chains);

                    int f = (lineScoreA[player] + lineScoreB[player]) * (pieceScoreA[player] + bonus[player] + bonusA[player]);

                    if (f > 99999999) {
                        f = 99999999;
                    }

                    lastScoreGain[player] += ((f + carryScore[player]) / getFallDelay());

                    // This applies gravity to the trial board. Each column is scanned from row 13
                    // upward, and a block is moved into the empty slot found below it.
                    for (int x = 0; x < 6; x++) {

                        int emptyY = 14 - 1;
                        boolean hasEmpty = false;

                        for (int y = 14 - 1; y >= 0; y--) {
                            int idx = cellIndex(x, y);
                            byte cell = board2[player][idx];

                            if (!hasEmpty && cell == 0) {
                                emptyY = y;
                                hasEmpty = true;
                            } else if (hasEmpty && cell != 0) {
                                moved = true;

                                board2[player][cellIndex(x, emptyY)] = board2[player][idx];
                                board2[player][idx] = 0;

                                emptyY--;
                                y = emptyY;
                                hasEmpty = false;
                            }
                        }
                    }

                    // moved is cleared only before the loop, so this ends the chain only if no
                    // block has fallen in any round so far.
                    if (!moved) {
                        break;
                    }

                    markGroups(player, true);
                }

                chainLength[player] = chains;

                if (chainLength[player] > 0) {

                    hasBlocksNearTop(player);

                    // Rule bit 1024: a chain that leaves rows 0 to 11 empty counts as a full clear
                    // and is recorded in slot 1.
                    if ((boardRules[player] & 1024) > 0) {
                        outer:
                        {
                            for (int y = 0; y < 12; y++) {
                                for (int x = 0; x < 6; x++) {
                                    if (board2[player][cellIndex(x, y)] != 0) {
                                        break outer;
                                    }
                                }
                            }

                            fullClear[player] = true;
                        }
                    }

                    bestScores[player][1] = lastScoreGain[player];

                } else if (!hasBlocksNearTop(player)) {
                    // A placement without a chain starts at 10,000,000 and is judged by shape.
                    // Groups are followed through the link bits in boardCellsB: 1 down, 2 up, 4
                    // right, 8 left. Each seed costs (50 - h) << 8 from boardDepths; h = 10 costs
                    // 40 × 256 = 10240. Value 6, the garbage block written in state 8, is never a
                    // seed. When hasBlocksNearTop is true, the score stays at -100000000.
                    int dangerScore = 10_000_000;

                    // visited is shared by both players, so it is cleared before each evaluation.
                    for (int i = 0; i < visited.length; i++) {
                        visited[i] = false;
                    }

                    for (int y = 2; y < 14; y++) {
                        for (int x = 0; x < 6; x++) {
                            byte cell = board2[player][cellIndex(x, y)];
                            int h = boardDepths[player][cellIndex(x, y)];

                            if ((cell != 0) && (cell != 6) && (!visited[cellIndex(x, y)])) {

                                // cellColor holds the cells of the current group, seeded here, and
                                // playerStyle[player] holds their count. The loop below keeps
                                // walking entries as long as that count grows.
                                cellColor[0] = (byte) (cellIndex(x, y));

                                visited[cellIndex(x, y)] = true;
                                playerStyle[player] = 1;

                                for (int idx = 0; idx < playerStyle[player]; idx++) {
                                    byte cur = cellColor[idx];
                                    int xx = cur % 6;
                                    int yy = cur / 6;

                                    if ((boardCellsB[player][cur] & 1) > 0) {

                                        int ny = yy + 1;

                                        if (ny < 14) {
                                            int ni = cellIndex(xx, ny);

                                            addCandidate(player, cur, ni);
                                        }
                                    }

                                    if ((boardCellsB[player][cur] & 2) > 0) {

                                        int ny = yy - 1;

                                        if (ny >= 0) {
                                            int ni = cellIndex(xx, ny);

                                            addCandidate(player, cur, ni);
                                        }
                                    }

                                    if ((boardCellsB[player][cur] & 4) > 0) {
                                        int nx = xx + 1;

                                        if (nx < 6) {
                                            int ni = cellIndex(nx, yy);
                                            addCandidate(player, cur, ni);
                                        }
                                    }

                                    if ((boardCellsB[player][cur] & 8) > 0) {
                                        int nx = xx - 1;

                                        if (nx >= 0) {
                                            int ni = cellIndex(nx, yy);
                                            addCandidate(player, cur, ni);
                                        }
                                    }

                                    // This uses the seed position (x, y) for every entry in the
                                    // group. A group of n cells therefore adds these points n
                                    // times. Each same-colored block in a neighboring column, one
                                    // to three rows below, adds 1024. It adds another 256 when the
                                    // seed has no horizontal links (0xc is bits 4 and 8).
                                    for (int i = 0; i < 3; i++) {
                                        int ny = (y + i) + 1;

                                        if (ny >= 14) {
                                            continue;
                                        }

                                        int nx = x + 1;
                                        if (nx < 6) {
                                            int ni = cellIndex(nx, ny);

                                            if (board2[player][ni] == cell) {
                                                dangerScore += 1024;
                                                if ((boardCellsB[player][cellIndex(x, y)] & 0xc) == 0) {
                                                    dangerScore += 256;
                                                }
                                            }
                                        }

                                        nx = x - 1;
                                        if (nx >= 0) {
                                            int ni = cellIndex(nx, ny);

                                            if (board2[player][ni] == cell) {
                                                dangerScore += 1024;
                                                if ((boardCellsB[player][cellIndex(x, y)] & 0xc) == 0) {
                                                    dangerScore += 256;
                                                }
                                            }
                                        }
                                    }
                                }

                                dangerScore -= ((50 - h) << 8);
                            }
                        }

                        // Once per row, 100 is deducted for each entry of the most recently
                        // searched group.
                        dangerScore -= (playerStyle[player]) * 100;
                    }

                    // Cells (2,2) and (3,2) are the ones whose occupancy makes states 0 and 12 set
                    // clearRequested, so filling them outweighs any shape bonus. Columns 1 and 4
                    // of that row cost half as much.
                    if ((board2[player][cellIndex(2, 2)] != 0) || (board2[player][cellIndex(3, 2)] != 0)) {
                        dangerScore -= 1_000_000;
                    }
                    if ((board2[player][cellIndex(1, 2)] != 0) || (board2[player][cellIndex(4, 2)] != 0)) {
                        dangerScore -= 500_000;
                    }

                    bestScores[player][0] = dangerScore;
                }

                int x = 0;
                int y = 0;

                // x picks which score is kept: 0 for the shape score, 1 for the chain gain. y
                // picks the slot in bestValues: 0 for no chain, 1 for a full clear, otherwise
                // chain length + 1. That is capped at 16 to stay inside the 17 slots, so a 3-chain
                // goes to slot 4.
                if (!hasTopBlock[player] || chainLength[player] != 0) {
                    if (chainLength[player] > 0) {
                        // Rule bit 16: once any chain is found, later no-chain placements are no
                        // longer recorded. Chain results are then stored without setting
                        // bestFlags, so a later candidate for the same slot replaces them.
                        if ((boardRules[player] & (1 << 4)) > 0) {
                            hasTopBlock[player] = true;
                        }

                        x = 1;

                        if (fullClear[player]) {
                            y = 1;
                        } else {
                            y = chainLength[player] + 1;
                            if (y > 16) {
                                y = 16;
                            }
                        }

                        // Rule bit 64 adds random noise while playerMenuItem is above zero. Chain
                        // gains get up to playerAnimTimer / 10 added. Shape scores lose up to
                        // playerAnimTimer × 100.
                        if (playerMenuItem[player] > 0) {
                            if ((boardRules[player] & (1 << 6)) > 0) {
                                bestScores[player][1] += Math.abs(random.nextInt() % (playerAnimTimer[player] / 10));
                            }
                        }

                    } else {
                        if (playerMenuItem[player] > 0) {
                            if ((boardRules[player] & (1 << 6)) > 0) {
                                bestScores[player][0] -= (Math.abs(random.nextInt() % playerAnimTimer[player])) * 100;
                            }
                        }
                    }

                    boolean ok;
                    // A slot takes the candidate if it beats the stored value or the slot has not
                    // been flagged yet.
                    if ((bestValues[player][y] < bestScores[player][x]) || (bestFlags[player][y] == false)) {
                        ok = true;
                    } else {
                        ok = false;
                    }

                    if (ok) {
                        if (!hasTopBlock[player]) {
                            bestFlags[player][y] = true;
                        }

                        bestValues[player][y] = bestScores[player][x];
                        bestMoveCount[player][y] = moveCount2[player];
                        // The position is stored as one cell index, which fits a byte because the
                        // board has 84 cells.
                        bestRotation[player][y] = (byte) (cellIndex(lastMoveX[player], lastMoveY[player]));
                    }
                }

                playerMenuTimer[player]++;

                aiPhase[player] = 3;

                markGroups(player, false);
            }
        }

        // The turn flow goes like this. States 1 and 2 bring in the next piece after short waits.
        // State 3 moves it until it locks; an AI player goes through 22 first. States 4 and 5 let
        // blocks fall and find clears, and 6 and 7 resolve each chain step. State 8 ends the turn
        // and picks garbage (13, 10, 11, 12), a pattern (20, 17, 18, 19), bonus entry 14, bonus
        // exit 15, or clean-up 21.
        switch (modeIndex[player]) {
            case 0: {

                // If row 2 is occupied at column 2 or 3, the code skips to the clearRequested line
                // after this if chain.
                if ((board[player][cellIndex(2, 2)] != 0) ||
                        (board[player][cellIndex(3, 2)] != 0)) {

                } else if (bonusReady[player]) {
                    // In bonus mode, an expired attackTimer ends the bonus. Difficulty 2 sets
                    // clearRequested; the others go to state 15, which restores the saved board.
                    if (attackTimer[player] == 0) {
                        if (difficulty == 2) {
                            clearRequested[player] = true;
                            return;
                        } else {
                            modeIndex[player] = 15;
                            return;
                        }
                    }

                    // comboCount is -1 when the turn cleared nothing, so there is no chain to base
                    // a pattern on.
                    if (comboCount[player] == -1) {
                        modeIndex[player] = 1;
                        return;
                    }

                    int score = comboCount[player] + 1;

                    // Chains of 3 or more steps add time. A 4-step chain adds 2000 on difficulty 2
                    // and 1000 otherwise, capped at 60000 and 30000.
                    if (score >= 2) {
                        if (difficulty == 2) {
                            attackTimer[player] = Math.min(attackTimer[player] + ((score - 2) * 1000), 60000);
                        } else {
                            attackTimer[player] = Math.min(attackTimer[player] + ((score - 2) * 500), 30000);
                        }
                    }

                    score++;

                    if (almostFull[player]) {
                        score += 2;
                    }

                    // The new level is the chain length + 1, plus 2 after an empty bottom row. It
                    // is clamped between max(3, level - 2) and 15, so it drops by at most 2 per
                    // turn. For example, level 9 and a 3-step chain give 4, which is raised to 7.
                    int minScore = Math.max(3, difficultyLevel[player] - 2);

                    if (score < minScore) {
                        score = minScore;
                    } else if (score > 15) {
                        score = 15;
                    }

                    difficultyLevel[player] = score;

                    // This picks one of four variants per level: ((level - 3) << 2) + 0..3. Level
                    // 3 uses 0 to 3, and level 15 uses 48 to 51.
                    fillShuffledGrid(saveData, ((difficultyLevel[player] - 3) << 2) + (Math.abs(random.nextInt()) % 4), player);

                    for (int i = 0; i < 84; i++) {
                        attackA[player][i] = 0;
                    }

                    modeIndex[player] = 20;
                    return;

                } else {
                    modeIndex[player] = 1;
                    return;
                }

                clearRequested[player] = true;
                return;
            }
            case 1: {
                // The next piece is taken from slot 0 of the queued colors and types.
                dropCounter[player] += frameDelta;
                if (dropCounter[player] >= 50) {
                    clearPending[player] = true;
                    dropCounter[player] = 0;
                    modeIndex[player] = 2;

                    for (int i = 0; i < 9; i++) {
                        cells[player][i] = cellColors[player][0][i];
                    }

                    pieceType[player] = moveCodes[player][0];

                    spawnPiece(player);

                    return;
                }
                return;
            }
            case 2: {
                dropCounter[player] += frameDelta;
                if (dropCounter[player] >= 100) {
                    clearPending[player] = true;
                    dropCounter[player] = 0;
                    // This value is replaced just below for AI players, who choose a move in state
                    // 22 first.
                    modeIndex[player] = 3;

                    dropTimer[player] = dropState[player] = fallCounter[player] = 0;

                    comboCount[player] = -1;
                    bonusA[player] = bonus[player] = pieceScoreA[player] = lineScoreB[player] = lineScoreA[player] = pieceScore[player] = carryScore[player] = 0;
                    dropped[player] = false;
                    almostFull[player] = false;
                    garbageReady[player] = false;

                    resetSearch(player);

                    if (aiTarget[player] == -1) {
                        modeIndex[player] = 3;
                    } else {
                        modeIndex[player] = 22;
                    }

                    return;
                }
                return;
            }
            case 3: {
                if (!updatePiece(player)) {
                    return;
                }

                modeIndex[player] = 5;

                scanColumns(player);
                snapshotAndCheck(player, true);

                dropCounter[player] = 0;

                // gameMode is captured when the piece locks. State 5 multiplies the chain score by
                // it on difficulty 2.
                mode = gameMode;
                break;
            }
            case 4: {
                dropCounter[player] += frameDelta;
                if (dropCounter[player] >= 16) {
                    dropMarkedCells(player);
                    dropCounter[player] = 0;

                    if (scanColumns(player) == 2) {
                        modeIndex[player] = 5;
                        needsRedraw[player] = true;
                    }

                    markGroups(player, false);
                    return;
                }
                return;
            }
            case 5: {
                dropCounter[player] += frameDelta;

                if (dropCounter[player] >= 200) {
                    dropCounter[player] = 0;

                    // Any nonzero result sends the board back to state 4 before clears are
                    // checked.
                    if (scanColumns(player) != 0) {
                        markGroups(player, false);
                        modeIndex[player] = 4;

                        if (player == 0) {
                            break;
                        }

                        return;
                    }

                    if (snapshotAndCheck(player, true)) {
                        int count;
                        modeIndex[player] = 6;
                        garbageReady[player] = true;
                        comboCount[player]++;
                        lastCols[player] = Math.max(lastCols[player], comboCount[player]);

                        Math.min(6, comboCount[player]);

                        pieceScoreA[player] = getWeight(player, comboCount[player]);
                        pieceScore[player] = (lineScoreA[player] + lineScoreB[player]) * (pieceScoreA[player] + bonus[player] + bonusA[player]);

                        if (difficulty == 2) {
                            pieceScore[player] *= mode;
                        }

                        bannerY[player] = Math.min(bannerY[player] + pieceScore[player], 99999999);
                        garbageToSend[player] = (pieceScore[player] + carryScore[player]) / getFallDelay();

                        for (int i = 0; i < 3; i++) {
                            attackTable[player][i] = 0;
                        }

                        count = incomingGarbage[player] + lineCountB[player];

                        // With nothing pending against this player, all of garbageToSend goes to
                        // the opponent and dropped stays false.
                        if ((bonusPoints[player]) != 0 || (count != 0)) {
                            dropped[player] = true;
                        } else {
                            dropped[player] = false;
                            return;
                        }

                        // Outgoing garbage cancels pending garbage in order: incomingGarbage, then
                        // lineCountB, then bonusPoints. For example, 5 incoming, 3 in lineCountB
                        // and 7 to send gives 5 and 2 in the table and 0 left to send. The
                        // counters themselves are only reduced in state 6.
                        if (count > 0) {
                            if (incomingGarbage[player] > 0) {
                                attackTable[player][0] = Math.min(incomingGarbage[player], garbageToSend[player]);
                                garbageToSend[player] -= (attackTable[player][0]);
                            }

                            if (lineCountB[player] > 0) {
                                if (garbageToSend[player] > 0) {
                                    attackTable[player][1] = Math.min(lineCountB[player], garbageToSend[player]);
                                    garbageToSend[player] -= (attackTable[player][1]);
                                }
                            }
                        }

                        if (bonusPoints[player] > 0) {
                            if (garbageToSend[player] > 0) {
                                attackTable[player][2] = Math.min(bonusPoints[player], garbageToSend[player]);
                                garbageToSend[player] -= (attackTable[player][2]);
                            }
                        }

                        int enemy = player == 0 ? 1 : 0;

                        // Each chain step adds 1000 to the opponent's attackTimer, capped at
                        // 30000, unless the opponent is in bonus mode.
                        if (!(bonusReady[enemy])) {
                            attackTimer[enemy] += 1000;
                            if (attackTimer[enemy] > 30000) {
                                attackTimer[enemy] = 30000;
                            }
                        }

                        return;
                    }

                    modeIndex[player] = 8;

                    if (player == 0) {
                        break;
                    }

                    return;
                }
                return;
            }
            case 6: {
                dropCounter[player] += frameDelta;

                if (dropCounter[player] >= 200) {
                    dropCounter[player] = 0;
                    modeIndex[player] = 7;

                    needsRedraw[player] = true;

                    if (player == 0) {
                        Math.min(19, comboCount[player]);
                    }

                    if (player == 0) {
                        // Sent garbage waits in the opponent's lineCountB. It becomes the
                        // opponent's incomingGarbage only when this player's turn ends in state 8.
                        lineCountB[1] += garbageToSend[player];
                    } else {
                        lineCountB[0] += garbageToSend[player];
                    }

                    if (dropped[player]) {
                        incomingGarbage[player] -= attackTable[player][0];
                        lineCountB[player] -= attackTable[player][1];

                        bonusPoints[player] -= attackTable[player][2];
                    }

                    return;
                }

                return;
            }
            case 7: {
                dropCounter[player] += frameDelta;

                if (dropCounter[player] >= 200) {

                    // The bar rises by one, up to 7, only on turns where this player's clears
                    // offset pending garbage.
                    if (dropped[player] && !bonusReady[player]) {
                        barHeights[player]++;
                        if (barHeights[player] >= 7) {
                            barHeights[player] = 7;
                        }
                    }

                    pieceScore[player] = carryScore[player] = bonusA[player] = bonus[player] = pieceScoreA[player] = lineScoreB[player] = lineScoreA[player] = garbageToSend[player] = 0;

                    for (int i = 0; i < 3; i++) {
                        attackTable[player][i] = 0;
                    }

                    dropCounter[player] = 0;
                    clearMarkedCells(player, board[player]);

                    if (scanColumns(player) == 1) {
                        modeIndex[player] = 4;
                    } else {
                        modeIndex[player] = 8;
                    }

                    needsRedraw[player] = true;

                    return;
                }
                return;
            }
            case 8: {
                boolean cleared = false;

                countEmptyColumns(player);

                for (int x = 0; x < 6; x++) {
                    int idx = cellIndex(x, 1);

                    if (board[player][idx] != 0) {
                        board[player][idx] = 0;
                        cleared = true;
                    }
                }

                if (cleared) {
                    markGroups(player, false);
                }

                int enemy = player == 0 ? 1 : 0;

                incomingGarbage[enemy] += lineCountB[enemy];
                lineCountB[enemy] = 0;

                if (attackTimer[player] == 0) {
                    if (difficulty == 2) {
                        clearRequested[player] = true;
                        modeIndex[player] = 0;
                        return;
                    } else {
                        modeIndex[player] = 15;
                        return;
                    }
                }

                // This is true only when every cell of the bottom row, row 13, is empty.
                almostFull[player] = true;

                for (int x = 0; x < 6; x++) {
                    int idx = cellIndex(x, 13);

                    if (board[player][idx] != 0) {
                        almostFull[player] = false;
                        break;
                    }
                }

                // A full bar enters bonus mode. Pending garbage is banked in bonusPoints, and the
                // board is saved to garbageBoard and cleared. State 15 later restores both.
                if (!(bonusReady[player]) && (barHeights[player] == 7)) {
                    bonusReady[player] = true;

                    if (player == 0) {
                        bonusCount++;
                    }

                    modeIndex[player] = 14;

                    needsRedraw[player] = true;
                    boardSettled[player] = true;

                    if (almostFull[player]) {
                        difficultyLevel[player] += 2;
                        if (difficultyLevel[player] > 15) {
                            difficultyLevel[player] = 15;
                        }
                    }

                    fillShuffledGrid(saveData, ((difficultyLevel[player] - 3) << 2) + (Math.abs(random.nextInt()) % 4), player);

                    bonusPoints[player] = incomingGarbage[player] + lineCountB[player];
                    lineCountB[player] = incomingGarbage[player] = 0;

                    for (int i = 0; i < 84; i++) {
                        garbageBoard[player][i] = board[player][i];
                        board[player][i] = 0;
                        attackA[player][i] = 0;
                        boardAux[player][i] = 0;
                    }

                } else if ((incomingGarbage[player] > 0) && (!garbageReady[player])) {
                    modeIndex[player] = 13;

                    // At most 30 garbage blocks land per turn. Every column gets rows / 6, and the
                    // remainder goes one each to columnOrder entries starting at menuCursor, which
                    // advances so the extra blocks rotate. For example, 15 blocks with menuCursor
                    // 4 give 2 per column plus one each to columnOrder[4], [5] and [0], and
                    // menuCursor becomes 1. The blocks use value 6 and stack up from row 13, at
                    // most 5 per column.
                    int rows = incomingGarbage[player] > 30 ? 30 : incomingGarbage[player];

                    incomingGarbage[player] -= rows;

                    for (int i = 0; i < 84; i++) {
                        garbageRows[player][i] = 0;
                        attackB[player][i] = 2;
                    }

                    {
                        int perColumn = rows / 6;
                        int remainder = rows % 6;

                        for (int x = 0; x < 6; x++) {
                            attackTableB[player][x] = perColumn;
                        }

                        for (int x = 0; x < 6; x++) {
                            if (x < remainder) {
                                int idx = (menuCursor + x) % 6;
                                attackTableB[player][columnOrder[idx]]++;
                            }
                        }

                        for (int x = 0; x < 6; x++) {
                            for (int i = 0; i < attackTableB[player][x]; i++) {
                                garbageRows[player][cellIndex(x, 13 - i)] = 6;
                            }
                        }

                        menuCursor = (menuCursor + remainder) % 6;

                    }

                    garbageRowIndex[player] = 13;
                } else if ((bonusReady[player]) && (comboCount[player] != -1)) {
                    modeIndex[player] = 21;

                    int score = comboCount[player] + 1;

                    if ((player == 0) && (score < difficultyLevel[player]) && (score < (difficultyLevel[player] - 1))) {
                    }
                } else {
                    modeIndex[player] = 0;
                }

                // An empty bottom row overrides the choice made above. Bonus time is extended, and
                // outside bonus mode a level-4 pattern (variants 4 to 7) is dropped through state
                // 20.
                if (almostFull[player]) {
                    if (0 < attackTimer[player]) {
                        if (difficulty == 2) {
                            attackTimer[player] += 3000;
                        } else {
                            attackTimer[player] += 5000;
                        }
                    }

                    if (2 == difficulty) {
                        attackTimer[player] = Math.min(60000, attackTimer[player]);
                    } else {
                        attackTimer[player] = Math.min(30000, attackTimer[player]);
                    }

                    if (!(bonusReady[player])) {
                        fillShuffledGrid(saveData, 4 + (Math.abs(random.nextInt()) % 4), player);

                        for (int i = 0; i < 84; i++) {
                            attackA[player][i] = 0;
                        }

                        modeIndex[player] = 20;
                    }

                    // This counts turns that ended with an empty bottom row.
                    maxChains[player]++;
                    return;
                }

                return;
            }
            case 9: {
                if (dropCounter[player] < 1000) {
                    dropCounter[player] += frameDelta;
                    break;
                }

                if (player == 0) {
                    phase = 7;
                    scrollOffset = 0;
                    break;
                }

                phase = 6;
                break;
            }
            case 13:
            case 20: {

                // The prepared rows are fed one per step into row 1, starting at garbageRowIndex
                // (13) and moving upward. Rows without blocks are not copied.
                boolean needPop = false;

                if (garbageRowIndex[player] >= 0) {
                    for (int x = 0; x < 6; x++) {
                        if (garbageRows[player][cellIndex(x, garbageRowIndex[player])] != 0) {
                            needPop = true;
                            break;
                        }
                    }

                    if (needPop) {
                        countEmptyColumns(player);

                        for (int xi = 0; xi < 6; xi++) {
                            board[player][cellIndex(xi, 1)] = garbageRows[player][cellIndex(xi, garbageRowIndex[player])];
                        }
                    }
                }

                garbageRowIndex[player]--;

                // State 13 continues as 10 and state 20 as 17, which keeps the garbage path and
                // the pattern path apart while sharing code.
                if (modeIndex[player] == 13) {
                    modeIndex[player] = 10;
                } else {
                    modeIndex[player] = 17;
                }

                scanColumns(player);
                // 10/17 の処理へそのまま続く
            }
            case 10:
            case 17: {
                dropCounter[player] += frameDelta;
                if (dropCounter[player] >= 50) {
                    dropMarkedCells(player);
                    dropCounter[player] = 0;

                    if (scanColumns(player) == 2) {
                        needsRedraw[player] = true;
                        if (modeIndex[player] == 10) {
                            modeIndex[player] = 11;
                        } else {
                            modeIndex[player] = 18;
                        }

                        // Settling after the bonus-entry drop clears bonusActive, and settling
                        // after the empty-board pattern clears almostFull.
                        if (bonusReady[player] && (bonusActive[player])) {
                            bonusActive[player] = false;
                            boardSettled[player] = true;
                        }

                        if (almostFull[player]) {
                            almostFull[player] = false;
                            boardSettled[player] = true;
                            return;
                        }

                        return;
                    }

                    // Rows still waiting send the board back to feed the next one.
                    if (garbageRowIndex[player] >= 0) {
                        if (modeIndex[player] == 10) {
                            modeIndex[player] = 13;
                            return;
                        } else {
                            modeIndex[player] = 20;
                            return;
                        }
                    }

                    if (modeIndex[player] == 10) {
                        modeIndex[player] = 11;
                        return;
                    } else {
                        modeIndex[player] = 18;
                        return;
                    }
                }
                return;
            }
            case 11:
            case 18: {
                dropCounter[player] = 0;

                if (scanColumns(player) == 0) {

                    if (modeIndex[player] == 11) {
                        modeIndex[player] = 12;
                    } else {
                        markGroups(player, false);
                        modeIndex[player] = 19;
                    }

                    dropCounter[player] = 0;
                    return;
                } else {
                    if (modeIndex[player] == 11) {
                        modeIndex[player] = 13;
                        return;
                    } else {
                        modeIndex[player] = 20;
                        return;
                    }
                }
            }
            case 12:
            case 19: {

                // In bonus mode the next piece comes at once; otherwise state 0 decides.
                if (bonusReady[player]) {
                    modeIndex[player] = 1;

                    if ((board[player][cellIndex(2, 2)] != 0) ||
                            (board[player][cellIndex(3, 2)] != 0)) {
                        clearRequested[player] = true;
                        return;
                    } else {
                        return;
                    }
                } else {
                    modeIndex[player] = 0;
                    return;
                }
            }
            case 14: {

                modeIndex[player] = 20;

                bonusActive[player] = true;

                // busy keeps the bonus track from being restarted.
                if (!busy) {
                    stopTrack();
                    setTrack(9);
                    playTrack();
                    busy = true;
                }

                needsRedraw[player] = true;
                boardSettled[player] = true;

                return;
            }
            case 15: {

                modeIndex[player] = 0;
                bonusReady[player] = false;

                needsRedraw[player] = true;
                boardSettled[player] = true;

                // On difficulty 0, player 0 restarts the bar at 3 instead of 0.
                if (difficulty == 0 && player == 0) {
                    barHeights[player] = 3;
                } else {
                    barHeights[player] = 0;
                }

                attackTimer[player] = 15000;
                // Garbage banked on entering bonus mode comes back as incoming garbage.
                incomingGarbage[player] += bonusPoints[player];

                for (int i = 0; i < 84; i++) {
                    board[player][i] = garbageBoard[player][i];
                    markGroups(player, false);
                }

                needsRedraw[player] = true;
                countEmptyColumns(player);
                highSpeedMode = false;
                updateMusic();

                return;
            }
            case 21:

                // This waits 1000, then wipes the board after a chain in bonus mode.
                if (dropCounter[player] < 1000) {
                    dropCounter[player] += frameDelta;
                } else {
                    for (int i = 0; i < 84; i++) {
                        board[player][i] = 0;
                        attackA[player][i] = 0;
                        boardAux[player][i] = 0;
                    }
                    modeIndex[player] = 0;
                    dropCounter[player] = 0;
                }

                needsRedraw[player] = true;
                return;
            case 22:
                // The piece moves in state 3 only once chooseMove returns true.
                boolean result = chooseMove(player);

                if (result) {
                    modeIndex[player] = 3;
                } else {
                    return;
                }

                break;
            default: {
                return;
            }
        }

        // This is reached only through break; every return skips it.
        needsRedraw[player] = true;
    }

}
