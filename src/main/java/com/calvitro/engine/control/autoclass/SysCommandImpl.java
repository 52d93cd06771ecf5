/*
 * Gives SysCommand its behaviour entirely through CommandConfigImpl, adding no members.
 */
package com.calvitro.engine.control.autoclass;

public class SysCommandImpl extends CommandConfigImpl implements SysCommand{

}
