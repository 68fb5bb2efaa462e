/*
 * Stores the standalone account in an encrypted preference file and talks to the backend's account
 * endpoints. register and updateUser first make a blocking Retrofit call through CloudClient, and
 * write to the file only after a successful answer. getCredentials reads the file back.
 * getAuthorization builds on getCredentials, and updateUser depends on getAuthorization, so an
 * update needs a stored token. Every read and write opens the file through
 * getEncryptedPreferences. When that fails, each public method returns its empty result instead of
 * throwing.
 */
package com.fennotra.react.android.standalone;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fennotra.react.android.StringUtils;
import com.fennotra.react.android.cloud.CloudClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Keeps the standalone account in an encrypted preference file, as SalestrailCredentialsUtil keeps
 * the CRM login. Registration and updates go through the backend first, so nothing is stored that
 * the backend did not accept. The network methods must not run on the main thread.
 */
public class StandaloneCredentialsUtil {

    private static final String LOG_TAG = StandaloneCredentialsUtil.class.getSimpleName();

    /**
     * Name of the preference file itself. PREFERENCES_NAME_VALUE below is the key under which the
     * user's display name is kept inside that file.
     */
    private static final String PREFERENCES_NAME = "standalone_credentials";
    private static final String PREFERENCES_EMAIL = "Email";
    private static final String PREFERENCES_ID = "Id";
    private static final String PREFERENCES_NAME_VALUE = "Name";
    private static final String PREFERENCES_PASSWORD = "Password";
    private static final String PREFERENCES_TOKEN = "Token";
    private static final String PREFERENCES_USERNAME = "Username";

    /**
     * The standalone backend's account endpoints; paths are absolute like standalone/CallClient's.
     */
    public interface UserClient {

        /**
         * The account comes back in the response body. register accepts it only when the body
         * carries a token, and an id and email are taken from it when present.
         */
        @POST("/user/register")
        Call<StandaloneCredentials> register(@Body UserRequest body);

        /**
         * Takes the full header value from getAuthorization, so the token is sent already prefixed
         * with "Bearer ".
         */
        @POST("/user/update")
        Call<Void> update(@Header("Authorization") String authorization, @Body UserRequest body);
    }

    /**
     * Request body for both endpoints, serialized by the client's converter from these three
     * fields. updateUser passes a null name.
     */
    public static class UserRequest {
        private final String username;
        private final String password;
        private final String name;

        public UserRequest(String username, String password, String name) {
            this.username = username;
            this.password = password;
            this.name = name;
        }
    }

