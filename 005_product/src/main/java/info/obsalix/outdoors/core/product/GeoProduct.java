package info.obsalix.outdoors.core.product;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.designer.Designer;
import com.day.cq.wcm.api.designer.Style;

import info.obsalix.outdoors.core.util.GeoHelper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a product resource and reads its values lazily, each getter filling its field on first
 * call. A variant is a product resource under the "variant" child of another product, and it falls
 * back to that parent's properties.
 */
public class GeoProduct {

	/**
	 * Constant : { @value #TYPE_PRODUCT }.<br>
	 * Repository product resource type.
	 */
	public static final String TYPE_PRODUCT = "obsalix-outdoors/components/product";
	/**
	 * Constant : { @value #PATH_VARIANT }.<br>
	 * Repository variant product node name.
	 */
	public static final String PATH_VARIANT = "variant";
	/**
	 * Constant : { @value #PATH_IMAGE }.<br>
	 * Repository image product node name.
	 */
	public static final String PATH_IMAGE = "image";
	/**
	 * Constant : { @value #PN_TITLE }.<br>
	 * Repository title product property name.
	 */
	public static final String PN_TITLE = "jcr:title";
	/**
	 * Constant : { @value #PN_DESCRIPTION }.<br>
	 * Repository description product property name.
	 */
	public static final String PN_DESCRIPTION = "jcr:description";
	/**
	 * Constant : { @value #PN_IDENTIFIER }.<br>
	 * Repository identifier product property name.
	 */
	public static final String PN_IDENTIFIER = "identifier";
	/**
	 * Constant : { @value #PN_PRICE }.<br>
	 * Repository price product property name.
	 */
	public static final String PN_PRICE = "price";
	/**
	 * Constant : { @value #PN_IS_ONE_SIZE }.<br>
	 * Repository one size product property name.
	 */
	public static final String PN_IS_ONE_SIZE = "isOneSize";
	/**
	 * Constant : { @value #PN_SIZES }.<br>
	 * Repository sizes product property name.
	 */
	public static final String PN_SIZES = "sizes";
	/**
	 * Constant : { @value #PN_QTT_MIN }.<br>
	 * Repository minimum quantity product property name.
	 */
	public static final String PN_QTT_MIN = "qttMin";
	/**
	 * Constant : { @value #PN_QTT_MAX }.<br>
	 * Repository maximum quantity product property name.
	 */
	public static final String PN_QTT_MAX = "qttMax";

	/**
	 * Logging mechanism.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(GeoProduct.class);

	/**
	 * { @link ResourceResolver resourceResolver } object allowing to adapt resources.
	 */
	protected final ResourceResolver resourceResolver;
	/**
	 * { @link PageManager pageManager } object allowing to adapt page objects.
	 */
	protected final PageManager pageManager;
	/**
	 * { @link Designer designer } object allowing to adapt styles objects.
	 */
	protected final Designer designer;
	/**
	 * Product { @link Resource resource } object.
	 */
	protected final Resource productResource;
	/**
	 * Product { @link ValueMap properties } object containing resource properties.
	 */
	protected final ValueMap productProperties;
	/**
	 * Product { @link GeoProduct product } parent.
	 */
	protected final GeoProduct productParent;
	/**
	 * Product { @link Page page } object currently containing the product.
	 */
	protected final Page productPage;
	/**
	 * Product { @link ValueMap properties } object containing page properties.
	 */
	protected final ValueMap pageProperties;
	/**
	 * Product { @link Style style } object containing style properties.
	 */
	protected final Style productStyle;

	/**
	 * Product title.
	 */
	private String title = null;
	/**
	 * Product description.
	 */
	private String description = null;
	/**
	 * Product identifier.
	 */
	private String identifier = null;
	/**
	 * Product price.
	 */
	private String price = null;
	/**
	 * Product brand.
	 */
	private String brand = null;
	/**
	 * Boolean value set to <code>true</code> if sizes has been already initialized, should be set when initSize() method
	 * is called.
	 */
	private boolean initSize = false;
	/**
	 * Boolean value set to <code>true</code> if product is one size.
	 */
	private boolean isOneSize = false;
	/**
	 * String array containing product available sizes.
	 */
	private String[] sizes = null;
	/**
	 * Boolean value set to <code>true</code> if quantities has been already initialized, should be set when initQtt()
	 * method is called.
	 */
	private boolean initQtt = false;
	/**
	 * Product default quantity.
	 */
	private int qttMin = 0;
	/**
	 * Product maximum quantity.
	 */
	private int qttMax = 0;
	/**
	 * Boolean value set to <code>true</code> if variants products have been already initialized, should be set when
	 * initVariant() method is called.
	 */
	private boolean initVariant = false;
	/**
	 * List containing all products variants.
	 */
	private List<GeoProduct> productVariant = null;

