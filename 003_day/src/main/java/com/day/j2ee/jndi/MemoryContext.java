/*
 * Each operation first splits its name with split, then getParent walks through the bindings
 * tables from this context to the context that holds the last component, and the caller reads or
 * changes that entry there. Every context owns one Hashtable that maps a single component to a
 * bound object or to a child MemoryContext. Compound steps on a table, such as check then put or
 * get then create, run while holding that table's lock. The Name overloads pass their string form
 * down the same path. The environment table is separate from the bindings, and no lookup reads it.
 */
package com.day.j2ee.jndi;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.LinkRef;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

/**
 * A context of the in-memory naming tree. Names are paths of components
 * separated by <code>/</code>; binding a name creates the contexts on its
 * path that do not exist yet. A {@link LinkRef} found by {@link #lookup} is
 * followed from the root of the tree, and names starting with
 * <code>java:</code> are looked up in the java: context of the current
 * thread ({@link JavaObjectFactory}).
 */
class MemoryContext implements Context {

    /**
     * Marks names that go to the thread's java: context, where the prefix is stripped, so
     * java:comp/env/x is looked up there as comp/env/x.
     */
    private static final String JAVA_SCHEME = "java:";

    /**
     * Maps a component name to a bound object or a child context, covering one level of the tree
     * only.
     */
    private final Hashtable bindings = new Hashtable();

    private final Hashtable environment = new Hashtable();

    /**
     * A java: name needs a context pushed for the current thread, otherwise getContext throws
     * NameNotFoundException. A LinkRef is resolved through ROOT.lookup, so a link that names
     * another link or a java: name is resolved again in the same way.
     */
    public Object lookup(String name) throws NamingException {
        if (name.startsWith(JAVA_SCHEME)) {
            return JavaObjectFactory.getContext().lookup(name.substring(JAVA_SCHEME.length()));
        }
        Object obj = lookupLink(name);
        if (obj instanceof LinkRef) {
            return MemoryContextFactory.ROOT.lookup(((LinkRef) obj).getLinkName());
        }
        return obj;
    }

    public Object lookupLink(String name) throws NamingException {
        String[] path = split(name);
        // An empty path, from names such as "", "/" or "//", names this context itself.
        if (path.length == 0) {
            return this;
        }
        // getParent throws NameNotFoundException or NotContextException for a missing or
        // non-context intermediate component; a missing last component throws here with the whole
        // name.
        Object obj = getParent(path, false).bindings.get(path[path.length - 1]);
        if (obj == null) {
            throw new NameNotFoundException(name);
        }
        return obj;
    }

    public void bind(String name, Object obj) throws NamingException {
        bind(name, obj, false);
    }

    public void rebind(String name, Object obj) throws NamingException {
        bind(name, obj, true);
    }

    /**
     * The child is bound without replace, so an existing name throws NameAlreadyBoundException;
     * missing contexts above it are created.
     */
    public Context createSubcontext(String name) throws NamingException {
        MemoryContext ctx = new MemoryContext();
        bind(name, ctx, false);
        return ctx;
    }

    public void unbind(String name) throws NamingException {
        String[] path = split(name);
        // A missing last component is ignored, because Hashtable.remove just returns null; a
        // missing intermediate component still throws.
        getParent(path, false).bindings.remove(path[path.length - 1]);
    }

    public void destroySubcontext(String name) throws NamingException {
        String[] path = split(name);
        MemoryContext parent = getParent(path, false);
        Object obj = parent.bindings.get(path[path.length - 1]);
        // Only a context or nothing may be removed here, and the child is dropped with all its
        // bindings whether or not it is empty.
        if (obj != null && !(obj instanceof MemoryContext)) {
            throw new NotContextException(name);
        }
        parent.bindings.remove(path[path.length - 1]);
    }

    private void bind(String name, Object obj, boolean replace) throws NamingException {
        String[] path = split(name);
        if (path.length == 0) {
            throw new NamingException("Cannot bind empty name");
        }
        // With create set, the contexts above the name are created even when the bind then fails
        // because the name is already bound.
        MemoryContext parent = getParent(path, true);
        // The lock makes the containsKey check and the put a single step, so two threads binding
        // the same new name cannot both succeed.
        synchronized (parent.bindings) {
            if (!replace && parent.bindings.containsKey(path[path.length - 1])) {
                throw new NameAlreadyBoundException(name);
            }
            parent.bindings.put(path[path.length - 1], obj);
        }
    }

    /**
     * Returns the context holding the last component of the path, creating
     * missing contexts on the way if <code>create</code> is set.
     */
    private MemoryContext getParent(String[] path, boolean create) throws NamingException {
        // The loop covers every component except the last, so a one-component path returns this
        // context at once.
        MemoryContext ctx = this;
        for (int i = 0; i < path.length - 1; i++) {
            Object obj;
            // Get and create happen under one lock, so concurrent binds below the same new name
            // share one new context rather than each putting its own.
            synchronized (ctx.bindings) {
                obj = ctx.bindings.get(path[i]);
                if (obj == null && create) {
                    obj = new MemoryContext();
                    ctx.bindings.put(path[i], obj);
                }
            }
            if (obj == null) {
                throw new NameNotFoundException(path[i]);
            }
            if (!(obj instanceof MemoryContext)) {
                throw new NotContextException(path[i]);
            }
            ctx = (MemoryContext) obj;
        }
        return ctx;
    }

    /**
     * Empty components are dropped, so "/a//b/" gives [a, b] and "" gives an empty array.
     */
    private static String[] split(String name) {
        List list = new ArrayList();
        String[] parts = name.split("/");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                list.add(parts[i]);
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    public Object lookup(Name name) throws NamingException {
        return lookup(name.toString());
    }

    public Object lookupLink(Name name) throws NamingException {
        return lookupLink(name.toString());
    }

    public void bind(Name name, Object obj) throws NamingException {
        bind(name.toString(), obj);
    }

    public void rebind(Name name, Object obj) throws NamingException {
        rebind(name.toString(), obj);
    }

    public void unbind(Name name) throws NamingException {
        unbind(name.toString());
    }

    public Context createSubcontext(Name name) throws NamingException {
        return createSubcontext(name.toString());
    }

    public void destroySubcontext(Name name) throws NamingException {
        destroySubcontext(name.toString());
    }

    /**
     * Returns a clone, so changes to the returned table leave this context's environment
     * unchanged.
     */
    public Hashtable getEnvironment() {
        return (Hashtable) environment.clone();
    }

    public Object addToEnvironment(String propName, Object propVal) {
        return environment.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) {
        return environment.remove(propName);
    }

    /**
     * There is nothing to release; the bindings stay in memory after close.
     */
    public void close() {
    }

    // not used by the servlet engine

    public void rename(Name oldName, Name newName) throws NamingException {
        // OperationNotSupportedException is a NamingException, so callers catch it together with
        // their other naming errors.
        throw new OperationNotSupportedException();
    }

    public void rename(String oldName, String newName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public NamingEnumeration list(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public NamingEnumeration list(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public NameParser getNameParser(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public NameParser getNameParser(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public String composeName(String name, String prefix) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public String getNameInNamespace() throws NamingException {
        throw new OperationNotSupportedException();
    }
}
