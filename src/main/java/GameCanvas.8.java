import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class GameCanvas extends FullCanvas implements Runnable
{

	private static Player bgmPlayer;
	private boolean busy;
	private boolean ended;
	private boolean dirty2 = false;
	private static Graphics graphics;
	private static Image[] spriteImages = new Image[144];
	private static int[] imageSizes = new int[144];
	private long lastTime;
	private int frameDelta;
	private int[] stateValues = new int[3];
	private byte difficulty;
	private int[] barLevels = new int[2];
	private int[] attackTimer = new int[2];
	private static int[] inputFlags = new int[31];
	private static final int[] barMaxHeights;
	private static int debugCounterA;
	private static String labelTop;
	private static String labelBottom;
	private static int currentMusicId;
	private int loadStep = 0;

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
			// Each bar grows up from y=67 to half of barMaxHeights[level], so barLevels entries
			// must index barMaxHeights.
			for(int barIndex = 0; barIndex < 2; barIndex++)
				graphics.fillRect(51 + barIndex * 9, 67 - barMaxHeights[barLevels[barIndex]] / 2, 9, barMaxHeights[barLevels[barIndex]] / 2);

		}
		drawImageAt(spriteImages[0x17], 51, 35, graphics);
		drawImageAt(spriteImages[0x41], 52, 92, graphics);
		drawImageAt(spriteImages[0x42], 51, 95, graphics);
		drawImageAt(spriteImages[0x2d], 58, 102, graphics);
		// attackTimer[0] is shown as two 2-digit fields. For example, 12345 gives 12 and 34.
		int seconds = attackTimer[0] / 10 % 100;
		drawDigits(59, 102, attackTimer[0] / 1000, 2);
		drawDigits(69, 102, seconds, 2);
		graphics.drawImage(spriteImages[0x43], 60, 110, 17);
	}


	private static void drawText(String text, int x, int y, Graphics gc)
	{
		// Anchor 68 is BASELINE|LEFT.
		gc.drawString(text, x, y, 68);
	}

	private static void drawImageAt(Image img, int x, int y, Graphics g)
	{
		// Anchor 20 is TOP|LEFT.
		g.drawImage(img, x, y, 20);
	}

	/**
	 * This packs 0xRRGGBB, so (231,181,107) gives 0xE7B56B. A channel above 255 spills into the
	 * next one.
	 */
	private static int packColor(int r, int g, int b)
	{
		int color;
		return color = b + (g << 8) + (r << 8 << 8);
	}

	/**
	 * The caller's colour is restored afterwards.
	 */
	private static void fillBlackRect(int x, int y, int w, int h, Graphics g)
	{
		int saved = g.getColor();
		g.setColor(packColor(0, 0, 0));
		g.fillRect(x, y, w, h);
		g.setColor(saved);
	}

	private static boolean loadSaveData(int arg0, byte destination[])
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
			// Only record id 1 is read. The destination must hold at least that record's length.
			if ((numRecords = rs.getNumRecords()) >= 1)
			{
				byte[] bt = rs.getRecord(saveKey);
				System.arraycopy(bt, 0, destination, 0, bt.length);
			}
			else
			{
				// An empty or missing store marks byte 0 as 1 and returns false.
				destination[0] = (byte)1;
				success = false;
			}
		}
		catch (RecordStoreNotFoundException recordStoreNotFoundException)
		{
			destination[0] = (byte)1;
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

	private static boolean saveSaveData(int arg0, byte source[])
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
			// The first save adds the record, and later saves overwrite record id 1.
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
	 * Each held key sets its own bit in debugCounterA, and keyReleased clears the same bit. Key
	 * codes 1 and -1 share bit 0x20000.
	 */
	public final void keyPressed(int arg0)
	{
		switch (arg0)
		{
		default:
			break;

		case 50: // '2'
			debugCounterA |= 4;
			break;

		case 49: // '1'
			debugCounterA |= 2;
			break;

		case 48: // '0'
			debugCounterA |= 1;
			break;

		case 51: // '3'
			debugCounterA |= 8;
			break;

		case 52: // '4'
			debugCounterA |= 16;
			break;

		case 53: // '5'
			debugCounterA |= 32;
			break;

		case 54: // '6'
			debugCounterA |= 64;
			break;

		case 55: // '7'
			debugCounterA |= 128;
			break;

		case 56: // '8'
			debugCounterA |= 256;
			break;

		case 57: // '9'
			debugCounterA |= 512;
			break;

		case 42: // '*'
			debugCounterA |= 1024;
			break;

		case 35: // '#'
			debugCounterA |= 2048;
			break;

		case -6: // -6
			debugCounterA |= 0x200000;
			break;

		case -5: // -5
			debugCounterA |= 0x100000;
			break;

		case -7: // -7
			debugCounterA |= 0x400000;
			break;

		case 1: // '\001'
		case -1: // -1
			debugCounterA |= 0x20000;
			break;

		case -4: // -4
			debugCounterA |= 0x40000;
			break;

		case -3: // -3
			debugCounterA |= 0x10000;
			break;

		case -2: // -2
			debugCounterA |= 0x80000;
			break;
		}
	}

	public final void keyReleased(int arg0)
	{
		switch (arg0)
		{
		default:
			break;

		case 50: // '2'
			debugCounterA &= ~4;
			break;

		case 49: // '1'
			debugCounterA &= ~2;
			break;

		case 48: // '0'
			debugCounterA &= ~1;
			break;

		case 51: // '3'
			debugCounterA &= ~8;
			break;

		case 52: // '4'
			debugCounterA &= ~16;
			break;

		case 53: // '5'
			debugCounterA &= ~32;
			break;

		case 54: // '6'
			debugCounterA &= ~64;
			break;

		case 55: // '7'
			debugCounterA &= ~128;
			break;

		case 56: // '8'
			debugCounterA &= ~256;
			break;

		case 57: // '9'
			debugCounterA &= ~512;
			break;

		case 42: // '*'
			debugCounterA &= ~1024;
			break;

		case 35: // '#'
			debugCounterA &= ~2048;
			break;

		case -6: // -6
			debugCounterA &= ~0x200000;
			break;

		case -5: // -5
			debugCounterA &= ~0x100000;
			break;

		case -7: // -7
			debugCounterA &= ~0x400000;
			break;

		case 1: // '\001'
		case -1: // -1
			debugCounterA &= ~0x20000;
			break;

		case -4: // -4
			debugCounterA &= ~0x40000;
			break;

		case -3: // -3
			debugCounterA &= ~0x10000;
			break;

		case -2: // -2
			debugCounterA &= ~0x80000;
			break;
		}
	}


	private static void setLabel(int order, String text)
	{
		// A null label is stored as an empty string. Any order other than 0 sets the bottom label.
		if(text == null)
			text = "";
		if(order == 0)
			labelTop = text;
		else
			labelBottom = text;
	}

	/**
	 * The loading screen is painted and flushed before the blocking reads start.
	 */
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
			// The stream is read in order, so image i is only right if every size in imageSizes
			// before it matches the file. The loop counter lives in inputFlags[2].
			for(inputFlags[2] = 0; inputFlags[2] < 144; inputFlags[2]++)
			{
				// This is the same edge logic as updateKeyState. A new press of any bit in
				// 0x300020 (keys -6, -5 or '5') clears dirty2.
				if(dirty2)
				{
					inputFlags[9] = debugCounterA;
					inputFlags[10] = ~inputFlags[11] & inputFlags[9];
					inputFlags[14] = inputFlags[11] & inputFlags[9];
					inputFlags[11] = inputFlags[9];
					if((inputFlags[10] & 0x300020) != 0)
						dirty2 = false;
				}
				// A nonzero inputFlags[16] ends loading early, and images not yet read keep their
				// old value.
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
					// Bar width grows with each image. After image index 71 it is 100*72/144 = 50
					// px.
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

	private void setTrack(int trackId)
	{
		loadStep = trackId;
	}

	private void playTrack()
	{
		try
		{
			bgmPlayer = null;
			System.gc();
			// Music plays only when inputFlags[21] is 1.
			if(inputFlags[21] == 1)
			{
				bgmPlayer = createPlayer(bgmFileNames[loadStep], "audio/midi");
				// Tracks 0, 10 and 11 play once, and every other track loops without end.
				if(loadStep == 0 || loadStep == 11 || loadStep == 10)
					bgmPlayer.setLoopCount(1);
				else
					bgmPlayer.setLoopCount(-1);
				bgmPlayer.start();
				// currentMusicId changes only after start() returns.
				currentMusicId = loadStep;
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
		// This is reset even when no player existed.
		currentMusicId = -1;
	}

	private Player createPlayer(String resourcePath, String contentType)
	{
		Player p = null;
		try
		{
			DataInputStream dis =new DataInputStream(getClass().getResourceAsStream(resourcePath));

			p = Manager.createPlayer(dis, contentType);

			// The player is realized here so the caller can start it directly. On failure this
			// returns null.
			p.realize();
		}
		catch (Exception e)
		{
			System.out.println(new StringBuffer().append(e).append(resourcePath).toString());
		}
		return p;
	}

	/**
	 * inputFlags[10] gets the keys newly down since the last call, [14] the keys held across both
	 * calls, and [11] keeps this snapshot. Calling twice per frame would lose the new presses.
	 */
	private static void updateKeyState()
	{
		inputFlags[9] = debugCounterA;
		inputFlags[10] = ~inputFlags[11] & inputFlags[9];
		inputFlags[14] = inputFlags[11] & inputFlags[9];
		inputFlags[11] = inputFlags[9];
	}
}
