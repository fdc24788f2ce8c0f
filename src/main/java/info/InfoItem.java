package info;

/**
 * A label and its value on the info screen.
 */
public class InfoItem {
    private final String label;
    private final String value;

    public InfoItem(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
