/*
 * Stand-in for Pushwoosh's PushEventListener in this build: the callbacks the app implements.
 * Nothing calls them here.
 */
package com.pushwoosh.fragment;

public interface PushEventListener {
    void doOnRegistered(String registrationId);

    void doOnRegisteredError(String errorId);

    void doOnUnregistered(String registrationId);

    void doOnUnregisteredError(String errorId);

    void doOnMessageReceive(String message);
}
