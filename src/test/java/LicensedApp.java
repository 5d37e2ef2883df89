/**
 * App as the tests start it: what WRAPPER.restartApp does once the licence server has said yes,
 * resetState() before the first startApp. Later calls reach App.startApp as they are.
 */
public class LicensedApp
    extends App
{
    private boolean started;

    public void startApp()
    {
        if (!started)
        {
            started = true;
            resetState();
        }
        super.startApp();
    }
}
