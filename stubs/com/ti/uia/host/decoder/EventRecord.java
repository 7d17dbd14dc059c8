// Stand-in for the UIA host library's (com.ti.uia.host) decoded event record, which TI does not publish.
package com.ti.uia.host.decoder;

/**
 * A decoded UIA event.
 */
public class EventRecord
{
	public int eventID;
	public String formattedMsg;
}
