/*
 * Drives the started game through the Phone harness, pressing keys and reading or setting the
 * engine's fields by reflection, to check play, stage progression, the boss, pause, terrain and
 * game over. Each test builds a phone with a lives setting and often a saved progress record,
 * starts it at the menu, and walks the screens with taps. startStage, chooseStage and fullPower
 * are shared helpers that RulesTest also calls. savedProgress and the last test read the stored
 * record back to check what was written. closeAll runs after every test, so each test begins with
 * no phone left open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * Play, stage clear, the boss, pause, terrain, and game over with the local table, with App
 * started behind the licence check (LicensedApp).
 */
public class PlayTest
{
    @After
    public void closeAll()
        throws Exception
    {
        Phone.closeAll();
    }

    /**
     * Waits up to the given seconds for the intro of the given stage, dismisses it with the left
     * soft key, then allows a fixed 10 seconds for playState 1 with mapColumn above 0. Tests also
     * call it after a stage is played out, to wait for the next stage's intro.
     */
    static void startStage(Phone phone, int stage, int seconds)
        throws Exception
    {
        Phone.waitFor("stage " + stage + "'s intro", seconds, () -> phone.state("gameState") == 2 && phone.state("screenState") == 40
            && phone.state("stage") == stage);
        phone.tap(Phone.SOFT_LEFT);
        Phone.waitFor("play", 10, () -> phone.state("playState") == 1 && phone.state("mapColumn") > 0);
    }

    /**
     * Select, then the stage from the stage list that opens.
     */
    static void chooseStage(Phone phone, int stage)
        throws Exception
    {
        phone.tap(Phone.SELECT);
        // The first Select must open the stage list, screen state 1.
        assertEquals(1, phone.state("screenState"));
        // The list starts on stage 1, so stage n takes n - 1 Downs; for example, stage 13 takes
        // 12.
        for (int i = 1; i < stage; i++)
        {
            phone.tap(Phone.DOWN);
        }
        phone.tap(Phone.SELECT);
        startStage(phone, stage, 15);
    }

    /**
     * The cheat's keys in play: power 6, then invulnerable once the start's grace is over.
     */
    static void fullPower(Phone phone)
        throws Exception
    {
        Phone.set(phone.game(), "cheatProgress", -1);
        for (int i = 0; i < 6; i++)
        {
            phone.tap('*');
        }
        Phone.waitFor("the ship to be safe", 10, () -> phone.state("invulnerableTimer") == 0);
        phone.tap(-10);
    }

    /**
     * Scans every sprite slot, slot 0 included, for the given type.
     */
    private static boolean present(Phone phone, int type)
        throws Exception
    {
        for (byte each : (byte[])Phone.get(phone.game(), "spriteType"))
        {
            if (each == type)
            {
                return true;
            }
        }
        return false;
    }

    private static int shipX(Phone phone)
        throws Exception
    {
        // Slot 0 holds the ship.
        return ((int[])Phone.get(phone.game(), "spriteX"))[0];
    }

    /**
     * Skips the settings, then reads the four episodes' stages and the episodes unlocked.
     */
    private static int[] savedProgress(Phone phone)
        throws Exception
    {
        // Reads the stored record: 3 bytes of settings, then five ints.
        DataInputStream in = phone.saved();
        int[] progress = new int[5];

        in.skipBytes(3);
        for (int i = 0; i < progress.length; i++)
        {
            // Entries 0 to 3 are the episodes' stages and entry 4 is the episodes unlocked; for
            // example, [1, 1, 1, 2, 3].
            progress[i] = in.readInt();
        }
        return progress;
    }

