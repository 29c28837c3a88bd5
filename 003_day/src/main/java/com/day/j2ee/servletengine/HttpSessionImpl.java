package com.day.j2ee.servletengine;

import com.day.util.UUID;

import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpSessionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>HttpSessionImpl</code> is an implementation of the
 * <code>HttpSession</code> interface.
 */
class HttpSessionImpl implements HttpSession, Constants {

    private static final Logger SEL = LoggerFactory.getLogger("servletengine");

    /** attributes of this HttpSession instance */
    private Map attributes;

    /** last access time */
    private long accessTime;

    /**
     * time of creation
     */
    private final long creationTime;

    /**
     * maximum inactive interval (in seconds) for this session
     * Servletcontainer will invalidate this session after that time of
     * inactivity.<br>
     * If set to -1, it will never be invalidated by container.<br>
     * If set to 0, it will be invalidated immediately.
     */
    private int lifeTime;

    /** if true this cookie can only be sent via HTTP */
    private boolean httpOnly;

    private final String id;

    /** if true this is an existing session */
    private boolean old;

    private boolean invalid;

    private final WebApplication application;

    private final HttpSessionManager parent;

    /**
     * Constructs a new HTTP session, with the given session id if
     * <code>sessionid</code> is not <code>null</code>.
     *
     * @param parent
     *            the session manager
     * @param application
     *            the servlet context of this session
     * @param lifeTime
     *            time to next invalidation by the container
     * @param httpOnly
     *            whether the session cookie is HTTP only
     * @param sessionid
     *            existing session id
     */
    public HttpSessionImpl(HttpSessionManager parent, WebApplication application, int lifeTime, boolean httpOnly,
            String sessionid) {
        this.parent = parent;
        this.application = application;

        creationTime = System.currentTimeMillis();
        // Idle time counts from creation until the first touch.
        accessTime = creationTime;

        // build session id
        id = (sessionid != null) ? sessionid : new UUID().toString();

        this.lifeTime = lifeTime;
        this.httpOnly = httpOnly;
    }

    /**
     * Destroy this session by
     * <ul>
     * <li>invoking its listeners</li>
     * <li>releasing the attributes</li>
     * </ul>
     */
    void destroy() {
        // Session listeners run before attributes are unbound. Afterwards attributes is null, so
        // the map is not reused.
        application.sessionDestroyed(new HttpSessionEvent(this));

        if (attributes != null) {
            SEL.debug("cleaning up session with id {}", id);

            for (Iterator iter = attributes.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                String name = (String) entry.getKey();
                Object value = entry.getValue();

                HttpSessionBindingEvent event = new HttpSessionBindingEvent(this, name, value);

                if (value instanceof HttpSessionBindingListener) {
                    ((HttpSessionBindingListener) value).valueUnbound(event);
                }

                application.sessionAttributeRemoved(event);
            }

            // map of attributes is freed by garbage collector
            attributes = null;
        }
    }

    /**
     * Only sets the flag. After this, accessors that call checkValid throw IllegalStateException,
     * and setMaxInactiveInterval and touch do nothing.
     */
    void setInvalid() {
        invalid = true;
    }

    /**
     * Returns the time when this session was created, measured in milliseconds
     * since midnight January 1, 1970 GMT.
     * 
     * @return a <code>long</code> specifying when this session was created
     * @exception IllegalStateException
     *                if this method is called on an invalidated session
     */
    public long getCreationTime() {
        checkValid();
        return creationTime;
    }

    /**
     * Returns the session Id for this session. The session Id is either given
     * on construction or a newly generated UUID.
     * 
     * @return the session Id for this session
     */
    public String getId() {
        checkValid();
        return id;
    }

    /**
     * Unlike getId, this does not check validity.
     */
    public boolean getHttpOnly() {
        return httpOnly;
    }

    /**
     * Returns the time when the requested <code>HttpSession</code> was
     * accessed by the client submitting the request, measured in milliseconds
     * since midnight January 1, 1970 GMT.
     * 
     * @return the time this requested <code>HttpSession</code> was last
     *         accessed
     * @exception IllegalStateException
     *                if this method is called on an invalidated session
     * @see #touch
     */
    public long getLastAccessedTime() {
        checkValid();
        return accessTime;
    }

