/*
 * Checks that canvas fields filled while loading match the bundled resource files, read straight
 * from the test classpath. Texts are comma-separated UTF-8 lists. Tables are raw bytes or
 * big-endian shorts, compared at a few indices whose flat offsets are worked out by hand.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;

/** After loading, every table and text holds what its file gave. */
public class ResourceTest extends GameTest {

    private static byte[] read(String name) throws Exception {
        InputStream in = ResourceTest.class.getResourceAsStream("/" + name);
        byte[] data = new byte[in.available()];
        new DataInputStream(in).readFully(data);
        in.close();
        return data;
    }

    /** The one resource whose name ends so, as the loader names it. */
    private static String ending(String suffix) throws Exception {
        // Finds the folder through saWord.dat, so only other files in that folder are searched.
        File folder = new File(ResourceTest.class.getResource("/saWord.dat").toURI()).getParentFile();
        String[] names = folder.list();
        for (int i = 0; i < names.length; i++) {
            // A name equal to the suffix itself is skipped, so only a name with something before
            // the suffix matches.
            if (names[i].endsWith(suffix) && !names[i].equals(suffix)) {
                return names[i];
            }
        }
        throw new AssertionError("no resource ends in " + suffix);
    }

    private static String[] fields(String name) throws Exception {
        // The -1 limit keeps empty fields, and the piece after the last comma is dropped, so
        // "a,b," gives a and b.
        String[] split = new String(read(name), "UTF-8").split(",", -1);
        String[] fields = new String[split.length - 1];
        System.arraycopy(split, 0, fields, 0, fields.length);
        return fields;
    }

    private static short shortAt(byte[] data, int index) {
        // Big-endian signed value of the short at this index: bytes 0x01, 0x02 give 258, and 0xFF,
        // 0xFE give -2.
        return (short) ((data[2 * index] << 8) | (data[2 * index + 1] & 0xff));
    }

    @Test
    public void tablesAndTextsHoldWhatTheirFilesGive() throws Exception {
        phone = Phone.toTitle(false);
        assertArrayEquals(fields("saWord.dat"), (String[]) phone.get("labels"));

        String[] lines = fields("saManzai.dat");
        String[][][] dialogue = (String[][][]) phone.get("dialogTexts");
        int[][] pages = (int[][]) phone.get("dialogSpeakers");
        int n = 0;
        for (int scene = 0; scene < pages.length; scene++) {
            for (int page = 0; page < pages[scene].length; page++) {
                // Three lines per page are taken in file order, and the count check below makes
                // sure no text is left over.
                for (int line = 0; line < 3; line++) {
                    assertEquals(lines[n++], dialogue[scene][page][line]);
                }
            }
        }
        assertEquals(lines.length, n);

        String[][] about = (String[][]) phone.get("aboutTexts");
        assertEquals(fields("saAbout.dat")[29], about[4][5]);
        String[][] tutorial = (String[][]) phone.get("tipLines");
        assertEquals(fields("saTutrial.dat")[71], tutorial[23][2]);
        String[][][] story = (String[][][]) phone.get("dialogLines");
        assertEquals(fields("saStory.dat")[30], story[1][2][6]);
        assertArrayEquals(fields("saDropFile.dat"), (String[]) phone.get("dropNames"));

        byte[] chain = read(ending("ChainBonusTbl.dat"));
        short[][][] multipliers = (short[][][]) phone.get("chainBonusTable");
        // With 24 by 2 shorts under each first index, [10][23][1] is short 10*48 + 23*2 + 1 = 527.
        assertEquals(shortAt(chain, 2 * 24 * 10 + 2 * 23 + 1), multipliers[10][23][1]);
        assertEquals(shortAt(chain, 0), multipliers[0][0][0]);
        byte[] margin = read(ending("MarginTbl.dat"));
        // With rows of two shorts, [26][1] is short 26*2 + 1 = 53.
        assertEquals(shortAt(margin, 53), ((short[][]) phone.get("marginTable"))[26][1]);
        // With rows of 16 bytes, [10][15] is byte 10*16 + 15 = 175.
        assertEquals(read(ending("TypeTable.dat"))[175], ((byte[][]) phone.get("pieceTypeTable"))[10][15]);
        assertEquals(read("ThinkFieldTbl.dat")[923], ((byte[][][]) phone.get("thinkFieldTable"))[10][13][5]);
        // The mask reads the byte unsigned, so 200 stays 200 rather than -56.
        assertEquals(read("LevelSpeedTbl.dat")[99] & 0xff, ((short[]) phone.get("speedTable"))[99]);

        byte[] sizes = read("image_sz.bin");
        int[] imageSizes = (int[]) phone.get("imageSizes");
        Object[] images = (Object[]) phone.get("spriteImages");
        for (int i = 0; i < 144; i++) {
            assertEquals(shortAt(sizes, i), imageSizes[i]);
            assertNotNull(images[i]);
        }

        // A course match reads the layout file of its colour count.
        phone.press(Phone.SELECT);
        phone.waitState(8, 2000);
        menuToCourseMatch();
        int colours = phone.getInt("colorCount", 0);
        // Drop file names start at three colours, so a 3-colour match reads the first name and a
        // 4-colour match the second.
        assertArrayEquals(read(fields("saDropFile.dat")[colours - 3]), (byte[]) phone.get("saveData"));
    }
}
