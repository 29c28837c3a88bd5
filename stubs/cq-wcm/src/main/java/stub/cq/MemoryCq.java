/* Stand-in for the CQ host, which can't be had here: an in-memory CQ. Its content tree is a
   resourceresolver-mock resolver filled from a Sling JSON content file, and Sling's adapter mechanism
   hands out its PageManager and Designer as CQ does: resolver.adaptTo(PageManager.class). */
package stub.cq;

import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.designer.Designer;

import java.io.InputStream;

import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.adapter.AdapterManager;
import org.apache.sling.api.adapter.SlingAdaptable;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.contentparser.api.ParserOptions;
import org.apache.sling.contentparser.json.internal.JSONContentParser;
import org.apache.sling.testing.resourceresolver.MockResourceResolverFactory;

public class MemoryCq implements AdapterFactory {

    private static final MemoryCq FACTORY = new MemoryCq();

    /**
     * Returns a resolver over the content of the JSON stream (its top object is the root "/"; a page is
     * an object with "jcr:primaryType": "cq:Page"), with the adapters registered.
     */
    public static ResourceResolver load(InputStream json) throws Exception {
        SlingAdaptable.setAdapterManager(new AdapterManager() {
            public <T> T getAdapter(Object adaptable, Class<T> type) {
                return FACTORY.getAdapter(adaptable, type);
            }
        });
        ResourceResolver resolver = new MockResourceResolverFactory().getResourceResolver(null);
        new JSONContentParser().parse((path, properties) -> {
            if (!"/".equals(path)) {
                try {
                    resolver.create(resolver.getResource(ResourceUtil.getParent(path)), ResourceUtil.getName(path), properties);
                } catch (PersistenceException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, json, new ParserOptions());
        resolver.commit();
        return resolver;
    }

    @SuppressWarnings("unchecked")
    public <T> T getAdapter(Object adaptable, Class<T> type) {
        if (adaptable instanceof ResourceResolver) {
            if (type == PageManager.class) {
                return (T) new MemoryPageManager();
            }
            if (type == Designer.class) {
                return (T) new MemoryDesigner();
            }
        }
        return null;
    }
}
