// Stand-in of Firebase Auth, which is not served: a sign-in service that keeps its accounts on this machine.
package com.google.firebase.auth;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Accounts live in this process and, once the default FirebaseApp gives a context, in a small JSON file
 * under the app's files dir, so a signed-in user stays signed in across restarts. Every operation does its
 * work at once and answers with a completed Task; listeners run as the Task API dispatches them.
 */
public class FirebaseAuth {

    private static final String TAG = "FirebaseAuth";
    static final String STORE_FILE = "local_auth_accounts.json";
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static FirebaseAuth instance;

    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new ArrayList<>();
    /**
     * Codes live only in this map, so they are lost when the process ends and are never given an
     * expiry, unlike Firebase, whose reset and verification codes are kept by its servers and do
     * expire.
     */
    private final Map<String, ActionCode> actionCodes = new HashMap<>();
    private String currentUid;
    private boolean signedOutBeforeLoad;
    private FirebaseUser currentUser;
    private File storeFile;

    static final class Account {
        String uid;
        String email;
        String displayName;
        String passwordSalt;
        String passwordHash;
        String googleSub;
        boolean emailVerified;
        long createdAt;
    }

    private static final class ActionCode {
        final String uid;
        final String kind;
        final String data;

        ActionCode(String uid, String kind, String data) {
            this.uid = uid;
            this.kind = kind;
            this.data = data;
        }
    }

    private FirebaseAuth() {}

    /**
     * Unlike Firebase, whose getInstance throws IllegalStateException when the default FirebaseApp
     * is not initialised, this never throws for that case. attachStore leaves the store
     * unattached, accounts stay in memory only, and a later call that finds a context attaches the
     * file then.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        instance.attachStore();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        attachStore();
        Account account = findByUid(currentUid);
        if (account == null) {
            currentUid = null;
            currentUser = null;
            return null;
        }
        if (currentUser == null || !currentUser.getUid().equals(account.uid)) {
            currentUser = new FirebaseUser(this, account);
        }
        return currentUser;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        attachStore();
        String normalized = normalizeEmail(email);
        if (normalized == null) {
            return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            return fail("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least "
                    + MIN_PASSWORD_LENGTH + " characters ]");
        }
        if (findByEmail(normalized) != null) {
            return fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        }
        Account account = newAccount(normalized);
        setPassword(account, password);
        accounts.add(account);
        return Tasks.forResult(signIn(account));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        attachStore();
        String normalized = normalizeEmail(email);
        if (normalized == null) {
            return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
        Account account = findByEmail(normalized);
        if (account == null) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        if (!passwordMatches(account, password)) {
            return fail("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.");
        }
        return Tasks.forResult(signIn(account));
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        attachStore();
        if (credential == null) {
            return fail("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed.");
        }
        if (EmailAuthProvider.PROVIDER_ID.equals(credential.provider)) {
            return signInWithEmailAndPassword(credential.email, credential.password);
        }
        // The token's payload is only decoded: its signature, issuer, audience and expiry are not
        // checked, unlike Firebase, whose servers verify a Google ID token before signing in. Any
        // token whose second dot-separated part decodes to JSON with a non-empty "sub" claim is
        // accepted here.
        JSONObject claims = googleClaims(credential.idToken);
        String sub = claims == null ? null : claims.optString("sub", null);
        if (sub == null || sub.isEmpty()) {
            return fail("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.");
        }
        String email = normalizeEmail(claims.optString("email", null));
        String name = claims.optString("name", null);
        boolean emailVerified = "true".equalsIgnoreCase(claims.optString("email_verified", "false"));

        Account account = findByGoogleSub(sub);
        if (account == null && email != null) {
            account = findByEmail(email);
            if (account != null) {
                account.googleSub = sub;
            }
        }
        if (account == null) {
            account = newAccount(email);
            account.googleSub = sub;
            accounts.add(account);
        }
        if (emailVerified && email != null && email.equals(account.email)) {
            account.emailVerified = true;
        }
        if (account.displayName == null && name != null && !name.isEmpty()) {
            account.displayName = name;
        }
        return Tasks.forResult(signIn(account));
    }

    /** The reset mail is not sent anywhere: its code goes to the log, for confirmPasswordReset. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        attachStore();
        String normalized = normalizeEmail(email);
        if (normalized == null) {
            return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
        Account account = findByEmail(normalized);
        if (account == null) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        String code = issueCode(account.uid, "PASSWORD_RESET", null);
        Log.i(TAG, "password reset for " + normalized + ": code " + code);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> confirmPasswordReset(String code, String newPassword) {
        ActionCode action = takeCode(code, "PASSWORD_RESET");
        Account account = action == null ? null : findByUid(action.uid);
        if (account == null) {
            return fail("ERROR_INVALID_ACTION_CODE", "The action code is invalid.");
        }
        if (newPassword == null || newPassword.length() < MIN_PASSWORD_LENGTH) {
            actionCodes.put(code, action);
            return fail("ERROR_WEAK_PASSWORD", "The given password is invalid.");
        }
        setPassword(account, newPassword);
        save();
        return Tasks.forResult(null);
    }

    /** Applies a code from a verification mail (see FirebaseUser.sendEmailVerification). */
    public synchronized Task<Void> applyActionCode(String code) {
        ActionCode action = takeCode(code, null);
        Account account = action == null ? null : findByUid(action.uid);
        if (account == null || "PASSWORD_RESET".equals(action.kind)) {
            if (action != null) {
                actionCodes.put(code, action);
            }
            return fail("ERROR_INVALID_ACTION_CODE", "The action code is invalid.");
        }
        if ("VERIFY_AND_CHANGE_EMAIL".equals(action.kind)) {
            if (findByEmail(action.data) != null) {
                return fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
            }
            account.email = action.data;
        }
        account.emailVerified = true;
        save();
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        currentUid = null;
        currentUser = null;
        if (storeFile == null) {
            signedOutBeforeLoad = true;
        }
        save();
    }

