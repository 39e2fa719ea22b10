package base;

/**
 * The activity that shows the content pages, told which page and path each one shows.
 */
public interface PageHost {

	/**
	 * The page (its page id) now shows the path, such as a book collection's id on the download
	 * page; null for the page's first level.
	 */
	void onPageChanged(int pageId, String path);
}
