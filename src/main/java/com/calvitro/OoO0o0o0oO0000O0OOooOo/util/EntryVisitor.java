/*
 * Single-method callback contract that receives one PollThread per visit call.
 */
package com.calvitro.OoO0o0o0oO0000O0OOooOo.util;

public abstract interface EntryVisitor {
	public abstract void visit(PollThread pollThread);
}
