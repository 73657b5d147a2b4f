// Stand-in for the point-of-sale device SDK: receiver of device data.
package jpos.events;

public interface DataListener {
	void dataOccurred(DataEvent dataEvent);
}
