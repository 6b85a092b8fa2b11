/*
 * Enumerates kinds of device information, each paired with a fixed human-readable label that
 * callers read through the public final field or the getter.
 */
package app.auth;

public enum DeviceInfoField {
    DEVICE_TYPE("Type"),
    DEVICE_SYSTEM_NAME("System name"),
    DEVICE_VERSION("OS version"),
    DEVICE_MANUFACTURE("Manufacture"),
    DEVICE_LANGUAGE("Language"),
    DEVICE_TIME_ZONE("Time zone"),
    DEVICE_LOCAL_COUNTRY_CODE("Country code"),
    DEVICE_CURRENT_DATE_TIME("Date"),
    DEVICE_HARDWARE_MODEL("Hardware model"),
    DEVICE_NUMBER_OF_PROCESSORS("Number of Processors"),
    DEVICE_LOCALE("Locale"),
    DEVICE_NETWORK_TYPE("Network"),
    DEVICE_TOTAL_MEMORY("Total memory"),
    DEVICE_FREE_MEMORY("Free memory"),
    DEVICE_INTERFACE("Interfaces"),
    DEVICE_ROUTE("IP routing table");

    public final String value;
    /**
     * Each constant passes its label here once when the enum class initializes, so labels never
     * change at runtime.
     */
    private DeviceInfoField(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
