package com.fennotra.react.android.standalone;

import io.reactivex.Observable;

import java.util.List;

import org.joda.time.Instant;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit interface for the call backend. Every endpoint takes the Authorization header value as
 * given by the caller. The nested classes are request and response bodies whose fields are set
 * through their constructors.
 */
public interface CallClient {

    @POST("/call/insert")
    Call<StandaloneCallResponse> call(@Header("Authorization") String authorization, @Body StandaloneCallRequest body);

    /**
     * Same endpoint as batch below. This one returns a Call to execute or enqueue; batch returns
     * an RxJava Observable.
     */
    @POST("/call/insert/batch")
    Call<List<StandaloneCallResponse>> callBatch(@Header("Authorization") String authorization, @Body List<StandaloneCallRequest> body);

    @POST("/call/insert/batch")
    Observable<List<StandaloneCallResponse>> batch(@Header("Authorization") String authorization, @Body List<StandaloneCallRequest> body);

    @GET("/call/list/v2/get/{callId}")
    Call<StandaloneTrackedCallResponse> getTrackedCall(@Header("Authorization") String authorization, @Path("callId") String callId);

    /**
     * The latest call id is scoped by clientUniqueId, which the workers fill with the device's
     * ANDROID_ID.
     */
    @GET("/call/list/latestId")
    Call<StandaloneLatestCallResponse> getLatestCall(@Header("Authorization") String authorization, @Query("clientUniqueId") String clientUniqueId);

    @GET("/call/recordings/get/{callId}")
    Call<StandaloneCallRecording> getCallRecording(@Header("Authorization") String authorization, @Path("callId") String callId);

    @POST("/call/recordings")
    Call<StandaloneCallRecordingAuthorizationResponse> getRecordingAuthorization(@Header("Authorization") String authorization, @Body StandaloneCallRecordingAuthorizationRequest body);

    /**
     * Retrofit turns currentTime into a query string, by default through toString(). For a Joda
     * Instant that gives an ISO-8601 UTC timestamp.
     */
    @GET("/call/recordings/checkSettings")
    Call<Boolean> checkWithinHoursSettings(@Header("Authorization") String authorization, @Query("currentTime") Instant currentTime);

    /**
     * Void response: only the HTTP status tells the caller whether completion was accepted.
     */
    @POST("/call/recordings/{recordingId}/completed")
    Call<Void> completeRecordingUpload(@Header("Authorization") String authorization, @Path("recordingId") String clientRecordingId);

    /**
     * callId, client and formatted are carried but have no getters.
     */
    class StandaloneTrackedCallResponse {

        private final boolean answered;
        private final String callId;
        private final String client;
        private final int duration;
        private final String formatted;
        private final String number;
        private final String sourceId;

        public StandaloneTrackedCallResponse(boolean answered, String callId, String client, int duration, String formatted, String number, String sourceId) {
            this.answered = answered;
            this.callId = callId;
            this.client = client;
            this.duration = duration;
            this.formatted = formatted;
            this.number = number;
            this.sourceId = sourceId;
        }

        public boolean isAnswered() {
            return answered;
        }

        public int getDuration() {
            return duration;
        }

        public String getNumber() {
            return number;
        }

        public String getSourceId() {
            return sourceId;
        }
    }

    /**
     * latestId is null-checked by callers with StringUtils.hasText before use.
     */
    class StandaloneLatestCallResponse {
        private final String latestId;

        public StandaloneLatestCallResponse(String latestId) {
            this.latestId = latestId;
        }

        public String getLatestId() {
            return latestId;
        }
    }

    /**
     * Request-only body: all fields are final and none has a getter. startTime is a String here,
     * whereas StandaloneCall holds a Joda Instant, so callers convert it before building this.
     */
    class StandaloneCallRequest {

        private final String account;
        private final boolean answered;
        private final String country;
        private final int duration;
        private final String formatted;
        private final int idleToOffhook;
        private final boolean inbound;
        private final String number;
        private final String phoneBookName;
        private final String startTime;
        private final String source;
        private final String sourceDetail;
        private final String sourceId;
        private final String client;
        private final String countryCode;

