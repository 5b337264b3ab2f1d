/*
 * The status is static, so every instance shares it. It persists across requests until another
 * non-null status replaces it.
 */
package model;

/**
 * The device checks sent in a CreateDevice request (<Strategy><Detail name="isRooted"/>). The
 * builder reads the root status through the static getRootedStatus(), so setRootStatus keeps the
 * status of the request being built in a static field; until one is set it is "Not Rooted".
 */
public class DeviceStrategy {

    private static String rootedStatus = "Not Rooted";

    public void setRootStatus(String rootStatus) {
        // A null status is ignored, and the previous value stays.
        if (rootStatus != null) {
            rootedStatus = rootStatus;
        }
    }

    public static String getRootedStatus() {
        return rootedStatus;
    }
}