    /**
     * Sets the current life time of this <code>HttpSession</code> in seconds.
     * The <code>interval</code> argument contains the new life expectancy in
     * seconds. Has no effect on an invalidated session.
     */
    public void setMaxInactiveInterval(int interval) {
        if (!invalid) {
            lifeTime = interval;
        }
    }

    /**
     * Returns the life time for this <code>HttpSession</code> in seconds.
     * Negative return values are interpreted as <i>never</i>.
     * 
     * @return the life time of this session in seconds
     * @see #setMaxInactiveInterval
     */
    public int getMaxInactiveInterval() {
        return lifeTime;
    }

    /**
     * Returns <code>null</code>, which is the value required by the
     * <code>HttpSession</code> interface.
     * 
     * @return always <code>null</code>
     */
    public HttpSessionContext getSessionContext() {
        return null;
    }

    /**
     * Returns the value of the attribute with the given <code>name</code> or
     * <code>null</code> if no value is associated with the given
     * <code>name</code>.
     * 
     * @param name
     *            the name of the attribute whose value is requested
     * @return the value associated with the named attribute or <code>null</code>
     *         if no value is stored with that name.
     * @exception IllegalStateException
     *                if this method is called on an invalidated session
     */
    public Object getAttribute(String name) {
        checkValid();
        if (attributes != null) {
            return attributes.get(name);
        }
        return null;
    }

    /**
     * Deprecated method replaced by {@link #getAttribute}.
     * 
     * @deprecated
     */
    public Object getValue(String name) {
        checkValid();
        return getAttribute(name);
    }

    /**
     * Returns an <code>Enumeration</code> of <code>String</code> objects
     * containing the names of all the objects bound to this session.
     * 
     * @return an <code>Enumeration</code> of <code>String</code> objects
     *         specifying the names of all the objects bound to this session
     * @exception IllegalStateException
     *                if this method is called on an invalidated session
     */
    public Enumeration getAttributeNames() {
        checkValid();
        if (attributes == null) {
            // An empty enumeration when nothing was ever set.
            return (new Vector()).elements();
        }
        return Collections.enumeration(attributes.keySet());
    }

    /**
     * Returns an array of <code>String</code> containing the names of all the
     * objects bound to this session.
     * 
     * @return an array of <code>String</code> objects specifying the names of
     *         all the objects bound to this session
     * @exception IllegalStateException
     *                if this method is called on an invalidated session
     */
    public String[] getValueNames() {
        checkValid();
        if (attributes == null) {
            return new String[0];
        }
        // A snapshot; later attribute changes do not affect the returned array.
        return (String[]) (attributes.keySet()).toArray(new String[0]);
    }

