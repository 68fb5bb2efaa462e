/*
 * Keeps one user's login details in an EncryptedSharedPreferences file and checks them against the
 * cloud login call. create logs in with the username and password first and saves all eight fields
 * plus the returned token only when a token comes back. Each public method reopens the same file
 * through getEncryptedPreferences. getValidToken reuses the stored JWT until it is within 300
 * seconds of expiry, then logs in again and writes the new token back. expired makes a fresh login
 * to read the license state, and exists and getCredentials also send the stored user id to
 * Crashlytics.
 */
package com.fennotra.react.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.auth0.android.jwt.JWT;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fennotra.react.android.cloud.CloudClient;
import com.fennotra.react.android.cloud.LoginClient;

import java.util.Date;

import retrofit2.Response;

public class SalestrailCredentialsUtil {

    /**
     * Immutable holder for one stored login, built by getCredentials from the preference values,
     * so any field other than username and password may be null.
     */
    public static class SalestrailCredentials {

        private final String email;
        private final String firstname;
        private final String lastname;
        private final String password;
        private final String provider;
        private final String token;
        private final String userId;
        private final String username;

        public SalestrailCredentials(String email, String firstname, String lastname, String password, String provider, String token, String userId, String username ){
            this.email = email;
            this.firstname = firstname;
            this.lastname = lastname;
            this.password = password;
            this.provider = provider;
            this.token = token;
            this.userId = userId;
            this.username = username;
        }

        public String getEmail() {
            return email;
        }

        public String getFirstname() {
            return firstname;
        }

        public String getLastname() {
            return lastname;
        }

        public String getPassword() {
            return password;
        }

        public String getProvider() {
            return provider;
        }

        public String getToken() {
            return token;
        }

        public String getUserId() {
            return userId;
        }

        public String getUsername() {
            return username;
        }
    }

    private static final String LOG_TAG = SalestrailCredentialsUtil.class.getName();

    /**
     * Keys inside the encrypted file. create writes all eight and the readers look them up by the
     * same names, so renaming one means values already stored under the old name are no longer
     * read.
     */
    private static final String PREFERENCES_EMAIL = "Email";
    private static final String PREFERENCES_FIRST_NAME = "Firstname";
    private static final String PREFERENCES_LAST_NAME = "Lastname";
    private static final String PREFERENCES_PASSWORD = "Password";
    private static final String PREFERENCES_PROVIDER = "Provider";
    private static final String PREFERENCES_TOKEN = "Token";
    private static final String PREFERENCES_ID = "Id";
    private static final String PREFERENCES_USERNAME = "Username";

    /**
     * Logs in first and writes nothing unless a token with text comes back, so a rejected login or
     * network failure leaves earlier credentials as they were. The write uses apply, so true means
     * the edit was queued, not that it reached disk.
     */
    public static boolean create(@NonNull Context context, String email, String firstname, String lastname, String password, String provider, String userId, String username) {
        if(context == null) {
            return false;
        }

        // acquireToken gives null both for a blank username or password and for any failed login,
        // so all of those cases end at the check below.
        final String tokenVal = acquireToken(username, password);
        if(!StringUtils.hasText(tokenVal)) {
            Log.d(LOG_TAG, "Unable to Create Credentials. No Token.");
            return false;
        }

        final SharedPreferences preferences = getEncryptedPreferences(context);
        if(preferences != null) {
            final SharedPreferences.Editor preferencesEditor = preferences.edit();

            preferencesEditor.putString(PREFERENCES_EMAIL, email);
            preferencesEditor.putString(PREFERENCES_FIRST_NAME, firstname);
            preferencesEditor.putString(PREFERENCES_LAST_NAME, lastname);
            preferencesEditor.putString(PREFERENCES_PASSWORD, password);
            preferencesEditor.putString(PREFERENCES_PROVIDER, provider);
            preferencesEditor.putString(PREFERENCES_TOKEN, tokenVal);
            preferencesEditor.putString(PREFERENCES_ID, userId);
            preferencesEditor.putString(PREFERENCES_USERNAME, username);

            preferencesEditor.apply();
            return true;
        }

        return false;
    }

    /**
     * Clears every key in the file, so exists and getCredentials report nothing afterwards. Unlike
     * create, it uses commit, so the result reports whether the write to disk succeeded.
     */
    public static boolean deleteCredentials(@NonNull Context context) {
        if(context == null) {
            return false;
        }

        final SharedPreferences sharedPreferences = getEncryptedPreferences(context);
        if(sharedPreferences == null) {
            return false;
        }

        final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        if(preferencesEditor == null) {
            return false;
        }

        preferencesEditor.clear();
        return preferencesEditor.commit();
    }

