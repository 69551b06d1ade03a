/*
 * Runs a two-board falling-block puzzle on a Nokia full-screen canvas, covering loading, menus,
 * matches, results and saving. A thread started by the constructor drives it all: run steps a
 * screen state machine in which inputFlags[18] names the next state and inputFlags[17] the current
 * one, calls updateMenuState for that state's logic, then draws the state into a 120x120
 * off-screen image that paint copies to the display. In play, updateState advances the match phase
 * and updatePlayer runs each board's own state machine: falling pieces, group clearing, chains,
 * garbage, a bonus mode and an AI opponent. Scores and settings live in one RecordStore record,
 * and music is one MIDI Player at a time.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable so the constructor can hand this same object to a new Thread. All game logic
 * and drawing then run on that thread, while key callbacks, paint and the show/hide notifications
 * arrive from the platform's UI thread and meet it only through heldKeys, waitingForResume, the
 * static inputFlags and the off-screen image.
 */
final class GameCanvas extends FullCanvas implements Runnable {

	// BGM
	private static String[] bgmFileNames = { 
		"BGM00_title.mid", "BGM01_menu.mid", "BGM03_opening.mid", "BGM04_manzai1.mid", 
		"BGM10_taisen1.mid", "BGM11_taisen2.mid", "BGM12_taisen3.mid", "BGM13_taisen4.mid", 
		"BGM14_pinch.mid", "BGM15_fever.mid", "BGM18_CLEAR.mid", "BGM19_lose.mid" 
	};

	/**
	 * The one MIDI player in use. playTrack creates it only when the sound flag inputFlags[21] is
	 * 1, and stopTrack stops, closes and nulls it. hideNotify only stops it, so that run can start
	 * the same player again when the pause ends. It is static so the static stopTrack can reach
	 * it.
	 */
	private static Player bgmPlayer;
	/**
	 * Start guards for four tracks. Each is cleared where a fresh entry should restart its track
	 * and set right after the track is started, so a state that is re-entered on every cursor move
	 * or every dialogue page does not restart the music each time it runs.
	 */
	private boolean feverTrackStarted;
	private boolean dialogueTrackStarted;
	private boolean storyTrackStarted;
	private boolean endingTrackStarted;

	/**
	 * Action codes written to aiAction by both the human key reader and the AI in updatePiece: 1
	 * and 2 rotate one way or the other (or cycle the colour of a type-3 piece), 3 and 4 shift one
	 * column left or right, 5 drops faster, and 0 does nothing this frame.
	 */
	private static final int AI_MODE_LEFT = 3;
	private static final int AI_MODE_RIGHT = 4;
	/**
	 * Board width and height in cells. Rows 0 and 1 sit above the visible area; row 1 is where new
	 * garbage and pattern rows are pushed in, and state 8 of updatePlayer empties it at the end of
	 * every turn.
	 */
	private static final int BOARD_COLS = 6;
	private static final int BOARD_ROWS = 14;
	/**
	 * Cell height in pixels. Cells are 8 px wide, written throughout as col << 3, and a row's top
	 * is y = 21 + row * 7, so the first visible row, row 2, begins at y 35 and row 13 ends at y
	 * 119.
	 */
	private static final int BOARD_CELL_SIZE = 7;
	/**
	 * Values of dropState. READY lets gravity and input run; DROPPING is set for one frame after a
	 * successful rotation so the new position is checked before anything else; LANDED starts the
	 * lock delay that ends with the piece written into the board.
	 */
	private static final int STATE_READY = 0;
	private static final int STATE_DROPPING = 1;
	private static final int STATE_LANDED = 2;
	/**
	 * With LOCK_MAX_LANDINGS, bounds how long a piece may rest before updatePiece sets dropCounter
	 * to 2 and writes it into the board; whichever limit is reached first locks it.
	 */
	private static final int LOCK_DELAY_MS = 533;
	private static final int LOCK_MAX_LANDINGS = 8;

	/**
	 * Set by hideNotify, which handleInterruption also calls. While true, paint shows the pause
	 * text, run skips updateMenuState and playPendingTrack, and a new press on the confirm mask
	 * 0x300020 ends it. showNotify clears it only before the intro has finished.
	 */
	private boolean waitingForResume = false;
	
	/**
	 * Indexed by gameMode 0..10 to give the play track as an index into bgmFileNames; updateMusic
	 * uses it outside difficulty 2 unless the pinch track or the bonus track is due.
	 */
	private static final int stageTracks[] = { 4, 4, 5, 4, 4, 4, 5, 5, 5, 6, 7 };
	
	// Graphics
	private static Graphics graphics;
	/**
	 * Off-screen 120x120 buffer that all game drawing targets through the static graphics field;
	 * paint copies it to the display at x 4. Screens that are not redrawn every frame simply keep
	 * their last content here.
	 */
	private static Image background;
	/**
	 * The 144 images decoded in order from one concatenated resource by loadResources, each
	 * imageSizes[i] bytes long. Fixed index ranges serve as sprite sets: 35..44 are the digits
	 * used by drawNumber, colour + 85 are board blocks and 122 + speaker are portraits.
	 */
	private static Image spriteImages[] = new Image[144];
	/**
	 * Byte length of each image in the concatenated image resource, read as 144 shorts before the
	 * images themselves; loadResources relies on them to split the stream.
	 */
	private static int imageSizes[] = new int[144];
	
	// Timing
  private long lastTime;
	/**
	 * Milliseconds since the previous game frame, measured in run. Every timer here (animFrame,
	 * modeTimer, dropTimer, stageMs, attackTimer, the AI waits) advances by it, so game speed
	 * follows wall time rather than the frame rate.
	 */
	private int frameDelta;
  
	private Random random = new Random();
	/**
	 * Match phase used by updateState and by the state-37 drawing: 0 and 1 set up, 2 and 3 each
	 * last 500 ms before play, 4 is play, 6 follows board 1 losing and 7 follows board 0 losing.
	 */
	private int phase;
	/**
	 * Set once when either board loses; it blocks further result handling and the normal music
	 * switching for the rest of the match, and reset clears it.
	 */
	private boolean matchOver;
	/**
	 * One flag per difficulty, set when recordHighScore puts a score at rank 0, and carried in the
	 * save record.
	 */
	private boolean newTopScore[] = new boolean[3];

	/**
	 * Per-difficulty values carried through the save record: loadSaveData fills them and saveState
	 * writes them back.
	 */
	private int playerLines[] = new int[3];
	private int counts[] = new int[3];
	/**
	 * Redraw requests per player. Game logic sets them; run's state-37 drawing reads them and
	 * clears all of them after every frame, so each request affects exactly one drawn frame.
	 */
	private boolean fullRedraw[] = new boolean[2];
	private boolean boardRedraw[] = new boolean[2];
	private boolean pieceRedraw[] = new boolean[2];
	private boolean headerRedraw[] = new boolean[2];
	private boolean garbageBarRedraw[] = new boolean[2];
	
	/**
	 * Shared millisecond counter for short animations: the 500 ms match-start phases, the story
	 * line timer and the dialogue typewriter. Code that starts a new animation sets it back to 0
	 * first.
	 */
	private int animFrame;
  
  /**
   * 0 and 1 are the two courses against the AI; 2 is the single-player mode chosen from main-menu
   * row 1, which starts in bonus mode with a 60000 ms timer. It also indexes highScoreTable,
   * colorPalette and the layout names in dropNames.
   */
  private byte difficulty;
	/**
	 * In the courses, the stage number 0..10, with course 1 starting at 3. In difficulty 2 the
	 * menu stores a choice 0..2 here and updateState turns it into a starting level of 1, 5 or 10,
	 * which removeGroups then raises up to 99.
	 */
	private byte gameMode;
	/**
	 * Copy of gameMode taken when a piece locks; in difficulty 2 the chain score of that turn is
	 * multiplied by it.
	 */
	private byte mode;

	/**
	 * Per-player state for updatePlayer's switch. Main cycle: 1 takes the next piece, 2 prepares
	 * it, 3 (or 22 first for the AI) lets it fall, 5/4/6/7 settle and clear groups, 8 ends the
	 * turn. 9 and 16 are the loss and win states set by updateState.
	 */
	private int modeIndex[] = new int[2];
	private int savedModeIndex[] = new int[2];
	/**
	 * Piece life cycle in updatePiece: 0 places a new piece at column 2 row 1, 1 lets it fall and
	 * take input, 2 writes it into the board. State 2 of updatePlayer sets it back to 0 for the
	 * next piece.
	 */
	private int dropCounter[] = new int[2];
	private int modeTimer[] = new int[2];
	private int dropState[] = new int[2];
	/**
	 * Milliseconds per row of automatic fall, computed once when the piece appears.
	 */
	private int dropDelay[] = new int[2];
	/**
	 * Milliseconds accumulated toward the next automatic one-row fall. While it is above zero,
	 * collides and rotatePiece test one row lower, so a piece whose next row is already blocked
	 * lands without waiting out the rest of dropDelay.
	 */
	private int dropTimer[] = new int[2];
	/**
	 * Reset to 0 on each successful rotation and increased by frameDelta in the DROPPING step; as
	 * it is then never negative, the second position check there runs every time.
	 */
	private int lockTimer[] = new int[2];
	/**
	 * Milliseconds the piece has rested in LANDED; rotations reset it. lockCount counts landings
	 * and so caps how often that reset can extend the rest.
	 */
	private int groundTime[] = new int[2];

	private byte lockCount[] = new byte[2];
	/**
	 * Shape of the current piece, copied from pieceKinds[player][0] when it is taken. 0 is a pair
	 * in cells 1 and 4, 1 adds cell 5, 2 fills cells 1, 2, 4 and 5 with two colours, and 3 fills
	 * them with one colour that the rotation keys cycle.
	 */
	private byte pieceType[] = new byte[2];
	/**
	 * Queue of two upcoming shapes: slot 0 is taken next and slot 1 after it. spawnPiece shifts
	 * slot 1 into slot 0 and generates a new slot 1, with cellColors holding the matching colours.
	 */
	private byte pieceKinds[][] = new byte[2][2];
	/**
	 * Position 0..15 in this player's pieceTypeTable row; it wraps after 16 spawns, so the shape
	 * sequence repeats.
	 */
	private byte kindStep[] = new byte[2];
	/**
	 * Orientation 0..3; rotatePiece adds 1, 3 or 2 modulo 4. The AI steers it toward aiRotation.
	 */
	private int rotation[] = new int[2];
	private int prevRotation[] = new int[2];
	/**
	 * Position, rotation and cells from the start of the current updatePiece call. The state-37
	 * drawing uses them to erase where the piece was, and updatePiece compares them to decide
	 * whether the piece moved.
	 */
	private byte prevCells[][] = new byte[2][9];
	/**
	 * Each piece is a 3x3 grid indexed dx + dy * 3 and centred on its column and row, with 0
	 * meaning empty. Placement treats 4, the centre, as the pivot, 1 as the cell above it, 5 as the
	 * cell to its right and 2 as the cell above 5.
	 */
	private byte cells[][] = new byte[2][9];
	/**
	 * Scratch grid that rotatePiece fills with the rotated cells; it is copied into cells only
	 * when the rotated position fits.
	 */
	private byte nextShape[][] = new byte[2][9];
	/**
	 * Colours of the two queued pieces, [player][slot][cell] in the same 3x3 layout as cells;
	 * state 1 of updatePlayer copies slot 0 into cells when it takes the piece.
	 */
	private byte cellColors[][][] = new byte[2][2][9];
	/**
	 * Top-left pixel of the piece's 3x3 grid: x = columnX + (column - 1) * 8 and y = 21 + (row -
	 * 1) * 7. For column 2, row 1 on board 0 that is x 10, y 21.
	 */
	private int piecePixelX[] = new int[2];
	private int piecePixelY[] = new int[2];
	/**
	 * Pixel anchors of the two next-piece previews per player; drawNextPieces subtracts 12 or 16
	 * from x and 12 from y. Slot 1 sits 5 px toward the screen centre and 9 px lower than slot 0.
	 */
	private int playerCursorX[][] = new int[2][2];
	private int playerCursorY[][] = new int[2][2];
	private int prevColumn[] = new int[2];
	private int prevRow[] = new int[2];
	/**
	 * Column and row of the grid centre, cell 4, on the board; grid cell (dx, dy) covers board
	 * cell (column - 1 + dx, currentRow - 1 + dy).
	 */
	private int column[] = new int[2];
	private int currentRow[] = new int[2];
	/**
	 * Colour 1..colorCount given to the next type-3 piece; spawnPiece advances it and wraps it to
	 * 1 past colorCount.
	 */
	private byte squareColor[] = new byte[2];
	/**
	 * Two boards of 6 columns by 14 rows, row-major: cells are indexed col + row * BOARD_COLS, so
	 * x = i % 6 and y = i / 6, with row 13 at the bottom and 0 meaning empty. Rows 0 and 1 are
	 * never drawn, and countEmptyColumns and setCell skip them.
	 */
	private byte board[][] = new byte[2][84];
	/**
	 * Copy of board taken at the start of each updatePlayer call; drawBoard compares against it so
	 * that in normal play only cells changed this frame are redrawn.
	 */
	private byte drawnBoard[][] = new byte[2][84];
	/**
	 * Board set aside when bonus mode starts; state 15 of updatePlayer copies it back when the
	 * bonus ends.
	 */
	private byte savedBoard[][] = new byte[2][84];
	/**
	 * Rows waiting to be pushed into the board, same layout as board. fillShuffledGrid fills rows
	 * 0..11 with a pattern, while state 8 fills rows upward from 13 with garbage value 6.
	 * garbageRowIndex walks it from 13 toward 0.
	 */
	private byte garbageRows[][] = new byte[2][84];
	/**
	 * Row of garbageRows to push next. States 13 and 20 copy that row into board row 1 when it
	 * holds any block and then decrement, so lower rows enter first; below 0 nothing is left to
	 * push.
	 */
	private int garbageRowIndex[] = new int[2];
	/**
	 * Flood-fill marks per cell, coded as described on floodFill. Value 1 after removeGroups means
	 * the cell will be emptied by clearMarkedCells, and drawBoard highlights such cells during
	 * state 7.
	 */
	private int groupMarks[][] = new int[2][84];
	/**
	 * Set when the player's last piece started a chain; state 8 does not drop received garbage
	 * while it is set, and state 2 clears it for the next piece.
	 */
	private boolean garbageReady[] = new boolean[2];
	/**
	 * Cells that have an empty cell somewhere below them in their column, rebuilt by scanColumns;
	 * dropMarkedCells moves exactly these cells down one row, and floodFill keeps only vertical
	 * links for them.
	 */
	private boolean garbageMask[][] = new boolean[2][84];
	/**
	 * Size of the group floodFill is filling; removeGroups sets it to 1 before each fill and
	 * floodFill adds 1 for each new cell.
	 */
	private int groupCount[] = new int[2];
	/**
	 * Per-cell bits of same-coloured neighbours, bit 1 << dir with dir indexing directionVectors:
	 * 1 down, 2 up, 4 right, 8 left. floodFill writes them and the AI copies them to workLinkBits
	 * to trace groups.
	 */
	private byte linkBits[][] = new byte[2][84];
	private byte attackB[][] = new byte[2][84];
	/**
	 * Per-column settle state kept across scanColumns calls: 0 had floating cells on the last
	 * scan, 1 became settled on this scan, 2 was already settled. Locking a piece marks the
	 * columns it touched 0 and all the others 2.
	 */
	private int columnState[][] = new int[2][6];
	/**
	 * Number of colours in play, 3 to 5. Board colours are 1..colorCount, 0 is empty and 6 is
	 * garbage.
	 */
	private byte colorCount[] = new byte[2];
	/**
	 * Landing preview cells from refreshBoardState, stored as colour + 27 so the drawn sprite
	 * spriteImages[marker + 53] is colour + 80. Only player 0's markers are drawn.
	 */
	private int markers[][] = new int[2][84];
	/**
	 * Markers as of the start of this updatePlayer call; the drawing erases cells that had a
	 * marker and no longer do, and draws only markers that changed.
	 */
	private int drawnMarkers[][] = new int[2][84];
	/**
	 * 2 in the courses and 1 in difficulty 2. The play-state loops over players stop at it, so in
	 * difficulty 2 board 1 is never updated or drawn.
	 */
	private int playerCount;
	/**
	 * Chain step count for the current piece: -1 until its first clear, then 0, 1 and so on. It
	 * picks the chain weight and, in bonus mode, decides how much time and which next pattern tier
	 * the chain earns.
	 */
	private int comboCount[] = new int[2];
	/**
	 * Which colours 1..5 (stored at colour - 1) had a group removed in the current removeGroups
	 * call.
	 */
	private boolean clearedKinds[][] = new boolean[2][5];
	/**
	 * Score parts for one chain step: lineScoreA is 10 per removed cell, bonus the colour-count
	 * bonus, bonusA the large-group bonus and pieceScoreA the chain weight. A step scores
	 * (lineScoreA + lineScoreB) * (pieceScoreA + bonus + bonusA).
	 */
	private int lineScoreA[] = new int[2];
	private int lineScoreB[] = new int[2];
	private int pieceScoreA[] = new int[2];
	private int bonus[] = new int[2];
	private int bonusA[] = new int[2];
	/**
	 * Score earned in the current stage. updateState folds player 0's into baseScore when the
	 * match ends, and additions are capped at 99999999.
	 */
	private int stageScore[] = new int[2];
	/**
	 * Score of the latest chain step, before it is turned into garbage.
	 */
	private int pieceScore[] = new int[2];
	/**
	 * One point per frame of fast drop; also added to the score, and in state 5 added to the
	 * amount that is turned into garbage.
	 */
	private int carryScore[] = new int[2];
	/**
	 * Highest comboCount reached; the match end uses lastCols[0] + 1 as clearedStages. Set to -1
	 * at the start of a run.
	 */
	private int lastCols[] = new int[2];
	/**
	 * Sum of finished stages' scores in a run; the header shows it plus the current stageScore[0].
	 */
	private int baseScore;
	/**
	 * Total last drawn in the header. updateState sets it each play frame before the boards update
	 * and the header draw sets it to -1, so the header is redrawn whenever the two totals differ
	 * afterwards.
	 */
	private int shownScore;
	/**
	 * Count of times player 0 entered bonus mode in the run; the tally turns it into
	 * chainLinkBonus.
	 */
	private int chainLinks;
	/**
	 * Continues taken in the run; each costs 20 percent of the final course score, down to a floor
	 * of 20 percent.
	 */
	private int missCount;
	/**
	 * Run time: stageMs is added to elapsedMs when a stage ends, and elapsedSec is elapsedMs /
	 * 1000 at the tally.
	 */
	private int elapsedMs;
	private int elapsedSec;
	private int finalScore;
	/**
	 * Value on the tally screen's first line: gameMode, minus 3 in course 1, plus 1 when player 0
	 * did not lose.
	 */
	private byte resultKind;
	private int colorBonus;
	private int timeBonus;
	private int chainLinkBonus;
	private int clearedStages;
	private int maxChainBonus;
	private int clearBonus;
	private byte penaltyPercent;
	private int stageClearBonus;
	/**
	 * Row used in pieceTypeTable and chainBonusTable and offset of the portrait from sprite 122.
	 * Player 1's is the pattern index returned by setLevel; player 0's is never assigned in this
	 * class and stays 0.
	 */
	private int characterIndex[] = new int[2];
	/**
	 * Bonus meter 0..7, an index into barMaxHeights. State 7 adds one after a chain that offset
	 * pending garbage, and at 7 state 8 starts bonus mode. Course 0 gives player 0 a start of 3.
	 */
	private int barHeights[] = new int[2];
	private int savedLevelMeter[] = new int[2];
	/**
	 * Milliseconds of bonus time. It counts down only while bonusReady is set; at 0, state 0 or 8
	 * ends the bonus through state 15 or, in difficulty 2, loses. Chains and cleared boards add to
	 * it, within caps of 30000 or 60000.
	 */
	private int attackTimer[] = new int[2];
	private int savedAttackTimer[] = new int[2];
	/**
	 * True while the player is in bonus mode, where the board is replaced by generated patterns
	 * and received garbage is banked in bonusPoints.
	 */
	private boolean bonusReady[] = new boolean[2];
	/**
	 * Set when bonus mode starts; states 10 and 17 clear it once the first pattern settles. While
	 * it and bonusReady are both set, an icon is drawn over the board in phase 4.
	 */
	private boolean bonusActive[] = new boolean[2];
	/**
	 * True when the current chain had garbage or banked points to offset, so state 6 subtracts the
	 * attackTable amounts and state 7 raises the meter.
	 */
	private boolean dropped[] = new boolean[2];

	/**
	 * Counts how often state 8 found row 13 without a block, which on a settled board means the
	 * board is empty.
	 */
	private int maxChains[] = new int[2];
	/**
	 * Set in state 8 when row 13 holds no block. It adds bonus time, raises difficultyLevel on
	 * bonus entry, refills the board outside bonus mode, and shows a warning sprite until a
	 * pattern settles.
	 */
	private boolean almostFull[] = new boolean[2];

	/**
	 * Milliseconds in the current stage, counted in phase 4; getFallDelay grows the garbage
	 * divisor with it.
	 */
	private int stageMs;

	/**
	 * Pattern tier 3..15 for fillShuffledGrid, which uses record (tier - 3) * 4 plus a random
	 * 0..3. Starts at 3 in difficulty 2 and 5 otherwise.
	 */
	private int difficultyLevel[] = new int[2];
	private int displayLinesA[] = new int[2];
	private int displayLinesB[] = new int[2];
	/**
	 * Garbage committed to drop on this player when its turn ends. lineCountB is garbage just sent
	 * to it by the opponent, which moves into incomingGarbage when the sender's turn ends.
	 */
	private int incomingGarbage[] = new int[2];
	private int lineCountB[] = new int[2];
	/**
	 * Garbage banked while in bonus mode; state 15 adds it back to incomingGarbage when the bonus
	 * ends.
	 */
	private int bonusPoints[] = new int[2];
	/**
	 * Garbage produced by the current chain step: (pieceScore + carryScore) / getFallDelay, less
	 * whatever it offsets of this board's own pending garbage.
	 */
	private int garbageToSend[] = new int[2];
	/**
	 * Amounts the current chain offsets from [0] incomingGarbage, [1] lineCountB and [2]
	 * bonusPoints; state 6 subtracts them.
	 */
	private int attackTable[][] = new int[2][3];
	/**
	 * Garbage blocks per column for the drop being prepared in state 8.
	 */
	private int attackTableB[][] = new int[2][6];

	/**
	 * Start position in columnOrder for spreading a garbage remainder. One value is shared by both
	 * players and advances by each remainder.
	 */
	private int garbageColumn;
	// Resource names of the stage layout files
	private static String[] dropNames = new String[9];

	/**
	 * Extra multiplier for groups of 5 or more, indexed by size - 5 and capped at index 6.
	 */
	private static final int groupSizeBonus[] = {
		1, 2, 3, 4, 5, 6, 8
	};

	/**
	 * Indexed by the number of distinct colours removed in one step minus 2: two colours give 2,
	 * three 4, four 8 and five 16.
	 */
	private static final int colorCountBonus[] = { 2, 4, 8, 16, 16, 16 };

	/**
	 * 27 numerator/denominator pairs read as big-endian shorts; getFallDelay scales 120 by one
	 * pair.
	 */
	private static short marginTable[][] = new short[27][2];

	/**
	 * Garbage represented by each icon in drawGarbageBar, largest first; only the first six
	 * entries are used.
	 */
	private static final int garbageIconValues[] = {
		720, 360, 180, 30, 6, 1, 0
	};

	/**
	 * Chain weights [character][chain step, capped at 23][0 normal, 1 bonus mode], read as
	 * big-endian shorts.
	 */
	private static short chainBonusTable[][][] = new short[11][24][2];
	/**
	 * Sixteen shape codes 0..3 per character row; spawnPiece walks a row with kindStep.
	 */
	private static byte pieceTypeTable[][] = new byte[11][16];
	/**
	 * Per-cell depth for the AI's shape scoring, filled by setLevel for player 1 only, from
	 * thinkFieldTable halved and capped at 25.
	 */
	private short boardFlags[][] = new short[2][84];
	/**
	 * Per-pattern 14x6 field values for the AI, read from a 924-byte resource at pattern * 84 +
	 * row * 6 + column.
	 */
	private static byte thinkFieldTable[][][] = new byte[11][14][6];
	/**
	 * Layout records loaded from the selected dropNames resource: 4992 bytes are 52 records of 96,
	 * and fillShuffledGrid reads 72 bytes of each after skipping 8. The highest record reached is
	 * tier 15's: (15 - 3) * 4 + 3 = 51.
	 */
	private byte saveData[] = new byte[4992];
	