    /**
     * Registers the account with the backend and stores it with the id and token it answers.
     * Returns null when the backend refuses or cannot be reached.
     */
    public static StandaloneCredentials register(@NonNull Context context, String username, String password, String name) {
        // Refuses before any network call, so a blank username or password never reaches the
        // backend. A null name is allowed and is stored as null.
        if (context == null || !StringUtils.hasText(username) || !StringUtils.hasText(password)) {
            return null;
        }
        try {
            // execute() blocks until the backend answers. A network failure throws and is caught
            // below, so the method returns null without storing anything.
            Response<StandaloneCredentials> response = CloudClient.get().users()
                    .register(new UserRequest(username, password, name))
                    .execute();
            StandaloneCredentials answer = response.body();
            // A success status alone is not enough: a body without a token would leave
            // getCredentials returning null later, so such an answer counts as refused.
            if (!response.isSuccessful() || answer == null || !StringUtils.hasText(answer.getToken())) {
                Log.d(LOG_TAG, "Registration Refused: " + response.code());
                return null;
            }
            SharedPreferences preferences = getEncryptedPreferences(context);
            // The backend has accepted the registration at this point, but without a readable
            // preference file nothing is kept and the caller gets null.
            if (preferences == null) {
                return null;
            }
            String email = StringUtils.hasText(answer.getEmail()) ? answer.getEmail() : username;
            // apply() writes to disk in the background. The returned object is built from the same
            // values, so the caller does not depend on the write having finished.
            preferences.edit()
                    .putString(PREFERENCES_EMAIL, email)
                    .putString(PREFERENCES_ID, answer.getId())
                    .putString(PREFERENCES_NAME_VALUE, name)
                    .putString(PREFERENCES_PASSWORD, password)
                    .putString(PREFERENCES_TOKEN, answer.getToken())
                    .putString(PREFERENCES_USERNAME, username)
                    .apply();
            return new StandaloneCredentials(email, answer.getId(), name, password, answer.getToken(), username);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * Changes the stored username and password once the backend accepted them.
     */
    public static boolean updateUser(@NonNull Context context, String password, String username) {
        // Reads the stored token. When logged out this is null and the method returns false before
        // sending anything.
        String authorization = getAuthorization(context);
        if (!StringUtils.hasText(authorization) || !StringUtils.hasText(username) || !StringUtils.hasText(password)) {
            return false;
        }
        try {
            // The backend call comes before the local write, so a refused or failed update leaves
            // the stored username and password as they were.
            Response<Void> response = CloudClient.get().users()
                    .update(authorization, new UserRequest(username, password, null))
                    .execute();
            if (!response.isSuccessful()) {
                return false;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
        SharedPreferences preferences = getEncryptedPreferences(context);
        if (preferences == null) {
            return false;
        }
        // Only the password and username change. The stored email, id, name and token stay, so the
        // token keeps authorizing later calls.
        preferences.edit()
                .putString(PREFERENCES_PASSWORD, password)
                .putString(PREFERENCES_USERNAME, username)
                .apply();
        return true;
    }

    /**
     * Null unless a username and a token are stored.
     */
    public static StandaloneCredentials getCredentials(@NonNull Context context) {
        SharedPreferences preferences = getEncryptedPreferences(context);
        if (preferences == null) {
            return null;
        }
        // Token and username are the required pair. Email, id, name and password may each be null
        // in the returned object.
        String token = preferences.getString(PREFERENCES_TOKEN, null);
        String username = preferences.getString(PREFERENCES_USERNAME, null);
        if (!StringUtils.hasText(token) || !StringUtils.hasText(username)) {
            return null;
        }
        String id = preferences.getString(PREFERENCES_ID, null);
        // Each successful read with a stored id tags later Crashlytics reports with it as the user
        // id, together with a "Standalone" flag.
        if (StringUtils.hasText(id)) {
            FirebaseCrashlytics.getInstance().setCustomKey("Standalone", true);
            FirebaseCrashlytics.getInstance().setUserId(id);
        }
        return new StandaloneCredentials(
                preferences.getString(PREFERENCES_EMAIL, null),
                id,
                preferences.getString(PREFERENCES_NAME_VALUE, null),
                preferences.getString(PREFERENCES_PASSWORD, null),
                token,
                username);
    }

    /**
     * The Authorization header value of every standalone backend call, or null when logged out.
     */
    public static String getAuthorization(@NonNull Context context) {
        StandaloneCredentials credentials = getCredentials(context);
        // Calls getCredentials, so it returns null exactly when a username or a token is missing.
        return credentials == null ? null : "Bearer " + credentials.getToken();
    }

    /**
     * Clears every stored key; commit() reports whether the clear reached disk.
     */
    public static boolean deleteCredentials(@NonNull Context context) {
        SharedPreferences preferences = getEncryptedPreferences(context);
        // Clears every key in the file, the id and token included, so getCredentials and
        // getAuthorization return null afterwards. commit() is synchronous, unlike the apply()
        // calls above.
        return preferences != null && preferences.edit().clear().commit();
    }

    /**
     * Rebuilds the master key and reopens the file on every call. Key names are encrypted
     * deterministically (AES256_SIV), so a given key always maps to the same stored entry. Values
     * use AES256_GCM.
     */
    private static SharedPreferences getEncryptedPreferences(@NonNull Context context) {
        if (context == null) {
            return null;
        }
        // Any failure here, such as a keystore error, is reported and becomes null. Every caller
        // treats null as no storage available.
        try {
            MasterKey key = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            return EncryptedSharedPreferences.create(context,
                    PREFERENCES_NAME,
                    key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(LOG_TAG, e.getMessage(), e);
            return null;
        }
    }
}
