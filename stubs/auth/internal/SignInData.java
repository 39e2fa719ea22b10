// Stand-in for Firebase Auth's internal multi-factor sign-in data (outside library; the name is
// the one SignInDataCreator uses): two strings, the enrolled factors and the user.
package auth.internal;

import java.util.List;

final class SignInData {

    private final String firstField;
    private final String secondField;
    private final List phoneFactors;
    private final List otherFactors;
    private final UserImpl user;

    SignInData(String firstField, String secondField, List phoneFactors, List otherFactors, UserImpl user) {
        this.firstField = firstField;
        this.secondField = secondField;
        this.phoneFactors = phoneFactors;
        this.otherFactors = otherFactors;
        this.user = user;
    }
}
