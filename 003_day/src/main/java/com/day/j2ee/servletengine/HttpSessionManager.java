package com.day.j2ee.servletengine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpSessionEvent;

/**
 * The <code>HttpSessionManager</code> of a servlet container creates the
 * HTTP sessions, finds them by id and invalidates them, on request or when
 * they have been inactive for longer than their timeout. A timer checks
 * the sessions every minute for expiry.
 */
class HttpSessionManager {

    /** session timeout (seconds) if the web application sets none */
    private static final int DEFAULT_TIMEOUT = 30 * 60;

    /** interval (milliseconds) of the expiry check */
    private static final long CHECK_INTERVAL = 60 * 1000;

    /** sessions by id */
    private final Map sessions = new HashMap();

    /** the expiry check timer */
    private Timer timer = new Timer("HttpSessionManager", true);

    public HttpSessionManager() {
        timer.schedule(new TimerTask() {
            public void run() {
                expireSessions();
            }
        }, CHECK_INTERVAL, CHECK_INTERVAL);
    }

    /**
     * Returns the valid session with the given id, marking it as accessed,
     * or <code>null</code> if there is none.
     */
    public HttpSessionImpl getSession(String id) {
        HttpSessionImpl session;
        synchronized (sessions) {
            session = (HttpSessionImpl) sessions.get(id);
        }
        if (session == null || !session.isValid()) {
            return null;
        }
        session.touch();
        return session;
    }

    /**
     * Creates a new session of the web application with the application's
     * session timeout (given in minutes, none if not positive).
     */
    public HttpSessionImpl createSession(WebApplication application) {
        Integer timeout = application.getDefaultTimeout();
        int lifeTime = DEFAULT_TIMEOUT;
        if (timeout != null) {
            lifeTime = timeout.intValue() > 0 ? timeout.intValue() * 60 : -1;
        }
        HttpSessionImpl session = new HttpSessionImpl(this, application,
                lifeTime, application.getHttpOnlyFlag(), null);
        synchronized (sessions) {
            sessions.put(session.getId(), session);
        }
        application.sessionCreated(new HttpSessionEvent(session));
        return session;
    }

    /**
     * Removes the session and destroys it: the listeners are told and the
     * attributes unbound before the session becomes invalid.
     */
    void invalidateSession(HttpSessionImpl session) {
        synchronized (sessions) {
            if (sessions.remove(session.getId()) == null) {
                return;
            }
        }
        try {
            session.destroy();
        } finally {
            session.setInvalid();
        }
    }

    /**
     * Invalidates all sessions of the web application.
     */
    public void invalidateSessions(WebApplication application) {
        Iterator iter = getSessions().iterator();
        while (iter.hasNext()) {
            HttpSessionImpl session = (HttpSessionImpl) iter.next();
            if (session.getApplication() == application) {
                invalidateSession(session);
            }
        }
    }

    /**
     * Invalidates the sessions that have expired.
     */
    void expireSessions() {
        Iterator iter = getSessions().iterator();
        while (iter.hasNext()) {
            // isValid() invalidates an expired session
            ((HttpSessionImpl) iter.next()).isValid();
        }
    }

    /**
     * Invalidates the remaining sessions and stops the expiry check.
     */
    public void close() {
        synchronized (sessions) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        Iterator iter = getSessions().iterator();
        while (iter.hasNext()) {
            invalidateSession((HttpSessionImpl) iter.next());
        }
    }

    private List getSessions() {
        synchronized (sessions) {
            return new ArrayList(sessions.values());
        }
    }
}
