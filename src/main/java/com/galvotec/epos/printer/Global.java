/*
 * Constants shared by the printer work thread, the print service and any handler that listens for
 * printer results.
 */
package com.galvotec.epos.printer;

/**
 * 打印机相关的常量
 */
public class Global {
	public static String toast_notconnect = "打印机未连接";

	// 发给WorkThread的命令，及WorkService回给各Handler的消息（arg1为1表示成功）
	public static final int CMD_POS_WRITE = 100100;
	public static final int CMD_POS_WRITERESULT = 100101;
	public static final int CMD_CONNECTBT = 100200;
	public static final int CMD_CONNECTBTRESULT = 100201;
}
