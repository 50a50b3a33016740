package eu.chainfire.libdslr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps track of the connection (including uuids and session counters)
 */
public class ConnectionRegistry {
    /** Lock */
    static final Object lock = new Object();

    /** Preferences */
    static SharedPreferences prefs = null;

    /** Connection array */
    private static volatile Connection[] connections = null;

    /**
     * Returns the Connection object for the specified connection type
     *
     * @param context Context
     * @param type Connection type, or null for NFC
     * @return The Connection object
     */
    public static Connection getConnection(Context context, ConnectionType type) {
        synchronized(lock) {
            // Prefs come from the first caller's context and are kept for all later calls.
            // Connection reads them, so they must be set before any Connection is created.
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }

            if (connections == null) {
                // One slot per ConnectionType, plus a last slot for NFC.
                connections = new Connection[ConnectionType.values().length + 1]; // +1 for NFC
                for(int p=0; p<connections.length; p++) {
                    connections[p] = null;
                }
            }

            // A null type maps to the last index.
            int iType = (type == null ? (connections.length - 1) : type.ordinal());
            // Created once per type; later calls return the same object.
            if (connections[iType] == null) {
                connections[iType] = new Connection(type);
            }

            return connections[iType];
        }
    }

}
