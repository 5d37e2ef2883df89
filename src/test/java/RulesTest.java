import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the jobs rest on, run in a started game: the high-score table's order, text wrapping
 * and the terrain's collision shapes; and enemy fire at its most frequent.
 */
public class RulesTest
{
    @After
    public void closeAll()
        throws Exception
    {
        Phone.closeAll();
    }

    private static Object call(Object game, String name, Class<?>[] types, Object... args)
        throws Exception
    {
        Method method = GameEngine.class.getDeclaredMethod(name, types);

        method.setAccessible(true);
        return method.invoke(game, args);
    }

    @Test
    public void rules()
        throws Exception
    {
        Phone phone = Phone.app().start().menu();
        Object game = phone.game();
        Class<?>[] number = { int.class };

        // A score must beat the last entry; a tie goes below the entry it ties and the last drops.
        Phone.set(game, "score", 100);
        call(game, "setScreen", number, 31);
        Phone.set(game, "score", 600);
        call(game, "setScreen", number, 31);
        assertEquals(5, phone.state("entryIndex"));
        assertArrayEquals(new int[] { 1000, 900, 800, 700, 600, 600, 500, 400, 300, 200 }, (int[])Phone.get(game, "highScores"));

        // Lines break at the last space that fits, a word with no space is cut, and each string
        // starts a line of its own.
        Font font = (Font)Phone.get(game, "smallFont");
        String[] wrapped = (String[])call(game, "wrapText", new Class<?>[] { String[].class, Font.class, int.class },
            new String[] { "aaaa bbbb cccc dddd eeee ffff gggg hhhh", "x", "yyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyy" }, font, 141);

        int x = Arrays.asList(wrapped).indexOf("x");

        assertEquals("aaaa bbbb cccc dddd eeee ffff gggg hhhh", String.join(" ", Arrays.copyOfRange(wrapped, 0, x)));
        assertEquals(true, x > 1 && wrapped.length - x > 2);
        assertEquals("yyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyy", String.join("", Arrays.copyOfRange(wrapped, x + 1, wrapped.length)));
        for (String line : wrapped)
        {
            assertEquals(line, true, font.stringWidth(line) <= 141);
        }

        // Collision shapes by tile value: 0 open, 1 solid, 2 to 5 a quarter, 12 to 15 three quarters.
        byte[][] map = new byte[1][11];
        byte[] shapes = { 0, 1, 2, 3, 4, 5, 12, 13, 14, 15 };
        byte[] table = new byte[64];

        for (int i = 0; i < 64; i++)
        {
            table[i] = (byte)i;
        }
        System.arraycopy(shapes, 0, map[0], 0, shapes.length);
        Phone.set(game, "background", new BackgroundRenderer((GameEngine)game));
        Phone.set(game, "tileMap", map);
        Phone.set(game, "tileCollision", table);
        Phone.set(game, "mapColumns", 1);
        Phone.set(game, "mapColumn", 1);
        Phone.set(game, "scrollPixel", 0);
        // Points inside each tile: top left, top right, bottom left, bottom right, in pixels.
        int[][] points = { { 2, 2 }, { 13, 2 }, { 2, 13 }, { 13, 13 } };
        String[] expected = { "0000", "1111", "1000", "0100", "0010", "0001", "1010", "0101", "1100", "0011" };

        for (int row = 0; row < shapes.length; row++)
        {
            StringBuilder blocked = new StringBuilder();

            for (int[] point : points)
            {
                blocked.append(call(game, "tileBlocked", new Class<?>[] { int.class, int.class, boolean.class }, point[0] * 1000,
                    (row * 16 + point[1]) * 1000, false));
            }
            assertEquals("shape " + shapes[row], expected[row], blocked.toString());
        }
    }

    @Test
    public void enemiesFiringAtRandomInTheThirdEpisodeAtFullPowerGoOn()
        throws Exception
    {
        Phone phone = Phone.app().save(new int[] { 1, 1, 6, 1 }, 2, 2).start().menu();

        phone.tap(Phone.SELECT);
        assertEquals(2, phone.state("menuIndex"));
        PlayTest.chooseStage(phone, 6);
        PlayTest.fullPower(phone);
        // The ship holds its fire, so the enemies live on.
        Phone.set(phone.game(), "autoFire", false);
        Phone.waitFor("an enemy firing at random to go on", 30, () ->
        {
            byte[] types = (byte[])Phone.get(phone.game(), "spriteType");
            byte[] patterns = (byte[])Phone.get(phone.game(), "typeFirePattern");
            short[] timers = (short[])Phone.get(phone.game(), "spriteTimer");

            for (int i = 1; i < types.length; i++)
            {
                if (types[i] > 0 && (patterns[types[i]] == 19 || patterns[types[i]] == 35 || patterns[types[i]] == 36) && timers[i] > 40)
                {
                    return true;
                }
            }
            return false;
        });
    }
}
