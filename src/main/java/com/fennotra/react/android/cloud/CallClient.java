package com.fennotra.react.android.cloud;

import java.io.Serializable;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit interface for the cloud backend's call endpoints. Paths are relative, like LoginClient's,
 * so they resolve against the Remote Config base URL. Every call takes the "Bearer <token>" value.
 */
public interface CallClient {

    @GET("callerid")
    Call<List<CallerIdResponse>> findCallerId(@Header("Authorization") String authorization, @Query("phone") String phone, @Query("countryCode") String countryCode);

    /**
     * Logs a call from the phone's call log. The body's customer list carries the CRM target the
     * call was placed for, or is empty so the backend matches the number itself.
     */
    @POST("calls/unprocessed")
    Call<UnprocessedCallInsertResult> insertUnprocessedCall(@Header("Authorization") String authorization, @Body UnprocessedCallDTO call);

    @GET("calls/{callId}")
    Call<CallResult> getLoggedCall(@Header("Authorization") String authorization, @Path("callId") String callId);

    @GET("calls/unprocessed/{callId}")
    Call<UnprocessedCallDTO> getUnloggedCall(@Header("Authorization") String authorization, @Path("callId") String callId);

    class CallerIdResponse {
        private String name;
        private String company;

        public String getName() {
            return name;
        }

        public String getCompany() {
            return company;
        }
    }

    /**
     * A CRM record a call is, or may be, logged to.
     */
    class UnprocessedCallCustomer implements Serializable {
        private final String externalId;
        private final String externalType;

        public UnprocessedCallCustomer(String externalId, String externalType) {
            this.externalId = externalId;
            this.externalType = externalType;
        }
    }

    class UnprocessedCallInsertResult {
        private String callId;
        private boolean loggedToCrm;

        public String getCallId() {
            return callId;
        }

        public boolean isLoggedToCrm() {
            return loggedToCrm;
        }
    }

    /**
     * A call the backend logged to the CRM; sent to CallModule as an intent extra.
     */
    class CallResult implements Serializable {
        private String callId;
        private String externalId;
        private String externalType;
        private String sourceId;
        private String startTime;
        private int duration;
        private boolean answered;
        private boolean inbound;
        private Customer customer;

        public String getCallId() {
            return callId;
        }

        public String getExternalId() {
            return externalId;
        }

        public String getExternalType() {
            return externalType;
        }

        public String getSourceId() {
            return sourceId;
        }

        public String getStartTime() {
            return startTime;
        }

        public int getDuration() {
            return duration;
        }

        public boolean isAnswered() {
            return answered;
        }

        public boolean isInbound() {
            return inbound;
        }

        public Customer getCustomer() {
            return customer;
        }
    }

    class Customer implements Serializable {
        private String id;
        private String type;
        private String name;

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * A call as the phone saw it. Sent to log a call (id empty), and answered for a call that no
     * CRM record took, with the possible matches as customer.
     */
    class UnprocessedCallDTO implements Serializable {
        private String id;
        private String sourceId;
        private String phone;
        private String startTime;
        private int duration;
        private boolean answered;
        private boolean inbound;
        private List<UnprocessedCallCustomer> customer;

        public UnprocessedCallDTO(String sourceId, String phone, String startTime, int duration, boolean answered, boolean inbound, List<UnprocessedCallCustomer> customer) {
            this.sourceId = sourceId;
            this.phone = phone;
            this.startTime = startTime;
            this.duration = duration;
            this.answered = answered;
            this.inbound = inbound;
            this.customer = customer;
        }

        public String getId() {
            return id;
        }

        public String getSourceId() {
            return sourceId;
        }

        public String getStartTime() {
            return startTime;
        }

        public int getDuration() {
            return duration;
        }

        public boolean isAnswered() {
            return answered;
        }

        public boolean isInbound() {
            return inbound;
        }

        public List<UnprocessedCallCustomer> getCustomer() {
            return customer;
        }
    }
}
