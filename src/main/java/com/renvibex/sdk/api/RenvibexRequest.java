/*
 * Holds one verification request. Gson fills requestId, method and number from server JSON, and
 * code adds whether the code was confirmed and when the request was made. Renvibex keeps the
 * latest request and marks it completed, with the confirmed number, after a successful check.
 */
package com.renvibex.sdk.api;

import com.renvibex.sdk.Renvibex;
import com.google.gson.annotations.SerializedName;

public class RenvibexRequest {

    @SerializedName("requestId")
    private String id;

    @SerializedName("method")
    private Renvibex.Method method;

    @SerializedName("number")
    private String number;

    /**
     * Set in code after parsing rather than from the usual response fields. Renvibex sets
     * completed, and RenvibexClientImpl sets the local creation time in milliseconds.
     */
    private boolean completed;

    private long time;

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Renvibex.Method getMethod() {
        return method;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public long getTime() {
        return time;
    }

    public void setMethod(Renvibex.Method method) {
        this.method = method;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Package-private, so only classes in the api package can stamp the time.
     */
    void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "RenvibexRequest{" +
                "id='" + id + '\'' +
                ", method=" + method +
                ", number='" + number + '\'' +
                '}';
    }
}
