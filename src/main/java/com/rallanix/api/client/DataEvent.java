/*
 * Carries one decoded WebSocket frame: its cmd, ctrl and version, sequence index, status, message,
 * cuid, ctype and JSON payload, with the source given by the caller.
 */
package com.rallanix.api.client;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;

/**
 * 事件类别
 *
 */
public class DataEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private JSONObject eventData = null;

	private String cmd = null;
	private String ctrl = null;
	private String version = null;
	
	private int index = 0;
	private int status = 0;
	private String msg = null;
	private String cuid = null;
	private short ctype = 0;

	public DataEvent(Object source, int index, short status, String msg,
			String cmd, String ctrl, String version,
			String cuid, short ctype,
			JSONObject data) {
		super(source);

		this.cmd = cmd;
		this.ctrl = ctrl;
		this.version = version;
		
		this.cuid = cuid;
		this.ctype = ctype;

		this.index = index;
		this.status = status;
		this.msg = msg;
		
		this.eventData = data;
		// Writes eventTime into the caller's JSON object itself, so data must not be null, and
		// every listener sees this extra field.
		this.eventData.put("eventTime", new Date());
	}
	
	/**
	 * Uses the same cmd|ctrl|version format as DataSubscribe.getKey, which is how ApiConnection
	 * matches events to subscriptions; a null part appears as the text null.
	 */
	public String getKey(){
		return new StringBuilder(String.valueOf(this.cmd)).append("|")
		.append(this.ctrl).append("|")
		.append(this.version).toString();
	}

	public JSONObject getEventData() {
		return this.eventData;
	}

	public String getCmd() {
		return this.cmd;
	}

	public String getCtrl() {
		return this.ctrl;
	}

	public String getVersion() {
		return this.version;
	}

	public int getIndex() {
		return this.index;
	}

	public int getStatus() {
		return this.status;
	}

	public String getMsg() {
		return this.msg;
	}

	public String getCuid() {
		return this.cuid;
	}

	public short getCtype() {
		return this.ctype;
	}
}
