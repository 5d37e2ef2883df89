/*
 * Asks a licence server over HTTP whether this build may run, and shows the outcome on this Form.
 * runStartFlow and runExitFlow show the screen and pass an event name and a Step to request. On
 * its own thread, request calls onBegin, gets the reply through ask, then calls onDone when the
 * first line is "yes" or onFail with the reason. The exit flow then calls exitApp on the attached
 * wrapper either way, so attach must come before any command or exit flow.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;

/**
 * Screen that asks the licence server, named by the License-Server property, whether this build
 * may start, and tells it when the MIDlet ends. The server answers "yes" or "no" on its first line
 * and the reason on the next.
 */
final class LicenseChecker
    extends Form
    implements CommandListener
{
    private final MIDlet midlet;
    private final Command exitCommand;
    private final Command startCommand;
    private final Gauge progress;
    /**
     * Sent as the build query value; string concatenation turns an id never set into "null".
     */
    private String buildId;
    /**
     * Receives restartApp and exitApp; while it is null those calls throw NullPointerException.
     */
    private WRAPPER wrapper;

    public LicenseChecker(MIDlet midlet)
    {
        super("Licence");

        this.midlet = midlet;
        exitCommand = new Command("Exit", Command.EXIT, 1);
        startCommand = new LabeledCommand("start", "Start", Command.OK, 1);
        progress = new Gauge("Checking licence", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        // Exit is on the screen from the start, so the user can leave while the check runs or
        // after it fails; Start is created here but not added.
        addCommand(exitCommand);
        setCommandListener(this);
    }

    public final void setBuildId(String buildId)
    {
        this.buildId = buildId;
    }

    public final void attach(WRAPPER wrapper)
    {
        this.wrapper = wrapper;
    }

    public final void showProgress()
    {
        append(progress);
    }

    public final void hideProgress()
    {
        // Walks backwards so deleting an item does not shift the indices still to visit, and
        // removes the gauge wherever it sits.
        for (int i = size() - 1; i >= 0; i--)
        {
            if (get(i) == progress)
            {
                delete(i);
            }
        }
    }

    public final void reportError(Exception reason)
    {
        append(reason.getMessage());
    }

    public final void handleFailure(Exception reason)
    {
        reportError(reason);
        // MIDP ignores adding a command the screen already holds, so Exit shows at most once.
        addCommand(exitCommand);
    }

    /**
     * On yes the start command is added; on no or an unreachable server only Exit is left.
     */
    public final void runStartFlow()
    {
        Display.getDisplay(midlet).setCurrent(this);
        request("start", new ChainStep(this, new CommandStep(this, startCommand)), false);
    }

    /**
     * Reports the end, then ends the MIDlet whatever the answer.
     */
    public final void runExitFlow()
    {
        Display.getDisplay(midlet).setCurrent(this);
        request("exit", new ChainStep(this, null), true);
    }

    public final void commandAction(Command c, Displayable d)
    {
        // Commands are matched by identity; any other command is ignored.
        if (c == startCommand)
        {
            wrapper.restartApp();
        }
        else if (c == exitCommand)
        {
            wrapper.exitApp();
        }
    }

    private void request(final String event, final Step step, final boolean exitAfter)
    {
        // The HTTP read blocks, so it runs on a fresh thread instead of the caller's; each call
        // starts a thread of its own.
        new Thread()
        {
            public void run()
            {
                step.onBegin();
                try
                {
                    String answer = ask(event);
                    int end = answer.indexOf('\n');

                    // Example: "yes\nok" gives end 3 and passes. "no\nThis build holds no
                    // licence." throws "Licence refused: This build holds no licence.". An answer
                    // with no newline has end -1 and is refused with its whole text as the reason,
                    // even a bare "yes".
                    if ((end < 0) || !answer.substring(0, end).trim().equals("yes"))
                    {
                        throw new Exception("Licence refused: " + answer.substring(end + 1).trim());
                    }

                    step.onDone();
                }
                catch (Exception ex)
                {
                    // Refusals and every failure from ask land here, so the Step sees a single
                    // exception either way.
                    step.onFail(ex);
                }

                if (exitAfter)
                {
                    wrapper.exitApp();
                }
            }
        }.start();
    }

    private String ask(String event)
        throws Exception
    {
        String url = midlet.getAppProperty("License-Server");

        if (url == null)
        {
            // Thrown before the try, so this message reaches onFail without the "can't be reached"
            // prefix.
            throw new Exception("No licence server is set.");
        }

        HttpConnection connection = null;
        InputStream in = null;

        try
        {
            // Example query: url?build=B&event=start; the two flows send only "start" or "exit".
            connection = (HttpConnection)Connector.open(url + "?build=" + buildId + "&event=" + event);
            in = connection.openInputStream();

            StringBuffer answer = new StringBuffer();
            int c;

            while ((c = in.read()) != -1)
            {
                // Each byte becomes one char, so only single-byte text comes through as written;
                // no status code is checked, so any body is read.
                answer.append((char)c);
            }

            return answer.toString();
        }
        catch (Exception ex)
        {
            throw new Exception("The licence server can't be reached: " + ex.getMessage());
        }
        finally
        {
            // When opening failed, in or connection is still null; that NullPointerException, like
            // any close failure, is swallowed so the wrapped exception still propagates.
            try
            {
                in.close();
            }
            catch (Exception ex) {}
            try
            {
                connection.close();
            }
            catch (Exception ex) {}
        }
    }
}
