/*
 * A full-screen canvas driven by App.run, which calls paintFrame once per frame. The first two
 * calls draw the logo splash, the third builds the GameEngine, and from the fourth on each call
 * paints the game into the off-screen buffer and flushes it. Key presses, key releases and hiding
 * are forwarded to the game once it exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class LoadingCanvas
    extends GameCanvas
{
    public GameEngine game;
    private Display display;
    private int frame;
    private Image logo;
    private Graphics graphics;
    private App app;

    public LoadingCanvas(App app, Display d)
    {
        // Passing false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        this.app = app;
        display = d;
        try
        {
            logo = Image.createImage("/logo.png");
        }
        catch (Exception ex) {}
        graphics = getGraphics();
    }

    public final void paintFrame()
    {
        // frame only grows in the other branch, so it stays at 3 and the game is built once.
        if (frame == 3)
        {
            game.paintFrame(graphics);
            flushGraphics();
        }
        else
        {
            if (frame == 2)
            {
                // Built on the third call, after two splash frames; nothing is flushed on this
                // pass.
                game = new GameEngine(app, display, logo);
            }
            else
            {
                graphics.setColor(0);
                // Fixed 176x220 black fill with the logo centred at (88,110); a missing logo leaves
                // only black.
                graphics.fillRect(0, 0, 176, 220);

                if (logo != null)
                {
                    graphics.drawImage(logo, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                }

                flushGraphics();
            }

            frame += 1;
        }
    }

    public final void hideNotify()
    {
        if (game != null)
        {
            game.onPause();
        }
    }

    public final void showNotify()
    {
        setFullScreenMode(true);
        // Full-screen mode may give the canvas a new off-screen buffer, so the graphics are taken
        // again.
        graphics = getGraphics();
    }

    public final void keyPressed(int keyCode)
    {
        if (game != null)
        {
            // The second argument is true for a press and false for a release.
            game.handleKey(keyCode, true, true);
        }
    }

    public final void keyReleased(int keyCode)
    {
        if (game != null)
        {
            game.handleKey(keyCode, false, true);
        }
    }
}
