/*
 * Reads a content file and a resource path from the command line, wraps the resource found there
 * in a GeoProduct and prints its fields, then prints each of its variants the same way. The single
 * print routine formats both the product and its variants, so they share the same labels and
 * differ only by indent.
 */
package example.product;

import info.obsalix.outdoors.core.product.GeoProduct;

import java.io.FileInputStream;
import java.util.Arrays;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

import stub.cq.MemoryCq;

/**
 * Loads a content tree from a Sling JSON content file into the in-memory CQ and prints the product
 * at the given path with its variants: PrintProduct content.json /content/.../product
 */
public class PrintProduct {

    public static void main(String[] args) throws Exception {
        ResourceResolver resolver = MemoryCq.load(new FileInputStream(args[0]));
        Resource resource = resolver.getResource(args[1]);
        // With no resource at the path, exiting with status 1 here keeps GeoProduct from being
        // built on null.
        if (resource == null) {
            System.err.println("No resource at " + args[1]);
            System.exit(1);
        }
        GeoProduct product = new GeoProduct(resource);
        print(product, "");
        // getVariant is only called after hasVariant reports variants.
        if (product.hasVariant()) {
            for (GeoProduct variant : product.getVariant()) {
                print(variant, "    ");
            }
        }
    }

    /**
     * The indent prefixes every line, so variants nest under their product: an empty indent for
     * the product, four spaces for each variant, and the field labels add two more.
     */
    private static void print(GeoProduct product, String indent) {
        System.out.println(indent + (product.isVariant() ? "variant " : "product ") + product.getResource().getPath());
        System.out.println(indent + "  title:       " + product.getTitle());
        System.out.println(indent + "  description: " + product.getDescription());
        System.out.println(indent + "  identifier:  " + product.getIdentifier());
        System.out.println(indent + "  price:       " + product.getPrice());
        System.out.println(indent + "  brand:       " + product.getBrand());
        // A one-size product prints "one size" instead of its size array; otherwise
        // Arrays.toString prints the sizes as bracketed, comma-separated values.
        System.out.println(indent + "  sizes:       " + (product.isOneSize() ? "one size" : Arrays.toString(product.getSizes())));
        System.out.println(indent + "  quantity:    " + product.getQttMin() + " to " + product.getQttMax());
        System.out.println(indent + "  image:       " + product.getImagePath());
    }
}
