/*
 * A stand-in for the kankan wheel library (kankan.wheel.widget), which no repository serves: only
 * the members this app calls.
 */
package kankan.wheel.widget;

/** Told when the current item of a WheelView changes. */
public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
