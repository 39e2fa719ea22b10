/*
 * Writes and reads per-user records in a Firebase Realtime Database, under a child named by the
 * user id, and reports results through the listener fields inherited from BaseAuthRepository. Each
 * method registers its callback first and then does nothing unless isEnabled() returns true. As a
 * result, a call made while isEnabled() is false never answers its callback.
 */
package app.auth;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.Map;

import app.model.UserProfile;
import app.sync.ActionCallback;
import app.sync.ItemCallback;
import app.sync.UserRecordList;

import x1.h_2;

public class DatabaseAuthRepository extends BaseAuthRepository {

    private DatabaseReference getDatabaseReference() {
        return FirebaseDatabase.b().e();
    }

    @Override
    public void addUser(String uid, UserProfile user, final ActionCallback listener) {

        // Sends the profile's key, or null when it has none, and stores whatever queryItems
        // returns back on the profile, null included.
        user.setKey(queryItems(uid, (user.hasKey() ? user.getKey() : null),
                user.toMap(), listener));
    }

    @Override
    public void deleteItem(String path, String value, final ActionCallback listener) {

        // The callback is registered before the isEnabled check, so a call made while isEnabled()
        // is false still replaces the listener.
        setListener(listener);
        if (isEnabled()) {

            try {

                DatabaseReference reference = getDatabaseReference();
                // Acts on the reference at path/value: with path "users" and value "abc", that is
                // users/abc. A failure reports a null type.
                reference.s(path).s(value).w()
                        .addOnSuccessListener(
                                new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        notifySuccess();
                                    }
                                }).addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        notifyError(null, e.getMessage());
                                    }
                                });
            } catch (x1.b_2 e) {
                // A synchronous x1.b_2 is reported with an empty type, while the asynchronous
                // failure reports a null type.
                notifyError("", e.getMessage());
            }
        }
    }

    @Override
    public String queryItems(String userId, String key, Map updates, final ActionCallback listener) {

        // Returned as null when isEnabled() is false, or when x1.b_2 is thrown before a key is
        // assigned.
        String updateKey = null;
        setListener(listener);
        boolean signedIn = isEnabled();

        if (signedIn) {
            try {
                DatabaseReference rootReference = getDatabaseReference();
                DatabaseReference ref = rootReference.s(userId);

                if (key == null) {
                    key = ref.v().t();

                } else {
                    // a given key is returned even when the next call fails
                    updateKey = key;
                    ref.s(key).x(key);
                }
                updateKey = key;

                if (updateKey != null) {
                    // With userId "u1" and no key, the updates map is written under u1 and the key
                    // from ref.v().t(). The result reaches the listener only after the key has
                    // already been returned.
                    ref.s(updateKey).z(updates)
                            .addOnSuccessListener(
                                    new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            notifySuccess();
                                        }
                                    })
                            .addOnFailureListener(
                                    new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            notifyError(null, e.getMessage());
                                        }
                                    });
                }
            } catch (x1.b_2 e) {
                notifyError("", e.getMessage());
            }
        }
        return updateKey;
    }

    @Override
    public void readItems(String userId, String filterField, String fromValue, String toValue, boolean ascending, ItemCallback fallbackListener) {

        // Only the fallback is registered here, so if an earlier write left a listener set, errors
        // from this read go to that listener instead.
        setFallbackListener(fallbackListener);
        if (isEnabled()) {
            try {
                Query ref = getDatabaseReference().s(userId);

                Query query = (ascending ?
                        ref.i(filterField).m(fromValue).c(toValue) :
                        ref.i(filterField).l(fromValue).f(toValue));
                query.b(new h_2() {
                    @Override
                    public void a(x1.a_2 databaseError) {
                        notifyError(String.valueOf(databaseError.f()), databaseError.g());
                    }

                    @Override
                    public void b(DataSnapshot dataSnapshot) {

                        UserRecordList result = new UserRecordList();
                        // Children whose value isn't a Map are skipped, but the result is still
                        // delivered even when empty. Each kept child is added with c() as its key
                        // argument.
                        for (DataSnapshot child : dataSnapshot.b()) {
                            Map map = null;
                            if (child.e() instanceof Map) {
                                map = (Map) child.e();
                                result.addRecord(child.c(), map);
                            }
                        }
                        notifyData(result);
                    }
                });
            } catch (x1.b_2 e) {
                notifyError("", e.getMessage());
            }
        }

    }

}
