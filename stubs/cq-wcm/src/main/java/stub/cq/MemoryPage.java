/* Stand-in for the CQ host, which can't be had here: a page of the in-memory CQ (see MemoryCq). */
package stub.cq;

import com.day.cq.wcm.api.Page;

import java.util.Arrays;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;

/**
 * A cq:Page resource; its properties are those of its jcr:content child.
 */
public class MemoryPage implements Page {

    private final Resource resource;

    public MemoryPage(Resource resource) {
        this.resource = resource;
    }

    /** True if the resource is a page (jcr:primaryType cq:Page). */
    public static boolean isPage(Resource resource) {
        return "cq:Page".equals(resource.getValueMap().get("jcr:primaryType", String.class));
    }

    public ValueMap getProperties() {
        Resource content = resource.getChild("jcr:content");
        return content == null ? ValueMap.EMPTY : content.getValueMap();
    }

    public String getTitle() {
        return getProperties().get("jcr:title", String.class);
    }

    public Page getAbsoluteParent(int level) {
        // level 0 is the first name of the path: /content for /content/site/brand
        String[] names = resource.getPath().substring(1).split("/");
        if (level < 0 || level >= names.length) {
            return null;
        }
        Resource parent = resource.getResourceResolver().getResource("/" + String.join("/", Arrays.copyOf(names, level + 1)));
        return parent != null && isPage(parent) ? new MemoryPage(parent) : null;
    }
}
