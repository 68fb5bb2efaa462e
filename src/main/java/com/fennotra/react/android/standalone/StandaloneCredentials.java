package com.fennotra.react.android.standalone;

/**
 * Immutable snapshot of the standalone account stored on the device. Gson also fills it from the
 * backend's registration answer (id, token, email).
 */
public class StandaloneCredentials {

    private final String email;
    private final String id;
    private final String name;
    private final String password;
    private final String token;
    private final String username;

    public StandaloneCredentials(String email, String id, String name, String password, String token, String username) {
        this.email = email;
        this.id = id;
        this.name = name;
        this.password = password;
        this.token = token;
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String toString() {
        // The password and token are left out of logs.
        return "StandaloneCredentials{id='" + id + "', username='" + username + "'}";
    }
}
