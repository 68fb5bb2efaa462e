package com.fennotra.react.android.standalone;

import com.fennotra.react.android.StringUtils;

import org.joda.time.Instant;

/**
 * Immutable snapshot of one call-log entry. Its natural order is by start time.
 */
public class StandaloneCall implements Comparable<StandaloneCall> {

    private final String account;
    private final boolean answered;
    private final String country;
    private final int duration;
    private final String formatted;
    private final int idleToOffhook;
    private final boolean inbound;
    private final String name;
    private final String number;
    private final Instant startTime;
    private final String source;
    private final String sourceDetail;
    private final String sourceId;
    private final String clientId;
    private final boolean isRecorded;

    public StandaloneCall(String account, boolean answered, String country, int duration, String formatted, int idleToOffhook,
                          boolean inbound, String name, String number, long timestamp, String sourceId, String sourceDetail,
                          String clientId, boolean isRecorded) {

        // source is always "android"; it is not taken from any argument.
        this.source = "android";
        this.account = account;
        this.answered = answered;
        this.country = country;
        this.duration = duration;
        this.formatted = formatted;
        this.idleToOffhook = idleToOffhook;
        this.inbound = inbound;
        this.name = name;
        this.number = number;
        // timestamp is milliseconds since the epoch, as Joda's Instant(long) expects.
        this.startTime = new Instant(timestamp);
        this.sourceId = sourceId;
        this.clientId = clientId;
        this.isRecorded = isRecorded;

        // Blank or null sourceDetail is stored as "", so getSourceDetail never returns null.
        if (StringUtils.hasText(sourceDetail)) {
            this.sourceDetail = sourceDetail;
        } else {
            this.sourceDetail = "";
        }
    }

    /**
     * Only the timestamp is compared. Two different calls in the same millisecond compare as 0, so
     * a sorted set would keep just one of them.
     */
    @Override
    public int compareTo(StandaloneCall call) {
        return getTimestamp().compareTo(call.getTimestamp());
    }

    @Override
    public String toString() {
        return "Call [" +
                "id = " + sourceId + ", " +
                "date = " + startTime.toString() + "]";
    }

    public String getAccount() {
        return account;
    }

    public boolean isAnswered() {
        return answered;
    }

    public String getCountry() {
        return country;
    }

    public int getDuration() {
        return duration;
    }

    public String getFormatted() {
        return formatted;
    }

    public int getIdleToOffhook() {
        return idleToOffhook;
    }

    public boolean isInbound() {
        return inbound;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Instant getTimestamp() {
        return startTime;
    }

    public String getSourceDetail() {
        return sourceDetail;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getSource() {
        return source;
    }
}