    /**
     * Only username and password decide the result; email, names and token play no part. The
     * Crashlytics user id is set whenever a stored id has text, even when this then returns false.
     */
    public static boolean exists(@NonNull Context context) {
        if(context == null) {
            return false;
        }

        final SharedPreferences preferences = getEncryptedPreferences(context);
        if(preferences != null) {
            final String usernameVal = preferences.getString(PREFERENCES_USERNAME, null);
            final String passwordVal = preferences.getString(PREFERENCES_PASSWORD, null);

            final String appUserId = preferences.getString(PREFERENCES_ID, null);
            if(StringUtils.hasText(appUserId)) {
                FirebaseCrashlytics.getInstance().setUserId(appUserId);
            }

            if(StringUtils.hasText(usernameVal) && StringUtils.hasText(passwordVal)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns true when there is no context, no file or no stored username and password. Otherwise
     * it makes a blocking login through licenseExpired, and login or network failures come out as
     * exceptions rather than as true.
     */
    public static boolean expired(@NonNull Context context) throws Exception {
        if(context == null) {
            return true;
        }

        final SharedPreferences preferences = getEncryptedPreferences(context);
        if(preferences != null) {
            final String passwordVal = preferences.getString(PREFERENCES_PASSWORD, null);
            final String usernameVal = preferences.getString(PREFERENCES_USERNAME, null);
            if(StringUtils.hasText(usernameVal) && StringUtils.hasText(passwordVal)) {
                return SalestrailCredentialsUtil.licenseExpired(usernameVal, passwordVal);
            } // else does not exist
        }

        return true;
    }

    /**
     * Returns null unless username and password both have text. When a user id is stored, it also
     * sets the Crashlytics key Standalone to false and sets that id as the user id.
     */
    public static SalestrailCredentials getCredentials(@NonNull Context context) {
        if(context == null) {
            return null;
        }

        final SharedPreferences preferences = getEncryptedPreferences(context);
        if(preferences != null) {
            final String emailVal = preferences.getString(PREFERENCES_EMAIL, null);
            final String firstnameVal = preferences.getString(PREFERENCES_FIRST_NAME, null);
            final String lastnameVal = preferences.getString(PREFERENCES_LAST_NAME, null);
            final String passwordVal = preferences.getString(PREFERENCES_PASSWORD, null);
            final String providerVal = preferences.getString(PREFERENCES_PROVIDER, null);
            final String tokenVal = preferences.getString(PREFERENCES_TOKEN, null);
            final String appIdVal = preferences.getString(PREFERENCES_ID, null);
            final String usernameVal = preferences.getString(PREFERENCES_USERNAME, null);

            if(StringUtils.hasText(appIdVal)) {
                FirebaseCrashlytics.getInstance().setCustomKey("Standalone", false);
                FirebaseCrashlytics.getInstance().setUserId(appIdVal);
            }

            if(StringUtils.hasText(usernameVal) && StringUtils.hasText(passwordVal)) {
                return new SalestrailCredentials(emailVal, firstnameVal, lastnameVal, passwordVal, providerVal, tokenVal, appIdVal, usernameVal);
            }
        }

        return null;
    }

    /**
     * Returns the stored token while isExpired says it has at least 300 seconds left. Otherwise it
     * logs in again with the stored username and password, saves the new token and returns it. It
     * returns null when the file cannot be opened or the refresh fails, and the old token then
     * stays stored.
     */
    public static String getValidToken(@NonNull Context context) {
        if(context == null) {
            return null;
        }

        final SharedPreferences preferences = getEncryptedPreferences(context);
        if(preferences != null) {
            final String passwordVal = preferences.getString(PREFERENCES_PASSWORD, null);
            String tokenVal = preferences.getString(PREFERENCES_TOKEN, null);
            final String usernameVal = preferences.getString(PREFERENCES_USERNAME, null);

            if(!SalestrailCredentialsUtil.isExpired(tokenVal)) {
                Log.d(LOG_TAG, "Token is not Expired.");
                return tokenVal;
            }

            Log.d(LOG_TAG, "Token is Expired. Fetch New Token.");

            //Get a new one
            tokenVal = SalestrailCredentialsUtil.acquireToken(usernameVal, passwordVal);
            if(StringUtils.hasText(tokenVal)) {
                Log.d(LOG_TAG, "Received a Valid Token.");

                // Only the token is rewritten; the other fields keep the values written by create.
                final SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.putString(PREFERENCES_TOKEN, tokenVal);

                preferencesEditor.apply();
                return tokenVal;
            } //else could not get new token.
        } // else does not exist

        return null;
    }

    /**
     * Sends the username and password to the login call and returns the token from the response
     * body. Blank input, a thrown exception (logged and recorded to Crashlytics), any status other
     * than 200 and an empty body all give null, so callers cannot tell these cases apart.
     */
    private static String acquireToken(String username, String password) {
        final boolean validUsername = StringUtils.hasText(username);
        final boolean validPassword = StringUtils.hasText(password);

        if(!validUsername || !validPassword) {
            return null;
        }

        Response<LoginClient.LoginResponse> responseInfo = null;
        try {
            responseInfo = CloudClient.get().login()
                    .with(new LoginClient.LoginRequest(username, password))
                    .execute();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if(responseInfo == null) {
            return null;
        } else if(responseInfo.code() != 200) {
            return null;
        }

        if(responseInfo.body() == null) {
            return null;
        } else {
            Log.d(LOG_TAG, "Acquire Token Body: " + responseInfo.body());
            return responseInfo.body().getToken();
        }
    }

    /**
     * Blank input counts as expired. After that, failures are thrown rather than reported as
     * expired: exceptions from the call are recorded and rethrown, and a null or non-200 response
     * throws a plain Exception. A response with no license state counts as expired.
     */
    private static boolean licenseExpired(String username, String password) throws Exception {
        final boolean validUsername = StringUtils.hasText(username);
        final boolean validPassword = StringUtils.hasText(password);

        if(!validUsername || !validPassword) {
            return true;
        }

        Response<LoginClient.LoginResponse> response = null;
        try {
            response = CloudClient.get().login()
                    .with(new LoginClient.LoginRequest(username, password))
                    .execute();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(LOG_TAG, e.getMessage(), e);

            throw e;
        }

        // isSuccessful accepts any 2xx code, so the extra check narrows success to exactly 200,
        // the same rule acquireToken uses.
        if(response == null || !response.isSuccessful() || response.code() != 200) {
            throw new Exception();
        }

        final LoginClient.LoginResponse loginResponse = response.body();
        if(loginResponse.getLicenseState() == null) {
            return true;
        } else {
            return loginResponse.getLicenseState().isExpired();
        }
    }

    /**
     * Decodes the JWT locally, with no server call, and reads its expiry claim. A blank token or
     * one without an expiry counts as expired, which makes getValidToken fetch a new one.
     */
    private static boolean isExpired(String tokenVal) {
        if(!StringUtils.hasText(tokenVal)) {
            return true;
        }

        final JWT jwt = new JWT(tokenVal);
        final Date utcExpTime = jwt.getExpiresAt();
        if(utcExpTime == null) {
            return true;
        }

        Log.d(LOG_TAG, "Token Expires: " + utcExpTime);
        final Date currentDate = new Date();
        final long gmtMillisecondsInput = utcExpTime.getTime();
        final long gmtMillisecondsCurrent = currentDate.getTime();

        // Integer division truncates toward zero, and the value goes negative once the expiry has
        // passed. Example: an expiry 250,900 ms ahead gives 250 seconds, which is below 300, so
        // the token counts as expired and is refreshed early.
        final long differenceInSeconds = (gmtMillisecondsInput - gmtMillisecondsCurrent)/1000;
        Log.d(LOG_TAG, "Token Difference: " + differenceInSeconds);

        final int threeMin = 300;
        return differenceInSeconds < threeMin;
    }

    /**
     * Builds or loads the AES256-GCM master key and opens the file of the fixed name with it. The
     * name and all three schemes must stay the same, or earlier stored values can no longer be
     * read. Any failure is recorded to Crashlytics and gives null, which every caller turns into
     * false, true for expired, or null.
     */
    private static SharedPreferences getEncryptedPreferences(@NonNull Context context) {
        if(context == null) {
            return null;
        }

        final String name = "salestrail_original";

        MasterKey key = null;
        try {
            key = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(LOG_TAG, e.getMessage(), e);
            return null;
        }
        if(key == null) {
            Log.e(LOG_TAG, "Encrypted Shared Preferences has no Master Key.");
            return null;
        }

        try {
            return EncryptedSharedPreferences.create(context,
                    name,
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
