/*
 * Message record with title, content, type, time, sender and status fields.
 */
package com.galvotec.epos.model;

public class Message 
{
	public String title;
	public String content;
	public int msgType;
	public String createTime;
	public int sendNo;
	public String fromTpassId;
	public int receivedStatus;
}
