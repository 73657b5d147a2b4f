/*
 * Base for a component that reports its health as an AppHealthState and can report the outcome of
 * a repair through a listener.
 */
package fr.zalritia.core.appHealth;

public abstract class AppHealthComposite<I> {

	public abstract AppHealthState getHealthState();

	public interface HealthRepairListener {
		void onSuccess();
		void onFail();
		void displayMessage(String msg);
	}
}
