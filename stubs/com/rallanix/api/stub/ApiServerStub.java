package com.rallanix.api.stub;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * 替身：后端 API 服务的一个小型替代品，只供试用与测试，不是真正的服务端。
 * (A stand-in for the back end's API server, for tries and tests.)
 *
 * HTTP POST (应答 status|message|content):
 *   ?cmd=login&ctrl=user  登录 JSON 含 username 时发给新的 sid，否则报错
 *   ?sid=...&cmd=&ctrl=&version=  把指令推送给订阅了 cmd|ctrl|version 的 WebSocket 连接
 * WebSocket ?sid=... (消息 0|cmd|ctrl|version|index|status|msg|lang|cuid|ctype|data):
 *   login|add-listener|1 订阅 data 里的 cmd|ctrl|version；login|heart-beat|1 在本连接上回复服务器时间；
 *   其它指令推送给其订阅者。
 */
public class ApiServerStub {
	private final Server server;
	private final Set<String> sessions = new CopyOnWriteArraySet<String>();
	private final Set<Socket> sockets = new CopyOnWriteArraySet<Socket>();
	private final AtomicInteger index = new AtomicInteger(1);

	public ApiServerStub(int port) {
		this.server = new Server(new InetSocketAddress("localhost", port));
		WebSocketHandler wsHandler = new WebSocketHandler() {
			@Override public void configure(WebSocketServletFactory factory) {
				factory.setCreator(new WebSocketCreator() {
					@Override public Object createWebSocket(ServletUpgradeRequest req, ServletUpgradeResponse resp) {
						if (sessions.contains(req.getHttpServletRequest().getParameter("sid"))) {
							return new Socket();
						}
						try {
							resp.sendForbidden("unknown sid");
						} catch (IOException e) {
							e.printStackTrace();
						}
						return null;
					}
				});
			}
		};
		wsHandler.setHandler(new AbstractHandler() {
			@Override public void handle(String target, Request baseRequest,
					HttpServletRequest request, HttpServletResponse response) throws IOException {
				baseRequest.setHandled(true);
				response.setContentType("text/plain;charset=UTF-8");
				response.getWriter().print(answer(request, IO.toString(request.getInputStream(), "UTF-8")));
			}
		});
		this.server.setHandler(wsHandler);
	}

	private String answer(HttpServletRequest request, String body) {
		String cmd = request.getParameter("cmd");
		String ctrl = request.getParameter("ctrl");
		if ("login".equals(cmd) && "user".equals(ctrl)) {
			JSONObject login = JSONObject.parseObject(body);
			String username = login == null ? null : login.getString("username");
			if (username == null || username.isEmpty()) {
				return "401|no user|{}";
			}
			String sid = UUID.randomUUID().toString();
			this.sessions.add(sid);
			return "1|ok|{\"sid\":\"" + sid + "\"}";
		}
		if (!this.sessions.contains(request.getParameter("sid"))) {
			return "401|unknown session|{}";
		}
		String[] fields = {"0", cmd, ctrl, request.getParameter("version"), "", "1", "",
				request.getParameter("lang"), "", "0", body};
		JSONObject content = new JSONObject();
		content.put("key", key(fields));
		content.put("listeners", push(fields));
		return "1|ok|" + content.toJSONString();
	}

	private static String key(String[] fields) {
		return fields[1] + "|" + fields[2] + "|" + fields[3];
	}

	private String format(String[] fields) {
		fields[4] = String.valueOf(this.index.getAndIncrement());
		if (fields[10].isEmpty()) {
			fields[10] = "{}";
		}
		return String.join("|", fields);
	}

	/** 推送给订阅者，返回推送到的连接数 */
	private int push(String[] fields) {
		String key = key(fields);
		String message = format(fields);
		int reached = 0;
		for (Socket socket : this.sockets) {
			if (socket.keys.contains(key)) {
				socket.send(message);
				reached++;
			}
		}
		return reached;
	}

	private class Socket extends WebSocketAdapter {
		private final Set<String> keys = new CopyOnWriteArraySet<String>();

		@Override public void onWebSocketConnect(org.eclipse.jetty.websocket.api.Session session) {
			super.onWebSocketConnect(session);
			sockets.add(this);
		}

		@Override public void onWebSocketClose(int statusCode, String reason) {
			sockets.remove(this);
			super.onWebSocketClose(statusCode, reason);
		}

		@Override public void onWebSocketText(String message) {
			String[] fields = message.split("\\|", 11);
			if (fields.length < 11) {
				return;
			}
			if ("login|add-listener|1".equals(key(fields))) {
				JSONObject data = JSONObject.parseObject(fields[10]);
				this.keys.add(data.getString("cmd") + "|" + data.getString("ctrl") + "|" + data.getString("version"));
			} else if ("login|heart-beat|1".equals(key(fields))) {
				fields[10] = "{\"serverTime\":" + System.currentTimeMillis() + "}";
				send(format(fields));
			} else {
				push(fields);
			}
		}

		synchronized void send(String message) {
			try {
				if (isConnected()) {
					getRemote().sendString(message);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void start() throws Exception {
		this.server.start();
	}

	public void stop() throws Exception {
		this.server.stop();
	}

	public int getPort() {
		return ((ServerConnector) this.server.getConnectors()[0]).getLocalPort();
	}

	/** 参数：端口 (默认 8080) */
	public static void main(String[] args) throws Exception {
		ApiServerStub stub = new ApiServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		stub.start();
		System.out.println("API stand-in up; address for open(): http://localhost:" + stub.getPort() + "/api/json");
		stub.server.join();
	}
}
