/*
 * Callback interface through which a PollingThread is handed to an implementation.
 */
package com.calvitro.licensing.core;

public interface TokenVisitor
{
	void visit(PollingThread thread);
}
