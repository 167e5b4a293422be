/*
 * Holds a page number, fixed at construction and read back through a getter.
 */
package fr.velsara.climats.events;

public class PageChangedEvent {
	
	private int page = 0;
	
	public PageChangedEvent(int page) {
		this.page = page;
	}
	
	public int getPage() {
		return page;
	}
}