    @Test
    public void aClearedStageUnlocksTheNextStageOfItsEpisodeKeptAcrossRestarts()
        throws Exception
    {
        // The record sets the menu's episode, so the first Select must land on menuIndex 3.
        Phone phone = Phone.app("Lives: 20").save(new int[] { 1, 1, 1, 1 }, 3, 3).start().menu();

        phone.tap(Phone.SELECT);
        assertEquals(2, phone.state("screenState"));
        assertEquals(3, phone.state("menuIndex"));
        phone.tap(Phone.SELECT);
        startStage(phone, 1, 15);

        int x = shipX(phone);

        // Presses and releases the key directly, so Right is held for four frames and the ship has
        // time to move.
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed(Phone.RIGHT);
        phone.frames(4);
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyReleased(Phone.RIGHT);
        assertTrue(shipX(phone) > x);
        assertTrue(present(phone, 3));
        Phone.waitFor("an enemy", 10, () -> present(phone, 20));

        // Stage 1 must end by itself within 60 seconds. Clearing it raises only episode 3's entry,
        // while the episodes unlocked stay at 3.
        startStage(phone, 2, 60);
        assertEquals(2, ((int[])Phone.get(phone.game(), "stagesUnlocked"))[3]);
        assertEquals("[1, 1, 1, 2, 3]", Arrays.toString(savedProgress(phone)));
        phone.close();

        // A new phone on the same stores checks that the progress survives a restart. After two
        // Selects it must reach the stage list.
        Phone again = new Phone("LicensedApp", Arrays.asList("Server"), Arrays.<String>asList(), phone.stores()).start().menu();

        assertEquals("[1, 1, 1, 2]", Arrays.toString((int[])Phone.get(again.game(), "stagesUnlocked")));
        again.tap(Phone.SELECT);
        again.tap(Phone.SELECT);
        assertEquals(1, again.state("screenState"));
    }

    @Test
    public void theBossDestroyedEndsTheEpisodeAndUnlocksTheNext()
        throws Exception
    {
        // Stage 13 is chosen, the boss sprite must appear, and the Victory dialog must follow
        // within 90 seconds.
        Phone phone = Phone.app("Lives: 50").save(new int[] { 13, 1, 1, 1 }, 0, 0).start().menu();

        chooseStage(phone, 13);
        Phone.waitFor("the boss", 15, () -> present(phone, 96));
        Phone.waitFor("the victory", 90, () -> phone.state("gameState") == 2 && "Victory".equals(Phone.get(phone.game(), "dialogTitle")));

        phone.tap(Phone.SOFT_LEFT);
        // Dismissing Victory shows Episode complete. The unlocked count is then 1, both in the
        // engine and in the stored record.
        assertEquals("Episode complete", Phone.get(phone.game(), "dialogTitle"));
        assertEquals(1, phone.state("unlockedEpisodes"));
        assertEquals(1, savedProgress(phone)[4]);
        phone.tap(Phone.SOFT_LEFT);
        // Dismissing again goes straight to stage 1 of episode 1.
        startStage(phone, 1, 15);
        assertEquals(1, phone.state("episode"));
    }

    @Test
    public void terrainCostsTheShipItsLife()
        throws Exception
    {
        // With 5 lives, holding Up once the start's grace is over must bring the ship into the
        // terrain and cost exactly one life.
        Phone phone = Phone.app("Lives: 5").save(new int[] { 4, 1, 1, 1 }, 0, 0).start().menu();

        chooseStage(phone, 4);
        Phone.waitFor("the ship to be safe", 10, () -> phone.state("invulnerableTimer") == 0);
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed(Phone.UP);
        Phone.waitFor("the terrain to hit", 10, () -> phone.state("lives") == 4);
    }

    @Test
    public void aBeamReachingPastTheMapsEndLetsATerrainStageEnd()
        throws Exception
    {
        Phone phone = Phone.app().save(new int[] { 4, 1, 1, 1 }, 0, 0).start().menu();

        chooseStage(phone, 4);
        fullPower(phone);
        // From the right edge the beam's tip reaches past the map's last column near its end.
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed(Phone.RIGHT);
        startStage(phone, 5, 60);
    }

