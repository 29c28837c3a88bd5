package info.obsalix.outdoors.core.util;

import com.day.cq.wcm.api.Page;

public class GeoHelper {

	/**
	 * Function used to check if a string has no content.
	 *
	 * @param value
	 *            string to check.
	 * @return true if value is null or empty.
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Function used to get the title of a page.
	 *
	 * @param page
	 *            { @link Page page } object, may be null.
	 * @return page title or null if there is no page.
	 */
	public static String getPageTitle(Page page) {
		return page == null ? null : page.getTitle();
	}

}
