/*
 * Client for a server reached first over HTTP and then over a WebSocket. open decrypts a DES token
 * and posts it as a login, then adds the returned sid to the base URL and starts a WebSocket on
 * the matching /api/ws address. When the socket opens, a daemon timer sends a heart-beat every 30
 * seconds and every stored subscription is sent again. Incoming pipe-separated frames become
 * DataEvent objects. Each registered listener whose subscriptions hold the event's
 * cmd|ctrl|version key receives the event.
 */
package com.rallanix.api.client;

import com.alibaba.fastjson.JSONObject;
import com.rallanix.api.utils.ConvertHelper;
import com.rallanix.api.utils.DES;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

public class ApiConnection {
	/**
	 * Listeners report their subscriptions through getSubscribe, which is read once when the
	 * listener is added. Events are filtered through hasSubscribe, using the key format that
	 * DataEvent.getKey builds.
	 */
	public interface IDataListener extends EventListener {
		public void onEvent(DataEvent event);

		public void addSubscribe(DataSubscribe subscribe);

		public DataSubscribe[] getSubscribe();
		
		public boolean hasSubscribe(String key);
	}
	
	private String baseUrl = null;
	private String langKey = null;
	private String sessionId = null;	
	/**
	 * Volatile because the WebSocket callbacks set it on the client's own thread, while callers
	 * and addDataListener read it.
	 */
	private volatile boolean isOpen = false;

	private WebSocketClient wsClient = null;
	/**
	 * A daemon timer, so it does not keep the JVM alive; onOpen replaces it because a cancelled
	 * Timer cannot schedule again.
	 */
	private Timer heartBeatTimer = new Timer(true);
	
	/**
	 * Frame sequence number starting at 1; getMessageIndex hands it out under a lock so timer
	 * heart-beats and caller commands do not share a value.
	 */
	private int messageIndex = 1;

	private Vector<IDataListener> listeners = new Vector<IDataListener>();
	private ConcurrentHashMap<String, DataSubscribe> subscribes = new ConcurrentHashMap<String, DataSubscribe>();

	/**
	 * Lets the anonymous WebSocketClient below refer to this connection, where a bare this would
	 * mean the client.
	 */
	private ApiConnection self = this;

	public boolean hasOpened(){
		return this.isOpen;
	}
	private synchronized int getMessageIndex() {
		return messageIndex++;
	}
	
