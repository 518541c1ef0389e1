/*
 * Drains the start intents recorded on the app, keeps those naming the one Service class it was
 * built for, and hands each to a single instance through onStartCommand with rising start ids. The
 * instance is created on the first matching intent. get exposes it, and stop destroys it, so the
 * next deliver builds a new one.
 */
package com.velnebex.guidemaster.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.velnebex.guidemaster.GuideMasterApp;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for one service the app starts: each startService the app made for it
 * (Robolectric only records them) reaches one running instance as a start command, in the order
 * they were made.
 */
public final class StartedServices<T extends Service> {

    private final Class<T> type;
    private ServiceController<T> controller;
    /**
     * Only ever counts up. stop does not reset it, so a rebuilt instance goes on from the last id.
     */
    private int startId;

    public StartedServices(Class<T> type) {
        this.type = type;
    }

    /** Delivers the start commands recorded since the last call; returns how many. */
    public int deliver() {
        int delivered = 0;
        Intent next;
        while ((next = shadowOf(GuideMasterApp.getInstance()).getNextStartedService()) != null) {
            // Starts of other services are still taken off the queue and dropped, so no later
            // deliver sees them.
            if (!type.getName().equals(next.getComponent().getClassName())) {
                continue;
            }
            if (controller == null) {
                controller = Robolectric.buildService(type, next).create();
            }
            // straight to the instance: Robolectric's startCommand would run the main looper between
            // commands, and a burst of taps reaches the service before any download's answer
            controller.get().onStartCommand(next, 0, ++startId);
            delivered++;
        }
        return delivered;
    }

    public T get() {
        return controller == null ? null : controller.get();
    }

    /** Destroys the running instance, as Android does when the app's process goes. */
    public void stop() {
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
    }
}
