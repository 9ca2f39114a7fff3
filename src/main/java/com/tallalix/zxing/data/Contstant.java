/*
 * Distinct what codes for Handler messages; keep the five values unique.
 */
package com.tallalix.zxing.data;

public interface Contstant
{

	// Handler的Message what常量
	int RESTART_PREVIEW = 0x111;
	int DECODE_SUCCESSED = 0xAAA;
	int DECODE_FAILED = 0xBBB;
	int DECODE = 0xccc;
	int QUIT = 0xddd;
}
