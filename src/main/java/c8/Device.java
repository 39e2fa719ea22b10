/*
 * Holds a device's name and identifiers as mutable fields. The id given at construction can be
 * changed later with setId.
 */
package c8;

/**
 * A device allowed to open the app (security device): its name and identifiers.
 */
public class Device {

	private String id;
	private String name;
	private String imei;
	private String serial;
	private String androidId;

	public Device(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getAndroidId() {
		return androidId;
	}

	public void setAndroidId(String androidId) {
		this.androidId = androidId;
	}
}
