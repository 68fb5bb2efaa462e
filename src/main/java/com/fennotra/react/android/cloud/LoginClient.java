/*
 * Declares the Retrofit login endpoint and the Gson-mapped request and response shapes:
 * LoginRequest is serialized as the POST body, and the reply is read into LoginResponse with a
 * nested LicenseState.
 */
package com.fennotra.react.android.cloud;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LoginClient {

    /**
     * Relative path, resolved against the CloudClient base URL.
     */
    @POST("login")
    Call<LoginResponse> with(@Body LoginRequest login);

    class LoginRequest {
        private String username;
        private String password;

        public LoginRequest(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    class LoginResponse {
        /**
         * Has no setter; Gson fills private fields by reflection using the field names as JSON
         * keys, so renaming a field changes the wire format.
         */
        private String token;
        private LicenseState licenseState;

        public String getToken() {
            return this.token;
        }

        public LicenseState getLicenseState() {
            return this.licenseState;
        }
    }

    class LicenseState {
        private String expiryReason;
        private boolean expired;
        private String licenseType;

        public String getExpiryReason() {
            return this.expiryReason;
        }

        public String getLicenseType() {
            return this.licenseType;
        }

        public boolean isExpired() {
            return expired;
        }
    }

}