    /**
     * Binds the given object <code>value</code> under the given name
     * <code>name</code> and notifies the application of the added or
     * replaced attribute.
     * 
     * @param name
     *            the name to bind the object value under
     * @param value
     *            the object to store under name
     * @exception IllegalStateException
     *                if this method is called on an invalidated session
     */
    public void setAttribute(String name, Object value) {
        checkValid();

        // valueBound runs before storing. If it throws, the attribute is not stored and no event
        // is sent.
        HttpSessionBindingEvent event = new HttpSessionBindingEvent(this, name, value);
        if (value instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) value).valueBound(event);
        }

        Object old;
        synchronized (this) {
            // The map is created lazily under the session lock so concurrent first puts share one
            // map.
            if (attributes == null) {
                attributes = Collections.synchronizedMap(new HashMap());
            }
            old = attributes.put(name, value);
        }

        if (old == null) {
            application.sessionAttributeAdded(event);
        } else {
            // the replaced event carries the old value
            event = new HttpSessionBindingEvent(this, name, old);
            // Setting the same object again does not unbind it, but the replaced event still
            // fires.
            if (old != value && old instanceof HttpSessionBindingListener) {
                ((HttpSessionBindingListener) old).valueUnbound(event);
            }
            application.sessionAttributeReplaced(event);
        }
    }

    /**
     * Deprecated method for {@link #setAttribute} and identical to it.
     * 
     * @deprecated
     */
    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    /**
     * Removes the object bound with the specified <code>name</code> from this
     * session. If the session does not have an object bound with the specified
     * name, this method does nothing.
     * <p>
     * If the attribute implements the <code>HttpSessionBindingListener</code>
     * interface the listener is notified of the removal.
     * 
     * @param name
     *            the name of the object to remove
     * @exception IllegalStateException
     *                if this method is called on an invalidated session
     */
    public void removeAttribute(String name) {
        checkValid();

        if (attributes != null) {
            Object value = attributes.remove(name);
            // A missing name sends no events.
            if (value == null) {
                return;
            }

            HttpSessionBindingEvent event = new HttpSessionBindingEvent(this, name, value);

            if (value instanceof HttpSessionBindingListener) {
                ((HttpSessionBindingListener) value).valueUnbound(event);
            }

            application.sessionAttributeRemoved(event);
        }
    }

    /**
     * Deprecated method for {@link #removeAttribute} and identical to it.
     * 
     * @deprecated
     */
    public void removeValue(String name) {
        removeAttribute(name);
    }

    /**
     * Causes this representation of the session to be invalidated and removed
     * from its context.
     * 
     * @exception IllegalStateException
     *                if this method is called on an invalidated session
     */
    public void invalidate() {
        // A second invalidate throws here once the session is marked invalid.
        checkValid();
        parent.invalidateSession(this);
    }

    /**
     * Returns <code>true</code> if the client does not yet know about the
     * session or if the client chooses not to join the session. For example, if
     * the server used cookie-based session mechanism management, and if the
     * server has created the session, but the client has not returned the
     * cookie, <code>isNew</code> returns <code>true</code>.
     * 
     * @return <code>true</code> if the server has created a new session that
     *         the client has not yet joined; otherwise <code>false</code>
     * @exception IllegalStateException
     *                if this method is called on an invalidated session
     */
    public boolean isNew() {
        checkValid();
        return !old;
    }

    /**
     * Returns the servlet context which is the container to all sessions of a
     * context.
     */
    public ServletContext getServletContext() {
        return application;
    }

    public boolean isValid() {
        // Expiry is checked lazily: an outdated session is invalidated through the manager when
        // asked.
        if (!invalid && isOutdated()) {
            invalidate();
        }
        return !invalid;
    }

    private boolean isOutdated() {
        // Whole seconds, truncated: 1999 ms idle counts as 1 s. With lifeTime 0 the session is
        // outdated at once; a negative lifeTime never expires.
        long idleTime = (System.currentTimeMillis() - accessTime) / 1000;

        if (lifeTime >= 0 && idleTime >= lifeTime) {
            if (SEL.isDebugEnabled()) {
                SEL.debug("session {} is outdated (idle time: {}s)", id, new Long(idleTime));
                SEL.debug("session dump:\n{}", this);
            }
            return true;
        }
        if (SEL.isDebugEnabled()) {
            SEL.info("session {} is not outdated (idle time: {}s)", id, new Long(idleTime));
            SEL.debug("session dump:\n{}", this);
        }
        return false;
    }

    /** Makes the session stay valid until now plus its life time */
    public void touch() {
        // Has no effect on an invalid session. Otherwise it marks the session as joined, so isNew
        // turns false.
        if (!invalid) {
            accessTime = (new java.util.Date()).getTime();
            old = true;
        }
    }

    public void checkValid() throws IllegalStateException {
        if (invalid) {
            throw new IllegalStateException("session is invalid");
        }
    }

    WebApplication getApplication() {
        return application;
    }

    /**
     * Does not check validity, so debug output can dump an expired session.
     */
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("  accessTime: ").append(new Date(accessTime));
        b.append("\n  creationTime: ").append(new Date(creationTime));
        b.append("\n  isNew: ").append(String.valueOf(!old));
        b.append("\n  lifeTime: ").append(lifeTime).append(" seconds");
        b.append("\n  sessionId: ").append(id);
        return b.toString();
    }

}
