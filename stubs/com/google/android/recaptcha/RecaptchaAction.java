// Stand-in for the reCAPTCHA Enterprise client's RecaptchaAction (outside library, not served):
// the user action a token is asked for.
package com.google.android.recaptcha;

/**
 * The library's RecaptchaAction carries an action name, while this stub is an empty class.
 */
public final class RecaptchaAction {
}
