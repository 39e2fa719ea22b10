/*
 * Abstract checked exception that the token manager turns into failed tasks instead of throwing.
 */
package auth.internal;

abstract class RecaptchaException extends Exception {
    public RecaptchaException() {
        super();
    }
}
