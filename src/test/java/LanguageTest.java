/*
 * Checks that a launch with no stored language shows a language list and stores the chosen index,
 * and that a relaunch on the same record stores skips the list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The language list on a first launch.
 */
public class LanguageTest
{
    @After
    public void closeAll()
        throws Exception
    {
        Phone.closeAll();
    }

    @Test
    public void theFirstLaunchAsksForALanguageAndLaterOnesGoStraightToTheGame()
        throws Exception
    {
        // Unlike Phone.app, there is no storeLanguage call, so the "ixionlan" store starts empty.
        Phone phone = new Phone("LicensedApp", Arrays.asList("Server"), Arrays.<String>asList(), null).start();

        Phone.waitFor("the language list", 5, () -> phone.current() instanceof Form);
        ChoiceGroup languages = (ChoiceGroup)((Form)phone.current()).get(0);

        // No loading canvas exists while the list is up.
        assertNull(Phone.get(phone.midlet, "splash"));
        languages.setSelectedIndex(1, true);
        phone.command("OK");
        phone.menu();

        RecordStore store = phone.stores().openRecordStore("ixionlan", false);

        // The record holds the chosen index, 1.
        assertArrayEquals(new byte[] { 1 }, store.getRecord(1));
        store.closeRecordStore();
        phone.close();

        // Reusing the first phone's stores carries the language over.
        Phone again = new Phone("LicensedApp", Arrays.asList("Server"), Arrays.<String>asList(), phone.stores()).start();

        Phone.waitFor("the game", 5, () -> again.current() != null);
        assertTrue(again.current() instanceof LoadingCanvas);
    }
}
