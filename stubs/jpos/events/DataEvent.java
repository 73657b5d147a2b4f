// Stand-in for the point-of-sale device SDK: data read by a device.
package jpos.events;

public class DataEvent {
	private final int status;

	public DataEvent(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