    // --- work shared with FirebaseUser ---

    synchronized Account account(String uid) {
        return findByUid(uid);
    }

    synchronized Task<Void> reload(String uid) {
        if (findByUid(uid) == null) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        return Tasks.forResult(null);
    }

    synchronized Task<Void> sendVerification(String uid, String newEmail) {
        Account account = findByUid(uid);
        if (account == null) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        String kind = newEmail == null ? "VERIFY_EMAIL" : "VERIFY_AND_CHANGE_EMAIL";
        if (newEmail != null) {
            String normalized = normalizeEmail(newEmail);
            if (normalized == null) {
                return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
            }
            if (findByEmail(normalized) != null) {
                return fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
            }
            newEmail = normalized;
        }
        String code = issueCode(uid, kind, newEmail);
        // Unlike Firebase, no mail is sent. The code goes only to the log, and applyActionCode
        // must be called with it to mark the account verified or to move it to the new email.
        Log.i(TAG, "verification for " + (newEmail != null ? newEmail : account.email) + ": code " + code);
        return Tasks.forResult(null);
    }

    synchronized Task<Void> updateProfile(String uid, UserProfileChangeRequest request) {
        Account account = findByUid(uid);
        if (account == null) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        if (request != null && request.hasDisplayName()) {
            account.displayName = request.getDisplayName();
        }
        save();
        return Tasks.forResult(null);
    }

    /**
     * Neither this nor updatePassword asks for a recent sign-in, unlike Firebase, where these
     * sensitive changes may fail with ERROR_REQUIRES_RECENT_LOGIN until reauthenticate succeeds.
     */
    synchronized Task<Void> updateEmail(String uid, String email) {
        Account account = findByUid(uid);
        if (account == null) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        String normalized = normalizeEmail(email);
        if (normalized == null) {
            return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
        if (normalized.equals(account.email)) {
            return Tasks.forResult(null);
        }
        if (findByEmail(normalized) != null) {
            return fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        }
        account.email = normalized;
        account.emailVerified = false;
        save();
        return Tasks.forResult(null);
    }

    synchronized Task<Void> updatePassword(String uid, String password) {
        Account account = findByUid(uid);
        if (account == null) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            return fail("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least "
                    + MIN_PASSWORD_LENGTH + " characters ]");
        }
        setPassword(account, password);
        save();
        return Tasks.forResult(null);
    }

    synchronized Task<Void> reauthenticate(String uid, AuthCredential credential) {
        Account account = findByUid(uid);
        if (account == null) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        if (credential == null) {
            return fail("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed.");
        }
        if (EmailAuthProvider.PROVIDER_ID.equals(credential.provider)) {
            if (account.email == null || !account.email.equals(normalizeEmail(credential.email))) {
                return fail("ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the signed-in user.");
            }
            if (!passwordMatches(account, credential.password)) {
                return fail("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.");
            }
            return Tasks.forResult(null);
        }
        JSONObject claims = googleClaims(credential.idToken);
        String sub = claims == null ? null : claims.optString("sub", null);
        if (sub == null || sub.isEmpty()) {
            return fail("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.");
        }
        if (!sub.equals(account.googleSub)) {
            return fail("ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the signed-in user.");
        }
        return Tasks.forResult(null);
    }

    // --- accounts ---

    private AuthResult signIn(Account account) {
        currentUid = account.uid;
        currentUser = new FirebaseUser(this, account);
        save();
        return new AuthResult(currentUser);
    }

