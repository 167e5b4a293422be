/*
 * One Otto Bus created at class load, reachable only through getInstance.
 */
package fr.velsara.climats.events;

import com.squareup.otto.Bus;

/**
 * The application's single event bus. Events are posted and handled on the main thread.
 */
public class EventBus {

	private static final Bus BUS = new Bus();

	private EventBus() {}

	public static Bus getInstance() {
		return BUS;
	}
}