	/**
	 * Constructor that provides all product parameters.<br>
	 * Function uses Sling adaptor to define product parameters.<br>
	 * - { @link ResourceResolver } to adapt other objects. <br>
	 * - { @link PageManager } to adapt page objects. <br>
	 * - { @link Designer } to adapt style objects. <br>
	 *
	 * @param resource
	 *            { @link Resource } linked to the product in the CRX repository.
	 */
	public GeoProduct(Resource resource) {

		// A null resource is rejected at once, since every later field is derived from it.
		if (resource == null) {
			LOGGER.error("Provided resource is null");
			throw new IllegalArgumentException("Provided resource is null");
		}

		// A resource of another type is only logged, and construction carries on with it.
		if (!resource.isResourceType(TYPE_PRODUCT)) {
			LOGGER.error("Provided resource is not a product resource type.\nProvided resource type: " + resource.getResourceType() + "\nNeeded resource type: " + TYPE_PRODUCT);
		}

		// Resource resolver object
		this.resourceResolver = resource.getResourceResolver();
		// Page manager object
		this.pageManager = this.resourceResolver.adaptTo(PageManager.class);
		// Designer object
		this.designer = this.resourceResolver.adaptTo(Designer.class);
		// Provided product resource
		this.productResource = resource;
		// Provided product resource properties
		this.productProperties = this.productResource.adaptTo(ValueMap.class);
		// Product parent (if product is a variant)
		this.productParent = this.initParent();
		// Page containing product
		this.productPage = this.pageManager.getContainingPage(resource);
		// Page containing product properties, null if product is not on a page
		this.pageProperties = this.productPage == null ? null : this.productPage.getProperties();
		// Product style
		this.productStyle = this.designer.getStyle(resource);

	}

	/**
	 * Constructor that provides all product parameters.<br>
	 * Function uses provided product object parameters to define the variant product parameters.<br>
	 * { @link GeoProduct } parameter shouldn't be called directly.
	 *
	 * @param resource
	 *            { @link Resource } linked to the product in the CRX repository.
	 * @param product
	 *            { @link GeoProduct product } object linked to the variant product.
	 * @param isVariant
	 *            boolean value defining if object is a variant or it's parent default should be set to
	 *            <code>null</code>
	 */
	protected GeoProduct(Resource resource, GeoProduct product, boolean isVariant) {

		// Resource resolver object
		this.resourceResolver = product.resourceResolver;
		// Page manager object
		this.pageManager = product.pageManager;
		// Designer object
		this.designer = product.designer;
		// Provided product resource
		this.productResource = resource;
		// Provided product resource properties
		this.productProperties = this.productResource.adaptTo(ValueMap.class);
		// Product parent (if product is a variant)
		this.productParent = isVariant ? product : null;
		// Page containing product
		this.productPage = product.productPage;
		// Page containing product properties, null if product is not on a page
		this.pageProperties = product.pageProperties;
		// Product style
		this.productStyle = product.productStyle;

	}

	/**
	 * Function used to get product variant { @link Resource resource }.
	 *
	 * @return resource corresponding to product variant.
	 */
	public Resource getResource() {
		return this.productResource;
	}

	/**
	 * Function used to get product variant { @link ValueMap properties }.
	 *
	 * @return properties corresponding to product variant.
	 */
	public ValueMap getProperties() {
		return this.productProperties;
	}

	/**
	 * Function used to get if current product is a child.
	 *
	 * @return true if current product is a child.
	 */
	public boolean isVariant() {
		// True when the resource's grandparent is a product (public constructor) or when this
		// object was built by initVariant().
		return this.productParent != null;
	}

	/**
	 * Function used to get product title.
	 *
	 * @return product title or variant title (uses parent if current title is null or empty), otherwise returns page
	 *         title (if product title is null or empty).
	 */
	public String getTitle() {

		// Only fill data if it has not been already filled
		if (this.title == null) {

			LOGGER.debug("Initializing title");

			// Retrieve title from product properties
			this.title = this.productProperties.get(PN_TITLE, String.class);

			// Check title validity
			if (this.productParent != null && GeoHelper.isEmpty(this.title)) {
				// Reads the parent's raw property rather than calling its getTitle(), so the
				// parent's own fallbacks are not used here. The page title below comes next.
				this.title = this.productParent.getProperties().get(PN_TITLE, String.class);
			}

			// Check title validity
			if (GeoHelper.isEmpty(this.title)) {
				this.title = GeoHelper.getPageTitle(this.productPage);
			}

			// Check title validity
			if (GeoHelper.isEmpty(this.title)) {
				// Stored as "" rather than left null, because null marks "not yet filled". This
				// way the lookup chain runs only once.
				this.title = "";
			}

		}

		return this.title;

	}

