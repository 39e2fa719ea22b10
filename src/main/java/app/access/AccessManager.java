package app.access;

/**
 * The store of the user's notes; the reader only holds it, so it has no members yet.
 */
public class AccessManager {
}
