/*
 * Names one stream of server messages by cmd, ctrl and version; ApiConnection sends these three as
 * JSON in add-listener and stores the subscription under getKey.
 */
package com.rallanix.api.client;

/**
 * 指令消息订阅
 *
 */
public class DataSubscribe {
	private String cmd;
	private String ctrl;
	private String version;

	public DataSubscribe(String cmd, String ctrl, String version) {
		this.cmd = cmd;
		this.ctrl = ctrl;
		this.version = version;
	}

	/**
	 * Yields cmd|ctrl|version, for example login|user|1. Maps hold a subscription under the key it
	 * had when added, so later setter calls do not move it.
	 */
	public String getKey() {
		return new StringBuilder(String.valueOf(this.cmd)).append("|").append(this.ctrl)
				.append("|").append(this.version).toString();
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getCtrl() {
		return ctrl;
	}

	public void setCtrl(String ctrl) {
		this.ctrl = ctrl;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
