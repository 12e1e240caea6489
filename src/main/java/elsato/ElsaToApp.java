package elsato;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * Application framework entry point. launch creates the single instance and then calls startup.
 */
public class ElsaToApp extends SingleFrameApplication
{
    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup()
    {
        show(new ElsaToView(this));
    }

    /**
     * Leaves the specified window as it is; no extra configuration is done.
     */
    @Override
    protected void configureWindow(Window root)
    {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of ElsaToApp
     */
    public static ElsaToApp getApplication()
    {
        // Returns the single instance created by launch.
        return Application.getInstance(ElsaToApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args)
    {
        launch(ElsaToApp.class, args);
    }
}
