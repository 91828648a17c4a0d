/*
 * Bundles a numeric code, message text, a result object and an extra object into one value.
 */
package com.zentetor.honglinapp.entity;

public class EventMsg {
	
	public int code;
	
	public Object extra;
	
	public String msg;
	
	public Object result;
	
	public EventMsg(int code, String msg, Object result, Object extra) {
		super();
		this.code = code;
		this.msg = msg;
		this.result = result;
		this.extra = extra;
	}

}
