import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameCanvas extends FullCanvas implements Runnable {

	// BGM
	private static String[] bgmFileNames = { 
		"BGM00_title.mid", "BGM01_menu.mid", "BGM03_opening.mid", "BGM04_manzai1.mid", 
		"BGM10_taisen1.mid", "BGM11_taisen2.mid", "BGM12_taisen3.mid", "BGM13_taisen4.mid", 
		"BGM14_pinch.mid", "BGM15_fever.mid", "BGM18_CLEAR.mid", "BGM19_lose.mid" 
	};

	private static Player bgmPlayer;
	private boolean busy;
	private boolean gameOver;
	private boolean ended;
	private boolean dirty;
	private boolean dirty2 = false;
	
	/**
	 * Indexed by gameMode (0..10). updateMusic uses these values as bgmFileNames indices, where
	 * 4..7 are the versus tracks.
	 */
	private static final int dropDelays[] = { 4, 4, 5, 4, 4, 4, 5, 5, 5, 6, 7 };
	
	// Graphics
	private static Graphics graphics;
	private static Image background;
	private static Image spriteImages[] = new Image[144];
	private static int imageSizes[] = new int[144];
	
	// Timing
  private long lastTime;
	private int frameDelta;
  
	private Random random = new Random();
	private int phase;
	private boolean fastFall;
	private boolean playerReady[] = new boolean[3];

	private int playerLines[] = new int[3];
	private int counts[] = new int[3];
	private boolean needsRedraw[] = new boolean[2];
	private boolean boardSettled[] = new boolean[2];
	private boolean actionPending[] = new boolean[2];
	private boolean clearPending[] = new boolean[2];
	private boolean playerFlagY[] = new boolean[2];
	
	private int animFrame;
  
  private byte difficulty;
	private byte gameMode;
	private byte mode;

	private int modeIndex[] = new int[2];
	private int playerAux1[] = new int[2];
	private int dropCounter[] = new int[2];
	private int pendingRows[] = new int[2];
	private int dropState[] = new int[2];
	private int dropDelay[] = new int[2];
	private int dropTimer[] = new int[2];
	private int lockTimer[] = new int[2];
	private int playerRank[] = new int[2];

	private byte lockCount[] = new byte[2];
	private byte pieceType[] = new byte[2];
	private byte moveCodes[][] = new byte[2][2];
	private byte playerSpin[] = new byte[2];
	private int rotation[] = new int[2];
	private int moveBits[] = new int[2];
	private byte moveMask[][] = new byte[2][9];
	private byte cells[][] = new byte[2][9];
	private byte nextShape[][] = new byte[2][9];
	private byte cellColors[][][] = new byte[2][2][9];
	private int moveTargetX[] = new int[2];
	private int moveTargetY[] = new int[2];
	private int playerCursorX[][] = new int[2][2];
	private int playerCursorY[][] = new int[2][2];
	private int cursorX[] = new int[2];
	private int cursorY[] = new int[2];
	private int column[] = new int[2];
	private int moveCount[] = new int[2];
	private byte pieceColor[] = new byte[2];
	private byte board[][] = new byte[2][84];
	private byte drawnBoard[][] = new byte[2][84];
	private byte garbageBoard[][] = new byte[2][84];
	private byte garbageRows[][] = new byte[2][84];
	private int garbageRowIndex[] = new int[2];
	private int boardAux[][] = new int[2][84];
	private boolean garbageReady[] = new boolean[2];
	private boolean garbageMask[][] = new boolean[2][84];
	private int garbageCount[] = new int[2];
	private byte attackA[][] = new byte[2][84];
	private byte attackB[][] = new byte[2][84];
	private int columnState[][] = new int[2][6];
	private byte colorCount[] = new byte[2];
	private int boardScores[][] = new int[2][84];
	private int prevOwnerGrid[][] = new int[2][84];
	private int playerCount;
	private int comboCount[] = new int[2];
	private boolean clearedKinds[][] = new boolean[2][5];
	private int lineScoreA[] = new int[2];
	private int lineScoreB[] = new int[2];
	private int pieceScoreA[] = new int[2];
	private int bonus[] = new int[2];
	private int bonusA[] = new int[2];
	private int bannerY[] = new int[2];
	private int pieceScore[] = new int[2];
	private int carryScore[] = new int[2];
	private int lastCols[] = new int[2];
	private int bannerBase;
	private int cachedSlot;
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
	private int stageClearBonus;
	private int difficultyIndex[] = new int[2];
	private int barHeights[] = new int[2];
	private int savedLevelMeter[] = new int[2];
	private int attackTimer[] = new int[2];
	private int savedAttackTimer[] = new int[2];
	private boolean bonusReady[] = new boolean[2];
	private boolean bonusActive[] = new boolean[2];
	private boolean dropped[] = new boolean[2];

	private int maxChains[] = new int[2];
	private boolean almostFull[] = new boolean[2];

	private int elapsedMs2;

	private int difficultyLevel[] = new int[2];
	private int displayLinesA[] = new int[2];
	private int displayLinesB[] = new int[2];
	private int incomingGarbage[] = new int[2];
	private int lineCountB[] = new int[2];
	private int bonusPoints[] = new int[2];
	private int garbageToSend[] = new int[2];
	private int attackTable[][] = new int[2][3];
	private int attackTableB[][] = new int[2][6];

	private int menuCursor;
	// Resource names of the stage layout files
	private static String[] dropNames = new String[9];

	private static final int levelThresholds[] = {
		1, 2, 3, 4, 5, 6, 8
	};

	private static final int bonusTable[] = { 2, 4, 8, 16, 16, 16 };

	private static short comboTable[][] = new short[27][2];

	private static final int scoreSteps[] = {
		720, 360, 180, 30, 6, 1, 0
	};

	private static short shapeTable[][][] = new short[11][24][2];
	private static byte moveTable[][] = new byte[11][16];
	private short boardFlags[][] = new short[2][84];
	private static byte patternTable[][][] = new byte[11][14][6];
	private byte saveData[] = new byte[4992];
	
	/**
	 * Per difficulty, five ranks of {score, stages cleared, seconds}, best first. recordHighScore
	 * writes fields in this order.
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

	private static String[] labels = new String[25];
	private static int[] inputFlags = new int[31];
	private static String[][] characterMenuText = new String[4][3];
	private static String[][] courseTexts = new String[2][3];

	private static final int[][] colorIndices = {
		{
			7, 5
		}, {
			5, 7, 7
		}
	};

	private static String[][][] dialogLines = new String[2][3][7];

	private static final int[][] branchTable;
	private static final String[][][] dialogTexts;
	private static String[][] helpTextA;
	private static String[][] aboutTexts;
	private static final int[] menuSizes;
	private static String[][] creditLines;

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
	private int aiTarget[] = new int[2];
	private int lastMoveX[] = new int[2];
	private int lastMoveY[] = new int[2];
	private int playerMaxLines[] = new int[2];
	private int lastPieceRotation[] = new int[2];
	private int maxLevel[] = new int[2];
	private int pieceSpeed[] = new int[2];
	private int dropCount[] = new int[2];
	private int minHeight[] = new int[2];
	private int pendingCount[] = new int[2];
	private int candidateCount[] = new int[2];
	private int maxDelay[] = new int[2];
	private byte level[] = new byte[2];
	private byte board2[][] = new byte[2][84];
	private byte boardCellsB[][] = new byte[2][84];
	private boolean playerDead[] = new boolean[2];
	private boolean visited[] = new boolean[84];
	private byte cellColor[] = new byte[84];
	private byte playerStyle[] = new byte[2];
	private int boardRules[] = new int[2];
	private int playerAnimTimer[] = new int[2];
	private byte lockMaxCount[] = new byte[2];
	private byte moveCount2[] = new byte[2];
	private byte phaseIndex[] = new byte[2];
	private byte phaseLimit[] = new byte[2];
	private boolean hasTopBlock[] = new boolean[2];
	private byte playerMenuItem[] = new byte[2];
	private int playerMenuTimer[] = new int[2];
	private byte aiPhase[] = new byte[2];
	private boolean finished[] = new boolean[2];

	private boolean highSpeedMode;

	private int bestScores[][] = new int[2][2];
	private int bestValues[][] = new int[2][17];
	private boolean bestFlags[][] = new boolean[2][17];
	private byte bestMoveCount[][] = new byte[2][17];
	private byte bestRotation[][] = new byte[2][17];
	private boolean fullClear[] = new boolean[2];
	private byte chainLength[] = new byte[2];
	private byte emptyCounts[][] = new byte[2][6];
	private boolean clearRequested[] = new boolean[2];
	private byte lastClearKind[] = new byte[2];
	private int cascadeLeft;
	private int lastScoreGain[] = new int[2];
	private byte lastTier[] = new byte[2];
	private boolean gameOverShown;

	private static final int columnOrder[];
	private static final int columnX[];
	private static final byte[][] directionVectors;
	private static final byte directionCycle[];
	private static short speedTable[];
	private static final byte[][] pieceSizes;

	private static final int bonusTable2[];

	private boolean isRunning = true;

	private static final int barMaxHeights[];

	private final Fever owner;
	private static int debugCounterA;
	private static int debugCounterB;
	private static int scrollOffset;

	private static String labelTop;
	private static String labelBottom;
	private static int currentMusicId;

	// Track requested for playTrack()
	private int loadStep = 0;
	private boolean firstRun = true;
	private boolean suspended = false;
	private boolean repaintPending = false;

  static {
		int[] stageOrder = { 4, 6, 7, 5, 1, 4, 3, 2, 8, 9, 10 };
		branchTable = new int[][] {
			{ 7, 0, 7, 4 }, { 7, 0, 7, 6 }, { 0, 7, 11, 0, 7, 7 }, { 5, 0, 5, 0, 5, 0, 5, 5 },
			{ 1, 0, 1, 0, 1, 0, 1 }, { 0, 4, 0, 4, 0, 4, 0 }, { 3, 0, 3, 0 }, { 2, 0, 2, 2, 0, 2, 0, 2 },
			{ 8, 0, 12, 12, 0, 8, 12, 12, 0 }, { 9, 0, 9, 0, 9, 9, 0, 9, 0 }, { 10, 0, 10, 0, 10, 10, 10, 0 },
			{ 0, 7, 0, 7 }, { 0, 7, 0, 7, 7, 0, 11, 7, 7, 7, 0, 7, 0 }
		};
		dialogTexts = new String[13][13][3];
		helpTextA = new String[4][2];
		aboutTexts = new String[5][6];
		menuSizes = new int[] {
			-1, 136, 136, 136, 136, 136, 137, 137, 138, 138, 139, 139, 139, 139, 140, 140, 141, 142, 142,
			142, 142, 142, 143, 143
		};
		creditLines = new String[24][3];
		columnOrder = new int[] { 0, 3, 2, 5, 1, 4 };
		columnX = new int[] { 2, 71 };
		directionVectors = new byte[][] { { 0, 1 }, { 0, -1 }, { 1, 0 }, { -1, 0 } };
		directionCycle = new byte[] { 1, 2, 0, 3 };
		speedTable = new short[100];
		pieceSizes = new byte[][] {
			{ 3, 4 }, { 3, 3 }, { 4, 4 }, { 3, 3 }, { 3, 3 }, { 3, 3 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 5, 4 }, { 5, 4 }
		};
		bonusTable2 = new int[] { 1000, 5000, 10000, 1000, 3000, 5000, 10000, 20000, 30000, 50000, 100000 };
		byte[][] offsets = { { 1, 0 }, { 1, 1 }, { 0, 1 } };
		barMaxHeights = new int[] { 0, 8, 14, 22, 28, 37, 48, 64 };
		debugCounterA = 0;
		debugCounterB = 0;
		scrollOffset = 0;
		labelTop = "";
		labelBottom = "";
		currentMusicId = -1;
	}
  
  public GameCanvas(Fever caller) {
    owner = caller;
    // -1 in slots 5 and 6 means no track requested and none playing.
    inputFlags[5] = -1;
    inputFlags[6] = -1;
    DeviceControl.setLights(0, 100);
    
    // 120x120 offscreen image. All drawing goes through graphics on this image.
    background = Image.createImage(120, 120);
    graphics = background.getGraphics();
    
    graphics.setFont(Font.getFont(0, 0, 8));
    graphics.setColor(GameCanvas.packColor(0, 0, 0));
    graphics.fillRect(0, 0, 120, 120);
    graphics.setColor(GameCanvas.packColor(255, 255, 255));
    
    // Field initialisers and the assignments above complete before the thread starts, so run()
    // sees every array allocated.
    Thread r = new Thread(this);
    r.start();
  }
  
	private void reset() {
    inputFlags[18] = 36;
    inputFlags[20] = 0;
    
    animFrame = 0;
    phase = 0;
    fastFall = false;
    highSpeedMode = false;
    aiTarget[0] = -1;
    bonusReady[1] = false;
    
    for (int player = 0; player < playerCount; player++) {
      modeIndex[player] = 0;
      pendingRows[player] = 0;
      pieceColor[player] = 1;
      playerSpin[player] = 0;
      
      if (difficulty == 2) {
        difficultyLevel[player] = 3;
      } else {
        difficultyLevel[player] = 5;
      }

      bannerY[player] = 0;
      incomingGarbage[player] = 0;
      lineCountB[player] = 0;
      bonusPoints[player] = 0;
      elapsedMs2 = 0;
      lastClearKind[player] = 0;
      almostFull[player] = false;
      bonusActive[player] = false;
      needsRedraw[player] = false;
      int baseX = 0;
      int sideOffset;
      
      // The two players mirror each other: the second cursor sits 5 px inward from base x 39 on
      // the left and base x 80 on the right.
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
      
      if (difficulty != 2) {
        colorCount[player] = pieceSizes[gameMode][player];
        
        if (player == 0) {
          try {
            InputStream stream;
            // With difficulty 0 or 1 and colorCount 3..5 from pieceSizes, the index falls in 0..5.
            // The slots from 6 up are reached only from updateState when difficulty is 2.
            stream = new DataInputStream(getClass().getResourceAsStream(dropNames[colorCount[0] - 3 + (difficulty * 3)]));
            stream.read(saveData);
            stream.close();
          } catch (Exception e) {
          }
        }
        
        bonusReady[player] = false;
        barHeights[player] = 0;
        
        if (difficulty == 0 && player == 0) {
          barHeights[0] = 3;
        }
        
        savedLevelMeter[player] = barHeights[player];
        // Both timers start equal at 15 s, and the saved copy keeps the starting value.
        attackTimer[player] = 15000;
        savedAttackTimer[player] = attackTimer[player];

        for (int index = 0; index < 2; index++) {
          spawnPiece(player);
        }

        resetPlayer(player);
        // Runs on every pass, so after the loop level[0] holds player 1's level.
        level[0] = level[1];
      } else {
        // Difficulty 2 starts with a ready bonus, a full bar of 7, a 60 s timer and empty boards.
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
        
        // Only player 0 is flagged active in this mode, whatever the player count.
        bonusActive[0] = true;
      }

      countEmptyColumns(player);
      menuCursor = 0;
      cascadeLeft = 30;
      incomingGarbage[1] = 0;
      lineCountB[1] = 0;
      column[player] = 2;
      moveCount[player] = 1;
      // Shift binds looser than subtraction, so this is (column - 1) * 8. Column 2 gives x = 10
      // for player 0 and 79 for player 1.
      moveTargetX[player] = columnX[player] + (column[player] - 1 << 3);
      moveTargetY[player] = 21 + (moveCount[player] - 1) * 7;
      clearHighlight(player);
    }
  }
  
  // Inserts the final score into the high score table when it ranks
	private void recordHighScore() {
    // Comparison is strict, so a score equal to an entry ranks below it. Only the first rank it
    // beats is taken.
    for (int rank = 0; rank < 5; rank++) {
      if (finalScore > highScoreTable[difficulty][rank][0]) {
        // A new top score sets the playerReady flag for this difficulty.
        if (rank == 0) {
          playerReady[difficulty] = true;
        }

        // Shifts lower ranks down by one, dropping rank 4, before the new entry is written.
        for (int shift = 4; shift > rank; shift--) {
          for (int field = 0; field < 3; field++) {
            highScoreTable[difficulty][shift][field] = highScoreTable[difficulty][shift - 1][field];
          }
        }

        highScoreTable[difficulty][rank][0] = finalScore;
        highScoreTable[difficulty][rank][1] = clearedStages;
        highScoreTable[difficulty][rank][2] = elapsedSec;
        
        saveState();
        return;
      }
    }
  }
  
  // Switches the background track to match the current match state
	private void updateMusic() {
    // modeIndex[0] is 9 or 16 only once a match has ended. Skipping here keeps the clear or lose
    // track from being replaced.
    if (9 != modeIndex[0] && 16 != modeIndex[0]) {
      if (difficulty == 2) {
        // Hysteresis means the pinch track starts below 10 s but stops only above 14.999 s, so the
        // track does not flip back and forth near one threshold.
        if (!highSpeedMode && 10000 > attackTimer[0]) {
          highSpeedMode = true;
        }

        if (highSpeedMode && attackTimer[0] > 14999) {
          highSpeedMode = false;
        }

        int target = 9;

        if (highSpeedMode) {
          target = 8;
        }

        // A track is restarted only when the target changes, not on every frame.
        if (target != currentMusicId) {
          stopTrack();
          int next = target;
          GameCanvas game = this;
          
          // loadStep must be set before playTrack, which plays the track it names.
          loadStep = next;
          playTrack();
        }
      } else if (!fastFall) {
        // Track 8 when few empty cells remain, track 9 while a bonus is ready
        if (!bonusReady[0] && !bonusReady[1]) {
          int sum = 0;
          
          for (int index = 0; index < 6; index++) {
            sum += emptyCounts[0][index];
          }

          // Enters pinch mode below 18 empty cells and leaves it above 30, with the same
          // anti-flicker gap.
          if (!highSpeedMode && sum < 18) {
            highSpeedMode = true;
          }

          if (highSpeedMode && sum > 30) {
            highSpeedMode = false;
          }

          // In play the track is picked per gameMode from dropDelays. Index 8 is the pinch track
          // and 9 the fever track in bgmFileNames.
          int target = dropDelays[gameMode];

          if (highSpeedMode) {
            target = 8;
          }

          if (target != currentMusicId) {
            stopTrack();
            int next = target;
            GameCanvas la = this;
            loadStep = next;
            playTrack();
          }
        } else if (9 != currentMusicId) {
          stopTrack();
          int target = 9;
          GameCanvas game = this;
          loadStep = target;
          playTrack();
          return;
        }
      }
    }
  }
  
	private void updateState() {
    switch (phase) {
      case 0:
        if (difficulty == 2) {
          phase = 1;
          return;
        }

        phase = 2;
        animFrame = 0;
        clearPending[0] = true;
        clearPending[1] = true;
        return;
      case 1:
        animFrame = 0;
        phase = 2;
        // colorCount is taken from gameMode before gameMode advances. The file index below is
        // colorCount - 3 + 6, so gameMode must be 0..2 to stay inside dropNames' 9 entries.
        colorCount[0] = (byte) (3 + gameMode);

        // gameMode moves 0 to 1, 1 to 5, and anything else to 10. bannerY[0] starts at 0, 50000 or
        // 100000 to match.
        if (gameMode == 0) {
          gameMode = 1;
          bannerY[0] = 0;
        } else if (1 == gameMode) {
          gameMode = 5;
          bannerY[0] = 50000;
        } else {
          gameMode = 10;
          bannerY[0] = 100000;
        }

        level[0] = gameMode;
        clearPending[0] = true;

        try {
          InputStream stream;
          stream = new DataInputStream(getClass().getResourceAsStream(dropNames[colorCount[0] - 3 + (difficulty * 3)]));
          stream.read(saveData);
          stream.close();
        } catch (Exception exception) {
        }

        for (int player = 0; player < 2; player++) {
          spawnPiece(0);
        }

        resetPlayer(0);
        return;
      case 2:
        animFrame += frameDelta;
        // Each intro step lasts at least 500 ms. Overshoot is dropped rather than carried into the
        // next step.
        if (animFrame >= 500) {
          animFrame = 0;
          phase = 3;
          boardSettled[0] = true;
          boardSettled[1] = true;
        }
        break;
      case 3:
        animFrame += frameDelta;
        if (animFrame >= 500) {
          animFrame = 0;
          phase = 4;
          boardSettled[0] = true;
          boardSettled[1] = true;
          needsRedraw[0] = true;
          needsRedraw[1] = true;
          return;
        }
        break;
      case 4:
        elapsedMs2 += frameDelta;
        
        for (int player = 0; player < playerCount; player++) {
          // Snapshot before updatePlayer. The comparison after it sets playerFlagY only for
          // players whose counts changed this frame.
          displayLinesA[player] = incomingGarbage[player] + lineCountB[player];
          displayLinesB[player] = bonusPoints[player];
          
          // The attack timer counts down only while a bonus is ready and is floored at 0.
          if (bonusReady[player]) {
            attackTimer[player] = Math.max(0, attackTimer[player] - frameDelta);
          }
        }

        cachedSlot = bannerBase + bannerY[0];
        
        for (int player = 0; player < playerCount; player++) {
          updatePlayer(player);
        }
        
        for (int player = 0; player < playerCount; player++) {
          if (displayLinesA[player] != incomingGarbage[player] + lineCountB[player] || displayLinesB[player] != bonusPoints[player]) {
            playerFlagY[player] = true;
          }
        }
        
        countEmptyColumns(0);
        updateMusic();
        
        if ((inputFlags[10] & 0x200000) != 0) {
          inputFlags[18] = 47;
        }
        
        if (!fastFall) {
          // Player 0 is checked first, so if both players request at once, player 0's request
          // decides. Track 11 is the lose tune and 10 the clear tune.
          if (clearRequested[0]) {
            stopTrack();
            int step = 11;
            GameCanvas la = this;
            loadStep = step;
            playTrack();
            modeIndex[0] = 9;
            modeIndex[1] = 16;
            fastFall = true;
          } else if (clearRequested[1]) {
            stopTrack();
            int step = 10;
            GameCanvas la = this;
            loadStep = step;
            playTrack();
            modeIndex[0] = 16;
            modeIndex[1] = 9;
            fastFall = true;
          }

          // fastFall is set once here and blocks this block on later frames, so scoring and
          // recordHighScore run once per match end.
          if (fastFall) {
            animFrame = 0;
            // Folds the current banner score into the running base before it is zeroed.
            bannerBase += bannerY[0];
            bannerY[0] = 0;

            if (difficulty == 2) {
              elapsedMs += elapsedMs2;
              clearedStages = lastCols[0] + 1;
              elapsedSec = elapsedMs / 1000;
              stageClearBonus = (gameMode + 1) * 500;

              // Pieces join at their boundaries: 199 s gives 9950, 200 s gives 10000, 400 s gives
              // 30000 and 749 s gives 99800. From 750 s on the bonus stays at 100000.
              if (elapsedSec < 200) {
                timeBonus = elapsedSec * 50;
              } else if (elapsedSec < 400) {
                timeBonus = elapsedSec * 100 - 10000;
              } else if (elapsedSec < 750) {
                timeBonus = elapsedSec * 200 - 50000;
              } else {
                timeBonus = 100000;
              }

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

              // Stage bonus before doubling, by stage count: 1 stage gives 24240, 6 give 6000, 7
              // give 8000, 10 give 14000 and 11 give 18000.
              maxChainBonus <<= 1;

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

              // Chain bonus before doubling: 8 chains give 4000, 9 give 5000, 24 give 24000, 25
              // give 26000, 36 give 48000, and 37 or more give 50000.
              clearBonus <<= 1;
              // bannerBase already includes this run's bannerY[0] from the step above, so the
              // banner score is counted once.
              finalScore = bannerBase + stageClearBonus + timeBonus + maxChainBonus + clearBonus;
              recordHighScore();
              return;
            }
          }
        }
        break;
      case 6:
        if ((inputFlags[10] & 0x300020) != 0) {
          elapsedMs += elapsedMs2;

          // After the last stage (gameMode 2 on difficulty 0, 10 on difficulty 1) the game moves
          // to the ending. Otherwise it advances to the next gameMode.
          if (difficulty == 0 && gameMode == 2 || difficulty == 1 && gameMode == 10) {
            inputFlags[18] = 38;
            dirty = false;
          } else {
            inputFlags[18] = 14;
            gameMode++;
            gameOver = false;
            busy = false;
          }

          gameOverShown = false;
          clearRequested[1] = false;
          modeIndex[1] = 0;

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
        // scrollOffset stays within -40..0.
        if ((inputFlags[9] & 0x80100) != 0 && scrollOffset > -40) {
          scrollOffset--;
        }

        if ((inputFlags[9] & 0x20004) != 0 && scrollOffset < 0) {
          scrollOffset++;
        }

        if ((inputFlags[10] & 0x200000) != 0) {
          missCount++;
          inputFlags[18] = 35;
          busy = false;
          
          if (2 == difficulty) {
            inputFlags[18] = 16;
            phase = 0;
            gameMode = 1;
            bannerY[0] = 0;
            attackTimer[0] = 60000;
            return;
          }
        } else if ((inputFlags[10] & 0x400000) != 0) {
          if (difficulty == 2) {
            inputFlags[18] = 24;
            stopTrack();
            int step = 1;
            GameCanvas la = this;
            loadStep = step;
            playTrack();
            return;
          }

          inputFlags[18] = 40;
          elapsedMs += elapsedMs2;
        }
        break;
      default:
        break;
    }
  }

  private void clearPendingTrack() {
    // stopTrack is called only when a track is marked as playing.
    if (inputFlags[6] != -1) {
      stopTrack();
    }
    
    inputFlags[5] = -1;
    inputFlags[6] = -1;
  }

  private void playPendingTrack() {
    // Requests are handled only while inputFlags[21] is nonzero.
    if (inputFlags[21] != 0) {
      try {
        // inputFlags[5] is the requested track and inputFlags[6] the one playing, with -1 for
        // none. 0..11 covers the 12 bgmFileNames entries. A request matching the playing track
        // does not restart it.
        if (0 <= inputFlags[5] && inputFlags[5] < 12 && inputFlags[5] != inputFlags[6]) {
          if (0 <= inputFlags[6] && inputFlags[6] < 12) {
            stopTrack();
          }
          
          loadStep = inputFlags[5];
          playTrack();
          inputFlags[6] = inputFlags[5];
        }

        // The request is consumed even when ignored, so it is not retried next frame.
        inputFlags[5] = -1;
      } catch (Exception e) {
      }
    }
  }

  // Reads a 96-byte layout record and maps each stored colour through a random permutation
	private void fillShuffledGrid(byte[] source, int offset, int player) {
    int start;
    // Each layout record is 96 bytes, so saveData's 4992 bytes hold 52 records. An 8-byte header
    // is skipped, then 72 colour bytes (12 rows of 6) are read, leaving 16 bytes of the record
    // unread.
    int pos = start = offset * 96;
    byte[] shuffled = new byte[6];
    
    for (int k = 0; k < 6; k++) {
      pos++;
    }

    pos += 2;
    // Colour 0 maps to itself so empty cells stay empty. Only colours 1..colorCount are permuted.
    shuffled[0] = 0;
    
    // shuffled has 6 slots, so colorCount must be at most 5. Every source byte must be between 0
    // and colorCount, or the lookup reads an unset or out-of-range slot.
    for (int k = 1; k < colorCount[player] + 1; k++) {
      int retry = 1;

      // Draws are retried until unused, which gives a permutation of 1..colorCount. With 5 colours
      // the last slot can take several retries before it hits the one remaining value.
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
    
    // Cells 72..83 are never written below, so this clear leaves them at 0.
    for (int k = 0; k < 84; k++) {
      garbageRows[player][k] = 0;
    }
    
    for (int rowNum = 0; rowNum < 12; rowNum++) {
      for (int colNum = 0; colNum < 6; colNum++) {
        byte[] row = garbageRows[player];
        int rowIndex = rowNum;
        int colIndex = colNum;
        row[colIndex + rowIndex * 6] = shuffled[source[pos]];
        pos++;
      }
    }
    
    garbageRowIndex[player] = 13;
  }

}
