package eu.chainfire.libdslr;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Maintains the connection UUID, the GUID derived from it and the session counter for a connection type.
 */
public class Connection {
    /** Connection type */
    private final ConnectionType type;

    /** UUID */
    private volatile String uuid = null;

    /** GUID */
    private volatile byte[] guid = null;

    /** Name of the connection type */
    private final String typeName;

    /** Preferences name for the uuid */
    private final String uuidKey;

    /** Common part of the preferences name */
    private final String counterKeyPrefix;

    /** Preferences name for the session counter of the current uuid */
    private final String counterKeyFormat;

    /**
     * Constructor
     *
     * @param type Connection type
     */
    public Connection(ConnectionType type) {
        // Uses the registry lock because loading reads and writes the shared
        // ConnectionRegistry.prefs.
        synchronized (ConnectionRegistry.lock) {
            this.type = type;
            String name = (type == null ? "NFC" : type.toString());

            // Everything up to and including the first underscore is dropped, so "A_B" becomes
            // "B".
            int pos = name.indexOf('_');
            if (pos != -1) {
                name = name.substring(pos + 1);
            }
            typeName = name;

            uuidKey = String.format(Locale.ENGLISH, "PTP_CONNECTION_UUID_%s", typeName);
            counterKeyPrefix = String.format(Locale.ENGLISH, "PTP_CONNECTION_COUNTER_%s_", typeName);
            // Filled as prefix + uuid + "_VS_" + second argument.
            counterKeyFormat = counterKeyPrefix + "%s_VS_%s";

            loadOrCreateUuid();
        }
    }

    /**
     * Retrieve or generate a new uuid. Also creates the appropriate GUID from the uuid.
     */
    private void loadOrCreateUuid() {
        synchronized (ConnectionRegistry.lock) {
            uuid = ConnectionRegistry.prefs.getString(uuidKey, null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
            }
            // Upper-cased so stored and newly generated uuids give the same counter key prefix.
            uuid = uuid.toUpperCase(Locale.ENGLISH);

            // An empty second argument leaves the key prefix for counters of the current uuid.
            String possibilitiy = String.format(Locale.ENGLISH, counterKeyFormat, uuid, "");
            Map<String, ?> keys = ConnectionRegistry.prefs.getAll();
            for(String key : keys.keySet()) {
                // Counter keys of this type that belong to any other uuid are deleted.
                if (key.startsWith(counterKeyPrefix) && !key.startsWith(possibilitiy)) {
                    ConnectionRegistry.prefs.edit().remove(key).commit();
                }
            }

            // Offsets of the hex byte pairs in the uuid string, skipping the dashes
            int[] GUID_BASE = new int[] {
                    0, 2, 4, 6,
                    9, 11,
                    14, 16,
                    19, 21,
                    24, 26, 28, 30, 32, 34,
            };

            guid = new byte[GUID_BASE.length];
            for (int p = 0; p < GUID_BASE.length; p++) {
                String substring = uuid.substring(GUID_BASE[p], GUID_BASE[p] + 2);
                // Needs the 36-character dashed uuid form, or substring or parseInt throws. Pairs
                // above 7F wrap to negative bytes, so "FF" gives -1.
                guid[p] = (byte) Integer.parseInt(substring, 16);
            }

            PtpDeviceDetector.log(String.format(Locale.ENGLISH, "[%s] Connection UUID: %s", typeName, uuid));
            PtpDeviceDetector.log(String.format(Locale.ENGLISH, "[%s] Connection GUID: %02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X", typeName, guid[0], guid[1], guid[2], guid[3], guid[4], guid[5], guid[6], guid[7], guid[8], guid[9], guid[10], guid[11], guid[12], guid[13], guid[14], guid[15]));

            // Written back on every load, so a newly generated uuid persists in upper case.
            ConnectionRegistry.prefs.edit().putString(uuidKey, uuid).commit();
        }
    }

    /**
     * Returns UUID
     * 
     * @return The UUID
     */
    public String getUuid() {
        synchronized (ConnectionRegistry.lock) {
            return uuid;
        }
    }

    /**
     * Returns GUID
     * 
     * @return The GUID
     */
    public byte[] getGuid() {
        synchronized (ConnectionRegistry.lock) {
            return guid;
        }
    }

    /**
     * Returns the session counter value
     * 
     * @return The counter value
     */
    public long nextSessionCounter() {
        synchronized (ConnectionRegistry.lock) {
            // Nothing is stored, so the result is always 1, or 0x41 (65) for NFC.
            long counter = 1;

            if (type == null) {
                counter |= 0x40;
            }

            PtpDeviceDetector.log(String.format(Locale.ENGLISH, "[%s] Session Counter: %d", typeName, counter));
            return counter;
        }
    }

    /**
     * Generates a new UUID, regardless of whether or not one exists already
     */
    public void reset() {
        synchronized (ConnectionRegistry.lock) {
            // Removing the stored uuid first forces a new random one. The reload then deletes
            // counter keys of the old uuid.
            ConnectionRegistry.prefs.edit().remove(uuidKey).commit();
            loadOrCreateUuid();
        }
    }
}
