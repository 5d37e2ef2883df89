/*
 * A Command that carries three extra strings (text, extra and hint) besides the label the platform
 * shows, with getters to read them back. Both public constructors route to one private
 * constructor, which passes only the label, type and priority on to Command.
 */
import javax.microedition.lcdui.Command;

final class LabeledCommand
    extends Command
{
    private final String text;
    private final String extra;
    private final String hint;
    private final Runnable action;

    private LabeledCommand(
                          String text,
                          int commandType,
                          int priority,
                          String hint,
                          String extra,
                          String label,
                          Runnable action)
    {
        super(label, commandType, priority);

        this.text = text;
        this.hint = hint;
        this.extra = extra;

        this.action = null;
    }

    /**
     * url becomes the text, title the hint, html the extra and menuCaption the label.
     */
    public LabeledCommand(String url, int commandType, int priority, String title, String html, String menuCaption)
    {
        this(url, commandType, priority, title, html, menuCaption, null);
    }

    /**
     * The text and extra stay null.
     */
    public LabeledCommand(String hint, String label, int commandType, int priority)
    {
        this(null, commandType, priority, hint, null, label, null);
    }

    public final String getText()
    {
        return text;
    }

    public final String getExtra()
    {
        return extra;
    }

    public final String getHint()
    {
        return hint;
    }

    public final Runnable getAction()
    {
        return action;
    }
}
