/*
 * Runs WRAPPER against the licence server the JAD names, which refuses, and against an unreachable
 * one, checking the message shown, that Exit and destroyApp end the MIDlet, and that App started
 * directly shows nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * WRAPPER, the suite's MIDlet-1: the licence check at start and at exit, against the stand-in
 * licence server, which always refuses; App started alone, past no check, launches nothing.
 */
public class LicenseTest
{
    @After
    public void closeAll()
        throws Exception
    {
        Phone.closeAll();
    }

    /**
     * Polls for up to 10 seconds until the current Form's first item is a StringItem starting with
     * text, then returns the whole text.
     */
    private static String shown(Phone phone, String text)
        throws Exception
    {
        Phone.waitFor(text, 10, () -> phone.current() instanceof Form && ((Form)phone.current()).size() > 0
            && ((Form)phone.current()).get(0) instanceof StringItem
            && ((StringItem)((Form)phone.current()).get(0)).getText().startsWith(text));
        return ((StringItem)((Form)phone.current()).get(0)).getText();
    }

    @Test
    public void theStartIsRefusedWithItsReasonAndOnlyExitWhichEndsTheMidlet()
        throws Exception
    {
        Phone phone = new Phone("WRAPPER", Arrays.<String>asList(), Arrays.<String>asList(), null).start();

        // The refusal text is request's "Licence refused: " prefix plus the reply's second line.
        assertEquals("Licence refused: This build holds no licence.", shown(phone, "Licence refused"));
        // Only the reason item remains on the form.
        assertEquals(1, ((Form)phone.current()).size());
        assertNull(Phone.get(phone.midlet, "splash"));
        phone.command("Exit");
        Phone.waitFor("the MIDlet to end", 5, () -> phone.ended());
        assertNull(Phone.get(phone.midlet, "splash"));
    }

    @Test
    public void aServerThatCantBeReachedShowsThatFailure()
        throws Exception
    {
        // Nothing listens on port 1, so ask fails to connect and the message carries its "can't be
        // reached" prefix.
        Phone phone = new Phone("WRAPPER", Arrays.asList("License-Server"), Arrays.asList("License-Server: http://localhost:1/license"), null)
            .start();

        shown(phone, "The licence server can't be reached");
        phone.command("Exit");
        Phone.waitFor("the MIDlet to end", 5, () -> phone.ended());
    }

    @Test
    public void theExitFlowEndsTheMidlet()
        throws Exception
    {
        Phone phone = new Phone("WRAPPER", Arrays.<String>asList(), Arrays.<String>asList(), null).start();

        shown(phone, "Licence refused");
        // Destroying the MIDlet while the refusal shows must still end it.
        MIDletBridge.getMIDletAccess(phone.midlet).destroyApp(true);
        Phone.waitFor("the MIDlet to end", 5, () -> phone.ended());
    }

    @Test
    public void appStartedAloneLaunchesNothing()
        throws Exception
    {
        // App rather than LicensedApp, with a language stored so no list shows; frames(10) waits
        // 800 ms.
        Phone phone = new Phone("App", Arrays.asList("Server"), Arrays.<String>asList(), null).storeLanguage().start();

        phone.frames(10);
        assertNull(phone.current());
        assertNull(Phone.get(phone.midlet, "splash"));
    }
}
