/*
 * Serializable value object for one call, built either empty for use with setters or from call-log
 * fields. In the second case the constructor derives direction and answered state from the
 * call-log type constant.
 */
package com.fennotra.react.android;

import android.provider.CallLog;

import java.io.Serializable;

import org.joda.time.Instant;

public class Call implements Serializable {

    private String sourceId;
    private int duration;
    /**
     * Joda Instant; the full constructor treats the given long as milliseconds since the epoch.
     */
    private Instant time;
    private boolean answered;
    private boolean inbound;
    private String originalPhone;

    public Call() {
        // Default Constructor
    }

    /**
     * The int source ID is stored as its decimal string. Inbound is true for incoming, missed and
     * rejected types, so only other types, such as outgoing, count as outbound.
     */
    public Call(int duration, String originalPhone, int sourceId, long time, int callType) {
        this.duration = duration;
        this.inbound = CallLog.Calls.INCOMING_TYPE == callType
                || CallLog.Calls.MISSED_TYPE == callType
                || CallLog.Calls.REJECTED_TYPE == callType;
        this.originalPhone = originalPhone;
        this.sourceId = String.valueOf(sourceId);
        this.time = new Instant(time);
        // Answered needs a positive duration and is false for a rejected inbound call. Outgoing
        // with duration 45 gives true, incoming with duration 0 gives false, and rejected with
        // duration 10 gives false because both sides of the OR are false.
        this.answered = (!inbound || CallLog.Calls.REJECTED_TYPE != callType) && duration > 0;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Instant getTime() {
        return time;
    }

    public void setTime(Instant time) {
        this.time = time;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public boolean isInbound() {
        return inbound;
    }

    public void setInbound(boolean inbound) {
        this.inbound = inbound;
    }

    public void setOriginalPhone(String originalPhone) {
        this.originalPhone = originalPhone;
    }

    public String getOriginalPhone() {
        return originalPhone;
    }

    @Override
    public String toString() {
        return "Call{" +
                "sourceId='" + sourceId + '\'' +
                ", duration=" + duration +
                ", time=" + time +
                ", answered=" + answered +
                ", inbound=" + inbound +
                ", originalPhone=" + originalPhone +
                '}';
    }
}
