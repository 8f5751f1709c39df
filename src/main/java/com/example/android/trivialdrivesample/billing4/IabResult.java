/*
 * A plain value pair handed to billing callbacks; both fields are final and set only by the
 * constructor.
 */
package com.example.android.trivialdrivesample.billing4;

/**
 * The outcome of a billing operation: the billing response code and its message.
 */
public class IabResult {
    public final int response;
    public final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }
}
