/*
 * Publishes the configuration schema for the http service PID and passes configuration updates on
 * to the CQSE service. The constructor first loads the metatype labels. It then builds one
 * attribute definition per setting, each taking its name and description from those labels and its
 * default from the service's default configuration, and wraps them in a fixed object class
 * definition. Configuration Admin calls updated, which hands the dictionary straight to
 * CQSEService, while metatype consumers read the schema through getObjectClassDefinition.
 */
package com.day.cqse.httpservice.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Properties;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Managed service and metatype provider for the CQSE http service configuration.
 */
public class CQSEConfigHandler implements ManagedService, MetaTypeProvider {

    private final CQSEService cqse;
    private final ObjectClassDefinition ocd;
    private final Properties metatypeProps;

    CQSEConfigHandler(final CQSEService cqse) {
        this.cqse = cqse;
        // Defaults come from the service's separate default configuration, not the live one, so
        // later updates do not change the defaults reported here.
        final CQSEConfig config = this.cqse.getDefaultConfig();
        
        // load metatype labels
        this.metatypeProps = new Properties();
        // The labels must be loaded before any AttributeDefinitionImpl is created, because each
        // one resolves its name and description through getMetatypeValue while it is being
        // constructed. A read error leaves the properties empty, so every key falls back to
        // itself.
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream("/OSGI-INF/metatype/metatype.properties"); 
            this.metatypeProps.load(is);
        } catch (IOException ignore) {
            // ignore
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                    // ignore
                }
            }
        }
        
        // Definitions are listed in display order. The overloads pick the metatype type from the
        // Java type of the default, so a boolean default of true becomes a BOOLEAN attribute with
        // the default value "true".
        final ArrayList<AttributeDefinition> adList = new ArrayList<AttributeDefinition>();
        adList.add(new AttributeDefinitionImpl("org.apache.felix.http.nio", config.isUseHttpNio()));
        adList.add(new AttributeDefinitionImpl("org.apache.felix.http.timeout", config.getHttpTimeout()));
        adList.add(new AttributeDefinitionImpl("org.apache.felix.https.enable", config.isUseHttps()));
        adList.add(new AttributeDefinitionImpl("org.osgi.service.http.port.secure", config.getHttpsPort()));
        adList.add(new AttributeDefinitionImpl("org.apache.felix.https.nio", config.isUseHttpsNio()));
        adList.add(new AttributeDefinitionImpl("org.apache.felix.https.keystore", config.getKeystore()));
        adList.add(new AttributeDefinitionImpl("org.apache.felix.https.keystore.password", config.getPassword()));
        adList.add(new AttributeDefinitionImpl("org.apache.felix.https.keystore.key", config.getKeyAlias()));
        adList.add(new AttributeDefinitionImpl("org.apache.felix.https.keystore.key.password", config.getKeyPassword()));
        // Client certificate mode is a single string restricted to three choices. Labels and
        // values are paired by index, so the label from %clientcertificate.wants describes the
        // value "wants".
        adList.add(new AttributeDefinitionImpl("org.apache.felix.https.clientcertificate",
                AttributeDefinition.STRING,
                new String[] {
                    config.getClientcert()
                },
                0,
                new String[] {
                    getMetatypeValue("%clientcertificate.none"),
                    getMetatypeValue("%clientcertificate.wants"),
                    getMetatypeValue("%clientcertificate.needs")
                },
                new String[] {
                    "none", "wants", "needs"
                }));
        adList.add(new AttributeDefinitionImpl("org.apache.felix.http.session.timeout", config.getSessionTimeout()));
        adList.add(new AttributeDefinitionImpl("org.apache.felix.http.debug", config.isDebug()));
       
        this.ocd = new ObjectClassDefinition() {

            // Built once from the list, so the reported definitions stay the same for the
            // handler's lifetime.
            private final AttributeDefinition[] attrs = adList.toArray(new AttributeDefinition[adList.size()]);
            
            /*
             * (non-Javadoc)
             * @see org.osgi.service.metatype.ObjectClassDefinition#getName()
             */
            public String getName() {
                return getMetatypeValue("%com.day.cqse.httpservice.internal.CQSEConfig.name");
            }

            /*
             * (non-Javadoc)
             * @see org.osgi.service.metatype.ObjectClassDefinition#getIcon(int)
             */
            public InputStream getIcon(int size) {
                return null;
            }

            /*
             * (non-Javadoc)
             * @see org.osgi.service.metatype.ObjectClassDefinition#getID()
             */
            public String getID() {
                // Matches the pid used for the ManagedService registration, so the schema
                // describes that configuration.
                return CQSEService.PID;
            }

            /*
             * (non-Javadoc)
             * @see org.osgi.service.metatype.ObjectClassDefinition#getDescription()
             */
            public String getDescription() {
                return getMetatypeValue("%com.day.cqse.httpservice.internal.CQSEConfig.description");
            }

            /*
             * (non-Javadoc)
             * @see org.osgi.service.metatype.ObjectClassDefinition#getAttributeDefinitions(int)
             */
            public AttributeDefinition[] getAttributeDefinitions(int filter) {
                // all attributes are reported as required, none as optional
                return (filter == ObjectClassDefinition.OPTIONAL ? null : attrs);
            }
        };
    }

    /**
     * Resolves a metatype key. A leading % marks a lookup in the loaded labels using the rest of
     * the key, falling back to that rest when it is absent, so "%foo.name" yields its label or
     * "foo.name". Keys without % are returned as given, and a null key throws
     * NullPointerException.
     */
    public String getMetatypeValue(final String key) {
        final String value;
        if ( key.startsWith("%") ) {
            final String propName = key.substring(1);
            value = this.metatypeProps.getProperty(propName, propName);
        } else {
            value = key;
        }
        return value;
    }
    
    /*
     * (non-Javadoc)
     * @see org.osgi.service.cm.ManagedService#updated(java.util.Dictionary)
     */
    public void updated(Dictionary properties) throws ConfigurationException {
        // CQSEService stores the new values and interrupts its run thread, which then rebuilds the
        // engine with them.
        this.cqse.updated(properties);
    }

    /*
     * (non-Javadoc)
     * @see org.osgi.service.metatype.MetaTypeProvider#getLocales()
     */
    public String[] getLocales() {
        // Null reports no localized variants; getObjectClassDefinition ignores the locale anyway.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see org.osgi.service.metatype.MetaTypeProvider#getObjectClassDefinition(java.lang.String, java.lang.String)
     */
    public ObjectClassDefinition getObjectClassDefinition(String id,
            String locale) {
        // Any other id, including null, gets no definition.
        if (!CQSEService.PID.equals(id)) {
            return null;
        }

        return this.ocd;
    }
    
    /**
     * Inner rather than static, so each definition can resolve its labels through the enclosing
     * handler's getMetatypeValue.
     */
    class AttributeDefinitionImpl implements AttributeDefinition {
        
        private final String id;
        private final String name;
        private final String description;
        private final int type;
        private final String[] defaultValues;
        private final int cardinality;
        private final String[] optionLabels;
        private final String[] optionValues;
        
        /**
         * Single-valued boolean attribute (cardinality 0) with no option lists; the default is
         * stored as "true" or "false".
         */
        AttributeDefinitionImpl(final String id, final boolean defaultValue) {
            this(id, AttributeDefinition.BOOLEAN, new String[] {String.valueOf(defaultValue)}, 0, null, null);
        }
        /**
         * Single-valued integer attribute; for example, a default of 60 is stored as "60".
         */
        AttributeDefinitionImpl(final String id, final int defaultValue) {
            this(id, AttributeDefinition.INTEGER, new String[] {String.valueOf(defaultValue)}, 0, null, null);
        }        
        AttributeDefinitionImpl(final String id, final String defaultValue) {
            // A null default yields no default array at all, rather than an array that holds null.
            this(id, AttributeDefinition.STRING, (defaultValue == null ? null : new String[] {defaultValue}), 0, null, null);
        }
        
        AttributeDefinitionImpl(final String id, 
               final int type, 
               final String[] defaultValues, 
               final int cardinality, 
               final String[] optionLabels, 
               final String[] optionValues) {
            this.id = id;

            // Label keys are derived from the id: org.apache.felix.http.debug looks up
            // org.apache.felix.http.debug.name and org.apache.felix.http.debug.description,
            // falling back to those key strings when they are missing.
            this.name = getMetatypeValue("%" + id + ".name");
            this.description = getMetatypeValue("%" + id + ".description");
            this.type = type;
            this.defaultValues = defaultValues;
            this.cardinality = cardinality;
            this.optionLabels = optionLabels;
            this.optionValues = optionValues;
        }
        
        public int getCardinality() {
            return this.cardinality;
        }

        public String[] getDefaultValue() {
            return this.defaultValues;
        }

        public String getDescription() {
            return this.description;
        }

        public String getID() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public String[] getOptionLabels() {
            return this.optionLabels;
        }

        public String[] getOptionValues() {
            return this.optionValues;
        }

        public int getType() {
            return this.type;
        }

        /**
         * Returns null for any input, so no value is checked here.
         */
        public String validate(final String value) {
            return null;
        }
        
    }
}
