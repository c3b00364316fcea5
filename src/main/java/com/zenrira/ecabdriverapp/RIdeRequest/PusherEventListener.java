/*
 * Callback contract that hands one received event's data over as a raw string.
 */
package com.zenrira.ecabdriverapp.RIdeRequest;

public interface PusherEventListener {

    void onEventReceived(String eventData);

}
