/*
 * Holds one spacing option's mode and its minimum, maximum and default sizes.
 */
package app.format;

/**
 * One spacing option: its mode and its minimum, maximum and default sizes.
 */
public class SpacingSettings {

    /**
     * The mode starts as NONE, and the three sizes start at zero until they are set.
     */
    private SpacingMode mode = SpacingMode.NONE;
    private double minimum;
    private double maximum;
    private double defaultValue;

    public void setMode(SpacingMode mode) {
        this.mode = mode;
    }

    public void setMinimum(double minimum) {
        this.minimum = minimum;
    }

    public void setMaximum(double maximum) {
        this.maximum = maximum;
    }

    public void setDefault(double value) {
        this.defaultValue = value;
    }
}