	/**
	 * Function used to get variant description.
	 *
	 * @return product description or variant description (uses parent if current description is null or empty),
	 *         otherwise returns page description (if product description is null empty)or empty value.
	 */
	public String getDescription() {

		// Only fill data if it has not been already filled
		if (this.description == null) {

			LOGGER.debug("Initializing description");

			// Retrieve description from product properties
			this.description = this.productProperties.get(PN_DESCRIPTION, String.class);

			// Check description validity
			if (this.productParent != null && GeoHelper.isEmpty(this.description)) {
				this.description = this.productParent.getProperties().get(PN_DESCRIPTION, String.class);
			}

			// Check description validity
			if (this.pageProperties != null && GeoHelper.isEmpty(this.description)) {
				// Page description is used only when the product sits on a page.
				this.description = this.pageProperties.get(PN_DESCRIPTION, String.class);
			}

			// Check description validity
			if (GeoHelper.isEmpty(this.description)) {
				// Stored as "" so the null "not filled" check does not repeat the lookups.
				this.description = "";
			}

		}

		return this.description;

	}

	/**
	 * Function used to get variant identifier.
	 *
	 * @return variant identifier or empty value.
	 */
	public String getIdentifier() {

		// Only fill data if it has not been already filled
		if (this.identifier == null) {

			LOGGER.debug("Initializing identifier");

			// Retrieve identifier from product properties
			this.identifier = this.productProperties.get(PN_IDENTIFIER, String.class);

			// Check identifier validity
			if (GeoHelper.isEmpty(this.identifier)) {
				// Unlike title and price, no parent fallback is tried, so a variant without its
				// own identifier gets "".
				this.identifier = "";
			}

		}

		return this.identifier;

	}

	/**
	 * Function used to get variant price.
	 *
	 * @return variant price (uses parent if current price is null or empty) or empty value.
	 */
	public String getPrice() {

		// Only fill data if it has not been already filled
		if (this.price == null) {

			LOGGER.debug("Initializing price");

			// Retrieve price from product properties
			this.price = this.productProperties.get(PN_PRICE, String.class);

			// Check if product has parent we get its price and check it
			if (this.productParent != null && GeoHelper.isEmpty(this.price)) {
				// Price has no page or style fallback. It is kept as a string and never parsed.
				this.price = this.productParent.getProperties().get(PN_PRICE, String.class);
			}

			// Check price validity
			if (GeoHelper.isEmpty(this.price)) {
				// Stored as "" so later calls skip the lookups.
				this.price = "";
			}

		}

		return this.price;

	}

	/**
	 * Function used to get variant brand.
	 *
	 * @return the brand of the variant or empty value.
	 */
	public String getBrand() {

		// Only fill data if it has not been already filled
		if (this.brand == null) {

			// The brand is the title of the containing page's ancestor at absolute level 2. For a
			// page at /content/a/b/c, that is /content/a/b.
			LOGGER.debug("Initializing brand name");

			// Retrieve brand from parent page if it exists
			if (this.productPage != null) {

				// Retrieve brand name
				this.brand = GeoHelper.getPageTitle(this.productPage.getAbsoluteParent(2));

			}

			// Check brand name validity
			if (GeoHelper.isEmpty(this.brand)) {
				// Also covers products not on a page, so the brand is never null after the first
				// call.
				this.brand = "";
			}

		}

		return this.brand;

	}

	/**
	 * Function used to get variant one size value.
	 *
	 * @return boolean value set to <code>true</code> if product variant is one size.
	 */
	public boolean isOneSize() {

		// Only fill data if it has not been already filled
		if (!this.initSize) {
			// isOneSize() and getSizes() share one initialization, so both always reflect the same
			// source.
			this.initSize();
		}

		return this.isOneSize;

	}

	/**
	 * Function used to get variant sizes.
	 *
	 * @return string array containing all product available sizes.
	 */
	public String[] getSizes() {

		// Only fill data if it has not been already filled
		if (!this.initSize) {
			this.initSize();
		}

		return this.sizes;

	}

