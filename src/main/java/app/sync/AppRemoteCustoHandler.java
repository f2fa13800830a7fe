/*
 * Keeps one static AppConfig reference for the app: setResources stores it and getResources
 * returns it, replacing any earlier value.
 */
package app.sync;

import com.cylevan.core.remotecusto.RemoteCustoHandler;

/**
 * The app's RemoteCustoHandler, holding the shared AppConfig instance
 */
public final class AppRemoteCustoHandler extends RemoteCustoHandler
{
    private static AppConfig resources;

    public static AppConfig getResources()
    {
        return resources;
    }

    public static void setResources(AppConfig resources)
    {
        AppRemoteCustoHandler.resources = resources;
    }
}
