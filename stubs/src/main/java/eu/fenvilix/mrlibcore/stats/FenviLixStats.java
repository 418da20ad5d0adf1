// Stand-in for MrLib Core's error-reporting service: writes the report to the server log only;
// nothing is sent anywhere.
package eu.fenvilix.mrlibcore.stats;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class FenviLixStats {
    private FenviLixStats() {}

    public static void reportError(String pluginId, Throwable error, String context) {
        Logger.getLogger("FenviLixStats").log(Level.SEVERE, "[" + pluginId + "] " + context, error);
    }
}
