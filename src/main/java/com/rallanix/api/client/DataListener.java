/*
 * Base listener that keeps its subscriptions in a map keyed by cmd|ctrl|version and passes events
 * on to subclasses through pushData, leaving out the index, cuid and ctype.
 */
package com.rallanix.api.client;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件处理
 *
 */
public abstract class DataListener implements ApiConnection.IDataListener {
	private Map<String, DataSubscribe> subscribes = new HashMap<String, DataSubscribe>();

	@Override
	public void onEvent(DataEvent event) {
		if (event != null) {
			this.pushData(event.getStatus(), event.getMsg(),
					event.getCmd(), event.getCtrl(), event.getVersion(),
					event.getEventData());
		}
	}

	@Override
	public void addSubscribe(DataSubscribe subscribe) {
		// A subscription with an existing key replaces the old one. ApiConnection reads
		// subscriptions only when the listener is added, so later ones filter events here but are
		// never sent to the server.
		this.subscribes.put(subscribe.getKey(), subscribe);
	}

	@Override
	public DataSubscribe[] getSubscribe() {
		return this.subscribes.values().toArray(new DataSubscribe[0]);
	}

	@Override
	public boolean hasSubscribe(String key) {
		return this.subscribes.get(key) != null;
	}

	protected abstract void pushData(int status, String msg,
			String cmd, String ctrl, String version,
			JSONObject data);

}