	/**
	 * Builds pipe-separated fields: 0, cmd, ctrl, version, sequence, 1, an empty field, language,
	 * cuid, ctype and data. A null language becomes zh_CN, a null ctype becomes 0 and other nulls
	 * become empty. For example, a heart-beat with index 5 and no langKey is
	 * 0|login|heart-beat|1|5|1||zh_CN||0|. Send failures are only printed.
	 */
	public void sendCommand(String cmd, String ctrl, String version, String cuid, String ctype, String data) {
		StringBuilder message = new StringBuilder("0|").append(cmd)
				.append("|").append(ctrl)
				.append("|").append(version)
				.append("|").append(this.getMessageIndex())
				.append("|1||")
				.append(this.langKey == null ? "zh_CN" : this.langKey)
				.append("|").append(cuid == null ? "" : cuid)
				.append("|").append(ctype == null ? 0 : ctype)
				.append("|").append(data != null ? data : "");
		try {
			this.wsClient.send(message.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Relies on baseUrl already holding a query string, which open gives it by appending sid, so
	 * the parameters can start with &.
	 */
	public ClosedHttpResponse send(String cmd, String ctrl, String version, String data) {
		StringBuilder httpURL = new StringBuilder(String.valueOf(this.baseUrl))
				.append("&cmd=").append(cmd)
				.append("&ctrl=").append(ctrl)
				.append("&version=").append(version)
		        .append("&lang=").append(langKey);

		return this.doPost(httpURL.toString(), data == null ? "" : data);
	}

	public void addDataListener(IDataListener listener) {
		this.listeners.add(listener);

		DataSubscribe[] listenerSubscribes = listener.getSubscribe();
		for (int i = 0; i < listenerSubscribes.length; i++) {
			DataSubscribe subscribe = listenerSubscribes[i];
			// Subscriptions are deduplicated by key across all listeners, and only the first with
			// a given key is stored. It goes to the server at once only while the socket is open;
			// otherwise onOpen sends it.
			if (!this.subscribes.containsKey(subscribe.getKey())) {
				this.subscribes.put(subscribe.getKey(), subscribe);
				if (this.isOpen) {
					this.subscribeMessage(subscribe);
				}
			}
		}
	}
	
	/**
	 * Registers one subscription with the server by sending its cmd, ctrl and version as JSON in a
	 * login add-listener command.
	 */
	private void subscribeMessage(DataSubscribe subscribe) {
		if (subscribe == null) {
			return;
		}

		JSONObject data = new JSONObject();
		data.put("cmd", subscribe.getCmd());
		data.put("ctrl", subscribe.getCtrl());
		data.put("version", subscribe.getVersion());
		sendCommand("login", "add-listener", "1", null, null, data.toJSONString());
	}

	/**
	 * Any exception is printed and null is returned, so callers must handle a null response.
	 */
	private ClosedHttpResponse doPost(String httpURL, String data) {
		HttpURLConnection urlConn = null;

		OutputStream writer = null;

		ClosedHttpResponse responser = null;

		try {
			URL url = new URL(httpURL);

			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setConnectTimeout(30000);
			urlConn.setReadTimeout(120000);
			urlConn.setRequestMethod("POST");
			urlConn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)");
			urlConn.setRequestProperty("Accept", "*/*");
			urlConn.setRequestProperty("Accept-Language", "UTF-8");
			urlConn.setRequestProperty("Content-type", "text/html");
			urlConn.setRequestProperty("Charset", "utf-8");
			urlConn.setRequestProperty("Connection", "close");
			urlConn.setUseCaches(false);
			// These later calls replace the settings above, so the connect timeout in effect is 6
			// seconds and the read timeout 60 seconds.
			urlConn.setConnectTimeout(6000);
			urlConn.setReadTimeout(60000);

			urlConn.setDoOutput(true);
			urlConn.setDoInput(true);

			writer = urlConn.getOutputStream();
			writer.write(data.getBytes("UTF-8"), 0, data.getBytes("UTF-8").length);
			writer.flush();
			
			responser = new ClosedHttpResponse(urlConn);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally{
			if(writer != null){
				try{
					writer.close();
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}

		return responser;
	}

	/**
	 * 连接服务端
	 * @param address 访问服务端的主地址
	 * @param key Token解密密钥
	 * @param token 用户token
	 * @param langKey 语言KEY
	 * @return true 成功，否则失败
	 */
	public boolean open(String address, String key, String token, String langKey) {
		this.langKey = langKey;
		this.baseUrl = address;
		
		try {
			// Token解析
			DES des = new DES(key);
            // The token is hex text that is decrypted with the DES key and read as UTF-8 JSON; the
            // login flags are added to it before posting.
            String data = new String(des.decode(ConvertHelper.hexStringToBytes(token)), "UTF-8");

			JSONObject jsonObj = JSONObject.parseObject(data);
			jsonObj.put("langKey", langKey == null ? "zh_CN" : langKey);
			jsonObj.put("remember", false);
			jsonObj.put("pkeyMode", false);
			jsonObj.put("pkey", null);

			StringBuilder httpURL = new StringBuilder(address)
					.append(address.indexOf("?") > 0 ? "&" : "?")
					.append("cmd=login&ctrl=user&version=1&lang=")
					.append(langKey == null ? "zh_CN" : langKey);

			ClosedHttpResponse responser = this.doPost(httpURL.toString(), jsonObj.toString());

			// If doPost failed it returned null, and the dereference here falls to the catch
			// below, so open returns false.
			String resEntity = responser.getContent();
			if (resEntity == null || resEntity.length() == 0) {
				return false;
			}

			jsonObj = JSONObject.parseObject(resEntity);
			if (jsonObj.getString("sid") == null) {
				return false;
			}

			this.sessionId = jsonObj.getString("sid");

			this.baseUrl += (address.indexOf("?") > 0 ? "&" : "?") + "sid=" + this.sessionId;
			String wsURL = this.baseUrl.replace("http", "ws");
			wsURL = wsURL.replace("/api/json", "/api/ws");

			this.wsClient = new WebSocketClient(new URI(wsURL), new Draft_17()) {

				@Override public void onClose(int code, String message, boolean flag) {
					self.isOpen = false;
					heartBeatTimer.cancel();
				}

				@Override public void onError(Exception ex) {
				}

				@Override public void onMessage(String message) {
					// Incoming frames use the field layout sendCommand builds. split drops
					// trailing empty fields, so a frame whose data field is empty has at most 10
					// parts and is skipped.
					String[] values = message.split("\\|");

					if (values.length <= 10) {
						return;
					}

					// The JSON payload may itself contain pipes, so every part from index 10 on is
					// joined back with |.
					String data = values[10];
					for (int i = 11; i < values.length; i++) {
						data += "|" + values[i];
					}

					JSONObject jsonData = JSONObject.parseObject(data);
					
					// Index 7 is not read; fields 1 to 3 give the cmd, ctrl and version that form
					// the event key.
					int index = Integer.parseInt(values[4]);
					short status = Short.parseShort(values[5]);
					String msg = values[6];
					String cuid = values[8];
					short ctype = Short.parseShort(values[9]);
					
					DataEvent event = new DataEvent(self, index, status, msg, 
							values[1], values[2], values[3],
							cuid, ctype,
							jsonData);

					// Walks the listeners in registration order; each one whose subscriptions
					// contain the event key receives the same event object.
					Enumeration<IDataListener> enumer = listeners.elements();
					while (enumer.hasMoreElements()) {
						IDataListener _listener = enumer.nextElement();
						if (_listener.hasSubscribe(event.getKey())) {
							_listener.onEvent(event);
						}
					}
				}
				
				@Override public void onOpen(ServerHandshake serverhandshake) {
					self.isOpen = true;
					
					// The first heart-beat goes out immediately below, then every 30 seconds after
					// a 30-second delay.
					heartBeatTimer.cancel();
					heartBeatTimer = new Timer(true);
					heartBeatTimer.schedule(new TimerTask(){
						@Override public void run() {
							self.sendCommand("login", "heart-beat", "1", null, null, null);
						}
					}, 30000, 30000);
					self.sendCommand("login", "heart-beat", "1", null, null, null);

					// Sends every stored subscription again after each open, including ones added
					// while the socket was closed.
					Iterator<String> iterator = self.subscribes.keySet().iterator();
					while (iterator.hasNext()) {
						DataSubscribe subscribe = self.subscribes.get(iterator.next());
						self.subscribeMessage(subscribe);
					}
				}
			};
			
			// connect starts the handshake without waiting, so true means login succeeded and the
			// socket was started; hasOpened turns true only after onOpen.
			this.wsClient.connect();

			return true;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}
}// end client
