package com.telbelor;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * In-process notification center of this version: an observer registers one of its public methods
 * (taking a Notification) for a NotificationID, and every post of that id calls the method on the
 * posting thread with the posted info.
 */
public class NotificationCenter {
    private static final String TAG = "NotificationCenter";
    private static NotificationCenter instance;

    public enum NotificationID {
        NotificationBillingInitSucceeded,
        NotificationBillingInitFailed
    }

    /**
     * What an observer's method receives: the posted info (may be null).
     */
    public static class Notification {
        private final Object info;

        Notification(Object info) {
            this.info = info;
        }

        public Object getInfo() {
            return info;
        }
    }

    private static class Observation {
        final Object observer;
        final String methodName;
        final NotificationID id;

        Observation(Object observer, String methodName, NotificationID id) {
            this.observer = observer;
            this.methodName = methodName;
            this.id = id;
        }
    }

    /**
     * Every read and write of this list holds this object's monitor.
     */
    private final List<Observation> observations = new ArrayList<Observation>();

    public static synchronized NotificationCenter sharedInstance() {
        if (instance == null) {
            instance = new NotificationCenter();
        }
        return instance;
    }

    /**
     * Registers observer.methodName(Notification) for id. The same registration made again is kept
     * once. Posts here carry no sender, so the sender given is not used to filter.
     */
    public synchronized void addObserver(Object observer, String methodName, NotificationID id, Object sender) {
        for (Observation o : observations) {
            // Observers are matched by identity, so two equal but distinct observers are both
            // registered.
            if (o.observer == observer && o.methodName.equals(methodName) && o.id == id) {
                return;
            }
        }
        observations.add(new Observation(observer, methodName, id));
    }

    /**
     * Removes every registration whose observer is an instance of the given class.
     */
    public synchronized void removeObserver(Class<?> observerClass) {
        // The loop walks backwards so that a removal does not shift entries it has not visited
        // yet.
        for (int i = observations.size() - 1; i >= 0; i--) {
            if (observerClass.isInstance(observations.get(i).observer)) {
                observations.remove(i);
            }
        }
    }

    /**
     * Calls each observer registered for id, in registration order. An observer whose method is
     * missing or throws is logged and skipped.
     */
    public void postNotification(NotificationID id, Object info) {
        // Targets are copied under the lock and called outside it. An observer can then add or
        // remove observers during a post without breaking the loop or holding the lock.
        List<Observation> targets = new ArrayList<Observation>();
        synchronized (this) {
            for (Observation o : observations) {
                if (o.id == id) {
                    targets.add(o);
                }
            }
        }
        // Every observer of this post receives the same Notification object.
        Notification notification = new Notification(info);
        for (Observation o : targets) {
            try {
                // getMethod finds public methods only, inherited ones included. The parameter type
                // must be exactly Notification.
                Method method = o.observer.getClass().getMethod(o.methodName, Notification.class);
                method.invoke(o.observer, notification);
            } catch (Exception e) {
                Log.e(TAG, "postNotification " + id + " -> " + o.methodName + ": " + e);
            }
        }
    }
}
