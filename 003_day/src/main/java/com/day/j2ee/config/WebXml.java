package com.day.j2ee.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * <code>WebXml</code> class encapsulates a web-application deployment descriptor
 * ('web.xml' file).
 */
public class WebXml extends DefaultSerializable {

    /**
     * Public and system identifiers of the 2.2 and 2.3 DOCTYPE. WebXmlWriter writes them into the
     * output, and WebXmlReader maps the public ones to bundled DTDs.
     */
    public static final String PUBLIC_ID_2_2 = "-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN";
    public static final String PUBLIC_ID_2_3 = "-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN";

    public static final String SYSTEM_ID_2_2 = "http://java.sun.com/j2ee/dtds/web-app_2_2.dtd";
    public static final String SYSTEM_ID_2_3 = "http://java.sun.com/dtd/web-app_2_3.dtd";

    public static final String DEFAULT_NAME = "web.xml";
    public static final String ROOT_ELEMENT = "web-app";
    
    private static final String ELEMENT_DISPLAY_NAME = "display-name";
    private static final String ELEMENT_CONTEXT_PARAM = "context-param";
    private static final String ELEMENT_LISTENER = "listener";
    private static final String ELEMENT_FILTER = "filter";
    private static final String ELEMENT_FILTER_MAPPING = "filter-mapping";
    private static final String ELEMENT_SERVLET = "servlet";
    private static final String ELEMENT_SERVLET_MAPPING = "servlet-mapping";
    private static final String ELEMENT_MIME_MAPPING = "mime-mapping";
    private static final String ELEMENT_WELCOME_FILE_LIST = "welcome-file-list";
    private static final String ELEMENT_ERROR_PAGE = "error-page";
    private static final String ELEMENT_JSP_CONFIG = "jsp-config";
    private static final String ELEMENT_TAGLIB = "taglib";
    private static final String ELEMENT_RESOURCE_REF = "resource-ref";
    private static final String ELEMENT_SECURITY_CONSTRAINT = "security-constraint";
    private static final String ELEMENT_LOGIN_CONFIG = "login-config";
    private static final String ELEMENT_SECURITY_ROLE = "security-role";
    private static final String ELEMENT_SESSION_CONFIG = "session-config";
    
    private static final String ATTRIBUTE_VERSION = "version";

    private String displayName;
    private List contextParams = new ArrayList();
    private List filters = new ArrayList();
    private List filterMappings = new ArrayList();
    private List listeners = new ArrayList();
    private List servlets = new ArrayList();
    private List servletMappings = new ArrayList();
    private List mimeMappings = new ArrayList();
    private WelcomeFileList welcomeFileList;
    private List errorPages = new ArrayList();
    private List tagLibs = new ArrayList();
    private List resourceRefs = new ArrayList();
    private List securityConstraints = new ArrayList();
    private LoginConfig loginConfig;
    private List securityRoles = new ArrayList();
    private SessionConfig sessionConfig;
    private JspConfig jspConfig;

    /**
     * Lookup caches keyed by name or extension. Each is built on first lookup from its list and
     * dropped to null by the setters. Being transient, Java serialization skips them, and they are
     * rebuilt on the next lookup.
     */
    private transient Map contextParamMap;
    private transient Map filterMap;
    private transient Map servletMap;
    private transient Map mimeMappingMap;

    /**
     * Decides where tag libraries are read, written and added. 2.4 and 2.5 nest them in
     * jsp-config; every other value, null included, uses top-level taglib elements.
     */
    private Version version;


    /**
     * creates a new web.xml model for the given version.
     */
    public WebXml(Version version) {
        this.version = version;
    }

    /**
     * Leaves version null. WebXmlReader sets it from the DOCTYPE before calling read, and a
     * version attribute on the root then replaces that value.
     */
    WebXml() {}

