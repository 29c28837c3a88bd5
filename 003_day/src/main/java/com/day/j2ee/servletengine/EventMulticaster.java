/*
 * addListener sorts each listener into six lists by the interfaces it implements, and this
 * object's monitor guards those lists. Each event method copies the matching list under the
 * monitor through listeners, then calls the listeners without holding it. A listener can therefore
 * add listeners or fire further events during a call, and such changes reach only later events.
 * The overloads of attributeAdded, attributeReplaced and attributeRemoved are told apart by their
 * event type: context, session binding or request attribute events.
 */
package com.day.j2ee.servletengine;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * The <code>EventMulticaster</code> holds the event listeners of a web
 * application and sends them the events. Listeners are called in the order
 * they were added, except on destruction (context, session, request) where
 * they are called in reverse order.
 */
class EventMulticaster {

    /**
     * Each list holds listeners of one interface, so a listener that implements several interfaces
     * sits in each matching list, and a listener added twice is called twice.
     */
    private final List contextListeners = new ArrayList();
    private final List contextAttributeListeners = new ArrayList();
    private final List sessionListeners = new ArrayList();
    private final List sessionAttributeListeners = new ArrayList();
    private final List requestListeners = new ArrayList();
    private final List requestAttributeListeners = new ArrayList();

    /**
     * Adds the listener to the lists of all listener interfaces it implements.
     *
     * @return <code>false</code> if it implements none of them.
     */
    public synchronized boolean addListener(Object listener) {
        // ArrayList.add returns true, so added ends true when at least one interface matched; for
        // example, a listener of both sessions and requests is stored in two lists and the call
        // returns true.
        boolean added = false;
        // The checks are separate ifs, not else-if, so no later interface is skipped after an
        // earlier one matched.
        if (listener instanceof ServletContextListener) {
            added = contextListeners.add(listener);
        }
        if (listener instanceof ServletContextAttributeListener) {
            added = contextAttributeListeners.add(listener);
        }
        if (listener instanceof HttpSessionListener) {
            added = sessionListeners.add(listener);
        }
        if (listener instanceof HttpSessionAttributeListener) {
            added = sessionAttributeListeners.add(listener);
        }
        if (listener instanceof ServletRequestListener) {
            added = requestListeners.add(listener);
        }
        if (listener instanceof ServletRequestAttributeListener) {
            added = requestAttributeListeners.add(listener);
        }
        return added;
    }

    /**
     * Events already being sent work on their own copies and still reach the removed listeners.
     */
    public synchronized void clear() {
        contextListeners.clear();
        contextAttributeListeners.clear();
        sessionListeners.clear();
        sessionAttributeListeners.clear();
        requestListeners.clear();
        requestAttributeListeners.clear();
    }

    /** Returns a copy of the list, reversed if asked for. */
    private synchronized Object[] listeners(List list, boolean reverse) {
        // The copy is taken under the lock, so the calls run on a fixed array even while listeners
        // are added or cleared.
        Object[] result = list.toArray();
        if (reverse) {
            // Swaps from both ends inward: [A, B, C] becomes [C, B, A] after one swap, because i
            // and j then meet at B; arrays of zero or one element stay unchanged.
            for (int i = 0, j = result.length - 1; i < j; i++, j--) {
                Object o = result[i];
                result[i] = result[j];
                result[j] = o;
            }
        }
        return result;
    }

    public void contextInitialized(ServletContextEvent event) {
        // An exception from a listener leaves the loop, so the remaining listeners of that event
        // are not called.
        Object[] l = listeners(contextListeners, false);
        for (int i = 0; i < l.length; i++) {
            ((ServletContextListener) l[i]).contextInitialized(event);
        }
    }

    public void contextDestroyed(ServletContextEvent event) {
        // Reversed: if A was added before B, B hears of the destruction first, then A.
        Object[] l = listeners(contextListeners, true);
        for (int i = 0; i < l.length; i++) {
            ((ServletContextListener) l[i]).contextDestroyed(event);
        }
    }

