/*
 * Declares an empty abstract class that adds no fields or methods.
 */
package app.fragments;

public abstract class AbstractPlaceholder {
}
