// Stand-in for the Realtime Database's ValueEventListener (obfuscated x1.h_2): a(error) when the
// read is cancelled, b(snapshot) with the data.
package x1;

import com.google.firebase.database.DataSnapshot;

public interface h_2 {

    void a(a_2 error);

    void b(DataSnapshot snapshot);
}
