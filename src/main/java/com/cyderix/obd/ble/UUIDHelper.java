package com.cyderix.obd.ble;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Turns the short 16- and 32-bit Bluetooth UUID forms into full UUIDs.
 */
public class UUIDHelper {

    // Bluetooth base UUID: the short form takes the place of the first eight hex digits
    public static final String UUID_BASE = "0000XXXX-0000-1000-8000-00805f9b34fb";

    /**
     * Exactly 4 or 8 hex digits. Anything else, a full UUID included, goes to UUID.fromString
     * unchanged.
     */
    private static final Pattern SHORT_FORM = Pattern.compile("[0-9a-fA-F]{4}|[0-9a-fA-F]{8}");

    /**
     * "2902" gives 00002902-0000-1000-8000-00805f9b34fb; a full UUID string is parsed as it is.
     */
    public static UUID uuidFromString(String uuid) {
        if (SHORT_FORM.matcher(uuid).matches()) {
            // Eight digits fill the whole first group: "12345678" gives
            // 12345678-0000-1000-8000-00805f9b34fb.
            uuid = (uuid.length() == 4) ? UUID_BASE.replace("XXXX", uuid)
                    : uuid + UUID_BASE.substring(8);
        }
        return UUID.fromString(uuid);
    }
}
