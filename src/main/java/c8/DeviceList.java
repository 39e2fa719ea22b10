/*
 * Keeps devices in creation order. create appends a device with a given id, and find matches an
 * identifier against any of a device's four identifiers.
 */
package c8;

import java.util.ArrayList;

/**
 * The devices allowed to open the app, in document order.
 */
public class DeviceList extends ArrayList<Device> {

	/**
	 * The device that has the given identifier as its device id, IMEI, serial or Android id
	 * (ignoring case); null when there is none.
	 */
	public Device find(String id) {
		for (Device device : this) {
			// The first match in list order wins. Device fields that are null never match, since
			// equalsIgnoreCase is false for null. A null id throws NullPointerException here.
			if (id.equalsIgnoreCase(device.getId()) || id.equalsIgnoreCase(device.getImei()) ||
					id.equalsIgnoreCase(device.getSerial()) || id.equalsIgnoreCase(device.getAndroidId())) {
				return device;
			}
		}
		return null;
	}

	/**
	 * Adds a new device with the given id and returns it.
	 */
	public Device create(String id) {
		Device device = new Device(id);
		add(device);
		return device;
	}
}
