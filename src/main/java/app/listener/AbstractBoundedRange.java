/*
 * Holds a bounded integer range of value, extent, minimum and maximum plus an adjusting flag, with
 * storage left to subclasses through the abstract getters and underscore setters. Each public
 * setter derives a corrected set of all five properties and passes it to setRangeProperties, which
 * repairs the range, writes only the fields that differ and notifies the component-built adapter
 * once.
 */
package app.listener;

import view.AbstractComponent;

public abstract class AbstractBoundedRange
	implements RangeModel
{
	
	public
	AbstractBoundedRange(AbstractComponent comp) {
		// Runs before any subclass constructor body, so subclass fields still hold their defaults
		// while the component builds the adapter.
		adapter = comp.createBoundedRangeAdapter(this);
	}
	
	public final
	ModelListener
	getAdapter() {
		return adapter;
	}
	
	public abstract
	int
	getValue();
	
	public abstract
	int
	getExtent();
	
	public abstract
	int
	getMinimum();
	
	public abstract
	int
	getMaximum();
	
	public final
	void
	setValue(int newValue)
	{
		int newExtent = getExtent();
		int min = getMinimum();
		int max = getMaximum();
		if (isClamped()) {
			// With clamping, value plus extent must stay within max: min 0, max 100, extent 10 and
			// a request of 95 give 90, and the inner min keeps that sum from overflowing int.
			// Without clamping the value is only held within min and max.
			newValue = Math.max(Math.min(newValue, Integer.MAX_VALUE - newExtent), min);
			if (newExtent + newValue > max) {
				newValue = max - newExtent;
			}
		}
		else {
			newValue = Math.min(Math.max(newValue, min), max);
		}
		setRangeProperties(newValue, newExtent, min, max, getValueIsAdjusting());
	}

	protected
	boolean
	isClamped() {
		return true;
	}

	public final
	void
	setExtent(int newExtent)
	{
		int value = getValue();
		int max = getMaximum();
		newExtent = Math.max(0, newExtent);
		if (isClamped() && value + newExtent > max) {
			newExtent = max - value;
		}
		setRangeProperties(value, newExtent, getMinimum(), max,	getValueIsAdjusting());
	}
	
	/**
	 * Raises max and value to at least the new minimum, then shrinks extent to fit: min 0, max
	 * 100, value 5, extent 10 and setMinimum(50) yield value 50, extent 10.
	 */
	public final void setMinimum(int newMinimum) {
		int maximum = Math.max(newMinimum, getMaximum());
		int value = Math.max(newMinimum, getValue());
		int extent = Math.min(maximum - value, getExtent());
		setRangeProperties(value, extent, newMinimum, maximum, getValueIsAdjusting());
	}
	
	/**
	 * Lowers min if needed, caps extent by the new span, then pulls value down so value plus
	 * extent fits: value 80, extent 10 and setMaximum(50) yield value 40.
	 */
	public final void setMaximum(int newMaximum) {
		int minimum = Math.min(newMaximum, getMinimum());
		int extent = Math.min(newMaximum - minimum, getExtent());
		int value = Math.min(newMaximum - extent, getValue());
		setRangeProperties(value, extent, minimum, newMaximum, getValueIsAdjusting());
	}
	
	public final void setValueIsAdjusting(boolean b) {
		setRangeProperties(getValue(), getExtent(), getMinimum(), getMaximum(), b);
	}
	
	public boolean getValueIsAdjusting() {
		return valueIsAdjusting;
	}

	public final void setRangeProperties(int newValue, int newExtent, int newMin, int newMax, boolean adjusting) {
		// Repairs run in order: an inverted range collapses min onto max, then a value outside the
		// range widens it to reach that value.
		if (newMin > newMax) {
			newMin = newMax;
		}
		if (newValue > newMax) {
			newMax = newValue;
		}
		if (newValue < newMin) {
			newMin = newValue;
		}
		
		/* Convert the addends to long so that extent can be
		 * Integer.MAX_VALUE without rolling over the sum.
		 */
		if (isClamped() && (((long)newExtent + (long)newValue) > newMax)) {
			newExtent = newMax - newValue;
		}

		/* Disallow negative values */
		if (newExtent < 0) {
			newExtent = 0;
		}
		// Each differing field goes through its hook before the next comparison; changed() fires
		// once, and not at all when the call changes nothing.
		boolean changed = false;
		if (newValue != getValue()) {
			_setValue(newValue);
			changed = true;
		}
		if (newExtent != getExtent()) {
			_setExtent(newExtent);
			changed = true;
		}
		if (newMin != getMinimum()) {
			_setMinimum(newMin);
			changed = true;
		}
		if (newMax != getMaximum()) {
			_setMaximum(newMax);
			changed = true;
		}
		if (adjusting != getValueIsAdjusting()) {
			setAdjusting(adjusting);
			changed = true;
		}
		if (changed) {
			changed();
		}
	}

	protected abstract void _setValue(int newValue);
	protected abstract void _setExtent(int newValue);
	protected abstract void _setMinimum(int newValue);
	protected abstract void _setMaximum(int newValue);

	protected void setAdjusting(boolean newValue) {
		this.valueIsAdjusting = newValue;
	}
	
	public void changed() {
		adapter.changed();
	}

	public String toString() {
		String modelString = 
			"value=" + getValue() + ", " +
			"extent=" + getExtent() + ", " + 
			"min=" + getMinimum() + ", " + 
			"max=" + getMaximum() + ", " + 
			"adj=" + getValueIsAdjusting();
		return 	getClass().getName() + "[" + modelString + "]";
	}
		
	private final ModelListener adapter;
	private boolean valueIsAdjusting = false;
}
