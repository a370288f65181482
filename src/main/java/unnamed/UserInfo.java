/*
 * Holds an email user id, an email address and a profile, and renders the two strings as JSON.
 * toJson writes each as JSON null when absent and sets isSubscribed true only when both are
 * non-null; the profile is not written. toString returns that JSON text, and clone makes a shallow
 * copy through Object.clone, so the copy shares the same profile.
 */
package unnamed;

import org.json.JSONObject;

public final class UserInfo implements Cloneable {

    public String emailUserId;

    public String emailAddress;

    public UserProfile profile;

    public UserInfo() {
    }

    public final JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            String str = this.emailUserId;
            if (str != null) {
                jSONObject.put("emailUserId", str);
            } else {
                jSONObject.put("emailUserId", JSONObject.NULL);
            }
        } catch (Throwable th) {
            th.printStackTrace();
            return jSONObject;
        }
        String str2 = this.emailAddress;
        try {
            if (str2 != null) {
                jSONObject.put("emailAddress", str2);
            } else {
                jSONObject.put("emailAddress", JSONObject.NULL);
            }
            boolean z = false;
            // An id with no address writes isSubscribed false; both values are needed for true.
            if (this.emailUserId != null && str2 != null) {
                z = true;
            }
            jSONObject.put("isSubscribed", z);
            return jSONObject;
        } catch (Throwable th2) {
            th2.printStackTrace();
            return jSONObject;
        }
    }

    @Override
    public final Object clone() {
        try {
            return super.clone();
        } catch (Throwable unused) {
            return null;
        }
    }

    @Override
    public final String toString() {
        return toJson().toString();
    }
}
