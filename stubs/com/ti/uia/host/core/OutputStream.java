// Stand-in for the UIA host library's (com.ti.uia.host) OutputStream, which TI does not publish.
package com.ti.uia.host.core;

/**
 * Base of the UIA host's output streams.
 */
public abstract class OutputStream extends java.io.OutputStream {
}
