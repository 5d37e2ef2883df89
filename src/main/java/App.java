/*
 * Runs the MIDlet. On first launch it shows a language list while none is stored and saves the
 * choice as a one-byte record. It then shows a LoadingCanvas and starts a thread whose run loop
 * paints one frame per pass. startApp, run and commandAction share the flags launching,
 * propsPending and stopRequested. launching starts false, so a launch needs resetState before
 * startApp; after launch, later startApp calls only pause the game. When the game asks to quit
 * while the canvas is still current, the loop calls destroyApp, which saves the game and passes
 * the exit to WRAPPER.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class App
    extends MIDlet
    implements Runnable, ItemCommandListener
{
    private Display display;
    private LoadingCanvas splash;
    private Thread thread;
    /**
     * Set by run once the game's quitRequested flag is seen; it ends the run loop after the
     * current frame.
     */
    private boolean stopRequested;
    /**
     * Stays true until run has copied the app properties into the game, which happens on the first
     * pass where the game exists.
     */
    private boolean propsPending;
    /**
     * Stays false until resetState sets it; while it is false, startApp only pauses a running
     * game.
     */
    private boolean launching;

    /**
     * Arms a fresh launch: the stop flag is cleared and the other two are set, so the next
     * startApp rebuilds the canvas and the thread.
     */
    public final void resetState()
    {
        stopRequested = false;
        propsPending = true;
        launching = true;
    }

    public void startApp()
    {
        try {
            if (launching)
            {
                // Until a language is stored, the list is shown and commandAction launches.
                if (chooseLanguage())
                {
                    return;
                }

                // Cleared before anything is built, so a later startApp, such as a resume, takes
                // the pause branch instead of relaunching.
                launching = false;

                if (thread != null)
                {
                    // wait for the previous game loop to finish
                    while (thread.isAlive())
                    {
                        try
                        {
                            // Polls once a second; an interrupt only starts the next wait.
                            Thread.sleep(1000L);
                        }
                        catch (InterruptedException ex) {}
                    }

                    thread = null;
                }

                if (splash != null)
                {
                    if (splash.game != null)
                    {
                        // The old game's sound is stopped before its canvas is dropped.
                        splash.game.sound.stop();
                    }

                    splash = null;
                }

                // Reset so the new loop runs and copies the app properties into the new game.
                stopRequested = false;
                propsPending = true;
                display = Display.getDisplay(this);
                splash = new LoadingCanvas(this, display);
                thread = new Thread(this);
                // The canvas is made current before the loop starts, so its first frames draw the
                // logo on screen.
                display.setCurrent(splash);
                thread.start();

                return;
            }

            // Reached on any startApp after launch, such as a resume; the game is paused rather
            // than restarted.
            if ((splash != null) && (splash.game != null))
            {
                splash.game.onPause();
            }

            return;
        } catch (Exception ex) {
            // Any exception during start replaces the screen with a form holding the exception
            // text.
            Form errorForm = new Form("Error");

            errorForm.append(ex.toString());
            Display.getDisplay(this).setCurrent(errorForm);
        }
    }

    /**
     * Shows the language list while the "ixionlan" store holds no record, with this MIDlet as its
     * item command listener. Returns false when a language is already stored.
     */
    private boolean chooseLanguage()
    {
        try
        {
            // The store is opened with create set, so a missing store is created empty and counts
            // as no choice.
            RecordStore store = RecordStore.openRecordStore("ixionlan", true);
            int count = store.getNumRecords();

            store.closeRecordStore();

            // Any stored record means a language has already been chosen.
            if (count > 0)
            {
                return false;
            }
        }
        catch (Exception ex) {}

        Form form = new Form("Language");
        // Index 0 is English and 1 is Espanol; commandAction stores that index.
        final ChoiceGroup group = new ChoiceGroup(null, Choice.EXCLUSIVE, new String[] { "English", "Espanol" }, null);
        Command ok = new Command("OK", Command.ITEM, 1);

        group.setDefaultCommand(ok);
        group.setItemCommandListener(this);
        form.append(group);
        // A host that shows no item commands gets the same command on the form's soft key.
        form.addCommand(ok);
        form.setCommandListener(new CommandListener()
        {
            public void commandAction(Command c, Displayable d)
            {
                // The soft-key command is routed to the item handler along with the group, so both
                // paths store the same selection.
                App.this.commandAction(c, group);
            }
        });
        Display.getDisplay(this).setCurrent(form);
        return true;
    }

    /**
     * Builds a query from records 2 and 3 of the "AdCacheTOC" store; a missing store or record
     * only drops that parameter. Each value is followed by "&", so sub id 7 and hash ab give
     * "...?sub_id=7&hash=ab&", and with neither the URL ends in "?".
     */
    final void openAccountPage()
    {
        StringBuffer sb = new StringBuffer("http://zentor.example/Phone/index.asp?");
        String subId = null;
        String hash = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("AdCacheTOC", false);
            // Record bytes are turned into text with the platform's default encoding.
            subId = new String( rs.getRecord( 2 ));
            hash = new String( rs.getRecord( 3 ));
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) { }
            }
        }
        if (subId != null) sb.append("sub_id=").append(subId).append("&");
        if (hash != null) sb.append("hash=").append(hash).append("&");

        try {
            // The request goes through the game's sound object; a true result brings up the alert
            // that asks the user to leave the app.
            boolean exit = splash.game.sound.platformRequest(sb.toString());

            if (exit)
            {
                Alert alert = new Alert(
                    "Info",
                    "Please exit this app and your browser will take you to your Zentor account.",
                    null,
                    AlertType.INFO);

                // The alert stays until dismissed, then returns to the current screen.
                alert.setTimeout(Alert.FOREVER);
                Display current = Display.getDisplay(this);

                current.setCurrent(alert, current.getCurrent());
            }

            return;
        } catch (Exception ex) {
            // Any exception while making the request shows this fallback alert, which points to
            // the web site.
            Alert alert = new Alert(
                "Info",
                "Please visit http://www.zentor.example to log on to your account.",
                null,
                AlertType.INFO);

            alert.setTimeout(Alert.FOREVER);
            Display current = Display.getDisplay(this);

            current.setCurrent(alert, current.getCurrent());
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        // Sound is stopped and the game saved before the exit is handed on.
        if (splash != null) {
            if (splash.game != null) {
                splash.game.sound.stop();
                splash.game.saveGame();
            }
        }
        // For a WRAPPER instance this runs the license exit flow; any other MIDlet is destroyed at
        // once.
        WRAPPER.licenseThenDestroy(this);
    }

    public void run()
    {
        try {
            // One pass per frame; the loop exits only through stopRequested or an exception.
            while (!stopRequested)
            {
                long now = System.currentTimeMillis();

                // The canvas builds the game on its third frame, so the properties are copied on
                // the first pass after that.
                if ((propsPending) && (splash.game != null))
                {
                    splash.game.appVersion = getAppProperty("MIDlet-Version");
                    splash.game.licenseeName = getAppProperty("Gyrox-Licencee-Name");
                    splash.game.scoreUrl = getAppProperty("Server");
                    propsPending = false;
                }

                if ((splash.game != null) && (splash.game.quitRequested))
                {
                    stopRequested = true;
                }

                // While another screen covers the canvas, the game is paused on every pass.
                if ((!splash.isShown()) && (splash.game != null))
                {
                    splash.game.onPause();
                }

                splash.paintFrame();

                if ((splash.game != null) &&
                    (splash.game.paused))
                {
                    // Throttling applies only while paused; for example, a 30 ms frame sleeps 48
                    // ms to reach 78, and unpaused frames run without sleeping.
                    long elapsed = System.currentTimeMillis() - now;

                    // keep each frame at least 78 ms long
                    if (elapsed < 78L)
                    {
                        try
                        {
                            Thread.sleep(78 - (int) elapsed);
                        }
                        catch (Exception ex) {}
                    }
                }
            }

            // If another screen, such as an error form, is current, the thread just ends and the
            // MIDlet stays alive.
            if (!(Display.getDisplay(this).getCurrent() instanceof LoadingCanvas))
            {
                return;
            }

            destroyApp(false);
            return;
        } catch (Exception ex) {
            // Any exception in the loop ends it and shows the exception text in a form.
            Form errorForm = new Form("Error");

            errorForm.append(ex.toString());
            Display.getDisplay(this).setCurrent(errorForm);
        }
    }

    /**
     * Stores the chosen index as a one-byte record, then calls startApp again, which goes past the
     * language list once a record exists. With no selection (-1) nothing happens. Store errors are
     * swallowed, so startApp may show the list again.
     */
    public void commandAction(Command c, Item i)
    {
        ChoiceGroup group = (ChoiceGroup)i;
        int selected = group.getSelectedIndex();

        if (selected != -1)
        {
            RecordStore store = null;

            try
            {
                store = RecordStore.openRecordStore("ixionlan", true);

                byte[] data = new byte[1];

                // The index is 0 or 1, so it fits in one byte.
                data[0] = ((byte)selected);

                store.addRecord(data, 0, 1);
            }
            catch (Exception ex) {}finally
            {
                try {
                    store.closeRecordStore();
                }
                catch (Exception ex) {}
            }

            startApp();
        }
    }
}
