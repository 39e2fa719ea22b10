package app.ranges;

/**
 * A verse range the reader plays.
 */
public class RangeSelection {
}