        public StandaloneCallRequest(String account, boolean answered, String country, int duration, String formatted, int idleToOffhook,
                                     boolean inbound, String number, String phoneBookName, String startTime,
                                     String source, String sourceDetail, String sourceId, String client, String countryCode) {
            this.account = account;
            this.answered = answered;
            this.country = country;
            this.duration = duration;
            this.formatted = formatted;
            this.idleToOffhook = idleToOffhook;
            this.inbound = inbound;
            this.number = number;
            this.phoneBookName = phoneBookName;
            this.startTime = startTime;
            this.source = source;
            this.sourceDetail = sourceDetail;
            this.sourceId = sourceId;
            this.client = client;
            this.countryCode = countryCode;
        }
    }

    /**
     * callId is package-visible as well as exposed through getCallId.
     */
    class StandaloneCallResponse {

        final String callId;

        public StandaloneCallResponse(String callId) {
            this.callId = callId;
        }

        public String getCallId() {
            return callId;
        }
    }

    /**
     * recordingSize is an int, so sizes above Integer.MAX_VALUE bytes cannot be expressed.
     */
    class StandaloneCallRecordingAuthorizationRequest {

        private final String callId;
        private final String localUrl;
        private final String number;
        private final String source;
        private final int recordingSize;
        private final String clientUniqueId;

        public StandaloneCallRecordingAuthorizationRequest(String callId, String localUrl, String number, String source, int recordingSize,
                                                           String clientUniqueId) {
            this.callId = callId;
            this.localUrl = localUrl;
            this.number = number;
            this.source = source;
            this.recordingSize = recordingSize;
            this.clientUniqueId = clientUniqueId;
        }
    }

    /**
     * Carries the blob URL and SAS token in the form AzureStorageManager.upload takes them.
     * localUrl and recordingSize have no getters.
     */
    class StandaloneCallRecordingAuthorizationResponse {

        private final String blobUrl;
        private final String localUrl;
        private final String recordingId;
        private final int recordingSize;
        private final String sasToken;
        private final boolean success;

        public StandaloneCallRecordingAuthorizationResponse(String blobUrl, String localUrl, String recordingId, int recordingSize, String sasToken, boolean success) {
            this.blobUrl = blobUrl;
            this.localUrl = localUrl;
            this.recordingId = recordingId;
            this.recordingSize = recordingSize;
            this.sasToken = sasToken;
            this.success = success;
        }

        public String getBlobUrl() {
            return blobUrl;
        }

        public String getRecordingId() {
            return recordingId;
        }

        public String getToken() {
            return sasToken;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * Response for a stored recording. Its blob URL and token match the arguments
     * AzureStorageManager.download expects.
     */
    class StandaloneCallRecording {

        private final boolean success;
        private final String recordingId;
        private final int recordingSize;
        private final String blobUrl;
        private final String localUrl;
        private final String sasToken;

        public StandaloneCallRecording(boolean success, String recordingId, int recordingSize, String blobUrl, String localUrl, String sasToken) {
            this.success = success;
            this.recordingId = recordingId;
            this.recordingSize = recordingSize;
            this.blobUrl = blobUrl;
            this.localUrl = localUrl;
            this.sasToken = sasToken;
        }

        public String getRecordingId() {
            return recordingId;
        }

        /**
         * Size as reported by the backend, an int like the authorization request's size.
         */
        public int getRecordingSize() {
            return recordingSize;
        }

        public String getBlobUrl() {
            return blobUrl;
        }

        public String getLocalUrl() {
            return localUrl;
        }

        public String getToken() {
            return sasToken;
        }

        @Override
        public String toString() {
            return "StandaloneCallRecording{" +
                    "success=" + success +
                    ", recordingId='" + recordingId + '\'' +
                    ", recordingSize=" + recordingSize +
                    ", blobUrl='" + blobUrl + '\'' +
                    ", localUrl='" + localUrl + '\'' +
                    ", sasToken='" + sasToken + '\'' +
                    '}';
        }
    }
}
