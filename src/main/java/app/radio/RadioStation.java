/*
 * Holds a station's fixed id plus a name, stream address and description set one by one after
 * construction; only the id can be read back here.
 */
package app.radio;

/**
 * An internet radio station of the app (radio-station id): its name, stream address and
 * description.
 */
public class RadioStation {

	private final String id;
	private String name;
	private String url;
	private String description;

	public RadioStation(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