	/**
	 * Function used to get variant minimum quantity (default quantity, quantity when action is used).
	 *
	 * @return value corresponding to minimum quantity.
	 */
	public int getQttMin() {

		// Only fill data if it has not been already filled
		if (!this.initQtt) {
			// getQttMin() and getQttMax() share one initialization, since the maximum is clamped
			// against the minimum.
			this.initQtt();
		}

		return this.qttMin;

	}

	/**
	 * Function used to get variant maximum quantity.
	 *
	 * @return value corresponding to maximum quantity.
	 */
	public int getQttMax() {

		// Only fill data if it has not been already filled
		if (!this.initQtt) {
			this.initQtt();
		}

		return this.qttMax;

	}

	/**
	 * Function used to check if product has variant or not.
	 *
	 * @return true if product has variants.
	 */
	public boolean hasVariant() {

		// Only fill data if it has not been already filled
		if (!this.initVariant) {
			this.initVariant();
		}

		// initVariant() turns an empty list into null, so null is the only "no variants" state
		// tested here.
		return this.productVariant != null;

	}


	/**
	 * Function used to get variant products.
	 *
	 * @return list containing all product variants.
	 */
	public List<GeoProduct> getVariant() {

		// Only fill data if it has not been already filled
		if (!this.initVariant) {
			this.initVariant();
		}

		// Returns null, not an empty list, when there are no variants.
		return this.productVariant;

	}

	/**
	 * Function used to check if product variant has an image.
	 *
	 * @return true if product variant has an image.
	 */
	public boolean hasImage() {

		// Only the existence of a child named "image" is checked, not its type.
		return this.productResource.getChild(PATH_IMAGE) != null;

	}

	/**
	 * Function used to get variant image path.
	 *
	 * @return image path or null if product has no image.
	 */
	public String getImagePath() {

		// Built from the product path. For /x/product/variant/red, this gives
		// /x/product/variant/red/image.
		return this.hasImage() ? this.productResource.getPath() + "/" + PATH_IMAGE : null;

	}

	/**
	 * Function used to initialize parent product of a variant.
	 *
	 * @return { @link GeoProduct product } object representing the parent of the variant product.
	 */
	private GeoProduct initParent() {

		// Expects the layout product/variant/item. The parent is the resource two levels up, and
		// only if it is a product.
		LOGGER.debug("Initializing parent product");

		// Retrieve variant resource
		final Resource variantResource = this.productResource.getParent();

		// Check if product has a father
		if (variantResource != null) {

			// Retrieve variant father
			final Resource parentResource = variantResource.getParent();

			// Check variant father validity
			if (parentResource != null && parentResource.isResourceType(TYPE_PRODUCT)) {
				// Built with the protected constructor and isVariant false. The parent's
				// productParent is therefore null, and no further upward lookup runs from it.
				return new GeoProduct(parentResource, this, false);
			}

		}

		return null;

	}

	/**
	 * Function to initialize the first level variants of this product, only if this product is not a variant itself.
	 */
	private void initVariant() {

		// Only a product that is not itself a variant lists variants, so the tree is one level
		// deep. Children of "variant" that are not products are skipped.
		LOGGER.debug("Initializing product variants");

		// Init has been used
		this.initVariant = true;

		// If current product has no parent
		if (this.productParent == null) {

			// Retrieve product variants
			final Resource variantChild = this.productResource.getChild(PATH_VARIANT);

			// If current product has variants
			if (variantChild != null) {

				// Retrieve first level variants iterator
				final Iterator<Resource> variantIterator = variantChild.listChildren();
				// Initialize a list containing all variants (only level one)
				this.productVariant = new LinkedList<GeoProduct>();

				// For each variant
				while (variantIterator.hasNext()) {

					// Get current item
					final Resource variantItem = variantIterator.next();

					// If current item is a obsalix product
					if (variantItem.isResourceType(GeoProduct.TYPE_PRODUCT)) {
						// Adapt and add to our product list
						this.productVariant.add(new GeoProduct(variantItem, this, true));
					}

				}

				// No variants were added to our list
				if (this.productVariant.size() == 0) {
					// An empty list is reset to null to keep hasVariant() and getVariant()
					// consistent.
					this.productVariant = null;
				}

			}

		}

	}