	/**
	 * Defaults for five ranks per difficulty as {score, stages, seconds}; a loaded save record
	 * replaces them. Seconds are drawn as minutes and two-digit seconds.
	 */
	private int highScoreTable[][][] = { 
		{ 
			{ 30000, 3, 180 }, 
			{ 25000, 2, 144 }, 
			{ 20000, 2, 108 }, 
			{ 15000, 1, 72 }, 
			{ 10000, 1, 36 } 
		}, 
		{ 
			{ 50000, 7, 252 }, 
			{ 40000, 6, 216 }, 
			{ 30000, 5, 180 }, 
			{ 20000, 4, 144 }, 
			{ 10000, 3, 108 } 
		}, 
		{
			{ 500000, 12, 252 }, 
			{ 400000, 11, 216 }, 
			{ 300000, 10, 180 }, 
			{ 200000, 9, 144 }, 
			{ 100000, 8, 108 } 
		} 
	};

	/**
	 * Twenty-five short UI strings read from a comma-separated resource, used for soft-key labels
	 * and for the error text of state 49.
	 */
	private static String[] labels = new String[25];
	/**
	 * Slots used here: 17 selects the state and 18 takes the next one. 10 holds input bits tested
	 * with masks. 19 and 20 are menu cursors 0..3, 21 is music on/off, 22 is the page and 23 the
	 * line.
	 * 16 is set by Fever.pauseApp when the host pauses the MIDlet.
	 */
	static int[] inputFlags = new int[31];
	/**
	 * Three help lines for each of the four main-menu rows.
	 */
	private static String[][] characterMenuText = new String[4][3];
	/**
	 * Three description lines per course, read from a comma-separated resource.
	 */
	private static String[][] courseTexts = new String[2][3];

	/**
	 * Lines per story page for each course: course 0 has pages of 7 and 5 lines, course 1 pages of
	 * 5, 7 and 7.
	 */
	private static final int[][] storyPageLines = {
		{
			7, 5
		}, {
			5, 7, 7
		}
	};

	/**
	 * Story text [course][page][line], sized to the longest page in storyPageLines.
	 */
	private static String[][][] dialogLines = new String[2][3][7];

	/**
	 * One row per dialogue, rows 0..10 for the stages and 11 and 12 for the two endings, with one
	 * speaker per page, so the row length is the page count. Speaker 0 is drawn on the left and
	 * any other on the right at x 88, using portrait sprite 122 + speaker.
	 */
	private static final int[][] dialogSpeakers;
	/**
	 * Dialogue text [dialogue][page][line], three lines a page; only the pages dialogSpeakers
	 * lists are filled.
	 */
	private static final String[][][] dialogTexts;
	private static String[][] optionHelp;
	private static String[][] aboutTexts;
	/**
	 * Illustration sprite for each tutorial page; a value at or below 0 means none. Its length,
	 * 24, is the page count.
	 */
	private static final int[] tipImages;
	private static String[][] tipLines;

	/**
	 * Box colours per theme: [0] outer border and separator lines, [1] inner fill, [2] text.
	 * drawRoundedBox takes the theme number, and the ranking and tally screens use the difficulty
	 * as the theme, so each difficulty needs a row.
	 */
	private static final int[][] colorPalette = {
		{
			packColor(0, 153, 153), packColor(153, 255, 255), packColor(0, 0, 153)
		}, {
			packColor(255, 153, 0), packColor(255, 255, 204), packColor(0, 0, 153)
		}, {
			packColor(133, 14, 190), packColor(255, 204, 255), packColor(0, 0, 153)
		}
	};

	private int aiAction[] = new int[2];
	/**
	 * -1 means the board takes human keys; any other value is the AI's stage number and makes
	 * updatePiece steer toward aiColumn, aiRow, aiRotation and aiColor.
	 */
	private int aiTarget[] = new int[2];
	/**
	 * Target chosen by chooseMove: column and row of the grid centre, the orientation, and for
	 * type-3 pieces the colour.
	 */
	private int aiColumn[] = new int[2];
	private int aiRow[] = new int[2];
	private int aiRotation[] = new int[2];
	private int aiColor[] = new int[2];
	/**
	 * Highest chain slot the AI may aim for when rule bit 4 is set; findBestRotation starts no
	 * higher than maxLevel + 1.
	 */
	private int maxLevel[] = new int[2];
	/**
	 * Preferred chain slot; chooseMove passes it to findBestRotation, which searches from the slot
	 * above it.
	 */
	private int pieceSpeed[] = new int[2];
	/**
	 * AI pacing in milliseconds: every moveWaitMs one step toward the target, every dropWaitMs one
	 * fast-drop step. urgentWaitPercent scales both while evaluateStack reports danger.
	 */
	private int moveWaitMs[] = new int[2];
	private int dropWaitMs[] = new int[2];
	private int moveWaitTimer[] = new int[2];
	private int dropWaitTimer[] = new int[2];
	private int urgentWaitPercent[] = new int[2];
	/**
	 * Speed level. In difficulty 2 it indexes speedTable; otherwise dropDelay is 4266 / ((level +
	 * 1) * 8). setLevel sets the AI's and reset copies it to player 0.
	 */
	private byte level[] = new byte[2];
	/**
	 * Scratch copy of the board for the AI's simulated placements and chain checks;
	 * snapshotAndCheck also copies the real board here before removeGroups runs on it.
	 */
	private byte workBoard[][] = new byte[2][84];
	private byte workLinkBits[][] = new byte[2][84];
	private boolean playerDead[] = new boolean[2];
	/**
	 * Scratch for the AI's group walk: visited cells and the list of group cells, with groupSize
	 * as the list length.
	 */
	private boolean visited[] = new boolean[84];
	private byte groupCells[] = new byte[84];
	private byte groupSize[] = new byte[2];
	/**
	 * AI rule bits from setLevel: 1 one orientation per column, 4 cap chain slots at maxLevel, 8
	 * ignore incoming garbage, 16 chains count as near-top, 64 random noise, 512 take the longest
	 * valid chain under garbage, 1024 detect full clears. 588 is 512 + 64 + 8 + 4.
	 */
	private int boardRules[] = new int[2];
	/**
	 * Bound of the AI's random score noise: up to a tenth of it is added to chain scores, or up to
	 * it times 100 subtracted from shape scores, so it must stay at 10 or more.
	 */
	private int playerAnimTimer[] = new int[2];
	/**
	 * Search cursor: orientationCount tries per column, searchOrientation the current try,
	 * searchColumn the column and lastSearchColumn the last column tried.
	 */
	private byte orientationCount[] = new byte[2];
	private byte searchOrientation[] = new byte[2];
	private byte searchColumn[] = new byte[2];
	private byte lastSearchColumn[] = new byte[2];
	/**
	 * True when workBoard has a block at column 2 or 3 of row 2; such a placement is not marked
	 * valid.
	 */
	private boolean hasTopBlock[] = new boolean[2];
	/**
	 * Danger level 0..2 from evaluateStack; 1 and 2 make chooseMove settle for shorter chains.
	 */
	private byte stackUrgency[] = new byte[2];
	/**
	 * Placements scored in the current call; capped at one per frame so the AI's search is spread
	 * across frames.
	 */
	private int scoredThisCall[] = new int[2];
	/**
	 * AI search state: 1 starts a search, 3 builds the next placement, 4 scores it, 0 means idle
	 * or done. finished marks that a full search has completed.
	 */
	private byte aiPhase[] = new byte[2];
	private boolean finished[] = new boolean[2];

	/**
	 * Pinch-track state with hysteresis; updateMusic sets and clears it and state 15 clears it.
	 */
	private boolean pinchMode;

	/**
	 * Scores of the current placement: [0] shape score when there is no chain, [1] chain score.
	 */
	private int bestScores[][] = new int[2][2];
	/**
	 * Best candidate per slot 0..16: slot 0 no chain, slot 1 full clear, slot n a chain of n - 1
	 * steps capped at 16. Each holds a value, a valid flag, orientation + 1 and the target cell
	 * index col + row * 6.
	 */
	private int bestValues[][] = new int[2][17];
	private boolean bestFlags[][] = new boolean[2][17];
	private byte bestMoveCount[][] = new byte[2][17];
	private byte bestRotation[][] = new byte[2][17];
	/**
	 * Set when a simulated chain left rows 0..11 of workBoard empty while rule bit 1024 is on.
	 */
	private boolean fullClear[] = new boolean[2];
	/**
	 * Chain steps of the last simulated placement.
	 */
	private byte chainLength[] = new byte[2];
	/**
	 * Empty cells per column in rows 2..13, so 0..12; countEmptyColumns rebuilds it.
	 */
	private byte emptyCounts[][] = new byte[2][6];
	/**
	 * Set when the spawn cells are blocked, or at bonus timeout in difficulty 2; updateState ends
	 * the match on it.
	 */
	private boolean playerLost[] = new boolean[2];
	/**
	 * Failed rotations of a pair in a row; at 2 the pair is flipped 180 degrees instead.
	 */
	private byte failedTurns[] = new byte[2];
	/**
	 * In difficulty 2, cells still to clear before gameMode and level[0] rise by one; set back to
	 * 30 each time.
	 */
	private int cascadeLeft;
	/**
	 * Score the simulated chain would turn into garbage, summed over its steps.
	 */
	private int lastScoreGain[] = new int[2];
	/**
	 * Moves chosen in bonus mode; as it grows, the AI aims for shorter chains.
	 */
	private byte lastTier[] = new byte[2];
	/**
	 * Whether the current dialogue page's portraits and box are already drawn; later frames only
	 * add text. Cleared whenever a new page starts.
	 */
	private boolean dialogDrawn;

	/**
	 * Order in which columns receive a garbage remainder.
	 */
	private static final int columnOrder[];
	/**
	 * Left pixel x of each board: 2 for player 0 and 71 for player 1.
	 */
	private static final int columnX[];
	/**
	 * Unit steps indexed by dir: 0 down, 1 up, 2 right, 3 left, with rows growing downward.
	 */
	private static final byte[][] directionVectors;
	/**
	 * Maps a piece facing to a direction index for drawCellPattern.
	 */
	private static final byte directionCycle[];
	/**
	 * Fall speed per level in difficulty 2, 100 unsigned bytes from a resource.
	 */
	private static short speedTable[];
	/**
	 * Colour counts per stage as {player 0, player 1}.
	 */
	private static final byte[][] stageColorCounts;

	/**
	 * Stage bonus of the course tally, indexed by gameMode or gameMode - 1.
	 */
	private static final int bonusTable2[];

	/**
	 * Whether run restarts the stopped player after a pause; hideNotify decides it.
	 */
	private boolean resumeMusic = true;

	/**
	 * Pixel heights for meter values 0..7, drawn at half size.
	 */
	private static final int barMaxHeights[];

	/**
	 * The MIDlet that created this canvas; used to quit and exit.
	 */
	private final Fever owner;
	/**
	 * Bit set of keys held now, written by keyPressed and keyReleased on the UI thread and sampled
	 * once per frame by updateKeyState.
	 */
	private static int heldKeys;
	/**
	 * Page of the about screen, 0..aboutTexts.length - 1.
	 */
	private static int aboutPage;
	/**
	 * Vertical offset of the single-player result list, -40..0, changed by held up/down in phase
	 * 7.
	 */
	private static int scrollOffset;

	/**
	 * Soft-key labels drawn by paint at the bottom left and bottom right; setLabel stores null as
	 * an empty string.
	 */
	private static String labelTop;
	private static String labelBottom;
	/**
	 * Index into bgmFileNames of the playing track, or -1 after stopTrack; updateMusic compares it
	 * with the track it wants.
	 */
	private static int currentMusicId;

	// Track requested for playTrack()
	private int nextTrack = 0;
	/**
	 * True until the intro loop ends; showNotify and hideNotify act differently before that.
	 */
	private boolean firstRun = true;
	/**
	 * Which of run's loops is active; paint draws the intro or outro screen while one is.
	 */
	private boolean introRunning = false;
	private boolean outroRunning = false;

  static {
		int[] stageOrder = { 4, 6, 7, 5, 1, 4, 3, 2, 8, 9, 10 };
		// The page count of each dialogue comes only from these rows: the loader reads that many
		// pages of three lines, and states 15 and 39 turn pages until a row's end.
		dialogSpeakers = new int[][] {
			{ 7, 0, 7, 4 }, { 7, 0, 7, 6 }, { 0, 7, 11, 0, 7, 7 }, { 5, 0, 5, 0, 5, 0, 5, 5 },
			{ 1, 0, 1, 0, 1, 0, 1 }, { 0, 4, 0, 4, 0, 4, 0 }, { 3, 0, 3, 0 }, { 2, 0, 2, 2, 0, 2, 0, 2 },
			{ 8, 0, 12, 12, 0, 8, 12, 12, 0 }, { 9, 0, 9, 0, 9, 9, 0, 9, 0 }, { 10, 0, 10, 0, 10, 10, 10, 0 },
			{ 0, 7, 0, 7 }, { 0, 7, 0, 7, 7, 0, 11, 7, 7, 7, 0, 7, 0 }
		};
		dialogTexts = new String[13][13][3];
		optionHelp = new String[4][2];
		aboutTexts = new String[5][6];
		// Twenty-four tutorial pages; the first has no image.
		tipImages = new int[] {
			-1, 136, 136, 136, 136, 136, 137, 137, 138, 138, 139, 139, 139, 139, 140, 140, 141, 142, 142,
			142, 142, 142, 143, 143
		};
		tipLines = new String[24][3];
		// Order for spreading a garbage remainder: from garbageColumn 0, a remainder of 2 goes to
		// columns 0 and 3, so extras land apart.
		columnOrder = new int[] { 0, 3, 2, 5, 1, 4 };
		columnX = new int[] { 2, 71 };
		// Down, up, right, left, matching linkBits 1, 2, 4 and 8.
		directionVectors = new byte[][] { { 0, 1 }, { 0, -1 }, { 1, 0 }, { -1, 0 } };
		// Facing 0 maps to up, 1 to right, 2 to down and 3 to left, so facing turns clockwise
		// starting with the partner cell above the centre.
		directionCycle = new byte[] { 1, 2, 0, 3 };
		speedTable = new short[100];
		// Stage 9 gives the player 5 colours and the AI 4; most stages give both the same count.
		stageColorCounts = new byte[][] {
			{ 3, 4 }, { 3, 3 }, { 4, 4 }, { 3, 3 }, { 3, 3 }, { 3, 3 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 5, 4 }, { 5, 4 }
		};
		// Used by the course tally; its first three entries cover course 0 and the rest course 1
		// by gameMode.
		bonusTable2 = new int[] { 1000, 5000, 10000, 1000, 3000, 5000, 10000, 20000, 30000, 50000, 100000 };
		byte[][] offsets = { { 1, 0 }, { 1, 1 }, { 0, 1 } };
		// Meter 7 is 64 px, drawn as 32.
		barMaxHeights = new int[] { 0, 8, 14, 22, 28, 37, 48, 64 };
		heldKeys = 0;
		aboutPage = 0;
		scrollOffset = 0;
		labelTop = "";
		labelBottom = "";
		currentMusicId = -1;
	}
  
  /**
   * Builds the off-screen buffer, clears it to black with the small default font, turns the
   * backlight on, and starts the game thread last so the thread starts with the buffer and owner
   * in place.
   */
  public GameCanvas(Fever caller) {
    owner = caller;
    // -1 in slots 5 and 6 means no requested and no current track for playPendingTrack.
    inputFlags[5] = -1;
    inputFlags[6] = -1;
    // Light 0 at level 100, the display backlight at full brightness through the Nokia
    // DeviceControl API.
    DeviceControl.setLights(0, 100);
    
    // The 120x120 image is the game's drawing surface; the static graphics field points at it for
    // every draw helper.
    background = Image.createImage(120, 120);
    graphics = background.getGraphics();
    
    graphics.setFont(Font.getFont(0, 0, 8));
    graphics.setColor(GameCanvas.packColor(0, 0, 0));
    graphics.fillRect(0, 0, 120, 120);
    graphics.setColor(GameCanvas.packColor(255, 255, 255));
    
    // run starts here and owns the game from now on.
    Thread r = new Thread(this);
    r.start();
  }
  
	/**
	 * Prepares a new match for each active player and moves the screen to state 36, which draws
	 * the full match screen once before state 37 runs play.
	 */
	private void reset() {
    // State 36 draws the match screen and then hands over to 37.
    inputFlags[18] = 36;
    inputFlags[20] = 0;
    
    animFrame = 0;
    phase = 0;
    matchOver = false;
    pinchMode = false;
    // Player 0 is always the human; player 1's target was set from the stage when its dialogue
    // ended.
    aiTarget[0] = -1;
    bonusReady[1] = false;
    
    for (int player = 0; player < playerCount; player++) {
      modeIndex[player] = 0;
      modeTimer[player] = 0;
      squareColor[player] = 1;
      kindStep[player] = 0;
      
      // Starting pattern tier: 3 in difficulty 2 and 5 in the courses.
      if (difficulty == 2) {
        difficultyLevel[player] = 3;
      } else {
        difficultyLevel[player] = 5;
      }

      stageScore[player] = 0;
      incomingGarbage[player] = 0;
      lineCountB[player] = 0;
      bonusPoints[player] = 0;
      stageMs = 0;
      failedTurns[player] = 0;
      almostFull[player] = false;
      bonusActive[player] = false;
      fullRedraw[player] = false;
      int baseX = 0;
      int sideOffset;
      
      // Preview anchors per side: player 0 around x 39, player 1 around x 80, each second slot
      // stepping 5 px toward the centre.
      if (player == 0) {
        baseX += 39;
        sideOffset = 5;
      } else {
        baseX += 80;
        sideOffset = -5;
      }

      playerCursorX[player][0] = baseX;
      playerCursorY[player][0] = 14;
      playerCursorX[player][1] = baseX + sideOffset;
      playerCursorY[player][1] = 23;
      
      // Courses: colours from the stage table, the layout resource for the colour count, and an
      // empty meter with a 15000 ms bonus timer.
      if (difficulty != 2) {
        colorCount[player] = stageColorCounts[gameMode][player];
        
        if (player == 0) {
          try {
            DataInputStream stream;
            // With difficulty 0 or 1 and colorCount 3..5 from stageColorCounts, the index falls in 0..5.
            // The slots from 6 up are reached only from updateState when difficulty is 2.
            stream = new DataInputStream(getClass().getResourceAsStream(dropNames[colorCount[0] - 3 + (difficulty * 3)]));
            stream.readFully(saveData);
            stream.close();
          } catch (Exception e) {
          }
        }
        
        bonusReady[player] = false;
        barHeights[player] = 0;
        
        // Course 0 gives player 0 a head start of 3 on the bonus meter; state 15 restores the same
        // value after each bonus.
        if (difficulty == 0 && player == 0) {
          barHeights[0] = 3;
        }
        
        savedLevelMeter[player] = barHeights[player];
        attackTimer[player] = 15000;
        savedAttackTimer[player] = attackTimer[player];

        // Two spawns fill both queue slots: the first shifts the empty slot 1 into slot 0 and
        // makes a new slot 1, the second shifts that into slot 0 and makes another slot 1.
        for (int index = 0; index < 2; index++) {
          spawnPiece(player);
        }

        resetPlayer(player);
        // Player 0 gets player 1's level, which setLevel set from the stage, so both boards fall
        // at the same speed.
        level[0] = level[1];
      } else {
        bonusReady[player] = true;
        barHeights[player] = 7;
        savedLevelMeter[player] = barHeights[player];
        attackTimer[player] = 60000;
        savedAttackTimer[player] = attackTimer[player];
        
        for (int index = 0; index < 84; index++) {
          board[player][index] = 0;
        }
        
        for (int index = 0; index < 84; index++) {
          attackB[player][index] = 0;
        }
        
        bonusActive[0] = true;
      }

      countEmptyColumns(player);
      // These shared values are set inside the player loop, so with two players they are simply
      // set twice.
      garbageColumn = 0;
      cascadeLeft = 30;
      incomingGarbage[1] = 0;
      lineCountB[1] = 0;
      column[player] = 2;
      currentRow[player] = 1;
      // With column 2 and row 1, x is columnX + 8 and y is 21.
      piecePixelX[player] = columnX[player] + (column[player] - 1 << 3);
      piecePixelY[player] = 21 + (currentRow[player] - 1) * 7;
      // Clears the landing preview so no markers from the last match are drawn.
      clearHighlight(player);
    }
  }
  
  // Inserts the final score into the high score table when it ranks
	private void recordHighScore() {
    // Ranks are ordered high to low and a score must beat a rank strictly, so a tie is placed
    // below the existing entry.
    for (int rank = 0; rank < 5; rank++) {
      if (finalScore > highScoreTable[difficulty][rank][0]) {
        // A new top score sets the newTopScore flag for this difficulty.
        if (rank == 0) {
          newTopScore[difficulty] = true;
        }

        // Shifts ranks rank..3 down one place, dropping rank 4, before writing the new entry.
        for (int shift = 4; shift > rank; shift--) {
          for (int field = 0; field < 3; field++) {
            highScoreTable[difficulty][shift][field] = highScoreTable[difficulty][shift - 1][field];
          }
        }

        highScoreTable[difficulty][rank][0] = finalScore;
        highScoreTable[difficulty][rank][1] = clearedStages;
        highScoreTable[difficulty][rank][2] = elapsedSec;
        
        // The table is saved at once and the method returns, so the score is entered only once.
        saveState();
        return;
      }
    }
  }
  
  // Switches the background track to match the current match state
	private void updateMusic() {
    // States 9 and 16 mark a decided match whose result track already plays.
    if (9 != modeIndex[0] && 16 != modeIndex[0]) {
      if (difficulty == 2) {
        // Enters pinch below 10000 ms and leaves above 14999 ms, so a timer hovering near one edge
        // does not flip tracks every frame.
        if (!pinchMode && 10000 > attackTimer[0]) {
          pinchMode = true;
        }

        if (pinchMode && attackTimer[0] > 14999) {
          pinchMode = false;
        }

        int target = 9;

        if (pinchMode) {
          target = 8;
        }

        // Comparing with currentMusicId means a track restarts only when the wanted one changes;
        // after stopTrack the id is -1, so a stopped track also counts as a change.
        if (target != currentMusicId) {
          stopTrack();
          // nextTrack must be set before playTrack, which plays the track it names.
          nextTrack = target;
          playTrack();
        }
      } else if (!matchOver) {
        // Track 8 when few empty cells remain, track 9 while a bonus is ready
        if (!bonusReady[0] && !bonusReady[1]) {
          int sum = 0;
          
          for (int index = 0; index < 6; index++) {
            sum += emptyCounts[0][index];
          }

          // 72 cells (6 columns by 12 rows) are in view; fewer than 18 empty enters pinch and more
          // than 30 leaves it, so 20 empty cells keep whichever state was last set.
          if (!pinchMode && sum < 18) {
            pinchMode = true;
          }

          if (pinchMode && sum > 30) {
            pinchMode = false;
          }

          // In play the track is picked per gameMode from stageTracks. Index 8 is the pinch track
          // and 9 the fever track in bgmFileNames.
          int target = stageTracks[gameMode];

          if (pinchMode) {
            target = 8;
          }

          if (target != currentMusicId) {
            stopTrack();
            nextTrack = target;
            playTrack();
          }
        } else if (9 != currentMusicId) {
          stopTrack();
          nextTrack = 9;
          playTrack();
          return;
        }
      }
    }
  }
  
