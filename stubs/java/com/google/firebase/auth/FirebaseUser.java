// Stand-in of Firebase Auth, which is not served: a sign-in service that keeps its accounts on this machine.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/**
 * A signed-in account as last read from FirebaseAuth; reload() reads it again. Changes made through this
 * object are applied to the account and read back at once.
 */
public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;
    private String email;
    private String displayName;
    private boolean emailVerified;

    FirebaseUser(FirebaseAuth auth, FirebaseAuth.Account account) {
        this.auth = auth;
        this.uid = account.uid;
        read(account);
    }

    private void read(FirebaseAuth.Account account) {
        email = account.email;
        displayName = account.displayName;
        emailVerified = account.emailVerified;
    }

    private <T> Task<T> refreshed(Task<T> task) {
        FirebaseAuth.Account account = auth.account(uid);
        if (account != null) {
            read(account);
        }
        return task;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> reload() {
        return refreshed(auth.reload(uid));
    }

    public Task<Void> sendEmailVerification() {
        return refreshed(auth.sendVerification(uid, null));
    }

    public Task<Void> verifyBeforeUpdateEmail(String newEmail) {
        return refreshed(auth.sendVerification(uid, newEmail));
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return refreshed(auth.updateProfile(uid, request));
    }

    public Task<Void> updateEmail(String email) {
        return refreshed(auth.updateEmail(uid, email));
    }

    public Task<Void> updatePassword(String password) {
        return refreshed(auth.updatePassword(uid, password));
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return refreshed(auth.reauthenticate(uid, credential));
    }
}
