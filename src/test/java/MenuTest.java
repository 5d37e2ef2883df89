/*
 * Drives LicensedApp through the main menu with taps and reads the game's fields by reflection.
 * Each test starts from menu() and checks screenState and menuIndex as it goes. The options test
 * follows the save written at Exit into a relaunch on the same record stores. Menu index 3 is left
 * out here; OnlineTest opens it for the score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * Launch, the main menu and its screens, options, the account page, the cheat and Exit, with App
 * started behind the licence check (LicensedApp).
 */
public class MenuTest
{
    @After
    public void closeAll()
        throws Exception
    {
        Phone.closeAll();
    }

    /**
     * Menu indices as menuIndex reports them.
     */
    private static final int PLAY = 0, ACCOUNT = 1, OPTIONS = 2, HELP = 4, ABOUT = 5, EXIT = 6;

    private static void choose(Phone phone, int entry)
        throws Exception
    {
        // Only moves down: from menuIndex 1 to OPTIONS is one DOWN, and an entry above the current
        // index gets no move before SELECT.
        for (int i = phone.state("menuIndex"); i < entry; i++)
        {
            phone.tap(Phone.DOWN);
        }
        phone.tap(Phone.SELECT);
    }

    private static String[] dialog(Phone phone)
        throws Exception
    {
        // Lines of the dialog the game shows, at screenState 40 in these tests.
        return (String[])Phone.get(phone.game(), "dialogLines");
    }

    @Test
    public void launchReachesTheMenuWhoseEntriesOpenTheirScreensAndExitEnds()
        throws Exception
    {
        // The extra JAD line supplies the licensee name that the About text shows.
        Phone phone = Phone.app("Gyrox-Licencee-Name: Test Licensee").start();

        phone.menu();
        assertEquals(0, phone.state("gameState"));
        assertEquals(0, phone.state("screenState"));
        assertNotNull(Phone.get(phone.game(), "titleImage"));
        // Music 0 is the track the title screen starts.
        assertEquals(0, Phone.get(Phone.get(phone.game(), "sound"), "music"));

        // Two DOWNs from 0 reach OPTIONS and UP returns to ACCOUNT, one entry per tap.
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        assertEquals(OPTIONS, phone.state("menuIndex"));
        phone.tap(Phone.UP);
        assertEquals(ACCOUNT, phone.state("menuIndex"));
        choose(phone, OPTIONS);
        assertEquals(3, phone.state("screenState"));
        phone.tap(Phone.SOFT_RIGHT);
        assertEquals(0, phone.state("screenState"));

        choose(phone, HELP);
        assertEquals(40, phone.state("screenState"));
        assertEquals("Help", Phone.get(phone.game(), "dialogTitle"));
        assertTrue(dialog(phone).length > 5);
        // DOWN on a dialog turns its page instead of moving the menu.
        phone.tap(Phone.DOWN);
        assertEquals(1, phone.state("dialogPage"));
        phone.tap(Phone.SOFT_RIGHT);
        assertEquals(0, phone.state("screenState"));

        choose(phone, ABOUT);
        assertEquals("About", Phone.get(phone.game(), "dialogTitle"));
        String about = String.join(" ", dialog(phone));

        // The message argument prints the whole text when the check fails.
        assertTrue(about, about.startsWith("Version 1.0.0 ") && about.contains("Licensed to Test Licensee"));
        phone.tap(Phone.SOFT_RIGHT);

        choose(phone, EXIT);
        Phone.waitFor("the MIDlet to end", 10, () -> phone.ended());
        // The first boolean of the save is the music setting, still on.
        assertTrue(phone.saved().readBoolean());
    }

    @Test
    public void theLoadingCanvasShowsItsLogoAndTakesKeysBeforeItBuildsTheGame()
        throws Exception
    {
        Phone phone = Phone.app().start().menu();
        // Built directly, so the test can feed it keys before paintFrame.
        LoadingCanvas canvas = new LoadingCanvas((App)phone.midlet, Display.getDisplay(phone.midlet));

        Display.getDisplay(phone.midlet).setCurrent(canvas);
        Phone.waitFor("the new canvas", 5, () -> canvas.isShown());
        phone.frames(5);
        canvas.keyPressed(Phone.SELECT);
        canvas.keyReleased(Phone.SELECT);
        canvas.paintFrame();
        // The placeholder logo's red, at the screen's centre.
        Phone.waitFor("the logo", 5, () -> Phone.pixel(88, 110) == 0xc82828);
    }

    @Test
    public void optionsToggleTheirLabelsAndAreSavedAndMusicOffStaysSilent()
        throws Exception
    {
        // sound and menuItems are read once; the later asserts see these same objects change.
        Phone phone = Phone.app().start().menu();
        Object sound = Phone.get(phone.game(), "sound");
        String[][] items = (String[][])Phone.get(phone.game(), "menuItems");

        choose(phone, OPTIONS);
        // Row 3 of menuItems holds the option labels, one per entry.
        assertEquals("Music on", items[3][0]);
        phone.tap(Phone.SELECT);
        assertEquals("Music off", items[3][0]);
        // With music off, play returns at once, so no player stays open.
        assertNull(Phone.get(sound, "player"));
        phone.tap(Phone.DOWN);
        phone.tap(Phone.SELECT);
        assertEquals("Vibration off", items[3][1]);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.SELECT);
        assertEquals("Auto-fire off", items[3][2]);
        phone.tap(Phone.DOWN);
        // The fourth options entry returns to the menu.
        phone.tap(Phone.SELECT);
        assertEquals(0, phone.state("screenState"));