	/**
	 * Advances the match by phase on each frame of state 37, and handles the result screens of
	 * phases 6 and 7.
	 */
	private void updateState() {
    switch (phase) {
      case 0:
        // Difficulty 2 needs an extra setup pass in phase 1; the courses go straight to the 500 ms
        // intro phases.
        if (difficulty == 2) {
          phase = 1;
          return;
        }

        phase = 2;
        animFrame = 0;
        headerRedraw[0] = true;
        headerRedraw[1] = true;
        return;
      case 1:
        animFrame = 0;
        phase = 2;
        // At this point gameMode still holds the menu choice 0..2, so the colours are 3, 4 or 5;
        // the branch below then replaces it with the starting level. Example: choice 1 gives 4
        // colours, layout dropNames[4 - 3 + 6], that is dropNames[7], level 5 and 50000 points.
        colorCount[0] = (byte) (3 + gameMode);

        // gameMode moves 0 to 1, 1 to 5, and anything else to 10. stageScore[0] starts at 0, 50000 or
        // 100000 to match.
        if (gameMode == 0) {
          gameMode = 1;
          stageScore[0] = 0;
        } else if (1 == gameMode) {
          gameMode = 5;
          stageScore[0] = 50000;
        } else {
          gameMode = 10;
          stageScore[0] = 100000;
        }

        level[0] = gameMode;
        headerRedraw[0] = true;

        try {
          DataInputStream stream;
          stream = new DataInputStream(getClass().getResourceAsStream(dropNames[colorCount[0] - 3 + (difficulty * 3)]));
          stream.readFully(saveData);
          stream.close();
        } catch (Exception exception) {
        }

        // Called twice for player 0 only, to fill both preview slots; the loop variable is not
        // used inside.
        for (int player = 0; player < 2; player++) {
          spawnPiece(0);
        }

        // In difficulty 2 resetPlayer loads a pattern into garbageRows and sets modeIndex 20, so
        // play begins by pushing it in.
        resetPlayer(0);
        return;
      case 2:
        // Phases 2 and 3 each hold 500 ms while the drawing shows a sprite over each board.
        animFrame += frameDelta;
        if (animFrame >= 500) {
          animFrame = 0;
          phase = 3;
          boardRedraw[0] = true;
          boardRedraw[1] = true;
        }
        break;
      case 3:
        animFrame += frameDelta;
        if (animFrame >= 500) {
          animFrame = 0;
          phase = 4;
          boardRedraw[0] = true;
          boardRedraw[1] = true;
          fullRedraw[0] = true;
          fullRedraw[1] = true;
          return;
        }
        break;
      case 4:
        stageMs += frameDelta;
        
        for (int player = 0; player < playerCount; player++) {
          // Snapshot before updatePlayer. The comparison after it sets garbageBarRedraw only for
          // players whose counts changed this frame.
          displayLinesA[player] = incomingGarbage[player] + lineCountB[player];
          displayLinesB[player] = bonusPoints[player];
          
          if (bonusReady[player]) {
            // Bonus time drains only in bonus mode and never below 0, the value updatePlayer tests
            // for timeout.
            attackTimer[player] = Math.max(0, attackTimer[player] - frameDelta);
          }
        }

        shownScore = baseScore + stageScore[0];
        
        for (int player = 0; player < playerCount; player++) {
          // Player 0 is updated first, so changes it makes to player 1's counters are already
          // visible when player 1 updates in the same frame.
          updatePlayer(player);
        }
        
        for (int player = 0; player < playerCount; player++) {
          if (displayLinesA[player] != incomingGarbage[player] + lineCountB[player] || displayLinesB[player] != bonusPoints[player]) {
            garbageBarRedraw[player] = true;
          }
        }
        
        countEmptyColumns(0);
        updateMusic();
        
        // Key -6 (bit 0x200000) pauses; state 47 draws the pause screen and stops the music.
        if ((inputFlags[10] & 0x200000) != 0) {
          inputFlags[18] = 47;
        }
        
        if (!matchOver) {
          // Player 0 losing is tested first, so if both boards lose in one frame the result is a
          // loss.
          if (playerLost[0]) {
            stopTrack();
            // Track 11 for a loss and 10 for a win, both played once (see playTrack). The loser's
            // board enters state 9, which slides it away, and the winner's enters 16, which
            // updatePlayer leaves untouched.
            nextTrack = 11;
            playTrack();
            modeIndex[0] = 9;
            modeIndex[1] = 16;
            matchOver = true;
          } else if (playerLost[1]) {
            stopTrack();
            nextTrack = 10;
            playTrack();
            modeIndex[0] = 16;
            modeIndex[1] = 9;
            matchOver = true;
          }

          // matchOver is set once here and blocks this block on later frames, so scoring and
          // recordHighScore run once per match end.
          if (matchOver) {
            animFrame = 0;
            // Folds the current stage score into the running base before it is zeroed.
            baseScore += stageScore[0];
            stageScore[0] = 0;

            // Difficulty 2 scores at once; the courses score in state 40 after the player chooses
            // to stop.
            if (difficulty == 2) {
              elapsedMs += stageMs;
              clearedStages = lastCols[0] + 1;
              elapsedSec = elapsedMs / 1000;
              stageClearBonus = (gameMode + 1) * 500;

              // The pieces join up: 199 s gives 9950, 300 s gives 20000, 400 s gives 30000 from
              // either side, and 750 s or more gives the cap of 100000.
              if (elapsedSec < 200) {
                timeBonus = elapsedSec * 50;
              } else if (elapsedSec < 400) {
                timeBonus = elapsedSec * 100 - 10000;
              } else if (elapsedSec < 750) {
                timeBonus = elapsedSec * 200 - 50000;
              } else {
                timeBonus = 100000;
              }

              // Tiers of the chain record: 0 gives 0, 1 a fixed 24240, 2..6 give 1000 each, then
              // steeper. Example: 8 gives 10000, doubled below to 20000.
              if (clearedStages == 0) {
                maxChainBonus = 0;
              } else if (clearedStages == 1) {
                maxChainBonus = 24240;
              } else if (clearedStages <= 6) {
                maxChainBonus = clearedStages * 1000;
              } else if (clearedStages <= 10) {
                maxChainBonus = clearedStages * 2000 - 6000;
              } else {
                maxChainBonus = clearedStages * 4000 - 26000;
              }

              maxChainBonus <<= 1;

              // Tiers of the board-empty count: 10 gives 6000, doubled to 12000; 37 or more gives
              // 50000 before doubling.
              if (maxChains[0] == 0) {
                clearBonus = 0;
              } else if (maxChains[0] <= 8) {
                clearBonus = maxChains[0] * 500;
              } else if (maxChains[0] <= 16) {
                clearBonus = maxChains[0] * 1000 - 4000;
              } else if (maxChains[0] <= 24) {
                clearBonus = maxChains[0] * 1500 - 12000;
              } else if (maxChains[0] <= 36) {
                clearBonus = maxChains[0] * 2000 - 24000;
              } else {
                clearBonus = 50000;
              }

              clearBonus <<= 1;
              // baseScore already includes this run's stageScore[0] from the step above, so the
              // stage score is counted once.
              finalScore = baseScore + stageClearBonus + timeBonus + maxChainBonus + clearBonus;
              recordHighScore();
              return;
            }
          }
        }
        break;
      case 6:
        // Confirm (mask 0x300020: keys -6, -5 and '5') continues after a win.
        if ((inputFlags[10] & 0x300020) != 0) {
          elapsedMs += stageMs;

          // The last stage of each course, 2 for course 0 and 10 for course 1, leads to the ending
          // dialogue in state 38; other stages advance gameMode and return to the pre-match
          // dialogue in state 14, clearing both music guards so its track starts again.
          if (difficulty == 0 && gameMode == 2 || difficulty == 1 && gameMode == 10) {
            inputFlags[18] = 38;
            endingTrackStarted = false;
          } else {
            inputFlags[18] = 14;
            gameMode++;
            dialogueTrackStarted = false;
            feverTrackStarted = false;
          }

          dialogDrawn = false;
          playerLost[1] = false;
          modeIndex[1] = 0;

          // Both boards are emptied and the bonus dropped so the next stage starts clean; reset in
          // state 35 rebuilds the rest.
          for (int player = 0; player < 2; player++) {
            for (int cell = 0; cell < 84; cell++) {
              board[player][cell] = 0;
            }

            attackTimer[player] = 15000;
            bonusReady[player] = false;
          }
          
          return;
        }
        break;
      case 7:
        // Reads held keys (slot 9), so the list scrolls one pixel per frame while down (0x80100)
        // or up (0x20004) is held, staying within -40..0.
        if ((inputFlags[9] & 0x80100) != 0 && scrollOffset > -40) {
          scrollOffset--;
        }

        if ((inputFlags[9] & 0x20004) != 0 && scrollOffset < 0) {
          scrollOffset++;
        }

        // Key -6 continues: it adds a miss and restarts the stage through state 35. Difficulty 2
        // goes back to the mode menu instead, with the same defaults main-menu row 1 sets.
        if ((inputFlags[10] & 0x200000) != 0) {
          missCount++;
          inputFlags[18] = 35;
          feverTrackStarted = false;
          
          if (2 == difficulty) {
            inputFlags[18] = 16;
            phase = 0;
            gameMode = 1;
            stageScore[0] = 0;
            attackTimer[0] = 60000;
            return;
          }
        } else if ((inputFlags[10] & 0x400000) != 0) {
          if (difficulty == 2) {
            inputFlags[18] = 24;
            stopTrack();
            nextTrack = 1;
            playTrack();
            return;
          }

          inputFlags[18] = 40;
          elapsedMs += stageMs;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Drops any requested track and stops the current one when slot 6 records one; both slots end at
   * -1.
   */
  private void clearPendingTrack() {
    if (inputFlags[6] != -1) {
      stopTrack();
    }
    
    inputFlags[5] = -1;
    inputFlags[6] = -1;
  }

  /**
   * When sound is on, starts the track requested in slot 5 if it is in 0..11 and differs from the
   * current one in slot 6, records it in slot 6, and then clears the request whether or not it was
   * played.
   */
  private void playPendingTrack() {
    if (inputFlags[21] != 0) {
      try {
        if (0 <= inputFlags[5] && inputFlags[5] < 12 && inputFlags[5] != inputFlags[6]) {
          if (0 <= inputFlags[6] && inputFlags[6] < 12) {
            stopTrack();
          }
          
          nextTrack = inputFlags[5];
          playTrack();
          inputFlags[6] = inputFlags[5];
        }

        inputFlags[5] = -1;
      } catch (Exception e) {
      }
    }
  }

  // Reads a 96-byte layout record and maps each stored colour through a random permutation
	private void fillShuffledGrid(byte[] source, int offset, int player) {
    int start;
    // Records are 96 bytes; the loop below and the += 2 together skip each record's first 8 bytes.
    int pos = start = offset * 96;
    byte[] shuffled = new byte[6];
    
    for (int k = 0; k < 6; k++) {
      pos++;
    }

    pos += 2;
    shuffled[0] = 0;
    
    // Builds a random permutation of colours 1..colorCount by redrawing each pick until it differs
    // from every earlier one; index 0 stays 0 so empty cells stay empty. With 3 colours, stored 1,
    // 2 and 3 might map to 2, 3 and 1.
    for (int k = 1; k < colorCount[player] + 1; k++) {
      int retry = 1;

      while (retry != 0) {
        shuffled[k] = (byte) (1 + Math.abs(random.nextInt()) % colorCount[player]);
        retry = 0;
        
        for (int prev = 1; prev < k; prev++) {
          if (shuffled[prev] == shuffled[k]) {
            retry = 1;
            break;
          }
        }
      }
    }
    
    // Rows 12 and 13 stay empty, so the first two pushes from garbageRowIndex 13 insert nothing
    // and the pattern enters from its own bottom row.
    for (int k = 0; k < 84; k++) {
      garbageRows[player][k] = 0;
    }
    
    for (int rowNum = 0; rowNum < 12; rowNum++) {
      for (int colNum = 0; colNum < 6; colNum++) {
        byte[] row = garbageRows[player];
        int rowIndex = rowNum;
        int colIndex = colNum;
        // Stored values index shuffled, so they must be 0..5; values above colorCount map to 0 and
        // stay empty.
        row[colIndex + rowIndex * 6] = shuffled[source[pos]];
        pos++;
      }
    }
    
    // 13 makes the push in states 13 and 20 start at the bottom row and work upward.
    garbageRowIndex[player] = 13;
  }


    /**
     * Runs on its own thread in three phases: the intro loop until a sound choice ends it, the
     * main loop until inputFlags[0] becomes nonzero, then the outro loop that exits the MIDlet.
     */
    public final void run() {
        // The intro loop polls keys every 25 ms, forwards confirm and back presses to SoundPlayer,
        // and reads its choice, which sets the sound flag or ends the intro.
        this.introRunning = true;
        System.currentTimeMillis();

        while (this.introRunning) {
            updateKeyState();
            if ((inputFlags[10] & 3145760) != 0) {
                SoundPlayer.pressConfirm();
            } else if ((inputFlags[10] & 4194304) != 0) {
                SoundPlayer.pressBack();
            }

            // Choices 1 and 2 set the sound flag inputFlags[21] and apply it; 3 or 4 end the intro.
            switch (SoundPlayer.getChoice()) {
                case 1:
                    inputFlags[21] = 1;
                    this.applySoundSetting();
                    break;
                case 2:
                    inputFlags[21] = 0;
                    this.applySoundSetting();
                    break;
                case 3:
                case 4:
                    this.introRunning = false;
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

        // Marks the intro done so showNotify and hideNotify switch to pause behaviour, and
        // restarts the frame clock so the first frameDelta excludes intro time.
        this.firstRun = false;
        this.lastTime = System.currentTimeMillis();

        // main loop: runs until inputFlags[0] is set
        while (inputFlags[0] == 0) {
            long now = System.currentTimeMillis();
            // States below 35, the menus and dialogues, step on every pass, about every 20 ms;
            // states from 35 up step only after more than 29 ms, and frameDelta carries the actual
            // time elapsed.
            if (inputFlags[17] < 35 || 29L < now - this.lastTime) {
                this.frameDelta = (int) (now - this.lastTime);
                this.lastTime = now;
                updateKeyState();
                // While waiting, updateState and playPendingTrack are skipped, but the screen switch
                // below still draws. Only the confirm key mask ends the wait.
                if (this.waitingForResume) {
                    if ((inputFlags[10] & 3145760) != 0) {
                        // Music restarts only when both resumeMusic and inputFlags[21] allow it. A
                        // failing start is ignored so the wait still ends, and currentMusicId then
                        // stays unchanged.
                        if (this.resumeMusic && inputFlags[21] != 0) {
                            try {
                                bgmPlayer.start();
                                currentMusicId = this.nextTrack;
                            } catch (Exception e) {
                            }
                        }

                        this.waitingForResume = false;
                    }
                } else {
                    // Slot 16 signals a host pause. The switch below moves the screen to a state
                    // that redraws itself on resume and stops the music in states that play it.
                    if (1 == inputFlags[16]) {
                        inputFlags[16] = 0;
                        this.handleInterruption();
                        // Most menus pair an even drawing state with the odd input state after it;
                        // the first group steps back to the drawing state and falls through to
                        // stop the music, so the screen is drawn afresh after the pause.
                        switch (inputFlags[18]) {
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
                                inputFlags[18]--;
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
                                // Sound is stopped only when inputFlags[21] is on and inputFlags[6] is not -1.
                                if (inputFlags[21] != 0 && inputFlags[6] != -1) {
                                    this.stopTrack();
                                    inputFlags[5] = -1;
                                }
                                break;
                            // The story restarts drawing its current page.
                            case 11:
                            case 12:
                            case 13:
                                inputFlags[18] = 11;
                                if (inputFlags[21] != 0 && inputFlags[6] != -1) {
                                    this.stopTrack();
                                    inputFlags[5] = -1;
                                }
                                break;
                            // During a match the pause screen, state 47, is shown instead.
                            case 36:
                            case 47:
                            case 48:
                                inputFlags[18] = 47;
                                break;
                            // State 37 is play; phases 6 and 7 keep their result screen.
                            case 37:
                                // State 37 resumes in 47 unless phase is 6 or 7, and saves in
                                // either case.
                                if (6 != this.phase && 7 != this.phase) {
                                    inputFlags[18] = 47;
                                }

                                saveState();
                                break;
                            // The tally is redrawn from state 41, which also restarts the menu
                            // track.
                            case 40:
                            case 41:
                            case 42:
                                inputFlags[18] = 41;
                                this.handleInterruption();
                                break;
                            // Any state not listed, including the loading states, goes to the
                            // error/exit screen 49 after saving.
                            default:
                                inputFlags[18] = 49;
                                saveState();
                                break;
                        }

                        // If loading never finished, only the error/exit screen is usable.
                        if (inputFlags[17] < 5) {
                            inputFlags[18] = 49;
                        }

                        // Commits the new state at once and clears every key mask so a key held
                        // across the pause does not act on resume.
                        inputFlags[17] = inputFlags[18];
                        inputFlags[9] = 0;
                        inputFlags[10] = 0;
                        inputFlags[14] = 0;
                        inputFlags[11] = 0;
                    } else if (inputFlags[17] != inputFlags[18]) {
                        inputFlags[17] = inputFlags[18];
                    }

                    // Logic runs before drawing, so the drawing below sees this frame's updates.
                    this.updateMenuState();
                    this.playPendingTrack();
                }

                // Draws the committed state. Most menus draw only in their even setup state and
                // then wait in an odd input state with no drawing, leaving the picture in the
                // buffer.
                switch (inputFlags[17]) {
                    case 0:
                        setLabel(0, null);
                        setLabel(1, null);
                        break;
                    case 1:
                        fillBlackRect(0, 0, 120, 120, graphics);
                        drawText(labels[1], 18, 55, graphics);
                        graphics.setColor(packColor(128, 0, 0));
                        graphics.fillRect(10, 70, 100, 7);
                        graphics.setColor(packColor(255, 0, 0));
                        // Bar width is 100 * inputFlags[1] / 10, so inputFlags[1] from 0 to 10 fills 0 to 100
                        // px; 4 gives 40 px. Multiplying first avoids losing the integer
                        // remainder.
                        graphics.fillRect(10, 70, 100 * inputFlags[1] / 10, 7);
                        graphics.setColor(packColor(192, 192, 192));
                        graphics.drawRect(10, 70, 100, 7);
                        graphics.setColor(packColor(255, 255, 255));
                        break;
                    case 5:
                    case 28:
                        // Title screen: background and logo layers, then either the prompt sprite
                        // with normal soft keys or, in state 28, the quit question's soft keys.
                        drawImageAt(spriteImages[0], 0, 0, graphics);
                        drawImageAt(spriteImages[1], 0, 0, graphics);
                        drawImageAt(spriteImages[2], 46, 112, graphics);
                        // State 28 shares this art with state 5 but shows a different soft-key
                        // pair and skips spriteImages[3].
                        if (inputFlags[17] == 28) {
                            setLabel(0, "\u5426");
                            setLabel(1, "\u662f");
                            break;
                        }

                        drawImageAt(spriteImages[3], 32, 97, graphics);
                        setLabel(0, labels[3]);
                        setLabel(1, labels[2]);
                        break;
                    case 7:
                    case 29:
                        drawImageAt(spriteImages[0], 0, 0, graphics);

                        // Four menu rows 16 px apart; row inputFlags[19] gets the highlighted spriteImages[5].
                        for (int index = 0; index < 4; ++index) {
                            if (index == inputFlags[19]) {
                                drawImageAt(spriteImages[5], 32, 0 + (index << 4), graphics);
                            } else {
                                drawImageAt(spriteImages[4], 32, 0 + (index << 4), graphics);
                            }

                            // Row 3's label is spriteImages[9] at its own offset; rows 0-2 use
                            // spriteImages[6..8].
                            if (3 == index) {
                                drawImageAt(spriteImages[9], 44, 49, graphics);
                            } else {
                                drawImageAt(spriteImages[index + 6], 32, 1 + (index << 4), graphics);
                            }
                        }

                        // Help box with theme 1 and no speech tail; its lines follow the cursor
                        // row through characterMenuText.
                        drawRoundedBox(4, 64, 112, 52, 1, -1);
                        graphics.setColor(colorPalette[1][2]);
                        if (inputFlags[17] == 29) {
                            graphics.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f", 60, 80, 65);
                            graphics.drawString("\u5e76\u8fde\u63a5\u7f51\u7edc", 60, 94, 65);
                        } else {
                            for (int index = 0; index < 3; ++index) {
                                graphics.drawString(characterMenuText[inputFlags[19]][index], 60, 80 + index * 14, 65);
                            }
                        }

                        if (inputFlags[17] == 29) {
                            setLabel(0, "\u5426");
                            setLabel(1, "\u662f");
                            break;
                        }

                        // The left soft-key label follows the sound flag inputFlags[21].
                        if (inputFlags[21] != 0) {
                            setLabel(0, labels[12]);
                        } else {
                            setLabel(0, labels[11]);
                        }

                        setLabel(1, labels[5]);
                        break;
                    case 9:
                        drawImageAt(spriteImages[20], 0, 0, graphics);

                        // Course select: two rows, the chosen course highlighted, with its three
                        // description lines below.
                        for (int index = 0; index < 2; ++index) {
                            // (index << 5) / 2 is index * 16, so rows sit at y 16 and 32. courseTexts
                            // has two rows, so difficulty must be 0 or 1 in this state.
                            if (index == this.difficulty) {
                                drawImageAt(spriteImages[5], 32, 16 + (index << 5) / 2, graphics);
                            } else {
                                drawImageAt(spriteImages[4], 32, 16 + (index << 5) / 2, graphics);
                            }

                            drawImageAt(spriteImages[11 - index], 38, 17 + (index << 5) / 2, graphics);
                        }

                        drawRoundedBox(4, 64, 112, 52, 1, -1);
                        graphics.setColor(colorPalette[1][2]);

                        for (int index = 0; index < 3; ++index) {
                            // Lines sit at y 80, 94 and 108, that is (160 + i * 28) / 2.
                            graphics.drawString(courseTexts[this.difficulty][index], 60, (160 + index * 28) / 2, 65);
                        }

                        setLabel(0, null);
                        break;
                    // States 11 and 12 share the story drawing; 11 also sets the soft keys and
                    // falls through.
                    case 11:
                        drawImageAt(spriteImages[20], 0, 0, graphics);
                        setLabel(0, labels[4]);
                        setLabel(1, labels[23]);
                    case 12:
                        // Lines 0 through inputFlags[23] inclusive are shown. dialogLines is 2x3x7, so
                        // inputFlags[22] must stay below 3 and inputFlags[23] below 7.
                        for (int line = 0; line < inputFlags[23] + 1; ++line) {
                            String text = dialogLines[this.difficulty][inputFlags[22]][line];
                            int textX = 60 - Font.getFont(0, 0, 8).stringWidth(text) / 2;
                            // Lines are 14 px apart from y 15, by integer division of line * 29 by
                            // 2.
                            int textY = 15 + line * 29 / 2;
                            int[][] offsets = new int[][]{{-1, 0}, {0, -1}, {1, 0}, {0, 1}};
                            graphics.setColor(packColor(0, 0, 0));

                            // outline drawn by offsetting the text in four directions
                            for (int offset = 0; offset < 4; ++offset) {
                                drawText(text, textX + offsets[offset][0], textY + offsets[offset][1], graphics);
                            }

                            graphics.setColor(packColor(255, 255, 171));
                            drawText(text, textX, textY, graphics);
                        }
                        break;
                    // State 14 sets the soft keys and falls through to the dialogue drawing shared
                    // with state 38.
                    case 14:
                        setLabel(0, labels[4]);
                        setLabel(1, labels[23]);
                    case 38: {
                        // On a new page the header, previews, garbage bars and score panel are
                        // redrawn under the dialogue box.
                        if (!this.dialogDrawn) {
                            for (int index = 0; index < 2; ++index) {
                                graphics.setColor(21, 90, 120);
                                graphics.fillRect(index * 140 / 2, 0, 50, 26);
                                this.drawPlayerPanel(index);
                            }

                            drawNextPieces(0);
                            drawNextPieces(1);
                            this.drawGarbageBar(0);
                            this.drawGarbageBar(1);
                            this.drawScorePanel();
                            this.drawScoreHeader();
                        }

                        // The dialog row is the stage number, except in state 38, which uses row
                        // 11 or 12 chosen by difficulty.
                        int dialog = this.gameMode;
                        if (38 == inputFlags[17]) {
                            dialog = 11 + this.difficulty;
                            setLabel(0, labels[4]);
                            setLabel(1, labels[23]);
                        }

                        // Speaker of the current page; 0 takes black text and the others theme 0's
                        // text colour.
                        int speaker = dialogSpeakers[dialog][inputFlags[22]];
                        if (this.dialogDrawn) {
                            if (speaker != 0) {
                                graphics.setColor(colorPalette[0][2]);
                            } else {
                                graphics.setColor(packColor(0, 0, 0));
                            }
                        } else {
                            this.dialogDrawn = true;
                            int portraitX = 0;
                            if (speaker != 0) {
                                portraitX = 88;
                            }

                            // Portrait sprite 122 + speaker, left at x 0 for speaker 0 and right
                            // at x 88 otherwise; the box's speech tail points to the same side.
                            drawImageAt(spriteImages[speaker + 122], portraitX, 0, graphics);
                            drawRoundedBox(0, 26, 120, 52, 0, speaker);
                            if (speaker != 0) {
                                graphics.setColor(colorPalette[0][2]);
                            } else {
                                graphics.setColor(packColor(0, 0, 0));
                            }

                            // pick the other speaker of this dialog for the opposite portrait
                            if (0 == inputFlags[22]) {
                                speaker = dialogSpeakers[dialog][1];
                            } else if (speaker == 0) {
                                for (int line = inputFlags[22] - 1; line >= 0; --line) {
                                    if (speaker != dialogSpeakers[dialog][line]) {
                                        speaker = dialogSpeakers[dialog][line];
                                        break;
                                    }
                                }
                            } else {
                                speaker = 0;
                            }

                            portraitX = 0;
                            if (speaker != 0) {
                                portraitX = 88;
                            }

                            drawImageAt(spriteImages[speaker + 122], portraitX, 0, graphics);
                        }

                        int textY = 42;

                        for (int line = 0; line < inputFlags[23]; ++line) {
                            drawText(dialogTexts[dialog][inputFlags[22]][line], 6, textY, graphics);
                            textY += 14;
                        }

                        // inputFlags[23] is the line being revealed; earlier lines are drawn in full
                        // above it, 14 px apart from y 42.
                        int length = dialogTexts[dialog][inputFlags[22]][inputFlags[23]].length();
                        if (length > 0) {
                            // Typewriter effect: one character per 50 units of animFrame, clamped
                            // to 0..length. For example, animFrame 375 shows 7 characters.
                            int shown = Math.max(0, Math.min(this.animFrame / 50, length));
                            drawText(dialogTexts[dialog][inputFlags[22]][inputFlags[23]].substring(0, shown), 6, textY, graphics);
                        }
                        break;
                    }
                    // Difficulty-2 mode select: gameMode is the cursor 0..2 here, drawn 23 px
                    // apart from y 46.
                    case 16:
                        graphics.setColor(21, 90, 120);
                        graphics.fillRect(0, 0, 120, 26);

                        for (int index = 0; index < 2; ++index) {
                            this.drawPlayerPanel(index);
                            drawNextPieces(index);
                            this.drawGarbageBar(index);
                        }

                        this.drawScorePanel();
                        this.drawScoreHeader();
                        drawImageAt(spriteImages[122], 0, 0, graphics);
                        drawImageAt(spriteImages[34], 5, 43, graphics);
                        drawImageAt(spriteImages[22], 30, 46 + this.gameMode * 23, graphics);
                        setLabel(0, null);
                        setLabel(1, null);
                        break;
                    // Options menu: four rows whose captions spriteImages[12..15] are centred at x
                    // 60, with two help lines for the row under the cursor.
                    case 18:
                        drawImageAt(spriteImages[20], 0, 0, graphics);

                        for (int index = 0; index < 4; ++index) {
                            Image image = spriteImages[4];
                            if (index == inputFlags[20]) {
                                image = spriteImages[5];
                            }

                            drawImageAt(image, 32, 0 + (index << 4) + 1, graphics);
                            Image caption;
                            drawImageAt(caption = spriteImages[index + 12], 60 - caption.getWidth() / 2, 8 + (index << 4) - caption.getHeight() / 2, graphics);
                        }

                        drawRoundedBox(4, 64, 112, 52, 2, -1);
                        graphics.setColor(colorPalette[2][2]);

                        for (int index = 0; index < 2; ++index) {
                            graphics.drawString(optionHelp[inputFlags[20]][index], 60, 80 + index * 14, 65);
                        }

                        setLabel(0, null);
                        break;
                    // Tutorial page inputFlags[23]: its image centred at x 45 when tipImages has
                    // one, then three text lines.
                    case 20:
                        fillBlackRect(0, 0, 120, 120, graphics);
                        drawImageAt(spriteImages[135], 0, 0, graphics);
                        if (0 < tipImages[inputFlags[23]]) {
                            Image image;
                            drawImageAt(image = spriteImages[tipImages[inputFlags[23]]], 45 - image.getWidth() / 2, 12, graphics);
                        }

                        graphics.setColor(packColor(255, 255, 255));

                        for (int index = 0; index < 3; ++index) {
                            graphics.drawString(tipLines[inputFlags[23]][index], 60, 75 + index * 14, 65);
                        }

                        setLabel(0, labels[4]);
                        break;
                    case 22:
                        drawImageAt(spriteImages[20], 0, 0, graphics);

                        // Sound setting: the highlighted row equals the sound flag's value.
                        for (int index = 0; index < 2; ++index) {
                            Image image = spriteImages[4];
                            if (index == inputFlags[21]) {
                                image = spriteImages[5];
                            }

                            // The rows are reversed: index 0 at y 32, index 1 at y 16. The
                            // highlight follows inputFlags[21].
                            drawImageAt(image, 32, 32 - (index << 4), graphics);
                            Image caption;
                            drawImageAt(caption = spriteImages[index + 16], 60 - caption.getWidth() / 2, 33 - (index << 4), graphics);
                        }

                        drawRoundedBox(4, 64, 112, 52, 2, -1);
                        graphics.setColor(colorPalette[2][2]);

                        for (int index = 0; index < 2; ++index) {
                            // The help text here is still chosen by inputFlags[20].
                            graphics.drawString(optionHelp[inputFlags[20]][index], 60, 80 + index * 14, 65);
                        }

                        setLabel(0, null);
                        break;
                    // Ranking for the current difficulty: rows 10 px apart, each separator line
                    // with its text 7 px above it.
                    case 24:
                        drawImageAt(spriteImages[20], 0, 0, graphics);
                        // Difficulty 2 shows spriteImages[7] alone; difficulties 0 and 1 also show spriteImages[11 -
                        // difficulty]. colorPalette needs a row for each difficulty, including 2.
                        if (this.difficulty != 2) {
                            drawImageAt(spriteImages[6], 32, 2, graphics);
                            drawImageAt(spriteImages[11 - this.difficulty], 36, 14, graphics);
                        } else {
                            drawImageAt(spriteImages[7], 32, 8, graphics);
                        }

                        drawRoundedBox(4, 32, 112, 84, this.difficulty, -1);
                        graphics.setColor(colorPalette[this.difficulty][0]);
                        graphics.fillRect(4, 48, 112, 1);
                        graphics.fillRect(4, 100, 112, 1);
                        drawImageAt(spriteImages[51], 6, 40, graphics);
                        drawImageAt(spriteImages[52], 34, 40, graphics);
                        drawImageAt(spriteImages[53], 64, 40, graphics);
                        drawImageAt(spriteImages[54], 83, 40, graphics);

                        for (int rank = 0; rank < 5; ++rank) {
                            int lineY = 60 + rank * 10;
                            graphics.drawLine(4, lineY, 116, lineY);
                            lineY -= 7;
                            drawImageAt(spriteImages[rank + 36], 12, lineY, graphics);
                            drawImageAt(spriteImages[45], 20, lineY, graphics);
                            drawNumber(53, lineY, this.highScoreTable[this.difficulty][rank][0]);
                            drawImageAt(spriteImages[50], 57, lineY, graphics);
                            drawNumber(76, lineY, this.highScoreTable[this.difficulty][rank][1]);
                            // Seconds are drawn as minutes and two digits: 144 gives 2 and 24.
                            drawNumber(95, lineY, this.highScoreTable[this.difficulty][rank][2] / 60);
                            drawImageAt(spriteImages[45], 94, lineY, graphics);
                            drawDigits(105, lineY, this.highScoreTable[this.difficulty][rank][2] % 60, 2);
                        }

                        // When inputFlags[20] is 2, spriteImages[18] and [19] at the top replace the soft
                        // keys.
                        if (inputFlags[20] == 2) {
                            drawImageAt(spriteImages[18], 24, 8, graphics);
                            drawImageAt(spriteImages[19], 88, 8, graphics);
                            break;
                        }

                        setLabel(0, labels[4]);
                        setLabel(1, null);
                        break;
                    case 26:
                        drawImageAt(spriteImages[20], 0, 0, graphics);
                        graphics.drawImage(spriteImages[15], 60, 2, 17);
                        drawRoundedBox(4, 17, 112, 99, 0, -1);
                        graphics.setColor(colorPalette[0][2]);

                        for (int line = 0; line < 6; ++line) {
                            graphics.drawString(aboutTexts[aboutPage][line], 60, 22 + line * 15, 17);
                        }
                        break;
                    // Full match screen, drawn once on entering or resuming play; state 37 then
                    // draws only what changed.
                    case 36:
                        this.drawPlayerPanel(0);
                        this.drawPlayerPanel(1);

                        for (int player = 0; player < this.playerCount; ++player) {
                            this.drawBoard(player);
                            // Headers appear only once phase is past 1.
                            if (1 < this.phase) {
                                this.drawPlayerHeader(player);
                            }

                            drawNextPieces(player);
                            this.drawGarbageBar(player);
                            drawImageAt(spriteImages[122 + this.characterIndex[player]], player * 88, 0, graphics);
                        }

                        this.drawScoreHeader();
                        this.drawScorePanel();
                        setLabel(0, labels[6]);
                        setLabel(1, null);
                        break;
                    case 37: {
                        int player;
                        for (player = 0; player < this.playerCount; ++player) {
                            // A full redraw repaints the panel and every block, then the piece
                            // only once it is below row 2.
                            if (this.fullRedraw[player]) {
                                this.fullRedraw[player] = false;
                                this.drawPlayerPanel(player);

                                for (int col = 0; col < 6; ++col) {
                                    for (int row = 2; row < 14; ++row) {
                                        byte cell;
                                        if ((cell = this.board[player][col + row * 6]) != 0) {
                                            // Board blocks use sprite colour + 85 at the cell's
                                            // pixel position.
                                            drawImageAt(spriteImages[cell + 85], columnX[player] + col * 8, 21 + row * 7, graphics);
                                        }
                                    }
                                }

                                if (2 < this.currentRow[player]) {
                                    this.drawCellPattern(this.pieceType[player], this.rotation[player], this.piecePixelX[player], this.piecePixelY[player], this.cells[player]);
                                }
                            } else if (3 != this.modeIndex[player] && this.boardRedraw[player]) {
                                this.drawBoard(player);
                            } else if (this.pieceRedraw[player] && (player == 0 || 22 != this.modeIndex[player])) {
                                // restore the cells the piece covered before it moved
                                for (int dx = 0; dx < 3; ++dx) {
                                    for (int dy = 0; dy < 3; ++dy) {
                                        if (0 != this.prevCells[player][dx + dy * 3]) {
                                            int col = this.prevColumn[player] + dx - 1;
                                            int row = this.prevRow[player] + dy - 1;
                                            this.drawBoardCell(player, col, row);
                                            if (col >= 0 && col < 6 && 1 < row && row < 14) {
                                                byte cell = this.board[player][col + row * 6];
                                                if (cell != 0) {
                                                    drawImageAt(spriteImages[cell + 85], columnX[player] + (col << 3), row * 7 + 21, graphics);
                                                }
                                            }
                                        }
                                    }
                                }

                                // Only player 0 shows the landing preview.
                                if (player == 0) {
                                    for (int col = 0; col < 6; ++col) {
                                        for (int row = 2; row < 14; ++row) {
                                            int cellIndex = col + row * 6;
                                            if (0 != this.drawnMarkers[player][cellIndex] && 0 == this.markers[player][cellIndex]) {
                                                this.drawBoardCell(player, col, row);
                                            }

                                            int marker;
                                            if ((marker = this.markers[player][cellIndex]) != 0 && marker != this.drawnMarkers[player][cellIndex]) {
                                                drawImageAt(spriteImages[marker + 53], columnX[player] + (col << 3), row * 7 + 21, graphics);
                                            }
                                        }
                                    }
                                }

                                // Here the piece is drawn once currentRow is above 1; the full
                                // redraw above needs it above 2.
                                if (1 < this.currentRow[player]) {
                                    this.drawCellPattern(this.pieceType[player], this.rotation[player], this.piecePixelX[player], this.piecePixelY[player], this.cells[player]);
                                }
                            }

                            if (this.headerRedraw[player]) {
                                int headerX = player * 60;
                                graphics.setColor(21, 90, 120);
                                graphics.fillRect(headerX, 0, 60, 26);
                                this.drawPlayerHeader(player);
                                drawNextPieces(player);
                                if (spriteImages[122 + this.characterIndex[player]] != null) {
                                    drawImageAt(spriteImages[122 + this.characterIndex[player]], player * 88, 0, graphics);
                                }

                                // Forces the score header below to repaint after the header area
                                // was cleared.
                                this.shownScore = -1;
                            }

                            // && binds tighter than ||: the preview is redrawn when flagged, or
                            // when the piece moved while currentRow is 2 and cells[1] is set,
                            // with player 1 again skipped in modeIndex 22.
                            if (this.garbageBarRedraw[player] || this.pieceRedraw[player] && 2 == this.currentRow[player] && this.cells[player][1] != 0
                                    && (player == 0 || 22 != this.modeIndex[player])) {
                                this.drawGarbageBar(player);
                            }

                            // Icons appear only in phase 4 for player states 0, 20 and 21, and
                            // the warning takes precedence over the bonus icon.
                            if (this.phase == 4 && (0 == this.modeIndex[player] || 20 == this.modeIndex[player] || 21 == this.modeIndex[player])) {
                                if (this.almostFull[player]) {
                                    drawImageAt(spriteImages[72], 5 + player * 70, 37, graphics);
                                } else if (this.bonusReady[player] && this.bonusActive[player]) {
                                    drawImageAt(spriteImages[24], 5 + player * 70, 37, graphics);
                                }
                            }
                        }

                        // Phase overlays: a sprite over each board in phases 2 and 3 and the
                        // result sprites in phases 6 and 7.
                        switch (this.phase) {
                            case 2:
                            case 3:
                                for (int index = 0; index < this.playerCount; ++index) {
                                    drawImageAt(spriteImages[25], 6 + index * 68, 69, graphics);
                                }
                                break;
                            case 6:
                                this.drawPlayerPanel(1);
                                drawImageAt(spriteImages[71], 5, 59, graphics);
                                if (this.playerCount == 2) {
                                    drawImageAt(spriteImages[21], 74, 54, graphics);
                                }

                                setLabel(0, labels[4]);
                                setLabel(1, null);
                                break;
                            case 7:
                                this.drawPlayerPanel(0);
                                drawImageAt(spriteImages[21], 5, 38, graphics);
                                if (this.playerCount == 2) {
                                    drawImageAt(spriteImages[71], 74, 59, graphics);
                                } else {
                                    // In single-player, the result list is drawn inside the right
                                    // board area and shifted by scrollOffset; the clip keeps rows
                                    // that scroll out from spilling onto the rest of the screen.
                                    graphics.setClip(columnX[1] - 1, 35, 49, 84);
                                    drawImageAt(spriteImages[79], columnX[player] - 1, 35, graphics);
                                    drawImageAt(spriteImages[55], 70, 36 + scrollOffset, graphics);
                                    drawNumber(118, 46 + scrollOffset, this.baseScore);
                                    drawImageAt(spriteImages[56], 70, 56 + scrollOffset, graphics);
                                    drawNumber(78, 66 + scrollOffset, this.gameMode);
                                    drawNumber(118, 66 + scrollOffset, this.stageClearBonus);
                                    drawImageAt(spriteImages[47], 90, 66 + scrollOffset, graphics);
                                    drawImageAt(spriteImages[58], 70, 77 + scrollOffset, graphics);
                                    drawNumber(78, 87 + scrollOffset, this.elapsedSec / 60);
                                    drawDigits(88, 87 + scrollOffset, this.elapsedSec % 60, 2);
                                    drawNumber(118, 87 + scrollOffset, this.timeBonus);
                                    drawImageAt(spriteImages[45], 77, 87 + scrollOffset, graphics);
                                    drawImageAt(spriteImages[47], 90, 87 + scrollOffset, graphics);
                                    drawImageAt(spriteImages[60], 70, 97 + scrollOffset, graphics);
                                    drawNumber(78, 107 + scrollOffset, this.clearedStages);
                                    drawNumber(118, 107 + scrollOffset, this.maxChainBonus);
                                    drawImageAt(spriteImages[47], 90, 107 + scrollOffset, graphics);
                                    drawImageAt(spriteImages[61], 70, 117 + scrollOffset, graphics);
                                    drawNumber(78, 127 + scrollOffset, this.maxChains[0]);
                                    drawNumber(118, 127 + scrollOffset, this.clearBonus);
                                    drawImageAt(spriteImages[47], 90, 127 + scrollOffset, graphics);
                                    drawImageAt(spriteImages[63], 70, 141 + scrollOffset, graphics);
                                    drawNumber(118, 151 + scrollOffset, this.finalScore);
                                    graphics.setClip(0, 0, 120, 120);
                                    this.drawScorePanel();
                                }

                                setLabel(0, labels[9]);
                                setLabel(1, labels[14]);
                                break;
                            default:
                                break;
                        }

                        // Header redraw only when the total changed; see shownScore.
                        if (this.shownScore != this.baseScore + this.stageScore[0]) {
                            this.drawScoreHeader();
                        }

                        this.drawScorePanel();
                        break;
                    }
                    case 40:
                        setLabel(0, labels[4]);
                        setLabel(1, null);
                        break;
                    // Course tally screen, drawn from the values state 40 computed.
                    case 41:
                        drawImageAt(spriteImages[20], 0, 0, graphics);
                        if (this.difficulty != 2) {
                            drawImageAt(spriteImages[6], 32, 2, graphics);
                            drawImageAt(spriteImages[11 - this.difficulty], 36, 14, graphics);
                        } else {
                            drawImageAt(spriteImages[7], 64, 16, graphics);
                        }

                        drawRoundedBox(4, 32, 112, 84, this.difficulty, -1);
                        graphics.setColor(colorPalette[this.difficulty][0]);
                        graphics.fillRect(4, 48, 112, 1);
                        graphics.fillRect(4, 100, 112, 1);
                        drawImageAt(spriteImages[52], 52, 40, graphics);
                        drawNumber(108, 40, this.baseScore);

                        for (int index = 0; index < 6; ++index) {
                            // (index << 4) / 2 is index * 8, so separators fall at y 60 to 100
                            // with labels 7 px above. Only the first five rows get spriteImages[47].
                            int lineY = 60 + (index << 4) / 2;
                            graphics.drawLine(4, lineY, 115, lineY);
                            lineY -= 7;
                            drawImageAt(spriteImages[index + 57], 6, lineY, graphics);
                            if (index < 5) {
                                drawImageAt(spriteImages[47], 76, lineY, graphics);
                            }
                        }

                        drawNumber(69, 53, this.resultKind);
                        drawNumber(108, 53, this.colorBonus);
                        drawImageAt(spriteImages[45], 59, 61, graphics);
                        drawNumber(59, 61, this.elapsedSec / 60);
                        drawDigits(69, 61, this.elapsedSec % 60, 2);
                        drawNumber(108, 61, this.timeBonus);
                        drawNumber(69, 69, this.chainLinks);
                        drawNumber(108, 69, this.chainLinkBonus);
                        drawNumber(69, 77, this.clearedStages);
                        drawNumber(108, 77, this.maxChainBonus);
                        drawNumber(69, 85, this.maxChains[0]);
                        drawNumber(108, 85, this.clearBonus);
                        drawNumber(69, 93, this.missCount);
                        drawImageAt(spriteImages[48], 90, 93, graphics);
                        // penaltyPercent's hundreds digit picks spriteImages[35 + penaltyPercent / 100], followed by
                        // two digits; 85 gives spriteImages[35] and 85. As a byte it cannot exceed 127.
                        drawImageAt(spriteImages[35 + this.penaltyPercent / 100], 94, 93, graphics);
                        drawImageAt(spriteImages[49], 97, 93, graphics);
                        drawDigits(108, 93, this.penaltyPercent % 100, 2);
                        drawImageAt(spriteImages[63], 6, 104, graphics);
                        drawNumber(108, 104, this.finalScore);
                        setLabel(0, labels[4]);
                        setLabel(1, null);
                        break;
                    // Pause screen: everything except the boards, with the pause sprite over them.
                    case 47:
                        graphics.setColor(21, 90, 120);
                        graphics.fillRect(0, 0, 120, 26);
                        this.drawPlayerPanel(0);
                        this.drawPlayerPanel(1);
                        drawNextPieces(0);
                        drawNextPieces(1);

                        for (int player = 0; player < this.playerCount; ++player) {
                            drawImageAt(spriteImages[122 + this.characterIndex[player]], player * 88, 0, graphics);
                        }

                        this.drawGarbageBar(0);
                        this.drawGarbageBar(1);
                        this.drawScorePanel();
                        this.drawScoreHeader();
                        drawImageAt(spriteImages[77], 37, 68, graphics);
                        setLabel(0, labels[7]);
                        setLabel(1, labels[8]);
                        break;
                    // Error/exit screen with the first label text; only the right soft key is
                    // offered.
                    case 49:
                        fillBlackRect(0, 0, 120, 120, graphics);
                        graphics.setColor(packColor(255, 255, 255));
                        drawText(labels[0], 6, 60, graphics);
                        setLabel(1, labels[2]);
                        break;
                    default:
                        break;
                }

                // Redraw requests are cleared after every draw pass, whatever the state drew.
                this.boardRedraw[0] = false;
                this.boardRedraw[1] = false;
                this.pieceRedraw[0] = false;
                this.pieceRedraw[1] = false;
                this.headerRedraw[0] = false;
                this.headerRedraw[1] = false;
                this.garbageBarRedraw[0] = false;
                this.garbageBarRedraw[1] = false;
                // serviceRepaints blocks until paint has copied the finished buffer, before the
                // next step starts changing it.
                this.repaint();
                this.serviceRepaints();
            }

            try {
                Thread.sleep(20L);
            } catch (Exception e) {
            }
        }

        // Outro: runs until SoundPlayer.update returns 0, then asks the MIDlet to exit.
        this.outroRunning = true;
        System.currentTimeMillis();

        while (this.outroRunning) {
            updateKeyState();
            if ((inputFlags[10] & 3145760) != 0) {
                SoundPlayer.pressConfirm();
            } else if ((inputFlags[10] & 4194304) != 0) {
                SoundPlayer.pressBack();
            }

            switch (SoundPlayer.update(true)) {
                case 0:
                    this.outroRunning = false;
                    this.owner.exitApp();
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


    /**
     * Logic step for the committed screen state. Most cases handle one state's input and set the
     * next state in inputFlags[18]; states 1 and 2 break out of labelBlock to the table-loading
     * code after the switch, and every other case returns before reaching it.
     */
    private void updateMenuState() {
        labelBlock: {
            stateSwitch:
            switch(inputFlags[17]) {
                // Start-up chain: 0 goes to 2, which loads the tables and moves to 3; 3 loads the
                // images and moves to 4; 4 moves to the title in 5.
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
                        setLabel(1, null);
                        // Loads the 144 images while the buffer shows a progress bar.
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
                // Title setup: resets the page cursors, plays track 0 once and clears dialogDrawn.
                case 5:
                    inputFlags[18] = 6;
                    inputFlags[22] = 0;
                    inputFlags[23] = 0;
                    stopTrack();
                    nextTrack = 0;
                    playTrack();
                    dialogDrawn = false;
                    break;
                // Title input: confirm opens the main menu with the looping menu track; key -7
                // asks whether to quit (state 28).
                case 6:
                    if((inputFlags[10] & 0x300020) != 0) {
                        inputFlags[18] = 7;
                        phase = 0;
                        stopTrack();
                        nextTrack = 1;
                        playTrack();
                        break;
                    }

                    if((inputFlags[10] & 0x400000) != 0) {
                        inputFlags[18] = 28;
                        return;
                    }
                    break;
                case 7:
                    feverTrackStarted = false;
                    inputFlags[18] = 8;
                    break;
                // Main-menu input on the selected row: 0 starts course selection against the AI, 1
                // the single-player mode, 2 asks to exit, 3 opens options. Each choice presets the
                // difficulty, gameMode, playerCount and bonus state it needs.
                case 8:
                    if((inputFlags[10] & 0x100020) != 0) {
                        stageScore[0] = 0;
                        bonusReady[1] = false;
                        almostFull[0] = false;
                        almostFull[1] = false;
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
                        // Adding 3 modulo 4 moves the cursor up with wrap, so row 0 goes to row 3;
                        // adding 1 moves it down.
                        inputFlags[19] = (inputFlags[19] + 3) % 4;
                        return;
                    }

                    if((inputFlags[10] & 0x80100) != 0) {
                        inputFlags[18] = 7;
                        inputFlags[19] = (inputFlags[19] + 1) % 4;
                        return;
                    }

                    // Key -6 toggles sound from the main menu, applies the change and saves it.
                    if((inputFlags[10] & 0x200000) != 0) {
                        inputFlags[18] = 7;
                        inputFlags[21] = (inputFlags[21] + 1) % 2;
                        applySoundSetting();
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
                        storyTrackStarted = false;
                        return;
                    }

                    // Up or down (arrows, 2 or 8) toggles between the two courses; course 1 starts
                    // at stage 3.
                    if((inputFlags[10] & 0xa0104) != 0) {
                        inputFlags[18] = 9;
                        difficulty = (byte)((difficulty + 1) % 2);
                        gameMode = (byte)(difficulty * 3);
                        return;
                    }

                    if((inputFlags[10] & 0x400000) != 0) {
                        inputFlags[18] = 7;
                        return;
                    }
                    break;
                // Story setup for the chosen course, which also resets the run totals before the
                // first stage.
                case 11:
                    inputFlags[18] = 12;
                    // Clamps the page and line into range for this difficulty's storyPageLines row.
                    // For example, difficulty 1 limits the page to 0..2.
                    inputFlags[22] = Math.min(inputFlags[22], storyPageLines[difficulty].length - 1);
                    inputFlags[23] = Math.min(inputFlags[23], storyPageLines[difficulty][inputFlags[22]] - 1);
                    baseScore = 0;
                    chainLinks = 0;
                    lastCols[0] = -1;
                    lastCols[1] = -1;
                    maxChains[0] = 0;
                    maxChains[1] = 0;
                    missCount = 0;
                    elapsedMs = 0;
                    if(!storyTrackStarted) {
                        stopTrack();
                        nextTrack = 2;
                        playTrack();
                        storyTrackStarted = true;
                    }
                    break;
                case 12:
                    inputFlags[18] = 13;
                    return;
                // Story reveal: a new line appears every 1000 ms; confirm shows the rest of the
                // page or, on a full page, turns it; -7 skips to the dialogue.
                case 13:
                    dialogueTrackStarted = false;
                    if((inputFlags[10] & 0x400000) != 0) {
                        inputFlags[18] = 14;
                        inputFlags[22] = 0;
                        inputFlags[23] = 0;
                        animFrame = 0;
                        return;
                    }

                    if((inputFlags[10] & 0x300020) != 0) {
                        // On a full page, confirm moves to the next page, or past the last page to
                        // state 14.
                        if(storyPageLines[difficulty][inputFlags[22]] - 1 <= inputFlags[23]) {
                            inputFlags[18] = 11;
                            inputFlags[23] = 0;
                            ++inputFlags[22];
                            if(storyPageLines[difficulty].length <= inputFlags[22]) {
                                inputFlags[18] = 14;
                                inputFlags[22] = 0;
                            }
                            animFrame = 0;
                            return;
                        }

                        inputFlags[18] = 12;
                        inputFlags[23] = storyPageLines[difficulty][inputFlags[22]] - 1;
                        return;
                    }

                    // Line timer: state 12 draws lines up to inputFlags[23]. Once the last line is
                    // out, inputFlags[23] equals the line count and only input moves on.
                    if(1000 < animFrame) {
                        animFrame = 0;
                        inputFlags[18] = 12;
                        ++inputFlags[23];
                        if(storyPageLines[difficulty][inputFlags[22]] <= inputFlags[23]) {
                            inputFlags[18] = 13;
                            inputFlags[23] = storyPageLines[difficulty][inputFlags[22]];
                            animFrame = 1000;
                            return;
                        }
                        break;
                    }

                    animFrame += frameDelta;
                    return;
                // Dialogue setup: clamps page and line into range after a resume and starts the
                // pre-match track once.
                case 14:
                    inputFlags[18] = 15;
                    inputFlags[22] = Math.min(inputFlags[22], dialogSpeakers[gameMode].length - 1);
                    inputFlags[23] = Math.min(inputFlags[23], 2);
                    // Case 13 clears dialogueTrackStarted every frame, so the track restarts once on entering
                    // 14. Going back and forth between 14 and 15 leaves it playing.
                    if(!dialogueTrackStarted) {
                        stopTrack();
                        nextTrack = 3;
                        playTrack();
                        dialogueTrackStarted = true;
                        break;
                    }
                    break;
                // Dialogue input: -7 skips to the match; confirm shows a whole page at once or
                // turns it; otherwise the line types out at one character per 50 ms. Reaching the
                // end sets the AI's stage and character.
                case 15:
                    if((inputFlags[10] & 0x400000) != 0) {
                        inputFlags[18] = 35;
                        inputFlags[22] = 0;
                        inputFlags[23] = 0;
                        animFrame = 0;
                        clearPendingTrack();
                        if(playerCount > 0) {
                            // The AI's stage is gameMode + 1 and its character is the pattern
                            // index setLevel returns.
                            aiTarget[1] = gameMode + 1;
                            characterIndex[1] = setLevel(1, aiTarget[1]);
                            return;
                        }
                        break;
                    }

                    if(inputFlags[22] < dialogSpeakers[gameMode].length) {
                        if((inputFlags[10] & 0x300020) != 0) {
                            inputFlags[18] = 14;
                            if(2 == inputFlags[23]) {
                                dialogDrawn = false;
                                ++inputFlags[22];
                                if(dialogSpeakers[gameMode].length <= inputFlags[22]) {
                                    inputFlags[18] = 35;
                                    inputFlags[22] = 0;
                                    if(playerCount > 0) {
                                        aiTarget[1] = gameMode + 1;
                                        characterIndex[1] = setLevel(1, aiTarget[1]);
                                    }
                                }

                                inputFlags[23] = 0;
                                animFrame = 0;
                                return;
                            }

                            inputFlags[23] = 2;
                            // Setting animFrame to length * 50 makes the typewriter show the whole
                            // line.
                            animFrame = dialogTexts[gameMode][inputFlags[22]][inputFlags[23]].length() * 50;
                            return;
                        }

                        inputFlags[18] = 14;
                        if(dialogTexts[gameMode][inputFlags[22]][inputFlags[23]].length() <= animFrame / 50) {
                            ++inputFlags[23];
                            animFrame = 0;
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
                // Difficulty-2 setup: resets the run totals and starts the bonus track.
                case 16:
                    inputFlags[18] = 17;
                    baseScore = 0;
                    chainLinks = 0;
                    lastCols[0] = -1;
                    lastCols[1] = -1;
                    maxChains[0] = 0;
                    maxChains[1] = 0;
                    missCount = 0;
                    elapsedMs = 0;
                    // Case 7 clears feverTrackStarted. Case 17 sets feverTrackStarted before going back to 16, so moving the
                    // selection does not restart the track.
                    if(!feverTrackStarted) {
                        stopTrack();
                        nextTrack = 9;
                        playTrack();
                        feverTrackStarted = true;
                        break;
                    }
                    break;
                // Difficulty-2 mode input: confirm starts (state 35), up and down cycle the choice
                // 0..2, and (x + 2) % 3 steps back with wrap.
                case 17:
                    if((inputFlags[10] & 0x100020) != 0) {
                        inputFlags[18] = 35;
                        return;
                    }

                    if((inputFlags[10] & 0x20004) != 0) {
                        feverTrackStarted = true;
                        inputFlags[18] = 16;
                        gameMode = (byte)((gameMode + 2) % 3);
                        return;
                    }

                    if((inputFlags[10] & 0x80100) != 0) {
                        feverTrackStarted = true;
                        inputFlags[18] = 16;
                        gameMode = (byte)((gameMode + 1) % 3);
                        return;
                    }
                    break;
                case 18:
                    inputFlags[18] = 19;
                    return;
                // Options input: confirm opens the tutorial, sound, ranking or about pages for
                // rows 0 to 3.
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
                                aboutPage = 0;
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
                // Tutorial paging: confirm goes forward and -7 back; leaving either end returns to
                // options.
                case 21:
                    if((inputFlags[10] & 0x300020) != 0) {
                        inputFlags[18] = 20;
                        ++inputFlags[23];
                        if(tipImages.length <= inputFlags[23]) {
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
                // Sound setting: up or down toggles the flag, and confirm or -7 applies it and
                // saves.
                case 23:
                    if((inputFlags[10] & 0xa0104) != 0) {
                        inputFlags[21] = (inputFlags[21] + 1) % 2;
                        inputFlags[18] = 22;
                        return;
                    }

                    if((inputFlags[10] & 0x500020) != 0) {
                        inputFlags[18] = 18;
                        applySoundSetting();
                        saveState();
                        return;
                    }
                    break;
                case 24:
                    inputFlags[18] = 25;
                    return;
                // When the options cursor (slot 20) is on row 2, left and right cycle the
                // difficulty shown and -7 returns to options; otherwise confirm returns to the
                // title.
                case 25:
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
                    // Confirm on the last about page, or -7 on the first, returns to options.
                    if((inputFlags[10] & 0x300020) != 0) {
                        // aboutPage pages through 0..aboutTexts.length-1. Confirm on the last
                        // page, or cancel on the first page, leaves for the options menu.
                        if(aboutPage == aboutTexts.length - 1) {
                            inputFlags[18] = 18;
                            setLabel(0, null);
                        } else {
                            ++aboutPage;
                            inputFlags[18] = 26;
                        }
                    }

                    if((inputFlags[10] & 0x400000) != 0) {
                        if(aboutPage == 0) {
                            inputFlags[18] = 18;
                            setLabel(0, null);
                            return;
                        }

                        --aboutPage;
                        inputFlags[18] = 26;
                        return;
                    }
                    break;
                // Quit question from the title: -6 returns; -7 sets slot 0, which ends run's main
                // loop and starts the outro.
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
                // Exit question from the main menu: -7 shuts sound down and asks the MIDlet to
                // quit.
                case 29:
                    if((inputFlags[10] & 0x200000) != 0) {
                        inputFlags[18] = 7;
                        return;
                    }

                    if((inputFlags[10] & 0x400000) != 0) {
                        SoundPlayer.shutdown();
                        owner.quit();
                        return;
                    }
                    break;
                // Builds the match; reset sets state 36.
                case 35:
                    reset();
                    return;
                case 36:
                    inputFlags[18] = 37;
                    updateMusic();
                    return;
                case 37:
                    updateState();
                    return;
                // Ending setup; the ending dialogue is row 11 + difficulty of dialogSpeakers.
                case 38:
                    inputFlags[18] = 39;
                    if(!endingTrackStarted) {
                        stopTrack();
                        nextTrack = 5;
                        playTrack();
                        endingTrackStarted = true;
                        break;
                    }
                    break;
                // Ending dialogue input, following the same rules as state 15 but ending at the
                // tally in state 40.
                case 39:
                    int dialogIndex = 11 + difficulty;
                    if((inputFlags[10] & 0x400000) != 0) {
                        inputFlags[18] = 40;
                        inputFlags[22] = 0;
                        inputFlags[23] = 0;
                        animFrame = 0;
                        break;
                    }

                    if(inputFlags[22] < dialogSpeakers[dialogIndex].length) {
                        if((inputFlags[10] & 0x300020) != 0) {
                            inputFlags[18] = 38;
                            if(2 == inputFlags[23]) {
                                dialogDrawn = false;
                                ++inputFlags[22];
                                if(dialogSpeakers[dialogIndex].length <= inputFlags[22]) {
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
                    return;
                // Course tally: every bonus is computed once, the result ranked, then the screen
                // shown in state 41.
                case 40:
                    clearedStages = lastCols[0] + 1;
                    elapsedSec = elapsedMs / 1000;
                    resultKind = gameMode;
                    if(difficulty != 0) {
                        resultKind -= 3;
                    }

                    if(playerLost[0]) {
                        if(resultKind == 0) {
                            colorBonus = 0;
                        } else {
                            // When playerLost[0] is set, the table is indexed one below
                            // gameMode. resultKind 0 gets no colour bonus, which keeps index
                            // gameMode-1 from going negative.
                            colorBonus = bonusTable2[gameMode - 1];
                        }
                    } else {
                        ++resultKind;
                        // When playerLost[0] is not set, resultKind moves up by one and the
                        // table is indexed by gameMode itself.
                        colorBonus = bonusTable2[gameMode];
                    }

                    // Course 0 time bonus: 10000 under 100 s, then falling 40 per second to 0 at
                    // 350 s, so 200 s gives 6000. Course 1: 100000 under 200 s, then 200 per
                    // second down to 40000 at 500 s and 100 per second to 0 at 900 s.
                    if(difficulty == 0) {
                        if(elapsedSec < 100) {
                            timeBonus = 10000;
                        } else if(elapsedSec < 350) {
                            timeBonus = 14000 - elapsedSec * 40;
                        } else {
                            timeBonus = 0;
                        }
                    } else if(elapsedSec < 200) {
                        timeBonus = 100000;
                    } else if(elapsedSec < 500) {
                        timeBonus = 140000 - elapsedSec * 200;
                    } else if(elapsedSec < 900) {
                        timeBonus = 90000 - elapsedSec * 100;
                    } else {
                        timeBonus = 0;
                    }

                    if(playerLost[0]) {
                        // With playerLost[0] set, only a tenth of the time bonus is kept. For
                        // example, 10000 becomes 1000.
                        timeBonus /= 10;
                    }

                    // Bonus entries: none gives a fixed 24240 unless player 0 lost, otherwise
                    // tiers: 6 entries give 20000, and 15 or more give 100000.
                    if(chainLinks == 0) {
                        if(playerLost[0]) {
                            chainLinkBonus = 0;
                        } else {
                            chainLinkBonus = 24240;
                        }
                    } else if(chainLinks <= 4) {
                        chainLinkBonus = chainLinks * 2500;
                    } else if(chainLinks <= 8) {
                        chainLinkBonus = chainLinks * 5000 - 10000;
                    } else if(chainLinks <= 14) {
                        chainLinkBonus = chainLinks * 10000 - 50000;
                    } else {
                        chainLinkBonus = 100000;
                    }

                    // Chain-record tiers: 5 gives 15000, 16 or more give 100000.
                    if(clearedStages == 0) {
                        maxChainBonus = 0;
                    } else if(clearedStages == 1) {
                        if(playerLost[0]) {
                            maxChainBonus = 0;
                        } else {
                            maxChainBonus = 24240;
                        }
                    } else if(clearedStages <= 4) {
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

                    // Board-empty count tiers, shaped like those above: 4 gives 10000.
                    if(maxChains[0] == 0) {
                        clearBonus = 0;
                    } else if(maxChains[0] <= 4) {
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

                    // Each miss costs 20 points with a floor of 20, so 2 misses give 60 and
                    // finalScore becomes 60 percent of the sum, multiplied before dividing.
                    penaltyPercent = (byte)Math.max(100 - missCount * 20, 20);
                    finalScore = (baseScore + colorBonus + timeBonus + chainLinkBonus + maxChainBonus + clearBonus) * penaltyPercent / 100;
                    recordHighScore();
                    inputFlags[18] = 41;
                    return;
                // Moves on to the tally screen's input state.
                case 41:
                    // After the tally, the track started with nextTrack 1 replaces the current one.
                    inputFlags[18] = 42;
                    stopTrack();
                    nextTrack = 1;
                    playTrack();
                    return;
                // Confirm leaves the tally for the ranking of this difficulty.
                case 42:
                    if((inputFlags[10] & 0x300020) != 0) {
                        inputFlags[18] = 24;
                        return;
                    }
                    break;
                // Pause entry: stops the music, then state 48 waits.
                case 47:
                    inputFlags[18] = 48;
                    stopTrack();
                    return;
                // Pause input: -6 resumes through the full redraw of state 36; -7 returns to the
                // title and resets the phase.
                case 48:
                    if((inputFlags[10] & 0x200000) != 0) {
                        // Both fullRedraw entries are set before resuming through 36.
                        inputFlags[18] = 36;
                        fullRedraw[0] = true;
                        fullRedraw[1] = true;
                        return;
                    }

                    if((inputFlags[10] & 0x400000) != 0) {
                        inputFlags[18] = 5;
                        phase = 0;
                        return;
                    }
                    break;
                // Error screen: -7 quits.
                case 49:
                    if((inputFlags[10] & 0x400000) != 0) {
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
        graphics.setColor(packColor(0, 0, 0));
        graphics.fillRect(0, 0, 120, 120);
        graphics.setColor(packColor(255, 255, 255));
        graphics.drawString("装载中", 60, 55, 65);
        graphics.setColor(packColor(128, 0, 0));
        graphics.fillRect(10, 70, 100, 7);
        graphics.setColor(packColor(255, 0, 0));
        graphics.fillRect(10, 70, 0, 7);
        graphics.setColor(packColor(192, 192, 192));
        graphics.drawRect(10, 70, 100, 7);
        this.repaint();
        this.serviceRepaints();

        try {
            // 144 big-endian shorts, one per image in the image resource.
            DataInputStream sizeStream = new DataInputStream(this.getClass().getResourceAsStream("image_sz.bin"));

            for(int i = 0; i < 144; ++i) {
                imageSizes[i] = sizeStream.readShort();
            }

            sizeStream.close();
            System.gc();
            // The 223-byte buffer is larger than the 136 bytes saveState writes, so the fields
            // below always have bytes to read.
            byte[] saveData = new byte[223];
            // With no record, loadSaveData sets byte 0 to 1 and returns false, so the first launch
            // has sound on and writes a default record through saveState.
            boolean saveLoaded = this.loadSaveData(1, saveData);
            DataInputStream saveStream = new DataInputStream(new ByteArrayInputStream(saveData));
            inputFlags[21] = saveStream.readByte();

            for(int i = 0; i < 3; ++i) {
                newTopScore[i] = false;
                if((saveStream.read() & 1) != 0) {
                    newTopScore[i] = true;
                }

                playerLines[i] = saveStream.readInt();
                counts[i] = saveStream.readInt();
            }

            // Stored as one byte offset from 2000, so the value read back is 2000..2255.
            inputFlags[25] = saveStream.read() + 2000;
            inputFlags[26] = saveStream.read();
            inputFlags[27] = saveStream.read();
            // High scores come only from a real record; otherwise the built-in table stays.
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
            DataInputStream speedStream = new DataInputStream(this.getClass().getResourceAsStream("LevelSpeedTbl.dat"));
            byte[] speedData = new byte[100];
            speedStream.readFully(speedData);
            speedStream.close();

            for(int i = 0; i < 100; ++i) {
                // & 0xff keeps bytes 128..255 positive.
                speedTable[i] = (short)(speedData[i] & 0xff);
            }

            DataInputStream chainStream = new DataInputStream(this.getClass().getResourceAsStream("PuyoChainBonusTbl.dat"));
            byte[] chainData = new byte[1056];
            chainStream.readFully(chainData);
            chainStream.close();

            for(int i = 0; i < 11; ++i) {
                for(int j = 0; j < 24; ++j) {
                    for(int k = 0; k < 2; ++k) {
                        // Each pattern has 24 x 2 shorts, 96 bytes; entry (i, j, k) starts at byte
                        // 2 * (i * 48 + j * 2 + k), so i 1, j 0, k 1 starts at byte 98.
                        int offset = 2 * (i * 48 + (j << 1) + k);
                        // Big-endian: the high byte is shifted up and the low byte masked so it is
                        // not sign-extended.
                        chainBonusTable[i][j][k] = (short)(chainData[offset] << 8 & 0xff00 | chainData[offset + 1] & 0xff);
                    }
                }
            }

            DataInputStream marginStream = new DataInputStream(this.getClass().getResourceAsStream("PuyoMarginTbl.dat"));
            byte[] marginData = new byte[108];
            marginStream.readFully(marginData);
            marginStream.close();

            for(int i = 0; i < 27; ++i) {
                for(int j = 0; j < 2; ++j) {
                    int offset = 2 * ((i << 1) + j);
                    marginTable[i][j] = (short)(marginData[offset] << 8 & 0xff00 | marginData[offset + 1] & 0xff);
                }
            }

            DataInputStream typeStream = new DataInputStream(this.getClass().getResourceAsStream("s_puyoTypeTable.dat"));
            byte[] typeData = new byte[176];
            typeStream.readFully(typeData);
            typeStream.close();

            for(int i = 0; i < 11; ++i) {
                for(int j = 0; j < 16; ++j) {
                    pieceTypeTable[i][j] = typeData[(i << 4) + j];
                }
            }

            // Text resources are comma-terminated UTF-8 fields read into fixed buffers; each field
            // is cut at the next comma, so the counts asked for must not exceed the commas
            // present.
            InputStream courseStream = new DataInputStream(this.getClass().getResourceAsStream("saCourseDescription.dat"));
            byte[] courseData = new byte[192];
            courseStream.read(courseData);
            courseStream.close();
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
            String dropText = new String(dropData);

            for(int i = 0; i < 9; ++i) {
                int comma = dropText.indexOf(",");
                dropNames[i] = dropText.substring(0, comma);
                dropText = dropText.substring(comma + 1);
            }

            InputStream manzaiStream = new DataInputStream(this.getClass().getResourceAsStream("saManzai.dat"));
            // 32 bytes per field: 13 dialogues x 13 pages x 3 lines x 32 = 16224 bytes.
            byte[] manzaiData = new byte[dialogTexts.length * 13 * 3 << 5];
            manzaiStream.read(manzaiData);
            manzaiStream.close();
            String manzaiText = new String(manzaiData, "UTF-8");

            // Only the pages listed in dialogSpeakers are read, in order, so the resource holds
            // exactly those pages.
            for(int i = 0; i < dialogTexts.length; ++i) {
                // Page counts come from dialogSpeakers, the same counts the dialogue cases 14/15 and
                // 38/39 walk through.
                for(int j = 0; j < dialogSpeakers[i].length; ++j) {
                    for(int k = 0; k < 3; ++k) {
                        int comma = manzaiText.indexOf(",");
                        dialogTexts[i][j][k] = manzaiText.substring(0, comma);
                        manzaiText = manzaiText.substring(comma + 1);
                    }
                }
            }

            InputStream optionStream = new DataInputStream(this.getClass().getResourceAsStream("saOptionDescription.dat"));
            byte[] optionData = new byte[4 * optionHelp[0].length << 5];
            optionStream.read(optionData);
            optionStream.close();
            String optionText = new String(optionData, "UTF-8");

            for(int i = 0; i < 4; ++i) {
                for(int j = 0; j < optionHelp[0].length; ++j) {
                    int comma = optionText.indexOf(",");
                    optionHelp[i][j] = optionText.substring(0, comma);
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
                for(int j = 0; j < storyPageLines[i].length; ++j) {
                    // Line counts come from storyPageLines: 7+5 fields for row 0 and 5+7+7 for row
                    // 1, 31 in all. No page may exceed 7 lines, the depth of dialogLines.
                    for(int k = 0; k < storyPageLines[i][j]; ++k) {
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

            for(int i = 0; i < tipLines.length; ++i) {
                for(int j = 0; j < 3; ++j) {
                    int comma = tutorialText.indexOf(",");
                    tipLines[i][j] = tutorialText.substring(0, comma);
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

            DataInputStream thinkStream = new DataInputStream(this.getClass().getResourceAsStream("ThinkFieldTbl.dat"));
            byte[] thinkData = new byte[924];
            // 11 patterns x 14 rows x 6 columns.
            thinkStream.readFully(thinkData);

            for(int i = 0; i < 11; ++i) {
                for(int j = 0; j < 14; ++j) {
                    for(int k = 0; k < 6; ++k) {
                        thinkFieldTable[i][j][k] = thinkData[i * 84 + j * 6 + k];
                    }
                }
            }

            thinkStream.close();
        } catch (Exception e) {
            inputFlags[18] = 49;
            return;
        }

        // Clears the progress slots and goes on to image loading in state 3.
        inputFlags[2] = 0;
        inputFlags[3] = 0;
        inputFlags[4] = 0;
        inputFlags[18] = 3;
    }


    /**
     * Repaints one board's backdrop: a light fill, then in bonus mode a black board with the
     * pattern backdrop from y 49, otherwise the frame sprite for difficulty 2 or for the courses.
     */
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


    /**
     * Header sprite 68 + index over that player's half of the top bar.
     */
    private static void drawPlayerHeader(int index) {
        drawImageAt(spriteImages[index + 68], index * 60, 0, graphics);
    }


    /**
     * Score total as 8 digits ending at x 76; in difficulty 2, once play has started, it also
     * shows gameMode, the level, in two digits.
     */
    private void drawScoreHeader() {
        drawImageAt(spriteImages[70], 45, 0, graphics);
        drawDigits(76, 0, baseScore + stageScore[0], 8);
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
        // Counts digits: 1234 gives 4 and 0 gives 1.
        for (countDigits = 1; countDigits_divide >= 10; ++countDigits) {
            countDigits_divide /= 10;
        }
        int i;
        // Draws from the right edge leftward, one 4-px step per digit.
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
     * Like drawNumber but always draws count digits, padding with zeros: 7 with count 2 draws 0
     * and 7, while 123 with count 2 draws only 2 and 3.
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


    /**
     * Themed box: two overlapping rectangles in colour 0 form the shape, two inset by 1 px in
     * colour 1 leave a border, then the corner sprite is drawn and turned 270, 90 and 180 degrees
     * for the other corners. marker places a speech tail: above 0 at the right, 0 at the left,
     * below 0 none.
     */
    private static void drawRoundedBox(int x, int y, int width, int height, int colorIndex, int marker) {
        graphics.setColor(colorPalette[colorIndex][0]);
        graphics.fillRect(x + 8, y, width - 16, height);
        graphics.fillRect(x, y + 8, width, height - 16);
        graphics.setColor(colorPalette[colorIndex][1]);
        graphics.fillRect(x + 8, y + 1, width - 16, height - 2);
        graphics.fillRect(x + 1, y + 8, width - 2, height - 16);
        // one corner sprite, rotated for the other three corners
        drawImageAt(spriteImages[74 + colorIndex], x, y, graphics);
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        dg.drawImage(spriteImages[74 + colorIndex], x + width - 8, y, 20, 270);
        dg.drawImage(spriteImages[74 + colorIndex], x, y + height - 8, 20, 90);
        dg.drawImage(spriteImages[74 + colorIndex], x + width - 8, y + height - 8, 20, 180);
        if (marker > 0) {
            drawImageAt(spriteImages[73], (x + width) - 28, y - 6, graphics);
        } else if (marker == 0) {
            drawImageAt(spriteImages[73], x + 22, y - 6, graphics);
        }
    }



    /**
     * Copies the frame to the display: the intro and outro screens come from SoundPlayer, the
     * pause screen blinks its second line every 500 ms, and otherwise the 120x120 buffer is drawn
     * at x 4 with the two soft-key labels at the bottom.
     */
    public final void paint(Graphics graphics) {
        if (introRunning) {
            SoundPlayer.drawFirstScreen(graphics, getWidth(), getHeight());
        } else if (outroRunning) {
            SoundPlayer.drawSecondScreen(graphics, getWidth(), getHeight());

        } else if (waitingForResume) {
            graphics.setColor(packColor(0, 0, 0));
            graphics.fillRect(0, 0, 128, 130);
            graphics.setColor(packColor(255, 255, 255));
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawString("-暂停-", 64, 44, Graphics.TOP | Graphics.HCENTER);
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


    /**
     * Before the intro ends, showing the canvas never leaves it paused; afterwards the held-key
     * mask is cleared so keys released while hidden do not stay stuck, and the pause stays until
     * confirm.
     */
    public final void showNotify() {
        if (firstRun) {
            waitingForResume = false;
        } else {
            heldKeys = 0;
        }
        repaint();
        serviceRepaints();
    }


    /**
     * Pauses the game by setting waitingForResume. After the intro it also decides whether to
     * restart the music and stops the player without closing it, so run can start it again.
     */
    public final void hideNotify() {
        if (!firstRun) {
            // resumeMusic ends up false for music ids -1, 10 and 11 and true for any other.
            if (currentMusicId == -1 || currentMusicId == 10 || currentMusicId == 11) {
                resumeMusic = false;
            } else {
                resumeMusic = true;
            }
            if (inputFlags[21] != 0) {
                try {
                    bgmPlayer.stop();
                } catch (Exception e) {

                }
            }
        }

        waitingForResume = true;
    }


    /**
     * Writes the 136-byte settings and score record: the sound flag, three groups of (flag, int,
     * int), three bytes, then 15 score entries of int, byte and short. DataOutputStream.write
     * keeps only the low 8 bits, so the stage counts and the three slot values must fit in a byte.
     * Failures are ignored.
     */
    private void saveState() {
        try {
            ByteArrayOutputStream bais = new ByteArrayOutputStream(223);
            DataOutputStream dos = new DataOutputStream(bais);
            byte idx;
            dos.writeByte(inputFlags[21]);
            for (idx = 0; idx < 3; idx++) {
                if (newTopScore[idx]) {
                    dos.write(1);
                } else {
                    dos.write(0);
                }
                dos.writeInt(playerLines[idx]);
                dos.writeInt(counts[idx]);
            }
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


    /**
     * Board index of column x, row y.
     */
    private static int cellIndex(int x, int y) {
        return x + (y * 6);
    }


    /**
     * Board column under grid column x of the current piece.
     */
    private int boardColumn(int playerIndex, int x) {
        return column[playerIndex] - 1 + x;
    }


    /**
     * Moves the second queued piece into the first slot and generates a new second piece: its
     * shape from the character's table (always a pair in difficulty 2) and its colours at random
     * in 1..colorCount.
     */
    private void spawnPiece(int playerIndex) {
        int index;
        // A single pass that copies slot 1's colours and shape into slot 0.
        for (index = 0; index < 1; ++index) {
            byte cellIndex;
            for (cellIndex = 0; cellIndex < 9; ++cellIndex) {
                cellColors[playerIndex][0][cellIndex] = cellColors[playerIndex][1][cellIndex];
            }
            pieceKinds[playerIndex][0] = pieceKinds[playerIndex][1];
        }
        // Clears slot 1 so only the cells of the new shape are set.
        for (index = 0; index < 9; ++index) {
            cellColors[playerIndex][1][index] = 0;
        }
        if (difficulty == 2) {
            pieceKinds[playerIndex][1] = 0;
        } else {
            // kindStep picks one of the 16 entries in this character's row of pieceTypeTable, so the
            // sequence of piece kinds repeats every 16 spawns. Difficulty 2 always spawns code 0.
            pieceKinds[playerIndex][1] = pieceTypeTable[characterIndex[playerIndex]][kindStep[playerIndex]];
        }
        ++kindStep[playerIndex];
        if (kindStep[playerIndex] >= 16) {
            kindStep[playerIndex] = 0;
        }
        switch (pieceKinds[playerIndex][1]) {
            case 0: {
                // Pair: cell 1 sits on top of cell 4, and the two colours may match.
                byte color = (byte) (1 + Math.abs(random.nextInt()) % colorCount[playerIndex]);
                byte color2 = (byte) (1 + Math.abs(random.nextInt()) % colorCount[playerIndex]);
                cellColors[playerIndex][1][1] = color;
                cellColors[playerIndex][1][4] = color2;
                break;
            }
            case 1: {
                // Three cells: 1 and 4 share a colour, and 5, right of 4, may differ.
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
                // Two-colour square: the left column (1, 4) and the right column (2, 5) take two
                // distinct colours.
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
                // One-colour square in squareColor, which then advances: with 4 colours, 4 wraps
                // to 1.
                cellColors[playerIndex][1][1] = squareColor[playerIndex];
                cellColors[playerIndex][1][2] = squareColor[playerIndex];
                cellColors[playerIndex][1][4] = squareColor[playerIndex];
                cellColors[playerIndex][1][5] = squareColor[playerIndex];
                ++squareColor[playerIndex];
                if (colorCount[playerIndex] == 5 && squareColor[playerIndex] > 5 || colorCount[playerIndex] == 4 && squareColor[playerIndex] > 4 || colorCount[playerIndex] == 3 && squareColor[playerIndex] > 3) {
                    squareColor[playerIndex] = 1;
                }
                break;
            default:
                break;
        }
    }



    /**
     * Rotates the current piece, trying one kick when the rotated cells collide, and returns
     * whether it turned. direction 0 adds 1 to rotation, 1 subtracts 1 and 2 turns it 180 degrees.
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
                // Type 2 turns within its 2x2 block of cells 1, 2, 4 and 5, clearing cells outside
                // it. For direction 0, new (x, y) takes old (y + 1, 2 - x), which stays inside the
                // block.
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
                    // Other types rotate the full 3x3 grid around cell 4.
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
        int newRow = currentRow[playerIndex];
        // The type-2 square covers the same four cells after turning, so it skips the collision
        // test and always succeeds.
        if (pieceType[playerIndex] != 2) {
            label301:
            for (int cellX = 0; cellX < 3; ++cellX) {
                for (int cellY = 0; cellY < 3; ++cellY) {
                    if (nextShape[playerIndex][cellX + cellY * 3] != 0) {
                        int boardX = column[playerIndex] - 1 + cellX;
                        int boardY = currentRow[playerIndex] - 1 + cellY;
                        if (dropTimer[playerIndex] > 0) {
                            ++boardY;
                        }
                        // The first blocked or off-board cell, scanned column by column, is kept
                        // by its grid index.
                        if (boardX < 0 || boardX >= 6 || boardY < 0 || boardY >= 14) {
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
        if (type >= 0) {
            // Kick: a blocked left cell (3) moves the piece right, a right cell (5) moves it left
            // and the cell below (7) moves it up a row; any other blocked cell retests the same
            // place, which fails. A pair at column 0 turning its second cell to the left moves to
            // column 1.
            switch (type) {
                case 3:
                    newColumn = column[playerIndex] + 1;
                    newRow = currentRow[playerIndex];
                    break;
                case 5:
                    newColumn = column[playerIndex] - 1;
                    newRow = currentRow[playerIndex];
                    break;
                case 7:
                    newColumn = column[playerIndex];
                    newRow = currentRow[playerIndex] - 1;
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
                        if (boardX < 0 || boardX >= 6 || boardY < 0 || boardY >= 14) {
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
        // Only a fitting result is committed.
        if (allow) {
            column[playerIndex] = newColumn;
            currentRow[playerIndex] = newRow;
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    cells[playerIndex][i + j * 3] = nextShape[playerIndex][i + j * 3];
                }
            }
            rotation[playerIndex] = newRotation;
        }
        return allow;
    }


    /**
     * True when the piece fits one row lower.
     */
    private boolean canMoveDown(int playerIndex) {
        return !this.collides(playerIndex, this.column[playerIndex], this.currentRow[playerIndex] + 1);
    }



    /**
     * True when any piece cell, with the grid centre at (pieceColumn, pieceRow), is off the board
     * or on a block. With dropTimer above zero the test is one row lower.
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


    /**
     * Runs one frame of the current piece through dropCounter: spawn, fall with input, lock.
     * Returns true only in the frame the piece is written into the board.
     */
    private boolean updatePiece(final int player) {
        boolean placed = false;
        // Saved so the drawing can erase the old position and so a move sets pieceRedraw at the
        // end.
        this.prevColumn[player] = this.column[player];
        this.prevRow[player] = this.currentRow[player];
        this.prevRotation[player] = this.rotation[player];
        for (int j = 0; j < 9; j++) {
            this.prevCells[player][j] = this.cells[player][j];
        }
        switch (this.dropCounter[player]) {
           case 0: {
            this.rotation[player] = 0;
            this.column[player] = 2;
            this.currentRow[player] = 1;
            int speed;
            if (difficulty == 2) {
               speed = speedTable[this.level[player]];
            } else {
               speed = (this.level[player] + 1) << 3;
            }
            // Drop interval in ms per row, so speed must be nonzero. Example: level 0 outside
            // difficulty 2 gives speed 8 and 4266 / 8 = 533 ms, the same value as
            // LOCK_DELAY_MS. Level 3 gives 32 and 133 ms.
            this.dropDelay[player] = 4266 / speed;
            this.dropCounter[player] = 1;
            this.dropState[player] = STATE_READY;
            // Builds the landing preview for the new piece.
            this.refreshBoardState(player);
            this.lockCount[player] = 0;
         }
         // a freshly spawned piece is updated in the same frame

         case 1: {
            // Fall time accumulates first, so the half-step rule in collides applies to every
            // check below.
            this.dropTimer[player] += this.frameDelta;
            handleInput: {
               switch (this.dropState[player]) {
                  case STATE_READY:
                     break;
                  case STATE_DROPPING: {
                     // After a rotation: if the piece now overlaps, it rises a row when the fall
                     // timer was idle, or the half-step is dropped; either way it counts a
                     // landing.
                     if (this.collides(player, this.column[player], this.currentRow[player])) {
                        if (this.dropTimer[player] == 0) {
                           this.currentRow[player]--;
                        } else {
                           this.dropTimer[player] = 0;
                        }
                        this.dropState[player] = STATE_LANDED;
                        this.groundTime[player] = 0;
                        this.lockCount[player]++;
                     } else {
                        this.dropState[player] = STATE_READY;
                     }
                     this.lockTimer[player] += this.frameDelta;
                     if (this.lockTimer[player] >= 0) {
                        if (this.collides(player, this.column[player], this.currentRow[player])) {
                           if (this.dropTimer[player] == 0) {
                              this.currentRow[player]--;
                           } else {
                              this.dropTimer[player] = 0;
                           }
                           this.dropState[player] = STATE_LANDED;
                           this.groundTime[player] = 0;
                        } else {
                           this.dropState[player] = STATE_READY;
                        }
                     }
                     // The rotation frame skips gravity and input.
                     break handleInput;
                  }
                  // Lock delay: while the piece rests, groundTime counts ms on the ground. It
                  // locks after LOCK_DELAY_MS ms or after LOCK_MAX_LANDINGS landings, whichever
                  // comes first, so repeated rotations, which reset groundTime, cannot hold it up
                  // forever.
                  case STATE_LANDED: {
                     // A piece moved off a ledge falls again.
                     if (this.canMoveDown(player)) {
                        this.dropState[player] = STATE_READY;
                        break;
                     }
                     // While resting, no fall time builds up; the plain break below still lets
                     // gravity be checked and lets keys move or rotate the piece during the delay.
                     this.dropTimer[player] = 0;
                     this.groundTime[player] += this.frameDelta;
                     if (this.groundTime[player] < LOCK_DELAY_MS && this.lockCount[player] < LOCK_MAX_LANDINGS) {
                        break;
                     }
                     this.dropCounter[player] = 2;
                     break handleInput;
                  }
                  default:
                     break handleInput;
               }
               // One row of automatic fall; if the row below the new position is blocked the piece
               // lands, rising back first if it overlaps.
               if (this.dropTimer[player] >= this.dropDelay[player]) {
                  this.dropTimer[player] = 0;
                  this.currentRow[player]++;
                  if (!this.canMoveDown(player)) {
                     if (this.collides(player, this.column[player], this.currentRow[player])) {
                        this.currentRow[player]--;
                     }
                     this.dropState[player] = STATE_LANDED;
                     this.groundTime[player] = 0;
                     this.lockCount[player]++;
                     break handleInput;
                  }
               }
               if (this.collides(player, this.column[player], this.currentRow[player])) {
                  if (this.dropTimer[player] == 0) {
                     this.currentRow[player]--;
                  } else {
                     this.dropTimer[player] = 0;
                  }
                  this.dropState[player] = STATE_LANDED;
                  this.groundTime[player] = 0;
                  this.lockCount[player]++;
               }
               this.aiAction[player] = 0;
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
                  // When evaluateStack is above zero, both waits are scaled by urgentWaitPercent as a
                  // percentage. For example, dropWaitMs 400 and urgentWaitPercent 50 give a 200 ms wait.
                  if (this.evaluateStack(player) > 0) {
                     dropWait = this.dropWaitMs[player] * this.urgentWaitPercent[player] / 100;
                     moveWait = this.moveWaitMs[player] * this.urgentWaitPercent[player] / 100;
                  } else {
                     dropWait = this.dropWaitMs[player];
                     moveWait = this.moveWaitMs[player];
                  }
                  if (dropWait > this.dropWaitTimer[player]) {
                     this.dropWaitTimer[player] += this.frameDelta;
                  } else {
                     this.aiAction[player] = 5;
                     this.dropWaitTimer[player] = 0;
                  }
                  if (moveWait > this.moveWaitTimer[player]) {
                     this.moveWaitTimer[player] += this.frameDelta;
                  } else {
                     this.moveWaitTimer[player] = 0;
                     if (this.currentRow[player] > this.aiRow[player] && this.currentRow[player] < 10) {
                        this.aiAction[player] = 5;
                     }
                     if (this.column[player] < this.aiColumn[player]) {
                        this.aiAction[player] = AI_MODE_RIGHT;
                     } else if (this.column[player] > this.aiColumn[player]) {
                        this.aiAction[player] = AI_MODE_LEFT;
                     }
                     if (this.pieceType[player] == 3) {
                        final int temp = this.cells[player][4];
                        if (this.aiColor[player] != temp) {
                           if ((this.aiColor[player] - temp + this.colorCount[player]) % this.colorCount[player] < this.colorCount[player] / 2) {
                              this.aiAction[player] = 1;
                           } else {
                              this.aiAction[player] = 2;
                           }
                        }
                     } else if (this.rotation[player] != this.aiRotation[player]) {
                        if ((this.rotation[player] - this.aiRotation[player] + 4) % 4 > 2) {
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
                        if (this.colorCount[player] == 5 && next > 5 || this.colorCount[player] == 4 && next > 4 || this.colorCount[player] == 3 && next > 3) {
                           next = 1;
                        }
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
                        this.groundTime[player] = 0;
                     } else if (this.pieceType[player] == 0) {
                        this.failedTurns[player]++;
                        if (this.failedTurns[player] == 2) {
                           this.failedTurns[player] = 0;
                           if (this.rotatePiece(player, 2)) {
                              this.dropState[player] = STATE_DROPPING;
                              this.lockTimer[player] = 0;
                              this.refreshBoardState(player);
                              this.groundTime[player] = 0;
                           }
                        }
                     }
                     break;
                  }
                  case 2: {
                     if (this.pieceType[player] == 3) {
                        // cycle the piece's color downwards
                        byte prev = (byte) (this.cells[player][1] - 1);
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
                        this.groundTime[player] = 0;
                     } else if (this.pieceType[player] == 0) {
                        this.failedTurns[player]++;
                        if (this.failedTurns[player] == 2) {
                           this.failedTurns[player] = 0;
                           if (this.rotatePiece(player, 2)) {
                              this.dropState[player] = STATE_DROPPING;
                              this.lockTimer[player] = 0;
                              this.refreshBoardState(player);
                              this.groundTime[player] = 0;
                           }
                        }
                     }
                     break;
                  }
                  case AI_MODE_LEFT: {
                     if (!this.collides(player, this.column[player] - 1, this.currentRow[player])) {
                        this.column[player]--;
                        this.refreshBoardState(player);
                     }
                     break;
                  }
                  case AI_MODE_RIGHT: {
                     if (!this.collides(player, this.column[player] + 1, this.currentRow[player])) {
                        this.column[player]++;
                        this.refreshBoardState(player);
                     }
                     break;
                  }
                  case 5: {
                     if (this.dropState[player] == STATE_LANDED) {
                        this.dropCounter[player] = 2;
                     } else if (this.canMoveDown(player)) {
                        this.currentRow[player]++;
                     } else {
                        this.dropTimer[player] = this.dropDelay[player];
                     }
                     this.carryScore[player]++;
                     this.stageScore[player]++;
                     break;
                  }
               }
            }
            this.piecePixelX[player] = columnX[player] + (this.column[player] - 1 << 3);
            this.piecePixelY[player] = 21 + (this.currentRow[player] - 1) * 7;
            break;
         }

         case 2: {
            for (int k = 0; k < 6; k++) {
               this.columnState[player][k] = 2;
            }
            for (int l = 0; l < 3; l++) {
               for (int m = 0; m < 3; m++) {
                  final int color;
                  if ((color = this.cells[player][l + m * 3]) != 0) {
                     // Grid cell (l, m) lands on board row currentRow - 1 + m.
                     this.board[player][this.boardColumn(player, l) + (this.currentRow[player] - 1 + m) * 6] = (byte)color;
                     this.columnState[player][this.boardColumn(player, l)] = 0;
                     this.cells[player][l + m * 3] = 0;
                  }
               }
            }
            this.clearHighlight(player);
            this.column[player] = 2;
            this.currentRow[player] = 1;
            this.piecePixelX[player] = 0 + columnX[player] + (this.column[player] - 1 << 3);
            this.piecePixelY[player] = 21 + (this.currentRow[player] - 1) * 7;
            placed = true;
            break;
         }
        }
        if (this.prevColumn[player] != this.column[player] || this.prevRow[player] != this.currentRow[player] || this.prevRotation[player] != this.rotation[player]) {
         this.pieceRedraw[player] = true;
        }
        return placed;
   }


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
                while (garbage > 0 && garbage >= garbageIconValues[idx]) {
                    drawImageAt(spriteImages[0x1f - idx], 2 + rx * 16 / 2 + player * 132 / 2, 26, graphics);
                    garbage -= garbageIconValues[idx];
                    if (++rx >= 6) {
                        return;
                    }
                }
            }
        }
    }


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


    private void drawCellPattern(final int shape, final int facing, final int x, final int y, final byte[] data) {
        final byte dir = directionCycle[facing];
        final byte dir2 = directionCycle[(facing + 1) % 4];
        final byte color = data[4];
        // colors of the neighbours of the centre cell in the two directions
        final byte color2 = data[1 + directionVectors[dir][0] + (1 + directionVectors[dir][1]) * 3];
        final byte color3 = data[1 + directionVectors[dir2][0] + (1 + directionVectors[dir2][1]) * 3];
        final int hx = x + 8;
        final int hy = y + 7;
        int bx = hx;
        int by = hy;
        switch (shape) {
        case 0: {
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


    private void drawBoardCell(final int player, final int col, final int row) {
        if (col < 0 || col >= BOARD_COLS || row <= 1 || row >= BOARD_ROWS) {
            return;
        }
        if (this.bonusReady[player]) {
            if (row >= 4 && 10 >= row) {
                graphics.setClip(columnX[player] + (col << 3), 21 + row * 7, 8, 7);
                drawImageAt(spriteImages[0x50], columnX[player], 49, graphics);
                graphics.setClip(0, 0, 120, 120);
            } else {
                fillBlackRect(columnX[player] + (col << 3), 21 + row * 7, 8, 7, graphics);
            }
            return;
        }
        graphics.setClip(columnX[player] + (col << 3), 21 + row * 7, 8, 7);
        drawImageAt(spriteImages[0x4e], columnX[player] - 1, 35, graphics);
        graphics.setClip(0, 0, 120, 120);
    }


    private void drawNextPieces(final int player) {
        for (int h = 1; h >= 0; h--) {
            final byte shape;
            int offsetX;
            if ((shape = this.pieceKinds[player][h]) == 0) {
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
                    // For player 0 in mode 7, marked cells (groupMarks 1) other than color 6 are
                    // redrawn 1 px right and down with the highlight sprite.
                    if (0 == player && 7 == this.modeIndex[player] && 1 == this.groupMarks[player][idx] && 6 != cur) {
                        redraw = true;
                        offsetX = (j << 3) + 1;
                        offsetY = k * BOARD_CELL_SIZE + 1;
                    } else if (9 != this.modeIndex[player] && 21 != this.modeIndex[player]) {
                        if (this.drawnBoard[player][idx] != this.board[player][idx]) {
                            redraw = true;
                            this.drawBoardCell(player, j, k);
                        }
                    } else {
                        // the board slides down out of view
                        redraw = true;
                        // modeTimer is in thousandths of the board height. For example, 500
                        // shifts cells by 49 px. Cells moved past 98 px (14 rows of 7) are not
                        // drawn.
                        offsetY = k * BOARD_CELL_SIZE + this.modeTimer[player] * 98 / 1000;
                        if (offsetY > 98) {
                           redraw = false;
                        }
                    }
                    if (redraw) {
                        final int offsetX2 = columnX[player] + offsetX;
                        final int offsetY2 = 21 + offsetY;
                        if (0 == player && 7 == this.modeIndex[player] && 1 == this.groupMarks[0][idx]) {
                            this.drawBoardCell(0, j, k);
                            drawImageAt(spriteImages[cur + 0x74], offsetX2, offsetY2, graphics);
                        } else {
                            drawImageAt(spriteImages[cur + 0x55], offsetX2, offsetY2, graphics);
                        }
                    }
                } else {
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
        if (this.modeIndex[player] == 9 || 21 == this.modeIndex[player]) {
            graphics.setColor(156, 206, 254);
            graphics.drawLine(0, 119, 120, 119);
        }
    }


    private void clearHighlight(final int player) {
        for (int j = 0; j < 84; j++) {
            this.markers[player][j] = 0;
        }
    }


    /**
     * Rebuilds the landing preview in markers. For each of the grid's three columns, the
     * lowest piece cell goes on the lowest empty board cell of that column and the cells above it
     * follow, stored as color + 27.
     */
    private void refreshBoardState(final int player) {
        this.clearHighlight(player);
        for (int k = 0; k < 3; k++) {
            for (int l = 2; l >= 0; l--) {
                if (this.cells[player][k + l * 3] != 0) {
                    // first empty cell of the column, scanning up from the bottom row
                    for (int m = 13; m >= 0; m--) {
                        if (this.board[player][this.column[player] - 1 + k + m * BOARD_COLS] == 0) {
                            for (int k2 = l; k2 >= 0; k2--) {
                                final byte color;
                                if ((color = this.cells[player][k + k2 * 3]) != 0) {
                                    final int offsetX = this.column[player] - 1 + k;
                                    final int offsetY = m + (k2 - l);
                                    this.markers[player][offsetX + offsetY * BOARD_COLS] = color + 27;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
        this.pieceRedraw[player] = true;
    }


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
        boardRedraw[player] = true;
    }


    private void clearMarkedCells(int player, byte[] values) {
        int index = 0;
        for (; index < 84; index++) {
            if (groupMarks[player][index] == 1) {
                values[index] = 0;
            }
        }
    }


    /**
     * groupMarks codes are 0 unvisited, 1 marked for removal, 2 finished, 3 in the group being
     * filled, and 4 a differently coloured neighbour touched by this fill. The fill recurses once
     * per group cell, so the depth is at most 84.
     */
    private void floodFill(int player, int column, int row, boolean markLinks) {
        groupMarks[player][column + row * 6] = 3;
        if (markLinks) {
            linkBits[player][column + row * 6] = 0;
        }
        // linkBits gets bit dir for each same-coloured neighbour. A link that involves a floating
        // cell from garbageMask is kept only for the first two directions.
        for (int dir = 0; dir < 4; dir++) {
            int nextColumn = column + directionVectors[dir][0];
            int nextRow = row + directionVectors[dir][1];
            if (nextColumn < 0 || nextColumn >= 6 || nextRow < 0 || nextRow >= 14) {
                continue;
            }
            if (groupMarks[player][nextColumn + nextRow * 6] == 0) {
                if (workBoard[player][nextColumn + nextRow * 6] == workBoard[player][column + row * 6]) {
                    groupMarks[player][nextColumn + nextRow * 6] = 3;
                    groupCount[player]++;
                    if (markLinks
                            && (!garbageMask[player][column + row * 6]
                            && !garbageMask[player][nextColumn + nextRow * 6]
                            || dir <= 1)) {
                        linkBits[player][column + row * 6] |= (byte) (1 << dir);
                    }
                    // Recursively visit all connected same-colored neighbors
                    floodFill(player, nextColumn, nextRow, markLinks);
                } else {
                    // Mark differently-colored neighbor for cleanup later
                    groupMarks[player][nextColumn + nextRow * 6] = 4;
                }
            } else if (markLinks && groupMarks[player][nextColumn + nextRow * 6] == 3
                    && (!garbageMask[player][column + row * 6]
                    && !garbageMask[player][nextColumn + nextRow * 6]
                    || dir <= 1)) {
                linkBits[player][column + row * 6] |= (byte) (1 << dir);
            }
        }
    }


    private void markGroups(int player, boolean skipCopy) {
        for (int i = 0; i < 84; i++) {
            groupMarks[player][i] = 0;
        }
        if (!skipCopy) {
            for (int column = 0; column < 6; column++) {
                for (int row = 0; row < 14; row++) {
                    workBoard[player][column + row * 6] = board[player][column + row * 6];
                }
            }
        }
        for (int column = 0; column < 6; column++) {
            for (int row = 0; row < 14; row++) {
                byte cell;
                if (groupMarks[player][column + row * 6] != 0) {
                    continue;
                }
                cell = workBoard[player][column + row * 6];
                if (cell == 0) {
                    groupMarks[player][column + row * 6] = 2;
                    continue;
                }
                if (cell == 6) { // garbage block, never grouped
                    groupMarks[player][column + row * 6] = 2;
                    continue;
                }
                floodFill(player, column, row, true);
                for (int i = 0; i < 84; i++) {
                    if (groupMarks[player][i] == 4) {
                        groupMarks[player][i] = 0;
                        continue;
                    }
                    if (groupMarks[player][i] == 3) {
                        groupMarks[player][i] = 2;
                        continue;
                    }
                }
            }
        }
    }


    private boolean snapshotAndCheck(int player, boolean scoring) {
        for (int column = 0; column < 6; column++) {
            for (int row = 0; row < 14; row++) {
                workBoard[player][column + row * 6] = board[player][column + row * 6];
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
            groupMarks[player][i] = 0;
        }
        for (int column = 0; column < 6; column++) {
            for (int row = 0; row < 14; row++) {
                byte cell;
                if (groupMarks[player][column + row * 6] != 0) {
                    continue;
                }
                cell = workBoard[player][column + row * 6];
                if (cell == 0) {
                    groupMarks[player][column + row * 6] = 2;
                    continue;
                }
                if (cell == 6) {
                    groupMarks[player][column + row * 6] = 2;
                    continue;
                }
                groupCount[player] = 1;
                floodFill(player, column, row, scoring);
                for (int i = 0; i < 84; i++) {
                    if (groupMarks[player][i] == 4) {
                        groupMarks[player][i] = 0;
                        continue;
                    }
                    if (groupMarks[player][i] == 3) {
                        if (groupCount[player] >= 4) {
                            groupMarks[player][i] = 1;
                            if (scoring) {
                                cleared = true;
                            }
                            continue;
                        }
                        groupMarks[player][i] = 2;
                    }
                }
                if (!scoring || groupCount[player] < 4) {
                    continue;
                }
                lineScoreA[player] += groupCount[player] * 10;
                if (difficulty == 2) {
                    cascadeLeft -= groupCount[player];
                    if (cascadeLeft < 0) {
                        gameMode = (byte) Math.min(gameMode + 1, 99);
                        level[0]++;
                        if (level[0] > 99) {
                            level[0] = 90;
                        }
                        cascadeLeft = 30;
                    }
                }
                clearedKinds[player][cell - 1] = true;
                if (groupCount[player] < 5) {
                    continue;
                }
                int tierIndex;
                // Groups of 5 or more also add groupSizeBonus[size - 5], with the index capped at
                // 6. Size 5 adds 1, size 10 adds 6, and size 11 or more adds 8. bonusA accumulates
                // across calls, while only lineScoreA and bonus are reset above.
                if ((tierIndex = groupCount[player] - 5) >= 7) {
                    tierIndex = 6;
                }
                bonusA[player] += groupSizeBonus[tierIndex];
            }
        }
        if (cleared) {
            for (int column = 0; column < 6; column++) {
                for (int row = 0; row < 14; row++) {
                    if (groupMarks[player][column + row * 6] != 1 || workBoard[player][column + row * 6] == 6) {
                        continue;
                    }
                    for (int dir = 0; dir < 4; dir++) {
                        int nextColumn = column + directionVectors[dir][0];
                        int nextRow = row + directionVectors[dir][1];
                        if (nextColumn < 0 || nextColumn >= 6 || nextRow < 0 || nextRow >= 14) {
                            continue;
                        }
                        if (workBoard[player][nextColumn + nextRow * 6] == 6) {
                            groupMarks[player][nextColumn + nextRow * 6] = 1;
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
            if (count >= 2) {
                bonus[player] = colorCountBonus[count - 2];
            }
        }
        return cleared;
    }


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
                dropWaitMs[1] = 6000;
                moveWaitMs[1] = 30;
                urgentWaitPercent[1] = 100;
                level[1] = 0;
                break;
            case 1:
                patternIndex = 4;
                boardRules[1] |= 588;
                playerAnimTimer[1] = 8000;
                pieceSpeed[1] = 1;
                maxLevel[1] = 1;
                dropWaitMs[1] = 6000;
                moveWaitMs[1] = 30;
                urgentWaitPercent[1] = 100;
                level[1] = 0;
                break;
            case 2:
                patternIndex = 6;
                boardRules[1] |= 620;
                playerAnimTimer[1] = 2000;
                pieceSpeed[1] = 2;
                maxLevel[1] = 1;
                dropWaitMs[1] = 200;
                moveWaitMs[1] = 30;
                urgentWaitPercent[1] = 100;
                level[1] = 0;
                break;
            case 3:
                patternIndex = 7;
                boardRules[1] |= 588;
                playerAnimTimer[1] = 500;
                pieceSpeed[1] = 2;
                maxLevel[1] = 1;
                dropWaitMs[1] = 120;
                moveWaitMs[1] = 16;
                urgentWaitPercent[1] = 100;
                level[1] = 0;
                break;
            case 4:
                patternIndex = 5;
                boardRules[1] |= 588;
                playerAnimTimer[1] = 4000;
                pieceSpeed[1] = 2;
                maxLevel[1] = 1;
                dropWaitMs[1] = 600;
                moveWaitMs[1] = 30;
                urgentWaitPercent[1] = 100;
                level[1] = 0;
                break;
            case 5:
                patternIndex = 1;
                boardRules[1] |= 588;
                playerAnimTimer[1] = 2000;
                pieceSpeed[1] = 2;
                maxLevel[1] = 1;
                dropWaitMs[1] = 140;
                moveWaitMs[1] = 20;
                urgentWaitPercent[1] = 80;
                level[1] = 0;
                break;
            case 6:
                patternIndex = 4;
                boardRules[1] |= 588;
                playerAnimTimer[1] = 500;
                pieceSpeed[1] = 2;
                maxLevel[1] = 1;
                dropWaitMs[1] = 120;
                moveWaitMs[1] = 20;
                urgentWaitPercent[1] = 70;
                level[1] = 1;
                break;
            case 7:
                patternIndex = 3;
                boardRules[1] |= 516;
                pieceSpeed[1] = 3;
                maxLevel[1] = 1;
                playerAnimTimer[1] = 30;
                dropWaitMs[1] = 80;
                moveWaitMs[1] = 10;
                urgentWaitPercent[1] = 70;
                level[1] = 1;
                playerDead[1] = true;
                break;
            case 8:
                patternIndex = 2;
                boardRules[1] |= 516;
                pieceSpeed[1] = 3;
                maxLevel[1] = 2;
                playerAnimTimer[1] = 30;
                dropWaitMs[1] = 60;
                moveWaitMs[1] = 8;
                urgentWaitPercent[1] = 50;
                level[1] = 2;
                break;
            case 9:
                patternIndex = 8;
                boardRules[1] |= 516;
                pieceSpeed[1] = 3;
                maxLevel[1] = 1;
                playerAnimTimer[1] = 30;
                dropWaitMs[1] = 40;
                moveWaitMs[1] = 8;
                urgentWaitPercent[1] = 50;
                level[1] = 2;
                break;
            case 10:
                patternIndex = 9;
                boardRules[1] |= 1024;
                pieceSpeed[1] = 5;
                playerAnimTimer[1] = 40;
                dropWaitMs[1] = 20;
                moveWaitMs[1] = 6;
                urgentWaitPercent[1] = 30;
                level[1] = 4;
                break;
            case 11:
                patternIndex = 10;
                boardRules[1] |= 1024;
                pieceSpeed[1] = 3;
                playerAnimTimer[1] = 30;
                dropWaitMs[1] = 20;
                moveWaitMs[1] = 8;
                urgentWaitPercent[1] = 20;
                level[1] = 4;
                break;
        }
        for (int row = 0; row < 14; row++) {
            for (int column = 0; column < 6; column++) {
                byte depth;
                if ((depth = (byte) (thinkFieldTable[patternIndex][row][column] / 2)) > 25) {
                    depth = 25;
                }
                boardFlags[1][column + row * 6] = depth;
            }
        }
        return (byte) patternIndex;
    }


    /**
     * groupSize[player] serves as the append position in groupCells. A cell is appended once, and
     * only when its colour matches the cell it was reached from.
     */
    private void addCandidate(int player, int from, int to) {
        if (!visited[to] && workBoard[player][from] == workBoard[player][to]) {
            visited[to] = true;
            groupCells[groupSize[player]++] = (byte) to;
        }
    }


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
        dropWaitTimer[player] = 0;
        moveWaitTimer[player] = 0;
        aiPhase[player] = 1;
        finished[player] = false;
    }


    private int getWeight(int player, int height) {
        int min = Math.min(23, height);
        int weightIndex = 0;
        if (bonusReady[player]) {
            weightIndex = 1;
        }
        return chainBonusTable[characterIndex[player]][min][weightIndex];
    }


    private int getFallDelay() {
        if (stageMs / 1000 >= 96) {
            int index;
            if ((index = stageMs / 1000 - 96 >> 3) >= 27) {
                index = 26;
            }
            return Math.max(120 * marginTable[index][0] / marginTable[index][1], 1);
        }
        return 120;
    }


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


    private void setCell(int player, int column, int row, byte value) {
        if (row < 2) {
            return;
        }
        workBoard[player][column + row * 6] = value;
    }


    private boolean hasBlocksNearTop(int player) {
        hasTopBlock[player] = false;
        if (workBoard[player][2 + 2 * 6] != 0) {
            hasTopBlock[player] = true;
        }
        if (workBoard[player][3 + 2 * 6] != 0) {
            hasTopBlock[player] = true;
        }
        return hasTopBlock[player];
    }


    /**
     * Returns urgency 0, 1 or 2, also stored in stackUrgency. Without bonusReady, 30 or fewer
     * empty cells give 1 and 24 or fewer give 2. A block at column 2 or 3 of row 3 forces 2. With
     * rule bit 8 the incoming-garbage check is skipped. Otherwise pending garbage forces 2, or
     * with bonusReady only when more than 4 is pending.
     */
    private byte evaluateStack(int player) {
        stackUrgency[player] = 0;
        byte total = 0;
        for (int column = 0; column < 6; column++) {
            total += emptyCounts[player][column];
        }
        if (!bonusReady[player]) {
            if (total <= 30 && stackUrgency[player] == 0) {
                stackUrgency[player] = 1;
            }
            if (total <= 24) {
                stackUrgency[player] = 2;
            }
        }
        if (workBoard[player][2 + 3 * 6] == 0) {
            if (workBoard[player][3 + 3 * 6] != 0) {
                stackUrgency[player] = 2;
            }
        } else {
            stackUrgency[player] = 2;
        }
        if ((boardRules[player] & 8) > 0) {
            return stackUrgency[player];
        }
        if (incomingGarbage[player] > 0) {
            if (!bonusReady[player]) {
                stackUrgency[player] = 2;
            } else if (incomingGarbage[player] > 4) {
                stackUrgency[player] = 2;
            }
        }
        return stackUrgency[player];
    }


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
                if (best < bestValues[player][index] || score == 0) {
                    score = index;
                    best = bestValues[player][index];
                }
            }
        } while (++index <= 16);
        return score;
    }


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
                    stackUrgency[player] = 1;
                }
                if (lastTier[player] > 6) {
                    stackUrgency[player] = 2;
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
        if (stackUrgency[player] == 1) {
            chosen = findHighestValid(player, 2);
        }
        if (stackUrgency[player] >= 2) {
            chosen = findHighestValid(player, 1);
        }
        if (bestRotation[player][chosen] == -1 && bestRotation[player][0] != -1) {
            chosen = 0;
        }
        aiRotation[player] = bestMoveCount[player][chosen] - 1;
        aiColumn[player] = bestRotation[player][chosen] % 6;
        aiRow[player] = bestRotation[player][chosen] / 6;
        if (bestRotation[player][chosen] == -1) {
            aiRotation[player] = 0;
            aiColor[player] = cells[player][1];
            aiColumn[player] = 2;
            aiRow[player] = 1;
        }
        if (bonusReady[player]) {
            lastTier[player]++;
        }
        finished[player] = false;
        return true;
    }


    /**
     * Clears the whole board. In difficulty 2 mode it also clears the scores and link bits and
     * passes a grid number to fillShuffledGrid.
     */
    private void resetPlayer(int player) {
        playerLost[player] = false;
        for (int i = 0; i < 84; i++) {
            board[player][i] = 0;
        }
        if (difficulty == 2) {
            for (int i = 0; i < 84; i++) {
                markers[player][i] = 0;
            }
            modeIndex[player] = 20;
            fillShuffledGrid(saveData, (difficultyLevel[player] - 3 << 2) + Math.abs(random.nextInt()) % 4, player);
            for (int i = 0; i < 84; i++) {
                linkBits[player][i] = 0;
            }
        } else {
            modeIndex[player] = 1;
        }
    }


    private void updatePlayer(int player) {
        for (int i = 0; i < 84; i++) {
            drawnBoard[player][i] = board[player][i];
        }

        savedModeIndex[player] = modeIndex[player];
        savedLevelMeter[player] = barHeights[player];
        savedAttackTimer[player] = attackTimer[player];

        for (int i = 0; i < 84; i++) {
            drawnMarkers[player][i] = markers[player][i];
        }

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
                        stackUrgency[player] = 0;
                        scoredThisCall[player] = 0;

                        countEmptyColumns(player);

                        // Types 2 and 3 always cover searchColumn + 1, so only columns 0 to 4 are tried.
                        // Types 0 and 1 try all six columns and reject out-of-range orientations
                        // case by case. With rule bit 1, only one orientation is tried per column.
                        // The square tries one orientation per color, up to colorCount.
                        switch (pieceType[player]) {
                            case 0: {
                                lastSearchColumn[player] = 5;
                                orientationCount[player] = 4;
                                if ((boardRules[player] & 1) > 0) {
                                    orientationCount[player] = 1;
                                }
                                break;
                            }
                            case 1: {
                                lastSearchColumn[player] = 5;
                                orientationCount[player] = 4;

                                if ((boardRules[player] & 1) > 0) {
                                    orientationCount[player] = 1;
                                }
                                break;
                            }
                            case 2: {
                                lastSearchColumn[player] = 4;
                                orientationCount[player] = 4;
                                if ((boardRules[player] & 1) > 0) {
                                    orientationCount[player] = 1;
                                }
                                break;
                            }
                            case 3: {
                                lastSearchColumn[player] = 4;
                                orientationCount[player] = colorCount[player];
                                break;
                            }
                        }

                        searchOrientation[player] = 0;
                        searchColumn[player] = 0;
                        aiPhase[player] = 3;
                    }
                    case 3: {
                        if (scoredThisCall[player] >= 1) {
                            scoredThisCall[player] = 0;
                            break stateLoop;
                        }
                        
                        lineScoreA[player] = lineScoreB[player] = pieceScoreA[player] = bonusA[player] = bonus[player] = 0;

                        for (int i = 0; i < 84; i++) {
                            workBoard[player][i] = board[player][i];
                            workLinkBits[player][i] = linkBits[player][i];
                        }

                        searchOrientation[player]++;
                        switch (pieceType[player]) {
                            case 0: {
                                if (((searchColumn[player] == 5) && (searchOrientation[player] == 2))) {
                                    searchOrientation[player]++;
                                } else if (((searchColumn[player] == 0) && (searchOrientation[player] == 4))) {
                                    searchOrientation[player]++;
                                } else if ((cells[player][4] == cells[player][1]) && (searchOrientation[player] >= 3)) {
                                    searchOrientation[player] = (byte) (orientationCount[player] + 1);
                                }
                                break;
                            }
                            case 1: {

                                if (cells[player][4] == cells[player][5]) {
                                    if ((searchOrientation[player] == 2) || (searchOrientation[player] == 4)) {
                                        searchOrientation[player]++;
                                    }
                                } else if (searchOrientation[player] == 3) {
                                    searchOrientation[player]++;
                                }
                                break;
                            }
                        }

                        // searchOrientation is the orientation number within column searchColumn. Past
                        // orientationCount, the search moves one column to the right.
                        if (searchOrientation[player] > orientationCount[player]) {

                            searchOrientation[player] = 0;
                            searchColumn[player]++;

                            if (searchColumn[player] > lastSearchColumn[player]) {
                                aiPhase[player] = 0;
                                finished[player] = true;
                            }
                            continue;
                        }

                        boolean ok;

                        byte phase = searchColumn[player];
                        byte moveIdx = searchOrientation[player];

                        int colLeftHeight = -1;
                        int colRightHeight = -1;

                        int colHeight = emptyCounts[player][phase] - 1 + 2;

                        if (phase > 0) {
                            colLeftHeight = emptyCounts[player][phase - 1] - 1 + 2;
                        }
                        if (phase < 5) {
                            colRightHeight = emptyCounts[player][phase + 1] - 1 + 2;
                        }

                        boolean allowed = true;

                        if ((phase == 1 && workBoard[player][cellIndex(1, 1)] != 0) ||
                                (phase == 4 && workBoard[player][cellIndex(4, 1)] != 0)) {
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
                                            aiColumn[player] = phase;
                                            aiRow[player] = colHeight;

                                            setCell(player, phase, colHeight, cells[player][4]);
                                            setCell(player, phase, colHeight - 1, cells[player][1]);
                                            break;
                                        }
                                        case 1: { // 右へ
                                            if (colRightHeight < 2) {
                                                ok = false;
                                                break placement;
                                            }

                                            aiColumn[player] = phase;
                                            aiRow[player] = colHeight;

                                            setCell(player, phase, colHeight, cells[player][4]);
                                            setCell(player, phase + 1, colRightHeight, cells[player][1]);
                                            break;
                                        }
                                        case 2: { // 上下反転
                                            aiColumn[player] = phase;
                                            aiRow[player] = colHeight - 1;

                                            setCell(player, phase, (colHeight - 1), cells[player][4]);
                                            setCell(player, phase, colHeight, cells[player][1]);
                                            break;
                                        }
                                        case 3: { // 左へ
                                            if (colLeftHeight < 2) {
                                                ok = false;
                                                break placement;
                                            }

                                            aiColumn[player] = phase;
                                            aiRow[player] = colLeftHeight;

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

                                            aiColumn[player] = phase;
                                            aiRow[player] = colHeight;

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
                                            aiColumn[player] = phase;
                                            aiRow[player] = colHeight - 1;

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
                                            aiColumn[player] = phase;
                                            aiRow[player] = (colHeight - 1);

                                            setCell(player, aiColumn[player], aiRow[player], cells[player][4]);
                                            setCell(player, phase, colHeight, cells[player][1]);
                                            setCell(player, phase - 1, colLeftHeight, cells[player][5]);
                                            break;
                                        }
                                        case 3: {
                                            if ((colLeftHeight < 2) || (phase < 1)) {
                                                ok = false;
                                                break placement;
                                            }
                                            aiColumn[player] = phase;
                                            aiRow[player] = colHeight;

                                            setCell(player, aiColumn[player], aiRow[player], cells[player][4]);
                                            setCell(player, phase - 1, colLeftHeight, cells[player][1]);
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

                                    aiColumn[player] = phase;
                                    aiRow[player] = colHeight;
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

                                    if (moveIdx == 1) {
                                        color = cells[player][4];
                                    } else {
                                        color = (byte) (aiColor[player] + 1);
                                        if (color > colorCount[player]) {
                                            color = 1;
                                        }
                                    }

                                    aiColor[player] = color;

                                    aiColumn[player] = phase;
                                    aiRow[player] = colHeight;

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
                        // chain simulation below on workBoard.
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

                while (removeGroups(player, true)) {
                    clearMarkedCells(player, workBoard[player]);

                    chains++;
                    pieceScoreA[player] = getWeight(player, chains);

                    int f = (lineScoreA[player] + lineScoreB[player]) * (pieceScoreA[player] + bonus[player] + bonusA[player]);

                    if (f > 99999999) {
                        f = 99999999;
                    }

                    lastScoreGain[player] += ((f + carryScore[player]) / getFallDelay());

                    for (int x = 0; x < 6; x++) {

                        int emptyY = 14 - 1;
                        boolean hasEmpty = false;

                        for (int y = 14 - 1; y >= 0; y--) {
                            int idx = cellIndex(x, y);
                            byte cell = workBoard[player][idx];

                            if (!hasEmpty && cell == 0) {
                                emptyY = y;
                                hasEmpty = true;
                            } else if (hasEmpty && cell != 0) {
                                moved = true;

                                workBoard[player][cellIndex(x, emptyY)] = workBoard[player][idx];
                                workBoard[player][idx] = 0;

                                emptyY--;
                                // The scan resumes at the next empty slot, so all blocks fall.
                                y = emptyY + 1;
                                hasEmpty = false;
                            }
                        }
                    }

                    if (!moved) {
                        break;
                    }

                    markGroups(player, true);
                }

                chainLength[player] = chains;

                if (chainLength[player] > 0) {

                    hasBlocksNearTop(player);

                    if ((boardRules[player] & 1024) > 0) {
                        outer:
                        {
                            for (int y = 0; y < 12; y++) {
                                for (int x = 0; x < 6; x++) {
                                    if (workBoard[player][cellIndex(x, y)] != 0) {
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
                    // Groups are followed through the link bits in workLinkBits: 1 down, 2 up, 4
                    // right, 8 left. Each seed costs (50 - h) << 8 from boardFlags; h = 10 costs
                    // 40 × 256 = 10240. Value 6, the garbage block written in state 8, is never a
                    // seed. When hasBlocksNearTop is true, the score stays at -100000000.
                    int dangerScore = 10_000_000;

                    for (int i = 0; i < visited.length; i++) {
                        visited[i] = false;
                    }

                    for (int y = 2; y < 14; y++) {
                        for (int x = 0; x < 6; x++) {
                            byte cell = workBoard[player][cellIndex(x, y)];
                            int h = boardFlags[player][cellIndex(x, y)];

                            if ((cell != 0) && (cell != 6) && (!visited[cellIndex(x, y)])) {

                                // groupCells holds the cells of the current group, seeded here, and
                                // groupSize[player] holds their count. The loop below keeps
                                // walking entries as long as that count grows.
                                groupCells[0] = (byte) (cellIndex(x, y));

                                visited[cellIndex(x, y)] = true;
                                groupSize[player] = 1;

                                for (int idx = 0; idx < groupSize[player]; idx++) {
                                    byte cur = groupCells[idx];
                                    int xx = cur % 6;
                                    int yy = cur / 6;

                                    if ((workLinkBits[player][cur] & 1) > 0) {

                                        int ny = yy + 1;

                                        if (ny < 14) {
                                            int ni = cellIndex(xx, ny);

                                            addCandidate(player, cur, ni);
                                        }
                                    }

                                    if ((workLinkBits[player][cur] & 2) > 0) {

                                        int ny = yy - 1;

                                        if (ny >= 0) {
                                            int ni = cellIndex(xx, ny);

                                            addCandidate(player, cur, ni);
                                        }
                                    }

                                    if ((workLinkBits[player][cur] & 4) > 0) {
                                        int nx = xx + 1;

                                        if (nx < 6) {
                                            int ni = cellIndex(nx, yy);
                                            addCandidate(player, cur, ni);
                                        }
                                    }

                                    if ((workLinkBits[player][cur] & 8) > 0) {
                                        int nx = xx - 1;

                                        if (nx >= 0) {
                                            int ni = cellIndex(nx, yy);
                                            addCandidate(player, cur, ni);
                                        }
                                    }

                                    for (int i = 0; i < 3; i++) {
                                        int ny = (y + i) + 1;

                                        if (ny >= 14) {
                                            continue;
                                        }

                                        int nx = x + 1;
                                        if (nx < 6) {
                                            int ni = cellIndex(nx, ny);

                                            if (workBoard[player][ni] == cell) {
                                                dangerScore += 1024;
                                                if ((workLinkBits[player][cellIndex(x, y)] & 0xc) == 0) {
                                                    dangerScore += 256;
                                                }
                                            }
                                        }

                                        nx = x - 1;
                                        if (nx >= 0) {
                                            int ni = cellIndex(nx, ny);

                                            if (workBoard[player][ni] == cell) {
                                                dangerScore += 1024;
                                                if ((workLinkBits[player][cellIndex(x, y)] & 0xc) == 0) {
                                                    dangerScore += 256;
                                                }
                                            }
                                        }
                                    }
                                }

                                dangerScore -= ((50 - h) << 8);
                            }
                        }

                        dangerScore -= (groupSize[player]) * 100;
                    }

                    // Cells (2,2) and (3,2) are the ones whose occupancy makes states 0 and 12 set
                    // playerLost, so filling them outweighs any shape bonus. Columns 1 and 4
                    // of that row cost half as much.
                    if ((workBoard[player][cellIndex(2, 2)] != 0) || (workBoard[player][cellIndex(3, 2)] != 0)) {
                        dangerScore -= 1_000_000;
                    }
                    if ((workBoard[player][cellIndex(1, 2)] != 0) || (workBoard[player][cellIndex(4, 2)] != 0)) {
                        dangerScore -= 500_000;
                    }

                    bestScores[player][0] = dangerScore;
                }

                int x = 0;
                int y = 0;

                if (!hasTopBlock[player] || chainLength[player] != 0) {
                    if (chainLength[player] > 0) {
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

                        // Rule bit 64 adds random noise while stackUrgency is above zero. Chain
                        // gains get up to playerAnimTimer / 10 added. Shape scores lose up to
                        // playerAnimTimer × 100.
                        if (stackUrgency[player] > 0) {
                            if ((boardRules[player] & (1 << 6)) > 0) {
                                bestScores[player][1] += Math.abs(random.nextInt() % (playerAnimTimer[player] / 10));
                            }
                        }

                    } else {
                        if (stackUrgency[player] > 0) {
                            if ((boardRules[player] & (1 << 6)) > 0) {
                                bestScores[player][0] -= (Math.abs(random.nextInt() % playerAnimTimer[player])) * 100;
                            }
                        }
                    }

                    boolean ok;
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
                        bestMoveCount[player][y] = searchOrientation[player];
                        bestRotation[player][y] = (byte) (cellIndex(aiColumn[player], aiRow[player]));
                    }
                }

                scoredThisCall[player]++;

                aiPhase[player] = 3;

                markGroups(player, false);
            }
        }

        switch (modeIndex[player]) {
            case 0: {

                // If row 2 is occupied at column 2 or 3, the code skips to the playerLost line
                // after this if chain.
                if ((board[player][cellIndex(2, 2)] != 0) ||
                        (board[player][cellIndex(3, 2)] != 0)) {

                } else if (bonusReady[player]) {
                    // In bonus mode, an expired attackTimer ends the bonus. Difficulty 2 sets
                    // playerLost; the others go to state 15, which restores the saved board.
                    if (attackTimer[player] == 0) {
                        if (difficulty == 2) {
                            playerLost[player] = true;
                            return;
                        } else {
                            modeIndex[player] = 15;
                            return;
                        }
                    }

                    if (comboCount[player] == -1) {
                        modeIndex[player] = 1;
                        return;
                    }

                    int score = comboCount[player] + 1;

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

                    int minScore = Math.max(3, difficultyLevel[player] - 2);

                    if (score < minScore) {
                        score = minScore;
                    } else if (score > 15) {
                        score = 15;
                    }

                    difficultyLevel[player] = score;

                    fillShuffledGrid(saveData, ((difficultyLevel[player] - 3) << 2) + (Math.abs(random.nextInt()) % 4), player);

                    for (int i = 0; i < 84; i++) {
                        linkBits[player][i] = 0;
                    }

                    modeIndex[player] = 20;
                    return;

                } else {
                    modeIndex[player] = 1;
                    return;
                }

                playerLost[player] = true;
                return;
            }
            case 1: {
                modeTimer[player] += frameDelta;
                if (modeTimer[player] >= 50) {
                    headerRedraw[player] = true;
                    modeTimer[player] = 0;
                    modeIndex[player] = 2;

                    for (int i = 0; i < 9; i++) {
                        cells[player][i] = cellColors[player][0][i];
                    }

                    pieceType[player] = pieceKinds[player][0];

                    spawnPiece(player);

                    return;
                }
                return;
            }
            case 2: {
                modeTimer[player] += frameDelta;
                if (modeTimer[player] >= 100) {
                    headerRedraw[player] = true;
                    modeTimer[player] = 0;
                    modeIndex[player] = 3;

                    dropTimer[player] = dropState[player] = dropCounter[player] = 0;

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

                modeTimer[player] = 0;

                mode = gameMode;
                break;
            }
            case 4: {
                modeTimer[player] += frameDelta;
                if (modeTimer[player] >= 16) {
                    dropMarkedCells(player);
                    modeTimer[player] = 0;

                    if (scanColumns(player) == 2) {
                        modeIndex[player] = 5;
                        boardRedraw[player] = true;
                    }

                    markGroups(player, false);
                    return;
                }
                return;
            }
            case 5: {
                modeTimer[player] += frameDelta;

                if (modeTimer[player] >= 200) {
                    modeTimer[player] = 0;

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

                        stageScore[player] = Math.min(stageScore[player] + pieceScore[player], 99999999);
                        garbageToSend[player] = (pieceScore[player] + carryScore[player]) / getFallDelay();

                        for (int i = 0; i < 3; i++) {
                            attackTable[player][i] = 0;
                        }

                        count = incomingGarbage[player] + lineCountB[player];

                        if ((bonusPoints[player]) != 0 || (count != 0)) {
                            dropped[player] = true;
                        } else {
                            dropped[player] = false;
                            return;
                        }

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
                modeTimer[player] += frameDelta;

                if (modeTimer[player] >= 200) {
                    modeTimer[player] = 0;
                    modeIndex[player] = 7;

                    boardRedraw[player] = true;

                    if (player == 0) {
                        Math.min(19, comboCount[player]);
                    }

                    if (player == 0) {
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
                modeTimer[player] += frameDelta;

                if (modeTimer[player] >= 200) {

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

                    modeTimer[player] = 0;
                    clearMarkedCells(player, board[player]);

                    if (scanColumns(player) == 1) {
                        modeIndex[player] = 4;
                    } else {
                        modeIndex[player] = 8;
                    }

                    boardRedraw[player] = true;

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
                        playerLost[player] = true;
                        modeIndex[player] = 0;
                        return;
                    } else {
                        modeIndex[player] = 15;
                        return;
                    }
                }

                almostFull[player] = true;

                for (int x = 0; x < 6; x++) {
                    int idx = cellIndex(x, 13);

                    if (board[player][idx] != 0) {
                        almostFull[player] = false;
                        break;
                    }
                }

                // A full bar enters bonus mode. Pending garbage is banked in bonusPoints, and the
                // board is saved to savedBoard and cleared. State 15 later restores both.
                if (!(bonusReady[player]) && (barHeights[player] == 7)) {
                    bonusReady[player] = true;

                    if (player == 0) {
                        chainLinks++;
                    }

                    modeIndex[player] = 14;

                    boardRedraw[player] = true;
                    fullRedraw[player] = true;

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
                        savedBoard[player][i] = board[player][i];
                        board[player][i] = 0;
                        linkBits[player][i] = 0;
                        groupMarks[player][i] = 0;
                    }

                } else if ((incomingGarbage[player] > 0) && (!garbageReady[player])) {
                    modeIndex[player] = 13;

                    // At most 30 garbage blocks land per turn. Every column gets rows / 6, and the
                    // remainder goes one each to columnOrder entries starting at garbageColumn, which
                    // advances so the extra blocks rotate. For example, 15 blocks with garbageColumn
                    // 4 give 2 per column plus one each to columnOrder[4], [5] and [0], and
                    // garbageColumn becomes 1. The blocks use value 6 and stack up from row 13, at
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
                                int idx = (garbageColumn + x) % 6;
                                attackTableB[player][columnOrder[idx]]++;
                            }
                        }

                        for (int x = 0; x < 6; x++) {
                            for (int i = 0; i < attackTableB[player][x]; i++) {
                                garbageRows[player][cellIndex(x, 13 - i)] = 6;
                            }
                        }

                        garbageColumn = (garbageColumn + remainder) % 6;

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
                            linkBits[player][i] = 0;
                        }

                        modeIndex[player] = 20;
                    }

                    maxChains[player]++;
                    return;
                }

                return;
            }
            case 9: {
                if (modeTimer[player] < 1000) {
                    modeTimer[player] += frameDelta;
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
                modeTimer[player] += frameDelta;
                if (modeTimer[player] >= 50) {
                    dropMarkedCells(player);
                    modeTimer[player] = 0;

                    if (scanColumns(player) == 2) {
                        boardRedraw[player] = true;
                        if (modeIndex[player] == 10) {
                            modeIndex[player] = 11;
                        } else {
                            modeIndex[player] = 18;
                        }

                        if (bonusReady[player] && (bonusActive[player])) {
                            bonusActive[player] = false;
                            fullRedraw[player] = true;
                        }

                        if (almostFull[player]) {
                            almostFull[player] = false;
                            fullRedraw[player] = true;
                            return;
                        }

                        return;
                    }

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
                modeTimer[player] = 0;

                if (scanColumns(player) == 0) {

                    if (modeIndex[player] == 11) {
                        modeIndex[player] = 12;
                    } else {
                        markGroups(player, false);
                        modeIndex[player] = 19;
                    }

                    modeTimer[player] = 0;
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

                if (bonusReady[player]) {
                    modeIndex[player] = 1;

                    if ((board[player][cellIndex(2, 2)] != 0) ||
                            (board[player][cellIndex(3, 2)] != 0)) {
                        playerLost[player] = true;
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

                // feverTrackStarted keeps the bonus track from being restarted.
                if (!feverTrackStarted) {
                    stopTrack();
                    setTrack(9);
                    playTrack();
                    feverTrackStarted = true;
                }

                boardRedraw[player] = true;
                fullRedraw[player] = true;

                return;
            }
            case 15: {

                modeIndex[player] = 0;
                bonusReady[player] = false;

                boardRedraw[player] = true;
                fullRedraw[player] = true;

                if (difficulty == 0 && player == 0) {
                    barHeights[player] = 3;
                } else {
                    barHeights[player] = 0;
                }

                attackTimer[player] = 15000;
                incomingGarbage[player] += bonusPoints[player];
                bonusPoints[player] = 0;

                for (int i = 0; i < 84; i++) {
                    board[player][i] = savedBoard[player][i];
                    markGroups(player, false);
                }

                boardRedraw[player] = true;
                countEmptyColumns(player);
                pinchMode = false;
                updateMusic();

                return;
            }
            case 21:

                if (modeTimer[player] < 1000) {
                    modeTimer[player] += frameDelta;
                } else {
                    for (int i = 0; i < 84; i++) {
                        board[player][i] = 0;
                        linkBits[player][i] = 0;
                        groupMarks[player][i] = 0;
                    }
                    modeIndex[player] = 0;
                    modeTimer[player] = 0;
                }

                boardRedraw[player] = true;
                return;
            case 22:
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

        boardRedraw[player] = true;
    }


	private void drawScorePanel()
	{
		graphics.setColor(156, 206, 254);
		graphics.fillRect(51, 35, 17, 85);
		if(2 == difficulty)
		{
			graphics.setColor(packColor(231, 181, 107));
			graphics.fillRect(51, 35, 18, 32);
		} else
		{
			graphics.setColor(packColor(255, 255, 255));
			graphics.fillRect(51, 35, 18, 32);
			graphics.setColor(packColor(231, 181, 107));
			// Each bar grows up from y=67 to half of barMaxHeights[level], so barHeights entries
			// must index barMaxHeights.
			for(int barIndex = 0; barIndex < 2; barIndex++)
				graphics.fillRect(51 + barIndex * 9, 67 - barMaxHeights[barHeights[barIndex]] / 2, 9, barMaxHeights[barHeights[barIndex]] / 2);

		}
		drawImageAt(spriteImages[0x17], 51, 35, graphics);
		drawImageAt(spriteImages[0x41], 52, 92, graphics);
		drawImageAt(spriteImages[0x42], 51, 95, graphics);
		drawImageAt(spriteImages[0x2d], 58, 102, graphics);
		int seconds = attackTimer[0] / 10 % 100;
		drawDigits(59, 102, attackTimer[0] / 1000, 2);
		drawDigits(69, 102, seconds, 2);
		graphics.drawImage(spriteImages[0x43], 60, 110, 17);
	}



	private static void drawText(String text, int x, int y, Graphics gc)
	{
		gc.drawString(text, x, y, 68);
	}


	private static void drawImageAt(Image img, int x, int y, Graphics g)
	{
		g.drawImage(img, x, y, 20);
	}


	private static int packColor(int r, int g, int b)
	{
		int color;
		return color = b + (g << 8) + (r << 8 << 8);
	}


	private static void fillBlackRect(int x, int y, int w, int h, Graphics g)
	{
		int saved = g.getColor();
		g.setColor(packColor(0, 0, 0));
		g.fillRect(x, y, w, h);
		g.setColor(saved);
	}


	private static boolean loadSaveData(int recordId, byte destination[])
	{
		boolean success;
		RecordStore rs;
		int numRecords;
		int saveKey;
		success = true;

		saveKey = 1; //Storage ID
		rs = null;
		try
		{
			rs = RecordStore.openRecordStore("puyopuyo_fever", true);
			if ((numRecords = rs.getNumRecords()) >= 1)
			{
				byte[] bt = rs.getRecord(saveKey);
				System.arraycopy(bt, 0, destination, 0, bt.length);
			}
			else
			{
				destination[0] = 1;
				success = false;
			}
		}
		catch (RecordStoreNotFoundException recordStoreNotFoundException)
		{
			destination[0] = 1;
			success = false;
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch (Exception closeException) {}
			}
		}
		return success;
	}


	private static boolean saveSaveData(int recordId, byte source[])
	{
		boolean success;
		RecordStore rs;
		int numRecords;
		int saveKey;
		success = false;

		saveKey = 1;  //Storage ID
		rs = null;
		try
		{
			rs = RecordStore.openRecordStore("puyopuyo_fever", true);
			if ((numRecords = rs.getNumRecords()) < 1)
			{
				rs.addRecord(source, 0, source.length);
			}
			else
			{
				rs.setRecord(saveKey, source, 0, source.length);
			}
			success = true;
		}
		catch (Exception e)
		{
			success = false;
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch (Exception closeException) {}
			}
		}
		return success;
	}


	/**
	 * Each held key sets its own bit in heldKeys, and keyReleased clears the same bit. Key
	 * codes 1 and -1 share bit 0x20000.
	 */
	public final void keyPressed(int keyCode)
	{
		switch (keyCode)
		{
		default:
			break;

		case 50: // '2'
			heldKeys |= 4;
			break;

		case 49: // '1'
			heldKeys |= 2;
			break;

		case 48: // '0'
			heldKeys |= 1;
			break;

		case 51: // '3'
			heldKeys |= 8;
			break;

		case 52: // '4'
			heldKeys |= 16;
			break;

		case 53: // '5'
			heldKeys |= 32;
			break;

		case 54: // '6'
			heldKeys |= 64;
			break;

		case 55: // '7'
			heldKeys |= 128;
			break;

		case 56: // '8'
			heldKeys |= 256;
			break;

		case 57: // '9'
			heldKeys |= 512;
			break;

		case 42: // '*'
			heldKeys |= 1024;
			break;

		case 35: // '#'
			heldKeys |= 2048;
			break;

		case -6: // -6
			heldKeys |= 0x200000;
			break;

		case -5: // -5
			heldKeys |= 0x100000;
			break;

		case -7: // -7
			heldKeys |= 0x400000;
			break;

		case 1: // '\001'
		case -1: // -1
			heldKeys |= 0x20000;
			break;

		case -4: // -4
			heldKeys |= 0x40000;
			break;

		case -3: // -3
			heldKeys |= 0x10000;
			break;

		case -2: // -2
			heldKeys |= 0x80000;
			break;
		}
	}


	public final void keyReleased(int keyCode)
	{
		switch (keyCode)
		{
		default:
			break;

		case 50: // '2'
			heldKeys &= ~4;
			break;

		case 49: // '1'
			heldKeys &= ~2;
			break;

		case 48: // '0'
			heldKeys &= ~1;
			break;

		case 51: // '3'
			heldKeys &= ~8;
			break;

		case 52: // '4'
			heldKeys &= ~16;
			break;

		case 53: // '5'
			heldKeys &= ~32;
			break;

		case 54: // '6'
			heldKeys &= ~64;
			break;

		case 55: // '7'
			heldKeys &= ~128;
			break;

		case 56: // '8'
			heldKeys &= ~256;
			break;

		case 57: // '9'
			heldKeys &= ~512;
			break;

		case 42: // '*'
			heldKeys &= ~1024;
			break;

		case 35: // '#'
			heldKeys &= ~2048;
			break;

		case -6: // -6
			heldKeys &= ~0x200000;
			break;

		case -5: // -5
			heldKeys &= ~0x100000;
			break;

		case -7: // -7
			heldKeys &= ~0x400000;
			break;

		case 1: // '\001'
		case -1: // -1
			heldKeys &= ~0x20000;
			break;

		case -4: // -4
			heldKeys &= ~0x40000;
			break;

		case -3: // -3
			heldKeys &= ~0x10000;
			break;

		case -2: // -2
			heldKeys &= ~0x80000;
			break;
		}
	}



	private static void setLabel(int order, String text)
	{
		if(text == null)
			text = "";
		if(order == 0)
			labelTop = text;
		else
			labelBottom = text;
	}


	private void loadResources(String resourcePath, int barBgColor, int barFillColor, boolean progressEnabled, int progressCount, int progressWidth)
	{
		setLabel(0, null);
		setLabel(1, null);
		graphics.setColor(packColor(0, 0, 0));
		graphics.fillRect(0, 0, 120, 120);
		graphics.setColor(packColor(255, 255, 255));
		graphics.drawString("\u88C5\u8F7D\u4E2D", 60, 55, 65);
		graphics.setColor(packColor(128, 0, 0));
		graphics.fillRect(10, 70, 100, 7);
		graphics.setColor(packColor(192, 192, 192));
		graphics.drawRect(10, 70, 100, 7);
		repaint();
		serviceRepaints();
		try
		{
			DataInputStream die = new DataInputStream(getClass().getResourceAsStream(resourcePath));
			for(inputFlags[2] = 0; inputFlags[2] < 144; inputFlags[2]++)
			{
				// This is the same edge logic as updateKeyState. A new press of any bit in
				// 0x300020 (keys -6, -5 or '5') clears waitingForResume.
				if(waitingForResume)
				{
					inputFlags[9] = heldKeys;
					inputFlags[10] = ~inputFlags[11] & inputFlags[9];
					inputFlags[14] = inputFlags[11] & inputFlags[9];
					inputFlags[11] = inputFlags[9];
					if((inputFlags[10] & 0x300020) != 0)
						waitingForResume = false;
				}
				if(0 != inputFlags[16])
					break;
				if(inputFlags[2] >= 0 && inputFlags[2] <= 143)
				{
					byte bytes[] = new byte[imageSizes[inputFlags[2]]];
					for(int j = 0; j < imageSizes[inputFlags[2]]; j++)
						bytes[j] = die.readByte();

					spriteImages[inputFlags[2]] = Image.createImage(bytes, 0, imageSizes[inputFlags[2]]);
					System.gc();
					graphics.setColor(packColor(255, 0, 0));
					graphics.fillRect(10, 70, (100 * (inputFlags[2] + 1)) / 144, 7);
					graphics.setColor(packColor(192, 192, 192));
					graphics.drawRect(10, 70, 100, 7);
					repaint();
					serviceRepaints();
				}
			}

			die.close();
			System.gc();
		}
		catch(Exception e) { }
	}


	// Applies the sound flag inputFlags[21] to the music: on plays the menu track, off stops it.
	private void applySoundSetting()
	{
		if(0 != inputFlags[21])
		{
			stopTrack();
			nextTrack = 1;
			playTrack();
		}
		else
			stopTrack();
	}


	// An interruption pauses the game as hiding the canvas does.
	private void handleInterruption()
	{
		hideNotify();
	}


	private void setTrack(int trackId)
	{
		nextTrack = trackId;
	}


	private void playTrack()
	{
		try
		{
			bgmPlayer = null;
			System.gc();
			if(inputFlags[21] == 1)
			{
				bgmPlayer = createPlayer(bgmFileNames[nextTrack], "audio/midi");
				if(nextTrack == 0 || nextTrack == 11 || nextTrack == 10)
					bgmPlayer.setLoopCount(1);
				else
					bgmPlayer.setLoopCount(-1);
				bgmPlayer.start();
				currentMusicId = nextTrack;
			}
		}
		catch(Exception e) { }
	}


	private static void stopTrack()
	{
		if(bgmPlayer != null)
		{
			try
			{
				bgmPlayer.stop();
				bgmPlayer.close();
			}
			catch(Exception e) { }
			bgmPlayer = null;
			System.gc();
		}
		currentMusicId = -1;
	}


	private Player createPlayer(String resourcePath, String contentType)
	{
		Player p = null;
		try
		{
			DataInputStream dis =new DataInputStream(getClass().getResourceAsStream(resourcePath));

			p = Manager.createPlayer(dis, contentType);

			p.realize();
		}
		catch (Exception e)
		{
			System.out.println(new StringBuffer().append(e).append(resourcePath).toString());
		}
		return p;
	}


	private static void updateKeyState()
	{
		inputFlags[9] = heldKeys;
		inputFlags[10] = ~inputFlags[11] & inputFlags[9];
		inputFlags[14] = inputFlags[11] & inputFlags[9];
		inputFlags[11] = inputFlags[9];
	}
}
