package app.solnovex;

/**
 * One extra initialization command of a host-mode TNC profile: the command and its value.
 */
public class ConfigEntry {

    private final String key;
    private final String value;

    public ConfigEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
