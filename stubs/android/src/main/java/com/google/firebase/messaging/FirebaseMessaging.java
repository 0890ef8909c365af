// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging), which
// is not on Maven Central and needs Google's servers for its token. The token is a random UUID made once
// and kept in the application's shared preferences (in memory only when no application can be reached).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFERENCES = "firebase_messaging_stand_in";
    private static final String TOKEN_KEY = "token";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            Context context = currentApplication();
            SharedPreferences preferences =
                    context != null ? context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) : null;
            token = preferences != null ? preferences.getString(TOKEN_KEY, null) : null;
            if (token == null) {
                token = UUID.randomUUID().toString();
                if (preferences != null) preferences.edit().putString(TOKEN_KEY, token).apply();
            }
        }
        return Tasks.forResult(token);
    }

    /** The running application, looked up through the framework since callers pass no context. */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