    private Account newAccount(String email) {
        Account account = new Account();
        do {
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 28; i++) {
                uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
            }
            account.uid = uid.toString();
        } while (findByUid(account.uid) != null);
        account.email = email;
        account.emailVerified = false;
        account.createdAt = System.currentTimeMillis();
        return account;
    }

    private Account findByUid(String uid) {
        if (uid == null) return null;
        for (Account a : accounts) {
            if (uid.equals(a.uid)) return a;
        }
        return null;
    }

    private Account findByEmail(String email) {
        if (email == null) return null;
        for (Account a : accounts) {
            if (email.equals(a.email)) return a;
        }
        return null;
    }

    private Account findByGoogleSub(String sub) {
        for (Account a : accounts) {
            if (sub.equals(a.googleSub)) return a;
        }
        return null;
    }

    private static String normalizeEmail(String email) {
        if (email == null) return null;
        String e = email.trim().toLowerCase(Locale.ROOT);
        return EMAIL.matcher(e).matches() ? e : null;
    }

    private void setPassword(Account account, String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        account.passwordSalt = hex(salt);
        account.passwordHash = hash(account.passwordSalt, password);
    }

    private static boolean passwordMatches(Account account, String password) {
        if (password == null || account.passwordHash == null) return false;
        return MessageDigest.isEqual(account.passwordHash.getBytes(StandardCharsets.UTF_8),
                hash(account.passwordSalt, password).getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            return hex(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }

    /** Claims of a Google ID token (a JWT); null when it cannot be read. */
    private static JSONObject googleClaims(String idToken) {
        if (idToken == null) return null;
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) return null;
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private String issueCode(String uid, String kind, String data) {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        String code = hex(bytes);
        actionCodes.put(code, new ActionCode(uid, kind, data));
        return code;
    }

    private ActionCode takeCode(String code, String kind) {
        if (code == null) return null;
        ActionCode action = actionCodes.get(code);
        if (action == null || (kind != null && !kind.equals(action.kind))) return null;
        actionCodes.remove(code);
        return action;
    }

    private static <T> Task<T> fail(String code, String message) {
        return Tasks.forException(new FirebaseAuthException(code, message));
    }

    // --- the file under the app's files dir ---

    private synchronized void attachStore() {
        if (storeFile != null) return;
        Context context;
        try {
            context = FirebaseApp.getInstance().getApplicationContext();
        } catch (RuntimeException e) {
            return;
        }
        if (context == null || context.getFilesDir() == null) return;
        storeFile = new File(context.getFilesDir(), STORE_FILE);
        load();
        save();
    }

    private void load() {
        if (!storeFile.isFile()) return;
        try (FileInputStream in = new FileInputStream(storeFile)) {
            byte[] bytes = new byte[(int) storeFile.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                read += n;
            }
            JSONObject root = new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8));
            JSONArray list = root.optJSONArray("accounts");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Account a = new Account();
                a.uid = o.getString("uid");
                a.email = o.isNull("email") ? null : o.optString("email", null);
                a.displayName = o.isNull("displayName") ? null : o.optString("displayName", null);
                a.passwordSalt = o.isNull("passwordSalt") ? null : o.optString("passwordSalt", null);
                a.passwordHash = o.isNull("passwordHash") ? null : o.optString("passwordHash", null);
                a.googleSub = o.isNull("googleSub") ? null : o.optString("googleSub", null);
                a.emailVerified = o.optBoolean("emailVerified", false);
                a.createdAt = o.optLong("createdAt", 0L);
                if (findByUid(a.uid) == null && (a.email == null || findByEmail(a.email) == null)) {
                    accounts.add(a);
                }
            }
            String uid = root.isNull("currentUid") ? null : root.optString("currentUid", null);
            if (currentUid == null && !signedOutBeforeLoad && findByUid(uid) != null) {
                currentUid = uid;
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "cannot read " + storeFile, e);
        }
    }

    private void save() {
        if (storeFile == null) return;
        try {
            JSONObject root = new JSONObject();
            root.put("currentUid", currentUid == null ? JSONObject.NULL : currentUid);
            JSONArray list = new JSONArray();
            for (Account a : accounts) {
                JSONObject o = new JSONObject();
                o.put("uid", a.uid);
                o.put("email", a.email == null ? JSONObject.NULL : a.email);
                o.put("displayName", a.displayName == null ? JSONObject.NULL : a.displayName);
                o.put("passwordSalt", a.passwordSalt == null ? JSONObject.NULL : a.passwordSalt);
                o.put("passwordHash", a.passwordHash == null ? JSONObject.NULL : a.passwordHash);
                o.put("googleSub", a.googleSub == null ? JSONObject.NULL : a.googleSub);
                o.put("emailVerified", a.emailVerified);
                o.put("createdAt", a.createdAt);
                list.put(o);
            }
            root.put("accounts", list);
            File tmp = new File(storeFile.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(storeFile)) {
                Log.w(TAG, "cannot write " + storeFile);
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "cannot write " + storeFile, e);
        }
    }
}
