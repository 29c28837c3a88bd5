/* Stand-in for the CQ host, which can't be had here: the designer of the in-memory CQ (see MemoryCq). */
package stub.cq;

import com.day.cq.wcm.api.designer.Designer;
import com.day.cq.wcm.api.designer.Style;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ValueMap;

/**
 * A page names its design in the cq:designPath of its jcr:content (the nearest page that has one counts);
 * the style of a component is the child of the design's jcr:content named as the last part of its
 * resource type, e.g. /etc/designs/site/jcr:content/product. No design or no such child: no style.
 */
public class MemoryDesigner implements Designer {

    public Style getStyle(Resource resource) {
        for (Resource r = resource; r != null; r = r.getParent()) {
            Resource content = r.getChild("jcr:content");
            String design = content == null ? null : content.getValueMap().get("cq:designPath", String.class);
            if (design != null) {
                Resource cell = r.getResourceResolver().getResource(design + "/jcr:content/" + ResourceUtil.getName(resource.getResourceType()));
                return cell == null ? null : new MemoryStyle(cell.getValueMap());
            }
        }
        return null;
    }

    private static class MemoryStyle implements Style {

        private final ValueMap properties;

        MemoryStyle(ValueMap properties) {
            this.properties = properties;
        }

        public <T> T get(String name, Class<T> type) {
            return properties.get(name, type);
        }

        public <T> T get(String name, T defaultValue) {
            return properties.get(name, defaultValue);
        }
    }
}
