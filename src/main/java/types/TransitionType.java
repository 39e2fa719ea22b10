/*
 * SLIDE is the only transition this type can name.
 */
package types;

/**
 * How the pages of a timer change.
 */
public enum TransitionType {
    SLIDE
}
