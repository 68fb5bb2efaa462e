/*
 * Builds the Retrofit service interfaces once and hands them out through a process-wide singleton.
 * The instance is created eagerly when the class is first loaded, so the base URL is read from
 * Firebase Remote Config at that moment and stays fixed for the life of the process; later config
 * fetches don't change it.
 */
package com.fennotra.react.android.cloud;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.fennotra.react.android.standalone.StandaloneCredentialsUtil;

import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Single holder of the Retrofit services. All services share one base URL and one OkHttp client.
 */
public final class CloudClient {

    private final LoginClient login;
    private final CallClient call;
    private final com.fennotra.react.android.standalone.CallClient standaloneCall;
    private final StandaloneCredentialsUtil.UserClient user;

    /**
     * Created in the static initializer, so FirebaseRemoteConfig must be usable before any code
     * first touches CloudClient.
     */
    private static CloudClient INSTANCE = new CloudClient();

    private CloudClient() {

        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        final String BASE_URL = config.getString("salestrail_url_production");

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // The client speaks HTTP/1.1 only.
        OkHttpClient client = new OkHttpClient.Builder()
                .protocols(Arrays.asList(Protocol.HTTP_1_1))
                .build();

        // Retrofit throws on a base URL that is not an absolute HTTP(S) URL or does not end in
        // '/', and here that would make class initialization itself fail.
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(BASE_URL)
                .client(client)
                .build();

        this.login = retrofit.create(LoginClient.class);
        this.call = retrofit.create(CallClient.class);
        this.standaloneCall = retrofit.create(com.fennotra.react.android.standalone.CallClient.class);
        this.user = retrofit.create(StandaloneCredentialsUtil.UserClient.class);
    }


    public static CloudClient get() {
        return INSTANCE;
    }


    public LoginClient login() {
        return this.login;
    }

    public CallClient calls() {
        return this.call;
    }

    public com.fennotra.react.android.standalone.CallClient standaloneCalls() {
        return this.standaloneCall;
    }

    public StandaloneCredentialsUtil.UserClient users() {
        return this.user;
    }
}
