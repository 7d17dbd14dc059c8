package com.ti.dvt.datamodel.core;

/**
 * A data field of a record: a value that can take the value of another field of its kind.
 */
public interface IDataField
{
	/**
	 * A source of another kind may be ignored, as in Numeric.
	 */
	public void copy(IDataField src);
}