    @Test
    public void mapSpritesKeepSpawningAtAScrollSpeedThatDoesNotDivideSixteen()
        throws Exception
    {
        Phone phone = Phone.app("Lives: 20").start().menu();

        phone.tap(Phone.SELECT);
        startStage(phone, 1, 15);
        // Setting the speed to 3 after play starts tests a scroll step that can skip exact
        // multiples of 16. The wait passes only when spawnIndex reaches the full length of
        // spawnTypes.
        Phone.set(phone.game(), "scrollSpeed", 3);
        Phone.waitFor("every map sprite", 20, () -> phone.state("spawnIndex") == ((byte[])Phone.get(phone.game(), "spawnTypes")).length);
    }

    @Test
    public void pauseComesFromTheSoftKeyTheHostAndASecondStartAndResumesOrQuits()
        throws Exception
    {
        Phone phone = Phone.app("Lives: 20").start().menu();

        phone.tap(Phone.SELECT);
        startStage(phone, 1, 15);
        // The right soft key pauses, with playState 2 and screen 5, and Select resumes play.
        phone.tap(Phone.SOFT_RIGHT);
        assertEquals(2, phone.state("playState"));
        assertEquals(5, phone.state("screenState"));
        phone.tap(Phone.SELECT);
        assertEquals(1, phone.state("playState"));

        // A second startApp while playing must also bring up the pause menu.
        phone.midlet.resumeRequest();
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        Phone.waitFor("the pause menu", 5, () -> phone.state("playState") == 2);
        phone.tap(Phone.SOFT_RIGHT);
        assertEquals(1, phone.state("playState"));

        javax.microedition.lcdui.Displayable canvas = phone.current();

        // Putting another Displayable in front, as a call would, must pause the game as well.
        javax.microedition.lcdui.Display.getDisplay(phone.midlet).setCurrent(new Form("Call"));
        Phone.waitFor("the pause menu", 5, () -> phone.state("playState") == 2);
        javax.microedition.lcdui.Display.getDisplay(phone.midlet).setCurrent(canvas);
        // The third entry of the pause menu quits to game state 0 and screen 0.
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.SELECT);
        assertEquals(0, phone.state("gameState"));
        assertEquals(0, phone.state("screenState"));
    }

    @Test
    public void gameOverTakesANameIntoTheSavedTable()
        throws Exception
    {
        // Lives 0 means the first death ends the game. The score must still pass 100 before that
        // happens.
        Phone phone = Phone.app("Lives: 0").start().menu();

        phone.tap(Phone.SELECT);
        startStage(phone, 1, 15);
        Phone.waitFor("game over", 60, () -> phone.state("gameState") == 2 && "Game over".equals(Phone.get(phone.game(), "dialogTitle")));
        int score = phone.state("score");

        assertTrue("scored " + score, score > 100);
        phone.tap(Phone.SOFT_LEFT);
        // Screen 20 is the name entry.
        assertEquals(20, phone.state("screenState"));
        // A, then B beside it, which back blanks, then C there.
        for (int key : new int[] { Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.SOFT_RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN,
            Phone.DOWN })
        {
            phone.tap(key);
        }
        phone.tap(Phone.SOFT_LEFT);
        // Confirming the name leads to screen 40, and its right soft key opens the table.
        assertEquals(40, phone.state("screenState"));
        phone.tap(Phone.SOFT_RIGHT);
        assertEquals("High scores", Phone.get(phone.game(), "dialogTitle"));
        String table = Arrays.toString((String[])Phone.get(phone.game(), "dialogLines"));

        assertTrue(table, table.contains(". AC      - " + score));

        DataInputStream in = phone.saved();

        // Skips the settings and six ints. The name read first must be the one just entered.
        in.skipBytes(3 + 4 * 6);
        assertEquals("AC_____", in.readUTF());
        in.readInt();
        boolean saved = false;

        for (int i = 0; i < 10; i++)
        {
            // Uses a non-short-circuit & so every name and score pair is read even after a match,
            // which keeps the stream aligned across all ten entries.
            saved |= in.readUTF().equals("AC_____") & in.readInt() == score;
        }
        assertTrue(saved);
    }
}
