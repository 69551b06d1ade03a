import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable {

    private boolean busy;
    private boolean gameOver;
    private boolean ended;
    private boolean dirty;

    private static final int AI_MODE_LEFT = 3;
    private static final int AI_MODE_RIGHT = 4;
    private static final int BOARD_COLS = 6;
    private static final int BOARD_ROWS = 14;
    private static final int BOARD_CELL_SIZE = 7;
    private static final int STATE_READY = 0;
    private static final int STATE_DROPPING = 1;
    private static final int STATE_LANDED = 2;
    private static final int DROP_FAST_THRESHOLD = 533;
    private static final int DROP_MAX_TICKS = 8;

    private boolean dirty2 = false;
    private static final int[] dropDelays = new int[] { 4, 4, 5, 4, 4, 4, 5, 5, 5, 6, 7 };
    private static Graphics graphics;
    private static Image background;
    private static Image[] spriteImages = new Image[0x90];
    private int frameDelta;
    private int phase;
    private boolean[] actionPending = new boolean[2];
    private byte difficulty;
    private int[] modeIndex = new int[2];
    private int[] dropCounter = new int[2];
    private int[] pendingRows = new int[2];
    private int[] dropState = new int[2];
    private int[] dropDelay = new int[2];
    private int[] dropTimer = new int[2];
    private int[] lockTimer = new int[2];
    private int[] playerRank = new int[2];
    private byte[] lockCount = new byte[2];
    private byte[] pieceType = new byte[2];
    private byte[][] moveCodes = new byte[2][2];
    private int[] rotation = new int[2];
    private int[] prevRotation = new int[2];
    private byte[][] moveMask = new byte[2][9];
    /**
     * Current piece as a 3x3 grid indexed col + row * 3. 0 means empty, and the centre is index 4.
     */
    private byte[][] cells = new byte[2][9];
    private byte[][][] cellColors = new byte[2][2][9];
    private int[] moveTargetX = new int[2];
    private int[] moveTargetY = new int[2];
    private int[][] playerCursorX = new int[2][2];
    private int[][] playerCursorY = new int[2][2];
    private int[] cursorX = new int[2];
    private int[] cursorY = new int[2];
    private int[] column = new int[2];
    private int[] moveCount = new int[2];
    /**
     * Board cells are indexed col + row * BOARD_COLS, with 0 meaning empty. Rows 0 and 1 are never
     * drawn.
     */
    private byte[][] board = new byte[2][BOARD_COLS * BOARD_ROWS];
    /**
     * What was last drawn per cell. drawBoard repaints cells whose value differs from board.
     */
    private byte[][] drawnBoard = new byte[2][BOARD_COLS * BOARD_ROWS];
    private int[][] boardAux = new int[2][BOARD_COLS * BOARD_ROWS];
    private int[][] columnState = new int[2][BOARD_COLS];
    private byte[] colorCount = new byte[2];
    private int[][] boardScores = new int[2][BOARD_COLS * BOARD_ROWS];
    private int playerCount;
    private int[] bannerY = new int[2];
    private int[] carryScore = new int[2];
    private boolean[] bonusReady = new boolean[2];
    private int[] incomingGarbage = new int[2];
    private int[] lineCountB = new int[2];
    private int[] bonusPoints = new int[2];
    private static final int[] columnX;

    private static final byte[][] directionVectors;
    private static final byte[] directionCycle;
    /**
     * Icon values for drawGarbageBar, largest first.
     */
    private static final int[] scoreSteps = new int[] {
        720, 360, 180, 30, 6, 1, 0
    };
    private static int[] inputFlags = new int[0x1f];
    private static short[] speedTable;
    private int[] aiAction = new int[2];
    private int[] aiTarget = new int[2];
    private int[] lastMoveX = new int[2];
    private int[] lastMoveY = new int[2];
    private int[] playerMaxLines = new int[2];
    private int[] lastPieceRotation = new int[2];
    private int[] dropCount = new int[2];
    private int[] minHeight = new int[2];
    private int[] pendingCount = new int[2];
    private int[] candidateCount = new int[2];
    private int[] maxDelay = new int[2];
    private byte[] level = new byte[2];
    private byte[] lastClearKind = new byte[2];

    private boolean updatePiece(final int player) {
        boolean placed = false;
        // Snapshot of position, rotation and cells so the end of the method can tell whether
        // anything changed and a redraw is needed.
        this.cursorX[player] = this.column[player];
        this.cursorY[player] = this.moveCount[player];
        this.prevRotation[player] = this.rotation[player];
        for (int j = 0; j < 9; j++) {
            this.moveMask[player][j] = this.cells[player][j];
        }
        switch (this.dropCounter[player]) {
           case 0: {
            // Spawn with the grid's centre column on board column 2 and its centre row on board
            // row 1, so the grid covers columns 1 to 3 and rows 0 to 2.
            this.rotation[player] = 0;
            this.column[player] = 2;
            this.moveCount[player] = 1;
            int speed;
            if (difficulty == 2) {
               speed = speedTable[this.level[player]];
            } else {
               speed = (this.level[player] + 1) << 3;
            }
            // Drop interval in ms per row, so speed must be nonzero. Example: level 0 outside
            // difficulty 2 gives speed 8 and 4266 / 8 = 533 ms, the same value as
            // DROP_FAST_THRESHOLD. Level 3 gives 32 and 133 ms.
            final int dropDelay = 4266 / speed;
            this.dropDelay[player] = dropDelay;
            this.dropCounter[player] = 1;
            this.dropState[player] = STATE_READY;
            this.refreshBoardState(player);
            this.lockCount[player] = 0;
         }
         // a freshly spawned piece is updated in the same frame

         case 1: {
            this.dropTimer[player] += this.frameDelta;
            // Inside this block a plain break only leaves the state switch and goes on to gravity
            // and input. break handleInput skips both and goes straight to the pixel position
            // update, so a piece that just rotated or is about to lock takes no input that frame.
            handleInput: {
               switch (this.dropState[player]) {
                  case 0:
                     break;
                  case 1: {
                     if (this.collides(player, this.column[player], this.moveCount[player])) {
                        // A zero timer means the overlap is blamed on the last row step, so the
                        // piece moves back up one row. Otherwise only the timer restarts and the
                        // piece stays where it is.
                        if (this.dropTimer[player] == 0) {
                           this.moveCount[player]--;
                        } else {
                           this.dropTimer[player] = 0;
                        }
                        this.dropState[player] = STATE_LANDED;
                        this.playerRank[player] = 0;
                        this.lockCount[player]++;
                     } else {
                        this.dropState[player] = STATE_READY;
                     }
                     this.lockTimer[player] += this.frameDelta;
                     if (this.lockTimer[player] >= 0) {
                        if (this.collides(player, this.column[player], this.moveCount[player])) {
                           if (this.dropTimer[player] == 0) {
                              this.moveCount[player]--;
                           } else {
                              this.dropTimer[player] = 0;
                           }
                           this.dropState[player] = STATE_LANDED;
                           this.playerRank[player] = 0;
                        } else {
                           this.dropState[player] = STATE_READY;
                        }
                     }
                     break handleInput;
                  }
                  // Lock delay: while the piece rests, playerRank counts ms on the ground. It
                  // locks after DROP_FAST_THRESHOLD ms or after DROP_MAX_TICKS landings, whichever
                  // comes first, so repeated rotations, which reset playerRank, cannot hold it up
                  // forever.
                  case 2: {
                     if (this.canMoveDown(player)) {
                        this.dropState[player] = STATE_READY;
                        break;
                     }
                     this.dropTimer[player] = 0;
                     this.playerRank[player] += this.frameDelta;
                     if (this.playerRank[player] < DROP_FAST_THRESHOLD && this.lockCount[player] < DROP_MAX_TICKS) {
                        // The resting piece still takes gravity checks and input this frame.
                        break;
                     }
                     // The copy into the board happens in state 2 on the next call, not here.
                     this.dropCounter[player] = 2;
                     break handleInput;
                  }
                  default:
                     break handleInput;
               }
               // Gravity moves the piece one row per dropDelay ms and restarts the timer at zero
               // on each step.
               if (this.dropTimer[player] >= this.dropDelay[player]) {
                  this.dropTimer[player] = 0;
                  this.moveCount[player]++;
                  if (!this.canMoveDown(player)) {
                     if (this.collides(player, this.column[player], this.moveCount[player])) {
                        this.moveCount[player]--;
                     }
                     this.dropState[player] = STATE_LANDED;
                     this.playerRank[player] = 0;
                     this.lockCount[player]++;
                     break handleInput;
                  }
               }
               if (this.collides(player, this.column[player], this.moveCount[player])) {
                  if (this.dropTimer[player] == 0) {
                     this.moveCount[player]--;
                  } else {
                     this.dropTimer[player] = 0;
                  }
                  this.dropState[player] = STATE_LANDED;
                  this.playerRank[player] = 0;
                  this.lockCount[player]++;
               }
               this.aiAction[player] = 0;
               // aiTarget of -1 reads the player from the keys. Any other value lets the computer
               // pick the action.
               if (this.aiTarget[player] == -1) {
                  if ((inputFlags[10] & 0x100020) != 0) {
                     this.aiAction[player] = 1;
                  } else if ((inputFlags[10] & 0x20004) != 0) {
                     this.aiAction[player] = 2;
                  } else if ((inputFlags[10] & 0x10010) != 0 || ((inputFlags[14] & 0x10010) != 0 && 100 < (inputFlags[15] += this.frameDelta))) {
                     inputFlags[15] = 0;
                     this.aiAction[player] = AI_MODE_LEFT;
                  } else if ((inputFlags[10] & 0x40040) != 0 || ((inputFlags[14] & 0x40040) != 0 && 100 < (inputFlags[15] += this.frameDelta))) {
                     inputFlags[15] = 0;
                     this.aiAction[player] = AI_MODE_RIGHT;
                  } else if ((inputFlags[9] & 0x80100) != 0) {
                     this.aiAction[player] = 5;
                  }
               } else {
                  int dropWait;
                  int moveWait;
                  // When evaluateStack is above zero, both waits are scaled by maxDelay as a
                  // percentage. For example, minHeight 400 and maxDelay 50 give a 200 ms wait.
                  if (this.evaluateStack(player) > 0) {
                     dropWait = this.minHeight[player] * this.maxDelay[player] / 100;
                     moveWait = this.dropCount[player] * this.maxDelay[player] / 100;
                  } else {
                     dropWait = this.minHeight[player];
                     moveWait = this.dropCount[player];
                  }
                  // Each wait counts frame time up to its limit, then fires once and restarts from
                  // zero.
                  if (dropWait > this.candidateCount[player]) {
                     this.candidateCount[player] += this.frameDelta;
                  } else {
                     this.aiAction[player] = 5;
                     this.candidateCount[player] = 0;
                  }
                  // Later assignments in this branch override earlier ones: rotation beats a
                  // sideways step, which beats a drop.
                  if (moveWait > this.pendingCount[player]) {
                     this.pendingCount[player] += this.frameDelta;
                  } else {
                     this.pendingCount[player] = 0;
                     if (this.moveCount[player] > this.lastMoveY[player] && this.moveCount[player] < 10) {
                        this.aiAction[player] = 5;
                     }
                     if (this.column[player] < this.lastMoveX[player]) {
                        this.aiAction[player] = AI_MODE_RIGHT;
                     } else if (this.column[player] > this.lastMoveX[player]) {
                        this.aiAction[player] = AI_MODE_LEFT;
                     }
                     if (this.pieceType[player] == 3) {
                        final int temp = this.cells[player][4];
                        if (this.lastPieceRotation[player] != temp) {
                           // Counts up (action 1) when the upward distance (target - current + n)
                           // % n is below n / 2 in integer division. For example, n = 5, current
                           // 1, target 2 gives 1 < 2, so it counts up.
                           if ((this.lastPieceRotation[player] - temp + this.colorCount[player]) % this.colorCount[player] < this.colorCount[player] / 2) {
                              this.aiAction[player] = 1;
                           } else {
                              this.aiAction[player] = 2;
                           }
                        }
                     } else if (this.rotation[player] != this.playerMaxLines[player]) {
                        // Action 1 is chosen only when the target is one step above the current
                        // rotation mod 4. For example, 0 to 1 gives (0 - 1 + 4) % 4 = 3. Distances
                        // of 1 or 2 use action 2.
                        if ((this.rotation[player] - this.playerMaxLines[player] + 4) % 4 > 2) {
                           this.aiAction[player] = 1;
                        } else {
                           this.aiAction[player] = 2;
                        }
                     }
                  }
               }
               switch (this.aiAction[player]) {
                  case 1: {
                     if (this.pieceType[player] == 3) {
                        // cycle the piece's color upwards
                        byte next = (byte) (this.cells[player][1] + 1);
                        // Colors run from 1 to colorCount and wrap to 1. A colorCount outside 3..5
                        // gets no wrap here.
                        if (this.colorCount[player] == 5 && next > 5 || this.colorCount[player] == 4 && next > 4 || this.colorCount[player] == 3 && next > 3) {
                           next = 1;
                        }
                        // Cells 1, 2, 4 and 5 form the 2x2 block of this piece in the 3x3 grid, so
                        // all four always share one color.
                        this.cells[player][1] = next;
                        this.cells[player][2] = next;
                        this.cells[player][4] = next;
                        this.cells[player][5] = next;
                        this.refreshBoardState(player);
                        break;
                     }
                     if (this.rotatePiece(player, 0)) {
                        this.dropState[player] = STATE_DROPPING;
                        this.lockTimer[player] = 0;
                        this.refreshBoardState(player);
                        this.playerRank[player] = 0;
                     } else if (this.pieceType[player] == 0) {
                        // Every second failed rotation of this piece type tries rotatePiece with
                        // mode 2 instead, and the counter restarts at zero.
                        this.lastClearKind[player]++;
                        if (this.lastClearKind[player] == 2) {
                           this.lastClearKind[player] = 0;
                           if (this.rotatePiece(player, 2)) {
                              this.dropState[player] = STATE_DROPPING;
                              this.lockTimer[player] = 0;
                              this.refreshBoardState(player);
                              this.playerRank[player] = 0;
                           }
                        }
                     }
                     break;
                  }
                  case 2: {
                     if (this.pieceType[player] == 3) {
                        // cycle the piece's color downwards
                        byte prev = (byte) (this.cells[player][1] - 1);
                        // Wraps to the top color. Any colorCount other than 3 or 4 wraps to 5.
                        if (prev < 1) {
                           if (this.colorCount[player] == 3) {
                              prev = 3;
                           } else if (this.colorCount[player] == 4) {
                              prev = 4;
                           } else {
                              prev = 5;
                           }
                        }
                        this.cells[player][1] = prev;
                        this.cells[player][2] = prev;
                        this.cells[player][4] = prev;
                        this.cells[player][5] = prev;
                        this.refreshBoardState(player);
                        break;
                     }
                     if (this.rotatePiece(player, 1)) {
                        this.dropState[player] = STATE_DROPPING;
                        this.lockTimer[player] = 0;
                        this.refreshBoardState(player);
                        this.playerRank[player] = 0;
                     } else if (this.pieceType[player] == 0) {
                        this.lastClearKind[player]++;
                        if (this.lastClearKind[player] == 2) {
                           this.lastClearKind[player] = 0;
                           if (this.rotatePiece(player, 2)) {
                              this.dropState[player] = STATE_DROPPING;
                              this.lockTimer[player] = 0;
                              this.refreshBoardState(player);
                              this.playerRank[player] = 0;
                           }
                        }
                     }
                     break;
                  }
                  case 3: {
                     if (!this.collides(player, this.column[player] - 1, this.moveCount[player])) {
                        this.column[player]--;
                        this.refreshBoardState(player);
                     }
                     break;
                  }
                  case 4: {
                     if (!this.collides(player, this.column[player] + 1, this.moveCount[player])) {
                        this.column[player]++;
                        this.refreshBoardState(player);
                     }
                     break;
                  }
                  case 5: {
                     // A drop press on a landed piece locks it at once instead of waiting out the
                     // lock delay.
                     if (this.dropState[player] == STATE_LANDED) {
                        this.dropCounter[player] = 2;
                     } else if (this.canMoveDown(player)) {
                        this.moveCount[player]++;
                     } else {
                        // With no room below, the timer is set to the full interval so the gravity
                        // check on the next frame fires immediately.
                        this.dropTimer[player] = this.dropDelay[player];
                     }
                     // Each drop press counts, whether or not the piece moved.
                     this.carryScore[player]++;
                     this.bannerY[player]++;
                     break;
                  }
               }
            }
            // Shift binds looser than minus, so this is (column - 1) * 8. Cells are 8 px wide and
            // 7 px tall below a 21 px top offset. For example, column 2, row 1 gives columnX + 8
            // and y 21.
            this.moveTargetX[player] = columnX[player] + (this.column[player] - 1 << 3);
            this.moveTargetY[player] = 21 + (this.moveCount[player] - 1) * 7;
            break;
         }

         case 2: {
            // On lock, columnState becomes 0 for every column that received a cell and 2 for the
            // rest. The grid is emptied as it is copied, so a repeated pass copies nothing.
            for (int k = 0; k < 6; k++) {
               this.columnState[player][k] = 2;
            }
            for (int l = 0; l < 3; l++) {
               for (int m = 0; m < 3; m++) {
                  final int color;
                  if ((color = this.cells[player][l + m * 3]) != 0) {
                     // Grid cell (l, m) lands on board row moveCount - 1 + m.
                     this.board[player][this.boardColumn(player, l) + (this.moveCount[player] - 1 + m) * 6] = (byte)color;
                     this.columnState[player][this.boardColumn(player, l)] = 0;
                     this.cells[player][l + m * 3] = 0;
                  }
               }
            }
            this.clearHighlight(player);
            this.column[player] = 2;
            this.moveCount[player] = 1;
            this.moveTargetX[player] = 0 + columnX[player] + (this.column[player] - 1 << 3);
            this.moveTargetY[player] = 21 + (this.moveCount[player] - 1) * 7;
            // true only on the call that locks the piece into the board.
            placed = true;
            break;
         }
        }
        if (this.cursorX[player] != this.column[player] || this.cursorY[player] != this.moveCount[player] || this.prevRotation[player] != this.rotation[player]) {
         this.actionPending[player] = true;
        }
        return placed;
   }

    /**
     * Draws incoming garbage as at most six icons, or the bonus points when a bonus is ready and
     * nothing is pending.
     */
    private void drawGarbageBar(final int player) {
        int rx = 0;
        int image = 0x20;
        int garbage;
        int total2 = garbage = this.incomingGarbage[player] + this.lineCountB[player];
        if (this.bonusReady[player]) {
            if (this.bonusPoints[player] > 0 && total2 == 0) {
                garbage = this.bonusPoints[player];
            } else {
                image = 0x21;
            }
        }
        graphics.setColor(156, 206, 254);
        graphics.fillRect(player * 60, 26, 60, 9);
        drawImageAt(spriteImages[image], 1 + player * 67, 26, graphics);
        if ((36 == inputFlags[17] || 37 == inputFlags[17]) && player < this.playerCount) {
            // split the amount into the largest steps first, at most six icons
            for (int idx = 0; idx < 6; idx++) {
                // Example: 1000 draws 720, 180, 30, 30, 30 and 6, then stops at six icons with 4
                // left undrawn.
                while (garbage > 0 && garbage >= scoreSteps[idx]) {
                    // Icons are 8 px apart, and the second player's row starts 66 px to the right.
                    drawImageAt(spriteImages[0x1f - idx], 2 + rx * 16 / 2 + player * 132 / 2, 26, graphics);
                    garbage -= scoreSteps[idx];
                    if (++rx >= 6) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Draws a two-cell piece of one color. The sprite at count + 0x5b is rotated by rot degrees
     * with anchor 20 (TOP | LEFT), and the sprite at count + 0x6f is drawn one cell away: up for
     * dir 0, right for 1, down for 2, left for 3.
     */
    private static void drawDirectionArrow(final int count, final int dir, final int tx, final int ty) {
        int rot = 0;
        int tx2 = tx + 1;
        int ty2 = ty;
        int tx3 = tx;
        int ty3 = ty;
        switch (dir) {
        case 1: {
            rot = 270;
            tx3 += 8;
        	break;
        }
        case 2: {
            rot = 180;
            ty3 += 7;
        	break;
        }
        case 3: {
            rot = 90;
            tx2 -= 8;
            tx3 -= 8;
        	break;
        }
        default: {
            ty2 -= BOARD_CELL_SIZE;
            ty3 -= 7;
            break;
        }
        }
        final DirectGraphics directGraphics;
        (directGraphics = DirectUtils.getDirectGraphics(graphics)).drawImage(spriteImages[count + 0x5b], tx2, ty2, 20, rot);
        drawImageAt(spriteImages[count + 0x6f], tx3, ty3, graphics);
   }

    /**
     * Same two-sprite drawing with the sprite at count + 0x6a and offsets of 5 and 7 px.
     */
    private static void drawRotatedArrow(final int count, final int dir, final int tx, final int ty) {
        int rot = 0;
        int tx2 = tx;
        int ty2 = ty;
        int tx3 = tx;
        int ty3 = ty;
        switch (dir) {
        case 0: {
            break;
        }
        case 1: {
            rot = 270;
            tx3 += 7;
            break;
        }
        case 2: {
            rot = 180;
            tx2 += 5;
            tx3 += 7;
            ty3 += 7;
            break;
        }
        case 3: {
            rot = 90;
            ty2 += 5;
            ty3 = ty2;
            break;
        }
        }
        final DirectGraphics directGraphics;
        (directGraphics = DirectUtils.getDirectGraphics(graphics)).drawImage(spriteImages[count + 0x6a], tx2, ty2, 20, rot);
        drawImageAt(spriteImages[count + 0x6f], tx3, ty3, graphics);
    }

    /**
     * data is a 3x3 grid laid out like cells. shape picks how it is drawn, and facing picks the
     * two neighbour directions through directionCycle.
     */
    private void drawCellPattern(final int shape, final int facing, final int x, final int y, final byte[] data) {
        final byte dir = directionCycle[facing];
        final byte dir2 = directionCycle[(facing + 1) % 4];
        final byte color = data[4];
        // colors of the neighbours of the centre cell in the two directions
        final byte color2 = data[1 + directionVectors[dir][0] + (1 + directionVectors[dir][1]) * 3];
        final byte color3 = data[1 + directionVectors[dir2][0] + (1 + directionVectors[dir2][1]) * 3];
        // Pixel position of the centre cell, one cell being 8 by 7 px.
        final int hx = x + 8;
        final int hy = y + 7;
        int bx = hx;
        int by = hy;
        switch (shape) {
        case 0: {
            // If the centre matches its neighbour, it is drawn as one joined sprite. Otherwise
            // every non-empty cell is drawn on its own.
            if (color == color2) {
                drawDirectionArrow(color, facing, hx, hy);
                break;
            }
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    if (data[k * 3 + j] != 0) {
                        drawImageAt(spriteImages[data[k * 3 + j] + 0x55], x + (j << 3), y + k * 7, graphics);
                    }
                }
            }
            break;
        }
        case 1: {
            if (color2 == color3) {
                int tx = hx;
                int ty = hy;
                int dir3 = facing;
                byte color4 = color;
                int angle = 0;
                int offsetX = tx;
                int offsetY = ty;
                int fillX = tx;
                int fillY = ty;
                switch (dir3) {
                case 1: {
                    angle = 270;
                    fillX += 8;
                	break;
                }
                case 2: {
                    angle = 180;
                    offsetX -= 8;
                    fillY += 7;
                	break;
                }
                case 3: {
                    angle = 90;
                    offsetX -= 8;
                    offsetY -= 7;
                    fillX -= 8;
                	break;
                }
                default: {
                    offsetY -= BOARD_CELL_SIZE;
                    fillY -= 7;
                    break;
                }
                }
                final DirectGraphics directGraphics;
                (directGraphics = DirectUtils.getDirectGraphics(graphics)).drawImage(spriteImages[color4 + 0x60], offsetX + 1, offsetY, 20, angle);
                drawImageAt(spriteImages[color4 + 0x6f], fillX, fillY, graphics);
            } else if (color == color2) {
                switch (facing) {
                case 0: {
                    bx += 8;
                    break;
                }
                case 1: {
                    by += 7;
                    break;
                }
                case 2: {
                    bx -= 8;
                    break;
                }
                case 3: {
                    by -= 7;
                    break;
                }
                }
                drawDirectionArrow(color, facing, hx, hy);
                drawImageAt(spriteImages[color3 + 0x55], bx, by, graphics);
            } else {
                switch (facing) {
                case 0: {
                    by -= 7;
                    break;
                }
                case 1: {
                    bx += 8;
                    break;
                }
                case 2: {
                    by += 7;
                    break;
                }
                case 3: {
                    bx -= 8;
                    break;
                }
                }
                // Otherwise the centre joins toward the next facing and the first neighbour is
                // drawn alone.
                drawDirectionArrow(color, (facing + 1) % 4, hx, hy);
                drawImageAt(spriteImages[color2 + 0x55], bx, by, graphics);
            }
            break;
        }
        case 2: {
            final byte color5 = data[1];
            final byte color6 = data[5];
            final int colorIndex = facing % 2;
            drawRotatedArrow(color5, colorIndex, bx, y);
            drawRotatedArrow(color6, colorIndex + 2, bx, y);
            break;
        }
        case 3: {
            drawImageAt(spriteImages[data[4] + 0x65], bx, y, graphics);
            break;
        }
        }
    }

    /**
     * Repaints the background under one cell by clipping to its 8 x 7 px and drawing the large
     * background sprite. Rows 0 and 1 and out-of-range cells are ignored.
     */
    private void drawBoardCell(final int player, final int col, final int row) {
        if (col < 0 || col >= BOARD_COLS || row <= 1 || row >= BOARD_ROWS) {
            return;
        }
        if (this.bonusReady[player]) {
            if (row >= 4 && 10 >= row) {
                graphics.setClip(columnX[player] + (col << 3), 21 + row * 7, 8, 7);
                // y 49 = 21 + 4 * 7 is the top of row 4, so the sprite lines up with rows 4 to 10.
                // Other rows turn black.
                drawImageAt(spriteImages[0x50], columnX[player], 49, graphics);
                // The clip goes back to the full 120 x 120 screen.
                graphics.setClip(0, 0, 120, 120);
            } else {
                fillBlackRect(columnX[player] + (col << 3), 21 + row * 7, 8, 7, graphics);
            }
            return;
        }
        graphics.setClip(columnX[player] + (col << 3), 21 + row * 7, 8, 7);
        // y 35 = 21 + 2 * 7 aligns the background with row 2, the first drawn row.
        drawImageAt(spriteImages[0x4e], columnX[player] - 1, 35, graphics);
        graphics.setClip(0, 0, 120, 120);
    }

    private void drawNextPieces(final int player) {
        // Index 1 is drawn first, so index 0 ends up on top where they overlap.
        for (int h = 1; h >= 0; h--) {
            final byte shape;
            int offsetX;
            if ((shape = this.moveCodes[player][h]) == 0) {
                offsetX = 12;
            } else {
                offsetX = 16;
            }
            this.drawCellPattern(shape, 0, this.playerCursorX[player][h] - offsetX, this.playerCursorY[player][h] - 12, this.cellColors[player][h]);
        }
    }

    private void drawBoard(final int player) {
        if (phase == 7) {
            return;
        }
        for (int j = 0; j < BOARD_COLS; j++) {
            // In modes 9 and 21 the board slides out, so the background under every occupied cell
            // is cleared before the cells are drawn at their new offset.
            if (this.modeIndex[player] == 9 || 21 == this.modeIndex[player]) {
                for (int k = 2; k < BOARD_ROWS; k++) {
                    if (this.board[player][j + k * BOARD_COLS] != 0) {
                        this.drawBoardCell(player, j, k);
                    }
                }
            }
            for (int k = 2; k < BOARD_ROWS; k++) {
                final int idx;
                final byte cur;
                if ((cur = this.board[player][idx = j + k * BOARD_COLS]) != 0) {
                    int offsetX = j * 8;
                    int offsetY = k * BOARD_CELL_SIZE;
                    boolean redraw = false;
                    // For player 0 in mode 7, marked cells (boardAux 1) other than color 6 are
                    // redrawn 1 px right and down with the highlight sprite.
                    if (0 == player && 7 == this.modeIndex[player] && 1 == this.boardAux[player][idx] && 6 != cur) {
                        redraw = true;
                        offsetX = (j << 3) + 1;
                        offsetY = k * BOARD_CELL_SIZE + 1;
                    } else if (9 != this.modeIndex[player] && 21 != this.modeIndex[player]) {
                        // In other modes only cells that changed since the last draw are
                        // repainted.
                        if (this.drawnBoard[player][idx] != this.board[player][idx]) {
                            redraw = true;
                            this.drawBoardCell(player, j, k);
                        }
                    } else {
                        // the board slides down out of view
                        redraw = true;
                        // pendingRows is in thousandths of the board height. For example, 500
                        // shifts cells by 49 px. Cells moved past 98 px (14 rows of 7) are not
                        // drawn.
                        offsetY = k * BOARD_CELL_SIZE + this.pendingRows[player] * 98 / 1000;
                        if (offsetY > 98) {
                           redraw = false;
                        }
                    }
                    if (redraw) {
                        final int offsetX2 = columnX[player] + offsetX;
                        final int offsetY2 = 21 + offsetY;
                        if (0 == player && 7 == this.modeIndex[player] && 1 == this.boardAux[0][idx]) {
                            this.drawBoardCell(0, j, k);
                            drawImageAt(spriteImages[cur + 0x74], offsetX2, offsetY2, graphics);
                        } else {
                            drawImageAt(spriteImages[cur + 0x55], offsetX2, offsetY2, graphics);
                        }
                    }
                } else {
                    // An empty cell that was drawn before gets its background repainted.
                    if (0 == this.drawnBoard[player][idx]) {
                        continue;
                    }
                    this.drawBoardCell(player, j, k);
                    final byte cur2;
                    if ((cur2 = this.board[player][idx]) != 0) {
                        drawImageAt(spriteImages[cur2 + 0x55], columnX[player] + (j << 3), k * BOARD_CELL_SIZE + 21, graphics);
                    }
                }
            }
        }
        // Repaints the bottom line of the screen after the slide.
        if (this.modeIndex[player] == 9 || 21 == this.modeIndex[player]) {
            graphics.setColor(156, 206, 254);
            graphics.drawLine(0, 119, 120, 119);
        }
    }

    /**
     * 84 is BOARD_COLS * BOARD_ROWS. Clears the landing preview.
     */
    private void clearHighlight(final int player) {
        for (int j = 0; j < 84; j++) {
            this.boardScores[player][j] = 0;
        }
    }

    /**
     * Rebuilds the landing preview in boardScores. For each of the grid's three columns, the
     * lowest piece cell goes on the lowest empty board cell of that column and the cells above it
     * follow, stored as color + 27.
     */
    private void refreshBoardState(final int player) {
        this.clearHighlight(player);
        for (int k = 0; k < 3; k++) {
            for (int l = 2; l >= 0; l--) {
                // Only the lowest occupied cell of each grid column is used; the break below skips
                // the rest.
                if (this.cells[player][k + l * 3] != 0) {
                    // first empty cell of the column, scanning up from the bottom row
                    for (int m = 13; m >= 0; m--) {
                        // column - 1 + k must stay within 0..5 for every grid column that holds a
                        // cell.
                        if (this.board[player][this.column[player] - 1 + k + m * BOARD_COLS] == 0) {
                            for (int k2 = l; k2 >= 0; k2--) {
                                final byte color;
                                if ((color = this.cells[player][k + k2 * 3]) != 0) {
                                    final int offsetX = this.column[player] - 1 + k;
                                    final int offsetY = m + (k2 - l);
                                    this.boardScores[player][offsetX + offsetY * BOARD_COLS] = color + 27;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // Marks the player for redraw.
        this.actionPending[player] = true;
    }
}
