/*
 * Names a system command contract that adds nothing to CommandConfig.
 */
package com.calvitro.engine.control.autoclass;

public interface SysCommand extends CommandConfig{
	
	
	
}
