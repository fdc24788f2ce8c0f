package info;

/**
 * A label and value row filled through setters, as the profile and scan details build them.
 */
public class InfoRow {
    private String label;
    private String value;

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
