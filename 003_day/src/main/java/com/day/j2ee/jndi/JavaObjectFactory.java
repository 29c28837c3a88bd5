package com.day.j2ee.jndi;

import java.util.LinkedList;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Provides the objects of the <code>java:</code> namespace: the naming
 * context of the web application the current thread is in. The servlet
 * engine pushes the application's context when a call enters the
 * application and pops it when the call returns; names starting with
 * <code>java:</code> (e.g. <code>java:comp/env/eis/MyFactory</code>) are
 * then looked up in that context by {@link MemoryContext}.
 */
public class JavaObjectFactory {

    /** The stack of java: contexts of each thread */
    private static final ThreadLocal contexts = new ThreadLocal();

    private JavaObjectFactory() {
    }

    /**
     * Makes the given context the java: context of the current thread.
     *
     * @param ctx the context of the web application entered
     */
    public static void pushContext(Context ctx) {
        LinkedList stack = (LinkedList) contexts.get();
        if (stack == null) {
            stack = new LinkedList();
            contexts.set(stack);
        }
        stack.addFirst(ctx);
    }

    /**
     * Restores the java: context the current thread had before the last
     * {@link #pushContext}.
     */
    public static void popContext() {
        LinkedList stack = (LinkedList) contexts.get();
        stack.removeFirst();
        if (stack.isEmpty()) {
            contexts.remove();
        }
    }

    /**
     * Returns the java: context of the current thread.
     *
     * @return the context
     * @throws NamingException if the thread is in no web application
     */
    public static Context getContext() throws NamingException {
        LinkedList stack = (LinkedList) contexts.get();
        if (stack == null) {
            throw new NameNotFoundException("No java: context in this thread");
        }
        return (Context) stack.getFirst();
    }
}
