// Stand-in for the host application's plug-in API, written from the plug-in's calls; the real class comes with the host.
package com.treestar.lib.gui.numberfields;

import java.text.ParseException;

import javax.swing.JTextField;

/**
 * A text field for a decimal number, shown through its formatter. What getDouble returns is kept
 * within min and max; text that is no number gives the last value.
 */
public class RangedDoubleTextField extends JTextField {

	private final double min;
	private final double max;
	private final IntlFormatter formatter;
	private double value;

	public RangedDoubleTextField(double min, double max, IntlFormatter formatter) {
		super(6);
		this.min = min;
		this.max = max;
		this.formatter = formatter;
		value = min;
	}

	public void setDouble(double newValue) {
		value = newValue;
		setText(formatter.format(newValue));
	}

	public double getDouble() {
		try {
			value = formatter.parse(getText().trim()).doubleValue();
		} catch (ParseException e) {
		}
		return Math.max(min, Math.min(max, value));
	}
}
