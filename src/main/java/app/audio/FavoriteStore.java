/*
 * A raw list of radio stations that finds a station by id or adds one for it.
 */
package app.audio;

import java.util.ArrayList;

import app.radio.RadioStation;

/**
 * The radio stations of the app (radio-station elements), in the order they were read.
 */
public class FavoriteStore extends ArrayList {

	/**
	 * The station with that id, added when there is none yet.
	 */
	public RadioStation getOrCreate(String id) {
		// Linear search that returns the first station whose id equals the one asked for.
		for (RadioStation station : (Iterable<RadioStation>) this) {
			if (station.getId().equals(id)) {
				return station;
			}
		}
		// Added only after no match was found, so this method never puts a second station with the
		// same id in the list.
		RadioStation station = new RadioStation(id);
		add(station);
		return station;
	}
}
