/* Stand-in for the CQ host, which can't be had here: the page manager of the in-memory CQ (see MemoryCq). */
package stub.cq;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;

import org.apache.sling.api.resource.Resource;

public class MemoryPageManager implements PageManager {

    public Page getContainingPage(Resource resource) {
        for (Resource r = resource; r != null; r = r.getParent()) {
            if (MemoryPage.isPage(r)) {
                return new MemoryPage(r);
            }
        }
        return null;
    }
}
