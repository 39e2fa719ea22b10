package c8;

import java.util.ArrayList;

/**
 * The devices allowed to open the app, in document order.
 */
public class DeviceList extends ArrayList<Device> {

	/**
	 * Adds a new device with the given id and returns it.
	 */
	public Device create(String id) {
		Device device = new Device(id);
		add(device);
		return device;
	}
}
