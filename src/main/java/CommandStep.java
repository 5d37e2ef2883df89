/*
 * A Step that adds its command to the owner when done, reports the failure reason to the owner on
 * fail, and does nothing on begin.
 */
import javax.microedition.lcdui.Command;

final class CommandStep
    implements Step
{
    private final LicenseChecker owner;
    private final Command command;

    public CommandStep(LicenseChecker owner, Command command)
    {
        this.owner = owner;
        this.command = command;
    }

    public final void onDone()
    {
        owner.addCommand(command);
    }

    public final void onBegin()
    {
    }

    public final void onFail(Exception reason)
    {
        owner.reportError(reason);
    }
}
