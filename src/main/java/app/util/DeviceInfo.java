package app.util;

/**
 * A device row of the trust lists: its name and its address (a raw address, or its SHA-256 hex as
 * stored).
 */
public class DeviceInfo {
    private String name;
    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
