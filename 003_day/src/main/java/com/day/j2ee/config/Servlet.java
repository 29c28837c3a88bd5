package com.day.j2ee.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Encapsulates a servlet definition
 *
 */
public class Servlet extends DefaultSerializable {

    /** Element name: servlet-name */
    private static final String ELEMENT_SERVLET_NAME = "servlet-name";
    /** Element name: servlet-class */
    private static final String ELEMENT_SERVLET_CLASS = "servlet-class";
    /** Element name: jsp-file */
    private static final String ELEMENT_JSP_FILE = "jsp-file";
    /** Element name: init-param */
    private static final String ELEMENT_INIT_PARAM = "init-param";
    /** Element name: load-on-startup */
    private static final String ELEMENT_LOAD_ON_STARTUP = "load-on-startup";

    /** Name of the servlet */
    private String servletName;

    /** Name of the servlet implementation class */
    private String servletClass;

    /** optional servlet implementation path */
    private String jspFile;

    /** List of Param instances */
    private List initParams = new ArrayList();

    /** Load on startup */
    private String loadOnStartup;

    /** Transient parameter map */
    private transient Map initParamMap;

    /**
     * Parsed copy of loadOnStartup. Being transient, Java serialization skips it.
     */
    private transient Integer loadOnStartupInt;


    /**
     * Init params are appended in document order. A load-on-startup value that is not an integer
     * fails the read: "5" gives 5, "x" throws ConfigException.
     */
    public void read(Element element) throws ConfigException {
        Namespace ns = element.getNamespace();
        // read children
        servletName = getStringValue(element, ELEMENT_SERVLET_NAME);
        servletClass = getStringValue(element, ELEMENT_SERVLET_CLASS);
        jspFile = getStringValue(element, ELEMENT_JSP_FILE);
        loadOnStartup = getStringValue(element, ELEMENT_LOAD_ON_STARTUP);
        if (loadOnStartup != null && !loadOnStartup.equals("")) {
            try {
                loadOnStartupInt = Integer.valueOf(loadOnStartup);
            } catch (RuntimeException e) {
                throw new ConfigException("Bad '" + ELEMENT_LOAD_ON_STARTUP + "' value: " + loadOnStartup);
            }
        }

        // read parameters
        Iterator iter = element.getChildren(ELEMENT_INIT_PARAM, ns).iterator();
        while (iter.hasNext()) {
            Param param = new Param();
            param.read((Element)iter.next());
            initParams.add(param);
        }
    }

    /**
     * Child order is fixed: name, class, JSP file, init params, then load-on-startup.
     */
    public void write(Element element) {
        // write children
        setValue(element, ELEMENT_SERVLET_NAME, servletName);
        setValue(element, ELEMENT_SERVLET_CLASS, servletClass);
        setValue(element, ELEMENT_JSP_FILE, jspFile);

        // write parameters
        Iterator iter = initParams.iterator();
        while (iter.hasNext()) {
            Param param = (Param)iter.next();
            setValue(element, ELEMENT_INIT_PARAM, param);
        }
        setValue(element, ELEMENT_LOAD_ON_STARTUP, loadOnStartup);
    }

    public String getServletName() {
        return servletName;
    }

    public void setServletName(String servletName) {
        this.servletName = servletName;
    }

    public String getServletClass() {
        return servletClass;
    }

    /**
     * The setters keep servletClass and jspFile mutually exclusive; setting one clears the other.
     */
    public void setServletClass(String servletClass) {
        this.servletClass = servletClass;
        jspFile = null;
    }

    public String getJspFile() {
        return jspFile;
    }

    public void setJspFile(String jspFile) {
        this.jspFile = jspFile;
        servletClass = null;
    }

    public List getInitParams() {
        return initParams;
    }

    /**
     * Both list-changing methods drop the cached map so it is rebuilt on the next lookup.
     */
    public void setInitParams(List initParams) {
        this.initParams = initParams;
        initParamMap = null;
    }

    public void addInitParam(Param initParam) {
        initParams.add(initParam);
        initParamMap = null;
    }

    public String getLoadOnStartup() {
        return this.loadOnStartup;
    }

    public Integer getLoadOnStartupInt() {
        return loadOnStartupInt;
    }

    /**
     * The string is parsed before either field changes. A bad value throws
     * IllegalArgumentException and keeps the old state; null or "" clears the parsed value.
     */
    public void setLoadOnStartup(String loadOnStartup) {
        if (loadOnStartup != null && !loadOnStartup.equals("")) {
            try {
                loadOnStartupInt = Integer.valueOf(loadOnStartup);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Bad integer value: " + loadOnStartup);
            }
        } else {
            loadOnStartupInt = null;
        }
        this.loadOnStartup = loadOnStartup;
    }

    // servlet api methods

    /**
     * Returns an <code>Iterator</code> of <code>String</code>
     * objects containing the names of the servlet's init
     * parameters, or an empty <code>Iterator</code> if the servlet has
     * no initialization parameters.
     */
    public Iterator initParamNames() {
        // The map is built lazily from initParams on first use. Names come in HashMap order, not
        // document order.
        if (initParamMap == null) {
            setupInitParamMap();
        }
        return initParamMap.keySet().iterator();
    }

    /**
     * Returns the <code>Param</code> of the named initialization
     * parameter, or <i>null</i> if the initialization parameter
     * does not exist.
     */
    public Param getInitParam(String paramName) {
        if (initParamMap == null) {
            setupInitParamMap();
        }
        return (Param) initParamMap.get(paramName);
    }

    /** Initializes the map of init parameters. */
    protected void setupInitParamMap() {
        // If two params share a name, the later one wins in the map, while initParams keeps both.
        initParamMap = new HashMap();
        Iterator iter = initParams.iterator();
        while (iter.hasNext()) {
            Param param = (Param)iter.next();
            initParamMap.put(param.getParamName(), param);
        }
    }
}