    /**
     * Context attribute changes go only to ServletContextAttributeListener instances.
     */
    public void attributeAdded(ServletContextAttributeEvent event) {
        Object[] l = listeners(contextAttributeListeners, false);
        for (int i = 0; i < l.length; i++) {
            ((ServletContextAttributeListener) l[i]).attributeAdded(event);
        }
    }

    public void attributeReplaced(ServletContextAttributeEvent event) {
        Object[] l = listeners(contextAttributeListeners, false);
        for (int i = 0; i < l.length; i++) {
            ((ServletContextAttributeListener) l[i]).attributeReplaced(event);
        }
    }

    public void attributeRemoved(ServletContextAttributeEvent event) {
        Object[] l = listeners(contextAttributeListeners, false);
        for (int i = 0; i < l.length; i++) {
            ((ServletContextAttributeListener) l[i]).attributeRemoved(event);
        }
    }

    public void sessionCreated(HttpSessionEvent event) {
        Object[] l = listeners(sessionListeners, false);
        for (int i = 0; i < l.length; i++) {
            ((HttpSessionListener) l[i]).sessionCreated(event);
        }
    }

    public void sessionDestroyed(HttpSessionEvent event) {
        // Reversed like contextDestroyed, so the listener told first about a new session hears
        // last about its end.
        Object[] l = listeners(sessionListeners, true);
        for (int i = 0; i < l.length; i++) {
            ((HttpSessionListener) l[i]).sessionDestroyed(event);
        }
    }

    /**
     * The HttpSessionBindingEvent parameter type selects these session attribute overloads.
     */
    public void attributeAdded(HttpSessionBindingEvent event) {
        Object[] l = listeners(sessionAttributeListeners, false);
        for (int i = 0; i < l.length; i++) {
            ((HttpSessionAttributeListener) l[i]).attributeAdded(event);
        }
    }

    public void attributeReplaced(HttpSessionBindingEvent event) {
        Object[] l = listeners(sessionAttributeListeners, false);
        for (int i = 0; i < l.length; i++) {
            ((HttpSessionAttributeListener) l[i]).attributeReplaced(event);
        }
    }

    public void attributeRemoved(HttpSessionBindingEvent event) {
        Object[] l = listeners(sessionAttributeListeners, false);
        for (int i = 0; i < l.length; i++) {
            ((HttpSessionAttributeListener) l[i]).attributeRemoved(event);
        }
    }

    /**
     * Request start reaches listeners in the order they were added; requestDestroyed below
     * reverses that order.
     */
    public void requestInitialized(ServletRequestEvent event) {
        Object[] l = listeners(requestListeners, false);
        for (int i = 0; i < l.length; i++) {
            ((ServletRequestListener) l[i]).requestInitialized(event);
        }
    }

    public void requestDestroyed(ServletRequestEvent event) {
        Object[] l = listeners(requestListeners, true);
        for (int i = 0; i < l.length; i++) {
            ((ServletRequestListener) l[i]).requestDestroyed(event);
        }
    }

    /**
     * Request attribute events use their own list, separate from the context and session attribute
     * listeners.
     */
    public void attributeAdded(ServletRequestAttributeEvent event) {
        Object[] l = listeners(requestAttributeListeners, false);
        for (int i = 0; i < l.length; i++) {
            ((ServletRequestAttributeListener) l[i]).attributeAdded(event);
        }
    }

    public void attributeReplaced(ServletRequestAttributeEvent event) {
        Object[] l = listeners(requestAttributeListeners, false);
        for (int i = 0; i < l.length; i++) {
            ((ServletRequestAttributeListener) l[i]).attributeReplaced(event);
        }
    }

    /**
     * Keeps the order in which listeners were added; only destruction events are reversed.
     */
    public void attributeRemoved(ServletRequestAttributeEvent event) {
        Object[] l = listeners(requestAttributeListeners, false);
        for (int i = 0; i < l.length; i++) {
            ((ServletRequestAttributeListener) l[i]).attributeRemoved(event);
        }
    }
}
