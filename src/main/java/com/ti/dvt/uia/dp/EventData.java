/*
 * Keeps an integer event ID together with an optional UIA event record, and exposes it through the
 * Numeric number accessors and a five-byte external form. When a record is attached, intValue and
 * toString read from the record; otherwise they read the stored int. The external read and write
 * methods handle only the int and the state byte, so the record is never serialized. copy copies
 * the source record into this object's own record, and creates that record from the source's
 * parent engine when it has none.
 */
package com.ti.dvt.uia.dp;

import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.uia.core.UIAEngine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

// Numeric data field wrapping a UIA event record; its value is the event ID.
public class EventData extends Numeric  implements IDataField
{
	private static final long serialVersionUID = 1L;
	protected UIAEngine.DvtEventRecord evtRec = null;
	int value;
	
	public EventData()
	{
		setUninitialized();
	}
	
	public EventData(UIAEngine.DvtEventRecord evtRec)
	{
		setEvtRec(evtRec);
	}
	
	public void setEvtRec (UIAEngine.DvtEventRecord evtRec)
	{
		this.evtRec = evtRec;
		// A null record clears evtRec but keeps the previous value and state.
		if (evtRec == null) return;
		setValue(evtRec.getRecord().eventID);
	}
	
	public UIAEngine.DvtEventRecord getEvtRec()
	{
		return evtRec;
	}

	public void setValue(int value)
	{
		this.value = value;
		setValidNumber();
	}
	
	@Override
	public void copy(IDataField src)
	{		
		// A source that is not an EventData is ignored, and this object stays unchanged.
		if (!(src instanceof EventData)) return;
				
		super.copy(src);
		EventData srcV = (EventData)src;
		this.value = srcV.value;
		if (srcV.evtRec != null)
		{
			// A new record tied to the source's parent engine is created only when this object has
			// none; otherwise the existing record receives the copy.
			if (this.evtRec == null)
				this.evtRec = new UIAEngine.DvtEventRecord(srcV.evtRec.getParentEngine());
			this.evtRec.copy(srcV.evtRec);
		} 
		else this.evtRec = null;
	}
	
	@Override
	public Object clone()
	{
		EventData newObj = new EventData();
		newObj.copy(this);
		return newObj;
	}

	/**
	 * @see java.lang.Integer#doubleValue()
	 */
	public double doubleValue()
	{
		return intValue();
	}

	/**
	 * @see java.lang.Integer#floatValue()
	 */
	public float floatValue()
	{
		return intValue();
	}

	/**
	 * @see java.lang.Integer#intValue()
	 */
	public int intValue()
	{
		// An attached record takes precedence, so after readExternal changes value, intValue still
		// reports the record's eventID.
		if (evtRec == null) return value;
		return evtRec.getRecord().eventID;
	}

	/**
	 * @see java.lang.Integer#longValue()
	 */
	public long longValue()
	{
		return intValue();
	}
	
	/**
	 * Get size of object once saved into external storage.
	 */
	public int getStorageSize()
	{
		// Four bytes for the int value plus one for the state byte, matching what writeExternal
		// puts out.
		return 5;
	}
	
	public int getStorageSizeExternal (ByteBuffer s, int index)
	{
		return getStorageSize();
	}

	/**
	 * Read edit value from given stream
	 */
	public void readExternal(DataInputStream s) throws ClassNotFoundException, IOException
	{		
		value = s.readInt();
		state = s.readByte();
	}
	
	public void readExternal(ByteBuffer s)
	{
		value = s.getInt();
		state = s.get();
	}
	

	/**
	 * Write edit value to given stream.  Modebits written too
	 */
	public void writeExternal(DataOutputStream s) throws IOException
	{
		s.writeInt(value);
		s.writeByte(state);	
	}

	public void writeExternal(ByteBuffer s)
	{
		s.putInt(value);
		s.put(state);
	}
	
	public int compareTo(Object o)
	{
		return 0;
	}	

	@Override
	public String toString()
	{
		if (evtRec == null) return String.valueOf(value);
		return evtRec.getRecord().formattedMsg;
	}

	public void readExternal(ByteBuffer s, int index)
	{
		// Absolute-index form: the int occupies index to index+3 and the state sits at index+4,
		// and the buffer position is not moved.
		value = s.getInt(index);
		state = s.get(index+4);		
	}

	public void writeExternal(ByteBuffer s, int index)
	{
		s.putInt(index, value);
		s.put(index+4, state);
		
	}
}
