/*
 * The reasons a player fails to start; only an I/O error is defined.
 */
package player;

/**
 * Why a player could not start.
 */
public enum PlayError {
    IO_ERROR
}
