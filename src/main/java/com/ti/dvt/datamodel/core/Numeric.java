package com.ti.dvt.datamodel.core;

/**
 * Base of the numeric data fields: a Number that also keeps whether it holds a valid number.
 */
public abstract class Numeric extends Number implements IDataField
{
	private static final long serialVersionUID = 1L;
	private static final byte UNINITIALIZED = 0;
	private static final byte VALID_NUMBER = 1;

	/**
	 * A new field starts uninitialized until setValidNumber is called.
	 */
	protected byte state = UNINITIALIZED;

	public void setUninitialized()
	{
		state = UNINITIALIZED;
	}

	public void setValidNumber()
	{
		state = VALID_NUMBER;
	}

	public void copy(IDataField src)
	{
		// A source that is not Numeric, null included, leaves the state unchanged.
		if (src instanceof Numeric)
			state = ((Numeric)src).state;
	}
}
