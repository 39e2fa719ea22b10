/*
 * Describes one registration field. Code and name are fixed at construction, while type, the
 * required flag and the default text are set afterwards. Title and description are per-language
 * label sources. List choices are created through addItem, which appends them to the items list in
 * call order.
 */
package p8;

import java.util.ArrayList;
import java.util.List;

import core.LabelSource;

/**
 * A detail asked of the user on registration (user-detail): its code, name and type, whether it
 * is required, its title and description by language, a default text and, for a list, its items.
 */
public class UserDetail {

	private final String code;
	private final String name;
	private String type;
	/**
	 * False until setRequired is called.
	 */
	private boolean required;
	private String defaultText;
	private final LabelSource title = new LabelSource();
	private final LabelSource description = new LabelSource();
	/**
	 * Mutable and returned directly by getItems.
	 */
	private final List<UserDetailItem> items = new ArrayList<>();

	public UserDetail(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getDefaultText() {
		return defaultText;
	}

	public void setDefaultText(String defaultText) {
		this.defaultText = defaultText;
	}

	public LabelSource getTitle() {
		return title;
	}

	public LabelSource getDescription() {
		return description;
	}

	public List<UserDetailItem> getItems() {
		return items;
	}

	/**
	 * Adds a list item with the given value and returns it.
	 */
	public UserDetailItem addItem(String value) {
		// Duplicate values are not checked, so adding the same value twice gives two items.
		UserDetailItem item = new UserDetailItem(value);
		items.add(item);
		return item;
	}
}
