/*
 * Checks how GeoProduct takes a product component's values from its own resource and, where one is
 * missing, from a parent product, the containing page, the page at the brand level or the design
 * style. One in-memory content tree, loaded once before all tests, holds a product with two
 * variants, a bare product, a one-size product, a product under a subpage and one outside any
 * page. Each test builds products by path and checks what their getters return.
 */
package info.obsalix.outdoors.core.product;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.sling.api.resource.ResourceResolver;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.cq.MemoryCq;

public class GeoProductTest {

    /**
     * Path prefix of the jcr:content of /content/site/brand/page, below which most products under
     * test sit.
     */
    private static final String PAGE = "/content/site/brand/page/jcr:content/";

    // pages /content/site/brand/page(/sub); the design of /content/site gives products the style "product"
    private static final String CONTENT = """
        {"content": {"jcr:primaryType": "cq:Page",
          "site": {"jcr:primaryType": "cq:Page", "jcr:content": {"jcr:title": "Site", "cq:designPath": "/etc/designs/d"},
            "brand": {"jcr:primaryType": "cq:Page", "jcr:content": {"jcr:title": "Brand"},
              "page": {"jcr:primaryType": "cq:Page",
                "jcr:content": {"jcr:title": "Page title", "jcr:description": "Page text",
                  "full": {P, "jcr:title": "Jacket", "identifier": "J1", "price": "10", "sizes": ["S", "M"],
                    "qttMin": 2, "qttMax": 6, "image": {},
                    "variant": {"red": {P, "identifier": "J1-R", "price": "12"},
                                "kids": {P, "sizes": [], "qttMin": 8}}},
                  "bare": {P},
                  "oneSize": {P, "isOneSize": true, "sizes": ["S"], "variant": {"v": {P}}}},
                "sub": {"jcr:primaryType": "cq:Page", "jcr:content": {"deep": {P}}}}}}},
         "etc": {"designs": {"d": {"jcr:content": {"product": {"sizes": ["L"], "qttMin": 3}}}},
                 "loose": {P}}}
        """.replace("P,", "\"sling:resourceType\": \"obsalix-outdoors/components/product\",")
        .replace("{P}", "{\"sling:resourceType\": \"obsalix-outdoors/components/product\"}");

    /**
     * Shared by all tests and set once in load before any of them runs.
     */
    private static ResourceResolver resolver;

