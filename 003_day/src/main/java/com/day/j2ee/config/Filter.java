/*
 * Holds a filter's name, its class name and an ordered list of init params, which are read from
 * child elements and written back in that order. Lookups by name use a HashMap. The map is built
 * from the list on first use by initParamNames or getInitParam and is reused until setInitParams
 * or addInitParam clears it. Edits made directly to the list returned by getInitParams do not
 * clear the map.
 */
package com.day.j2ee.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * JavaBeans implementation of the filter element of an application's
 * web.xml file.
 */
public class Filter extends DefaultSerializable {

    /** The filter name element. */
    private static final String ELEMENT_FILTER_NAME = "filter-name";
    /** The filter class element. */
    private static final String ELEMENT_FILTER_CLASS = "filter-class";
    /** The initialization parameter element. */
    private static final String ELEMENT_INIT_PARAM = "init-param";

    /** The filter name. */
    private String filterName;
    /** The filter class name. */
    private String filterClass;
    /** The list of initialization parameters. */
    private List initParams = new ArrayList();

    /** Initialization parameters keyed by name, built lazily. */
    private transient Map initParamMap;

    /**
     * The constructor.
     */
    public Filter() {
    }

    /**
     * Appends to the existing list and leaves initParamMap untouched.
     */
    public void read(Element element) {
        Namespace ns = element.getNamespace();
        filterName = getStringValue(element, ELEMENT_FILTER_NAME);
        filterClass = getStringValue(element, ELEMENT_FILTER_CLASS);
        // Only init-param children in the element's own namespace are picked up.
        Iterator iter = element.getChildren(ELEMENT_INIT_PARAM, ns).iterator();
        while (iter.hasNext()) {
            Param param = new Param();
            param.read((Element)iter.next());
            initParams.add(param);
        }
    }

    public void write(Element element) {
        setValue(element, ELEMENT_FILTER_NAME, filterName);
        setValue(element, ELEMENT_FILTER_CLASS, filterClass);
        Iterator iter = initParams.iterator();
        while (iter.hasNext()) {
            Param param = (Param)iter.next();
            setValue(element, ELEMENT_INIT_PARAM, param);
        }
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getFilterClass() {
        return filterClass;
    }

    public void setFilterClass(String filterClass) {
        this.filterClass = filterClass;
    }

    public List getInitParams() {
        return initParams;
    }

    /**
     * Dropping the cached map makes the next lookup rebuild it from the new list.
     */
    public void setInitParams(List initParams){
        this.initParams = initParams;
        initParamMap = null;
    }

    public void addInitParam(Param initParam){
        this.initParams.add(initParam);
        initParamMap = null;
    }

    /**
     * Names come in HashMap order, not list order, and a name repeated in the list appears only
     * once.
     */
    public Iterator initParamNames() {
        if (initParamMap == null) setupInitParamMap();
        return initParamMap.keySet().iterator();
    }

    public Param getInitParam(String paramName) {
        if (initParamMap == null) setupInitParamMap();
        return (Param)initParamMap.get(paramName);
    }

    /**
     * Later params overwrite earlier ones with the same name; for example, with two params named
     * debug, getInitParam returns only the second. A null name becomes the map's null key.
     */
    protected void setupInitParamMap() {
        initParamMap = new HashMap();
        Iterator iter = initParams.iterator();
        while (iter.hasNext()) {
            Param param = (Param)iter.next();
            initParamMap.put(param.getParamName(), param);
        }
    }
}
