package core.common;

import java.util.UUID;

public final class DeviceIdProvider {
    private DeviceIdProvider() {}

    /** A new random id, such as a user id made on first start. */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }
}
