/*
 * Puts a license check in front of App's start and exit. The first startApp hands the screen to a
 * LicenseChecker's start flow; later calls reach App.startApp only while no check is running, as
 * the static checking flag records. restartApp clears that flag, resets App's state and launches.
 * exitApp clears it and destroys the MIDlet.
 */
import javax.microedition.midlet.MIDlet;

public class WRAPPER
    extends App
{
    private boolean started;
    // true while the license checker owns the screen
    private static boolean checking;

    public static void licenseThenDestroy(MIDlet m)
    {
        // A MIDlet that is not a WRAPPER skips the check and is destroyed at once.
        if ((m instanceof WRAPPER))
        {
            checking = true;
            LicenseChecker checker = new LicenseChecker(m);

            checker.setBuildId("120060727021315");
            checker.attach((WRAPPER)m);
            checker.runExitFlow();
        }
        else
        {
            m.notifyDestroyed();
        }
    }

    public final void exitApp()
    {
        checking = false;
        notifyDestroyed();
    }

    public void startApp()
    {
        if (started)
        {
            if (!checking)
            {
                try
                {
                    super.startApp();
                }
                catch (Exception ex)
                {
                    return;
                }
            }
        }
        else
        {
            checking = true;
            started = true;

            LicenseChecker checker = new LicenseChecker(this);

            checker.setBuildId("120060727021315");
            checker.attach(this);
            checker.runStartFlow();
        }
    }

    public final void restartApp()
    {
        checking = false;
        try
        {
            resetState();
        }
        catch (Exception ex)
        {
            throw new Error(ex.toString());
        }

        try
        {
            startApp();
        }
        catch (Exception ex)
        {
            throw new Error(ex.getMessage());
        }
    }
}