        // Saved on the way out; the next launch reads them back.
        choose(phone, EXIT);
        Phone.waitFor("the MIDlet to end", 10, () -> phone.ended());
        // Music off was saved as false.
        assertFalse(phone.saved().readBoolean());
        Phone again = new Phone("LicensedApp", Arrays.asList("Server"), Arrays.<String>asList(), phone.stores()).start().menu();
        Object silent = Phone.get(again.game(), "sound");

        assertEquals("Vibration off", ((String[][])Phone.get(again.game(), "menuItems"))[3][1]);
        assertEquals("Auto-fire off", ((String[][])Phone.get(again.game(), "menuItems"))[3][2]);
        // Music came back as off, so the title music never created a player.
        assertNull(Phone.get(silent, "player"));
        // menuIndex is 0 on a fresh menu, so SELECT starts a game.
        again.tap(Phone.SELECT);
        Phone.waitFor("the stage intro", 10, () -> again.state("screenState") == 40);
        assertNull(Phone.get(silent, "player"));

        // Music on again from the pause menu's options plays the stage's music.
        again.tap(Phone.SOFT_LEFT);
        Phone.waitFor("play", 10, () -> again.state("mapColumn") > 0);
        // SOFT_RIGHT during play opens the pause screen, 5; its second entry opens options, 6,
        // whose first entry turns music on.
        again.tap(Phone.SOFT_RIGHT);
        assertEquals(5, again.state("screenState"));
        again.tap(Phone.DOWN);
        again.tap(Phone.SELECT);
        assertEquals(6, again.state("screenState"));
        again.tap(Phone.SELECT);
        assertNotNull(Phone.get(silent, "player"));
        // Music 2 is the stage's track, started when music comes back on.
        assertEquals(2, Phone.get(silent, "music"));
    }

    @Test
    public void accountPageHandsTheUrlWithTheCachedIdsToThePlatform()
        throws Exception
    {
        Phone phone = Phone.app().start().menu();

        choose(phone, ACCOUNT);
        // Choosing the account page hands its URL to platformRequest; with no cached ids the URL
        // ends at "?".
        Phone.waitFor("the request", 5, () -> phone.platformRequests.size() == 1);
        assertEquals("http://zentor.example/Phone/index.asp?", phone.platformRequests.get(0));

        RecordStore store = phone.stores().openRecordStore("AdCacheTOC", true);

        // Records 2 and 3 supply the sub_id and hash values.
        store.addRecord("toc".getBytes(), 0, 3);
        store.addRecord("S1".getBytes(), 0, 2);
        store.addRecord("H2".getBytes(), 0, 2);
        store.closeRecordStore();
        // The platform now answers true, so the game shows its "Please exit" alert.
        phone.exitForRequests = true;
        phone.tap(Phone.SELECT);
        Phone.waitFor("the alert", 5, () -> phone.current() instanceof Alert);
        assertEquals("http://zentor.example/Phone/index.asp?sub_id=S1&hash=H2&", phone.platformRequests.get(1));
        assertTrue(((Alert)phone.current()).getString().startsWith("Please exit"));
    }

    @Test
    public void cheatUnlocksEveryEpisodeAndStageAndItsKeysWork()
        throws Exception
    {
        Phone phone = Phone.app().start().menu();

        // The ASCII codes of the digits 6 2 4 6 6 4 2 6.
        for (int key : new int[] { 54, 50, 52, 54, 54, 52, 50, 54 })
        {
            phone.tap(key);
        }
        // -1 marks the cheat as entered.
        assertEquals(-1, phone.state("cheatProgress"));
        assertEquals(3, phone.state("unlockedEpisodes"));
        // Each of the four episodes has 13 stages unlocked.
        assertEquals("[13, 13, 13, 13]", Arrays.toString((int[])Phone.get(phone.game(), "stagesUnlocked")));

        phone.tap(Phone.SELECT);
        assertEquals(2, phone.state("screenState"));
        phone.tap(Phone.SELECT);
        assertEquals(1, phone.state("screenState"));
        phone.tap(Phone.SELECT);
        Phone.waitFor("the stage intro", 10, () -> phone.state("screenState") == 40);
        phone.tap(Phone.SOFT_LEFT);
        Phone.waitFor("the ship to move", 10, () -> phone.state("mapColumn") > 0);

        // * raises power: 3 brings the drone and 4 the beam; # lowers it, and 2 takes the drone away.
        for (int i = 0; i < 4; i++)
        {
            // The char '*' is passed as its key code, 42.
            phone.tap('*');
        }
        assertEquals(4, phone.state("powerLevel"));
        assertEquals(111, ((byte[])Phone.get(phone.game(), "spriteType"))[phone.state("droneIndex")]);
        Phone.waitFor("the beam", 5, () -> Arrays.stream((int[])Phone.get(phone.game(), "beamType")).anyMatch(type -> type == 0));
        phone.tap('#');
        phone.tap('#');
        // Two # taps bring power back to 2, and droneIndex 0 means no drone.
        assertEquals(0, phone.state("droneIndex"));
        phone.tap('0');
        assertFalse((Boolean)Phone.get(phone.game(), "paused"));
    }
}