    /**
     * {@inheritDoc}
     */
    public void read(Element element) throws ConfigException {
        // Children are looked up in the root's own namespace, so both un-namespaced 2.2/2.3
        // documents and namespaced 2.4/2.5 documents match. Entries are appended to the current
        // lists, which are not cleared first.
        Namespace ns = element.getNamespace();
        
        Iterator iter;

        // unmarshal version
        Attribute attr;
        // A version attribute overrides any version already set. Version.valueOf returns null for
        // an unlisted value such as "3.0", and the version then becomes null.
        for (iter = element.getAttributes().iterator(); iter.hasNext(); ) {
            attr = (Attribute) iter.next();
            if (ATTRIBUTE_VERSION.equals(attr.getName())) {
                version = Version.valueOf(attr.getValue());
            }
        }
        
        // unmarshal display-name
        displayName = getStringValue(element, ELEMENT_DISPLAY_NAME);
        // unmarshal contextParams
        for (iter = element.getChildren(ELEMENT_CONTEXT_PARAM, ns).iterator(); iter.hasNext(); ) {
            Param param = new Param();
            param.read((Element) iter.next());
            contextParams.add(param);
        }
        // unmarshal filters
        for (iter = element.getChildren(ELEMENT_FILTER, ns).iterator(); iter.hasNext(); ) {
            Filter filter = new Filter();
            filter.read((Element) iter.next());
            filters.add(filter);
        }
        // unmarshal filterMappings
        for (iter = element.getChildren(ELEMENT_FILTER_MAPPING, ns).iterator(); iter.hasNext(); ) {
            FilterMapping filterMapping = new FilterMapping();
            filterMapping.read((Element) iter.next());
            filterMappings.add(filterMapping);
        }
        // unmarshal listeners
        for (iter = element.getChildren(ELEMENT_LISTENER, ns).iterator(); iter.hasNext(); ) {
            EventListener listener = new EventListener();
            listener.read((Element) iter.next());
            listeners.add(listener);
        }
        // unmarshal servlets
        for (iter = element.getChildren(ELEMENT_SERVLET, ns).iterator(); iter.hasNext(); ) {
            Servlet servlet = new Servlet();
            servlet.read((Element) iter.next());
            servlets.add(servlet);
        }
        // unmarshal servletMappings
        for (iter = element.getChildren(ELEMENT_SERVLET_MAPPING, ns).iterator(); iter.hasNext(); ) {
            ServletMapping servletMapping = new ServletMapping();
            servletMapping.read((Element) iter.next());
            servletMappings.add(servletMapping);
        }
        // unmarshal mimeMappings
        for (iter = element.getChildren(ELEMENT_MIME_MAPPING, ns).iterator(); iter.hasNext(); ) {
            MimeMapping mimeMapping = new MimeMapping();
            mimeMapping.read((Element) iter.next());
            mimeMappings.add(mimeMapping);
        }
        // unmarshal welcomeFileList
        Element child = element.getChild(ELEMENT_WELCOME_FILE_LIST, ns);
        if (child != null) {
            welcomeFileList = new WelcomeFileList();
            welcomeFileList.read(child);
        }
        // unmarshal errorPages
        for (iter = element.getChildren(ELEMENT_ERROR_PAGE, ns).iterator(); iter.hasNext(); ) {
            ErrorPage errorPage = new ErrorPage();
            errorPage.read((Element) iter.next());
            errorPages.add(errorPage);
        }
        
        // Tag libraries come from one place only: jsp-config for 2.4 and 2.5, top-level taglib
        // elements otherwise. The other form is ignored, so the version must be known before this
        // point.
        if (version == Version.V2_4 || version == Version.V2_5) {
            // unmarshal jspConfig
            child = element.getChild(ELEMENT_JSP_CONFIG, ns);
            if (child != null) {
                jspConfig = new JspConfig();
                jspConfig.read(child);
            }
        } else {
            // unmarshal tagLibraries
            for (iter = element.getChildren(ELEMENT_TAGLIB, ns).iterator(); iter.hasNext(); ) {
                TagLib tagLib = new TagLib();
                tagLib.read((Element) iter.next());
                tagLibs.add(tagLib);
            }
        }
        
        // unmarshal resourceRefs
        for (iter = element.getChildren(ELEMENT_RESOURCE_REF, ns).iterator(); iter.hasNext(); ) {
            ResourceRef resourceRef = new ResourceRef();
            resourceRef.read((Element) iter.next());
            resourceRefs.add(resourceRef);
        }
        // unmarshal securityConstraints
        for (iter = element.getChildren(ELEMENT_SECURITY_CONSTRAINT, ns).iterator(); iter.hasNext(); ) {
            SecurityConstraint securityConstraint = new SecurityConstraint();
            securityConstraint.read((Element) iter.next());
            securityConstraints.add(securityConstraint);
        }
        // unmarshal loginConfig
        child = element.getChild(ELEMENT_LOGIN_CONFIG, ns);
        if (child != null) {
            loginConfig = new LoginConfig();
            loginConfig.read(child);
        }
        // unmarshal securityRoles
        for (iter = element.getChildren(ELEMENT_SECURITY_ROLE, ns).iterator(); iter.hasNext(); ) {
            SecurityRole securityRole = new SecurityRole();
            securityRole.read((Element) iter.next());
            securityRoles.add(securityRole);
        }
        // unmarshal sessionConfig
        child = element.getChild(ELEMENT_SESSION_CONFIG, ns);
        if (child != null) {
            sessionConfig = new SessionConfig();
            sessionConfig.read(child);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void write(Element element) {
        // marshal display-name
        setValue(element, ELEMENT_DISPLAY_NAME, displayName);
        // marshal contextParams
        Iterator iter;
        // The order of the calls below is the element order of the output. The 2.2 and 2.3 DTDs
        // prescribe this sequence, with session-config between servlet-mapping and mime-mapping,
        // and the reader validates against them.
        for (iter = contextParams.iterator(); iter.hasNext(); ) {
            Param param = (Param) iter.next();
            setValue(element, ELEMENT_CONTEXT_PARAM, param);
        }
        // marshal filters
        for (iter = filters.iterator(); iter.hasNext(); ) {
            Filter filter = (Filter) iter.next();
            setValue(element, ELEMENT_FILTER, filter);
        }
        // marshal filterMappings
        for (iter = filterMappings.iterator(); iter.hasNext(); ) {
            FilterMapping filterMapping = (FilterMapping) iter.next();
            setValue(element, ELEMENT_FILTER_MAPPING, filterMapping);
        }
        // marshal listeners
        for (iter = listeners.iterator(); iter.hasNext(); ) {
            EventListener listener = (EventListener) iter.next();
            setValue(element, ELEMENT_LISTENER, listener);
        }
        // marshal servlets
        for (iter = servlets.iterator(); iter.hasNext(); ) {
            Servlet servlet = (Servlet) iter.next();
            setValue(element, ELEMENT_SERVLET, servlet);
        }
        // marshal servletMappings
        for (iter = servletMappings.iterator(); iter.hasNext(); ) {
            ServletMapping servletMapping = (ServletMapping) iter.next();
            setValue(element, ELEMENT_SERVLET_MAPPING, servletMapping);
        }
        // marshal sessionConfig
        setValue(element, ELEMENT_SESSION_CONFIG, sessionConfig);
        // marshal mimeMappings
        for (iter = mimeMappings.iterator(); iter.hasNext(); ) {
            setValue(element, ELEMENT_MIME_MAPPING, (MimeMapping) iter.next());
        }
        // marshal welcomeFileList
        setValue(element, ELEMENT_WELCOME_FILE_LIST, welcomeFileList);
        // marshal errorPages
        for (iter = errorPages.iterator(); iter.hasNext(); ) {
            ErrorPage errorPage = (ErrorPage) iter.next();
            setValue(element, ELEMENT_ERROR_PAGE, errorPage);
        }
        
        // Only the place matching the current version is written. For example, entries in tagLibs
        // are left out of the output when the version is 2.4.
        if (version == Version.V2_4 || version == Version.V2_5) {
            // marshal jspConfig
            if (jspConfig != null) {
                setValue(element, ELEMENT_JSP_CONFIG, jspConfig);
            }
        } else {
            // marshal tagLibraries
            for (iter = tagLibs.iterator(); iter.hasNext(); ) {
                TagLib tagLib = (TagLib) iter.next();
                setValue(element, ELEMENT_TAGLIB, tagLib);
            }
        }
        
        // marshal resourceRefs
        for (iter = resourceRefs.iterator(); iter.hasNext(); ) {
            ResourceRef resourceRef = (ResourceRef) iter.next();
            setValue(element, ELEMENT_RESOURCE_REF, resourceRef);
        }
        // marshal securityConstraints
        for (iter = securityConstraints.iterator(); iter.hasNext(); ) {
            SecurityConstraint securityConstraint = (SecurityConstraint) iter.next();
            setValue(element, ELEMENT_SECURITY_CONSTRAINT, securityConstraint);
        }
        // marshal loginConfig
        setValue(element, ELEMENT_LOGIN_CONFIG, loginConfig);
        // marshal securityRoles
        for (iter = securityRoles.iterator(); iter.hasNext(); ) {
            SecurityRole securityRole = (SecurityRole) iter.next();
            setValue(element, ELEMENT_SECURITY_ROLE, securityRole);
        }
    }


    /**
     * returns a description of this WebApp.
     *
     * @return a description of this WebApp.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * sets the name of this WebApp.
     *
     * @param displayName the name of this WebApp.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    //-------------------------------------------< Collection valued fields >


    /**
     * returns the list of context parameter initializations.
     * <p><strong>Note:</strong> when modifying this list using collection
     * view methods, the contextParamMap HAS TO BE RESET TO NULL (by calling
     * {@link #setContextParams}).
     *
     * @return the list of initialization parameters
     */
    public List getContextParams() {
        return contextParams;
    }

    /**
     * sets the list of initialization parameters.
     * <p><strong>Note:</strong> the contextParamMap is reset to <code>null</code>.
     *
     * @param contextParams the list of initialization parameters
     */
    public void setContextParams(List contextParams) {
        this.contextParams = contextParams;
        contextParamMap = null;
    }

    /**
     * returns the list of filters.
     * <p><strong>Note:</strong> when modifying this list using collection
     * view methods, the filterMap HAS TO BE RESET TO NULL (by calling
     * {@link #setFilters}).
     *
     * @return the list of filters
     */
    public List getFilters() {
        return filters;
    }

    /**
     * sets the list of filters.
     * <p><strong>Note:</strong> the filterMap is reset to <code>null</code>.
     *
     * @param filters the list of filters
     */
    public void setFilters(List filters) {
        this.filters = filters;
        filterMap = null;
    }

    /**
     * returns the list of filter mappings.
     *
     * @return the list of filter mappings
     */
    public List getFilterMappings() {
        return filterMappings;
    }

    /**
     * sets the list of filter mappings.
     *
     * @param filterMappings the list of filter mappings
     */
    public void setFilterMappings(List filterMappings) {
        this.filterMappings = filterMappings;
    }

    /**
     * returns the list of event listeners.
     *
     * @return the list of event listeners
     */
    public List getListeners() {
        return listeners;
    }

    /**
     * sets the list of event listeners.
     *
     * @param listeners the list of event listeners
     */
    public void setListeners(List listeners) {
        this.listeners = listeners;
    }

    /**
     * returns the list of servlets.
     * <p><strong>Note:</strong> when modifying this list using collection
     * view methods, the servletMap HAS TO BE RESET TO NULL (by calling
     * {@link #setServlets}).
     *
     * @return the list of servlets
     */
    public List getServlets() {
        return servlets;
    }

    /**
     * sets the list of servlets.
     * <p><strong>Note:</strong> the servletMap is reset to <code>null</code>.
     *
     * @param servlets the list of servlets
     */
    public void setServlets(List servlets) {
        this.servlets = servlets;
        servletMap = null;
    }

    /**
     * adds a servlet.
     *
     * @param servlet the servlet to add
     */
    public void addServlet(Servlet servlet) {
        servlets.add(servlet);
        // Dropping the cache lets getServlet find the servlet just added.
        servletMap = null;
    }

    /**
     * returns the list of servlet mappings.
     *
     * @return the list of servlet mappings
     */
    public List getServletMappings() {
        return servletMappings;
    }

    /**
     * sets the list of servlet mappings.
     *
     * @param servletMappings the list of servlet mappings
     */
    public void setServletMappings(List servletMappings) {
        this.servletMappings = servletMappings;
    }

    /**
     * adds a servlet mapping.
     *
     * @param servletMapping the servletMapping to add
     */
    public void addServletMapping(ServletMapping servletMapping) {
        servletMappings.add(servletMapping);
        servletMap = null;
    }

    /**
     * returns the list of mime mappings.
     *
     * @return the list of mime mappings
     */
    public List getMimeMappings() {
        return mimeMappings;
    }

    /**
     * sets the list of mime mappings.
     *
     * @param mimeMappings the list of mime mappings
     */
    public void setMimeMappings(List mimeMappings) {
        this.mimeMappings = mimeMappings;
        mimeMappingMap = null;
    }

    /**
     * returns the list of welcome file aliases.
     *
     * @return the list of welcome file aliases
     */
    public WelcomeFileList getWelcomeFileList() {
        return welcomeFileList;
    }

    /**
     * sets the list of welcome file aliases.
     *
     * @param welcomeFileList the list of welcome file aliases
     */
    public void setWelcomeFileList(WelcomeFileList welcomeFileList) {
        this.welcomeFileList = welcomeFileList;
    }
   

    /**
     * returns the list of error pages.
     *
     * @return the list of error pages
     */
    public List getErrorPages() {
        return errorPages;
    }

    /**
     * sets the list of error pages.
     *
     * @param errorPages the list of error pages
     */
    public void setErrorPages(List errorPages) {
        this.errorPages = errorPages;
    }

    /**
     * adds a tag lib.
     *
     * @param tagLib the tag lib to add
     */
    public void addTagLib(TagLib tagLib) {
        // The target is chosen by the version at call time; a later setVersion does not move tag
        // libraries already added. For 2.4 and 2.5 a jsp-config is created on first use.
        if (version == Version.V2_4 || version == Version.V2_5) {
            if (jspConfig == null) {
                jspConfig = new JspConfig();
            }
            jspConfig.addTagLib(tagLib);
        } else {
            tagLibs.add(tagLib);
        }
    }
    
    /**
     * returns the list of resource refs.
     *
     * @return the list of resource refs
     */
    public List getResourceRefs() {
        return resourceRefs;
    }

    /**
     * sets the list of resource refs.
     *
     * @param resourceRefs the list of resource refs
     */
    public void setResourceRefs(List resourceRefs) {
        this.resourceRefs = resourceRefs;
    }

    /**
     * returns <code>true</code> if any security constraints exist.
     *
     * @return <code>true</code> if any security constraints exist
     */
    public boolean hasSecurityConstraints() {
        return securityConstraints.size() > 0;
    }

    /**
     * returns the list of security constraints.
     *
     * @return the list of security constraints
     */
    public List getSecurityConstraints() {
        return securityConstraints;
    }

    /**
     * sets the list of security constraints.
     *
     * @param securityConstraints the list of security constraints
     */
    public void setSecurityConstraints(List securityConstraints) {
        this.securityConstraints = securityConstraints;
    }

    /**
     * returns the login-config for this web app.
     *
     * @return the login-config for this web app
     */
    public LoginConfig getLoginConfig() {
        return loginConfig;
    }

    /**
     * sets the login-config for this web app.
     *
     * @param loginConfig the login-config for this web app
     */
    public void setLoginConfig(LoginConfig loginConfig) {
        this.loginConfig = loginConfig;
    }

    /**
     * returns the list of security roles.
     *
     * @return the list of security roles
     */
    public List getSecurityRoles() {
        return securityRoles;
    }

    /**
     * sets the list of security roles.
     *
     * @param securityRoles the list of security roles
     */
    public void setSecurityRoles(List securityRoles) {
        this.securityRoles = securityRoles;
    }

    /**
     * returns the session configuration for this web app.
     *
     * @return the session configuration for this web app
     */
    public SessionConfig getSessionConfig() {
        return sessionConfig;
    }

    /**
     * sets the session configuration for this web app.
     *
     * @param sessionConfig the session configuration for this web app
     */
    public void setSessionConfig(SessionConfig sessionConfig) {
        this.sessionConfig = sessionConfig;
    }


    //-------------------------------------< convenience initParam methods >

    public Iterator contextParamNames() {
        // The key set reflects the list as of the last cache rebuild. Changes made through
        // getContextParams() stay invisible until setContextParams resets the cache.
        if (contextParamMap == null) {
            contextParamMap = setupContextParamMap();
        }
        return contextParamMap.keySet().iterator();
    }


    public Param getContextParam(String paramName) {
        if (contextParamMap == null) {
            contextParamMap = setupContextParamMap();
        }
        return (Param) contextParamMap.get(paramName);
    }

    /**
     * With duplicate names the later list entry replaces the earlier one. For example, two params
     * named "a" leave only the second reachable. A null name becomes the null key.
     */
    protected HashMap setupContextParamMap() {
        HashMap contextParamMap = new HashMap();
        Iterator iter = contextParams.iterator();
        while (iter.hasNext()) {
            Param param = (Param) iter.next();
            contextParamMap.put(param.getParamName(), param);
        }
        return contextParamMap;
    }

    //-------------------------------------------------< filter methods >

    public Filter getFilter(String filterName) {
        if (filterMap == null) {
            filterMap = setupFilterMap();
        }
        return (Filter) filterMap.get(filterName);
    }

    /**
     * As with context params, a later filter with the same name hides the earlier one.
     */
    protected HashMap setupFilterMap() {
        HashMap filterMap = new HashMap();
        Iterator iter = filters.iterator();
        while (iter.hasNext()) {
            Filter filter = (Filter) iter.next();
            filterMap.put(filter.getFilterName(), filter);
        }
        return filterMap;
    }

    //-------------------------------------------------< servlet methods >

    public Servlet getServlet(String servletName) {
        if (servletMap == null) {
            servletMap = setupServletMap();
        }
        return (Servlet) servletMap.get(servletName);
    }

    /**
     * A later servlet with the same name hides the earlier one in the lookup.
     */
    protected HashMap setupServletMap() {
        HashMap servletMap = new HashMap();
        Iterator iter = servlets.iterator();
        while (iter.hasNext()) {
            Servlet servlet = (Servlet) iter.next();
            servletMap.put(servlet.getServletName(), servlet);
        }
        return servletMap;
    }

    //---------------------------------------------< MimeMapping methods >

    public MimeMapping getMimeMapping(String extension) {
        if (mimeMappingMap == null) {
            mimeMappingMap = setupMimeMappingMap();
        }
        return (MimeMapping) mimeMappingMap.get(extension);
    }

    /**
     * Keyed by the extension exactly as stored, so lookup is case-sensitive: "HTML" does not find
     * a mapping stored as "html".
     */
    protected HashMap setupMimeMappingMap() {
        HashMap mimeMappingMap = new HashMap();
        Iterator iter = mimeMappings.iterator();
        while (iter.hasNext()) {
            MimeMapping mimeMapping = (MimeMapping) iter.next();
            mimeMappingMap.put(mimeMapping.getExtension(), mimeMapping);
        }
        return mimeMappingMap;
    }

    //----------------------------------------------------< inner classes >
    public static class Version {
        /**
         * A fixed set of instances: the constructor is private and only the four constants exist,
         * which is why versions are compared with == throughout.
         */
        private String s;
        private Version(String s) { this.s = s; }
        public String value() { return s; }

        /**
         * Returns null for any string not registered below, e.g. "2.1" or "2.4 " with a trailing
         * blank.
         */
        public static Version valueOf(String s) {
            return (Version) VERSIONS.get(s);
        }
        
        public static final Version V2_2 = new Version("2.2");
        public static final Version V2_3 = new Version("2.3");
        public static final Version V2_4 = new Version("2.4");
        public static final Version V2_5 = new Version("2.5");

        /**
         * Must stay after the constants, because static initializers run in source order. The four
         * instances therefore exist when the block below registers them.
         */
        private static final HashMap VERSIONS = new HashMap();
        static {
            VERSIONS.put(V2_2.value(), V2_2);
            VERSIONS.put(V2_3.value(), V2_3);
            VERSIONS.put(V2_4.value(), V2_4);
            VERSIONS.put(V2_5.value(), V2_5);
        }
    }

    //-------------------------------------------------< Bean properties >

    public Version getVersion() {
        // May be null when no version was given, set, or recognised.
        return version;
    }
    
    public void setVersion(Version version) {
        this.version = version;
    }
}
