package com.day.j2ee.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.InitialContextFactoryBuilder;
import javax.naming.spi.NamingManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The in-memory naming provider of the servlet engine: the initial context
 * it hands out is the root of the one naming tree of the engine, held in
 * memory.
 * <p>
 * When first used it makes itself the JVM-wide default provider (as
 * <code>InitialContextFactoryBuilder</code>), so that the code of a web
 * application reaches the same tree with a plain
 * <code>new InitialContext().lookup("java:comp/env/...")</code>, although
 * its class loader does not see this class. An environment naming another
 * initial context factory still gets that one.
 */
public class MemoryContextFactory
        implements InitialContextFactory, InitialContextFactoryBuilder {

    private static final Logger log = LoggerFactory.getLogger(MemoryContextFactory.class);

    /** The root of the naming tree */
    static final MemoryContext ROOT = new MemoryContext();

    static {
        try {
            if (!NamingManager.hasInitialContextFactoryBuilder()) {
                NamingManager.setInitialContextFactoryBuilder(new MemoryContextFactory());
            }
        } catch (Exception e) {
            log.warn("Unable to set the default naming provider: {}", e.toString());
        }
    }

    public Context getInitialContext(Hashtable environment) {
        return ROOT;
    }

    public InitialContextFactory createInitialContextFactory(Hashtable environment)
            throws NamingException {
        String name = environment == null
                ? null : (String) environment.get(Context.INITIAL_CONTEXT_FACTORY);
        if (name == null || name.equals(MemoryContextFactory.class.getName())) {
            return this;
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return (InitialContextFactory) Class.forName(name, true, loader).newInstance();
        } catch (Exception e) {
            NoInitialContextException ne =
                    new NoInitialContextException("Cannot instantiate class: " + name);
            ne.setRootCause(e);
            throw ne;
        }
    }
}