	/**
	 * Function to initialize sizes (one size or sizes array) and related data of this product from different sources
	 * following given order :<br>
	 *
	 * <ol>
	 * <li>product resource properties</li>
	 * <li>parent product properties</li>
	 * <li>style properties</li>
	 * </ol>
	 */
	private void initSize() {

		// Sources are tried in order: product, then parent, then style. The first one that says
		// one size or gives a sizes array wins. Afterwards, sizes is non-null and non-empty
		// exactly when isOneSize is false.
		LOGGER.debug("Initializing product sizes");

		// Init has been used
		this.initSize = true;

		// We retrieve product value from its properties
		this.isOneSize = this.productProperties.get(PN_IS_ONE_SIZE, false);
		// If product is not one size we get its sizes from its properties
		if (!this.isOneSize) {
			// Retrieving size properties
			this.sizes = this.productProperties.get(PN_SIZES, String[].class);
		}

		// If product is not one size and it's sizes is unknown
		if (!this.isOneSize && this.sizes == null) {

			// If product has a parent we try to get its sizes
			if (this.productParent != null) {

				// Check if parent is one size
				this.isOneSize = this.productParent.getProperties().get(PN_IS_ONE_SIZE, false);
				// If parent is not one size
				if (!this.isOneSize) {
					// Get parent sizes
					this.sizes = this.productParent.getProperties().get(PN_SIZES, String[].class);
				}

			}

		}

		// If product is not one size and it's sizes is unknown (still)
		if (!this.isOneSize && this.sizes == null) {

			// We try to retrieve style values if present
			if (this.productStyle != null) {

				// Retrieving size information from product style
				this.isOneSize = this.productStyle.get(PN_IS_ONE_SIZE, false);
				// If style is not one size
				if (!this.isOneSize) {
					// Get style sizes
					this.sizes = this.productStyle.get(PN_SIZES, String[].class);
				}

			}

		}

		// If product has sizes
		if (!this.isOneSize && this.sizes != null) {

			// If product has an empty sizes array
			if (this.sizes.length == 0) {
				// We're forcing one size without sizes
				this.sizes = null;
				// An explicitly empty sizes array from any source counts as one size, so callers
				// never get a zero-length array.
				this.isOneSize = true;
			}

		}

		// If product sizes is still missing from default sources we force to one size
		if (this.sizes == null && !this.isOneSize) {
			// Forced to one size
			this.sizes = null;
			// No source gave a value, so the product defaults to one size with null sizes.
			this.isOneSize = true;
		}

	}

	/**
	 * Function to initialize quantities (minimum and/or maximum) and related data of this product from different
	 * sources following given order :<br>
	 *
	 * <ol>
	 * <li>product resource properties</li>
	 * <li>parent product properties</li>
	 * <li>style properties</li>
	 * </ol>
	 */
	private void initQtt() {

		// Zero or negative values count as unset, just like a missing property, which reads as 0.
		// This lets the next source be tried. The result always satisfies 1 <= qttMin <= qttMax.
		LOGGER.debug("Initializing product quantities");

		// Init has been used
		this.initQtt = true;

		// We retrieve minimum quantity from product properties
		this.qttMin = this.productProperties.get(PN_QTT_MIN, 0);
		// Checking minimum quantity validity
		if (this.qttMin <= 0 && this.productParent != null) {

			// If product has a parent we get the minimum quantity
			this.qttMin = this.productParent.getProperties().get(PN_QTT_MIN, 0);

		}

		// If we don't have a valid minimum quantity (still)
		if (this.qttMin <= 0 && this.productStyle != null) {

			// We try to retrieve minimum quantity from style values
			this.qttMin = this.productStyle.get(PN_QTT_MIN, 0);

		}

		// If we don't have a minimum quantity we set it to one
		if (this.qttMin <= 0) {
			// Default minimum when no source gives a positive value.
			this.qttMin = 1;
		}

		// We retrieve maximum quantity from product properties
		this.qttMax = this.productProperties.get(PN_QTT_MAX, 0);
		// Checking maximum quantity validity
		if (this.qttMax <= 0 && this.productParent != null) {

			// If product has a parent we get the maximum quantity
			this.qttMax = this.productParent.getProperties().get(PN_QTT_MAX, 0);

		}

		// If we don't have a valid maximum quantity (still)
		if (this.qttMax <= 0 && this.productStyle != null) {

			// We try to retrieve maximum quantity from style values
			this.qttMax = this.productStyle.get(PN_QTT_MAX, 0);

		}

		// If no maximum quantity is defined we reset it at minimum quantity
		if (this.qttMax <= this.qttMin) {
			// Raises the maximum to the minimum when it is unset or smaller. For example, min 3
			// with max unset gives max 3, and min 5 with max 2 gives max 5.
			this.qttMax = this.qttMin;
		}

	}

}
