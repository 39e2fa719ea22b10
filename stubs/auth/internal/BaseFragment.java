// Stand-in for Firebase Auth's internal MultiFactor of a user (outside library; the name is the
// one UserImpl uses): the second factors of the given user.
package auth.internal;

import com.google.firebase.auth.z_2;

final class BaseFragment extends z_2 {

    private final UserImpl user;

    BaseFragment(UserImpl user) {
        this.user = user;
    }
}