    @BeforeClass
    public static void load() throws Exception {
        // By now the replace calls have turned each P in CONTENT into the product resource type,
        // so "bare": {P} becomes an object whose sling:resourceType is
        // obsalix-outdoors/components/product.
        resolver = MemoryCq.load(new ByteArrayInputStream(CONTENT.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * getResource gives null for an unknown path, so every path passed here exists in CONTENT.
     */
    private static GeoProduct product(String path) {
        return new GeoProduct(resolver.getResource(path));
    }

    @Test
    public void productWithVariant() {
        GeoProduct product = product(PAGE + "full");
        assertFalse(product.isVariant());
        assertEquals("Jacket", product.getTitle());
        assertEquals("Page text", product.getDescription());
        assertEquals("J1", product.getIdentifier());
        assertEquals("10", product.getPrice());
        assertEquals("Brand", product.getBrand());
        assertArrayEquals(new String[] {"S", "M"}, product.getSizes());
        assertEquals(2, product.getQttMin());
        assertEquals(6, product.getQttMax());
        // Only full has an image child, so its variant red gets null rather than this path.
        assertEquals(PAGE + "full/image", product.getImagePath());

        assertTrue(product.hasVariant());
        List<GeoProduct> variants = product.getVariant();
        assertEquals(2, variants.size());
        // Variants come in the order of the children of full's variant node: red, then kids.
        GeoProduct red = variants.get(0);
        assertTrue(red.isVariant());
        // red sets only identifier and price; title, brand, sizes and the maximum come from full.
        assertEquals("Jacket", red.getTitle());
        assertEquals("J1-R", red.getIdentifier());
        assertEquals("12", red.getPrice());
        assertEquals("Brand", red.getBrand());
        assertArrayEquals(new String[] {"S", "M"}, red.getSizes());
        assertEquals(6, red.getQttMax());
        assertNull(red.getImagePath());
    }

    @Test
    public void variantFallsBackToItsParent() {
        // built from the variant's own resource: the parent is found two levels up
        GeoProduct red = product(PAGE + "full/variant/red");
        assertTrue(red.isVariant());
        assertFalse(red.hasVariant());
        assertEquals("Jacket", red.getTitle());
        assertEquals("12", red.getPrice());
        assertArrayEquals(new String[] {"S", "M"}, red.getSizes());
        assertEquals(2, red.getQttMin());
        assertEquals(6, red.getQttMax());
        // kids has no price of its own, so it shows full's 10.
        assertEquals("10", product(PAGE + "full/variant/kids").getPrice());
    }

    @Test
    public void sizesFallBackToStyleElseOneSize() {
        // bare has no sizes and no parent product, so the style is used: site names
        // /etc/designs/d, whose jcr:content/product gives sizes L.
        assertArrayEquals(new String[] {"L"}, product(PAGE + "bare").getSizes());
        // empty sizes array
        GeoProduct kids = product(PAGE + "full/variant/kids");
        // The empty array does not fall back to full's S and M; it makes kids one size with null
        // sizes.
        assertTrue(kids.isOneSize());
        assertNull(kids.getSizes());
        // no sizes on the product, no parent, no style
        GeoProduct loose = product("/etc/loose");
        assertTrue(loose.isOneSize());
        assertNull(loose.getSizes());
        // one size wins over sizes, and a variant of a one-size parent is one size too
        GeoProduct oneSize = product(PAGE + "oneSize");
        assertTrue(oneSize.isOneSize());
        assertNull(oneSize.getSizes());
        assertTrue(oneSize.getVariant().get(0).isOneSize());
    }

    @Test
    public void quantitiesDefaultAndMaxNotBelowMin() {
        // loose has no quantities, parent or style, so both fall back to 1.
        GeoProduct loose = product("/etc/loose");
        assertEquals(1, loose.getQttMin());
        assertEquals(1, loose.getQttMax());
        // minimum from the style, no maximum anywhere
        GeoProduct bare = product(PAGE + "bare");
        assertEquals(3, bare.getQttMin());
        // With no maximum anywhere, the maximum equals the minimum, 3, rather than the default 1.
        assertEquals(3, bare.getQttMax());
        // own minimum above the parent's maximum
        GeoProduct kids = product(PAGE + "full/variant/kids");
        // Own minimum 8, maximum 6 from full; since 6 is below 8, the maximum is raised to 8.
        assertEquals(8, kids.getQttMin());
        assertEquals(8, kids.getQttMax());
    }

    @Test
    public void pageGivesTextAndBrandFromTwoLevelsUp() {
        GeoProduct bare = product(PAGE + "bare");
        // bare has no title or description, so the containing page's jcr:title and jcr:description
        // are used.
        assertEquals("Page title", bare.getTitle());
        assertEquals("Page text", bare.getDescription());
        // A missing identifier or price is an empty string, not null.
        assertEquals("", bare.getIdentifier());
        assertEquals("", bare.getPrice());
        assertEquals("Brand", bare.getBrand());
        // Both bare and deep report the title of /content/site/brand, though it is the parent of
        // bare's page and the grandparent of deep's, so the brand comes from the page at a fixed
        // depth of the path.
        assertEquals("Brand", product("/content/site/brand/page/sub/jcr:content/deep").getBrand());
        // not on a page
        GeoProduct loose = product("/etc/loose");
        // With no containing page, title, description and brand are empty strings rather than
        // null.
        assertEquals("", loose.getTitle());
        assertEquals("", loose.getDescription());
        assertEquals("", loose.getBrand());
    }
}
