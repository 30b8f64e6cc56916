/*
 * Runs ApiConnection against an ApiServerStub on a port the system picks. Each test makes a login
 * token by DES-encrypting JSON to hex, opens with it and polls until the WebSocket is up, since
 * open returning true does not yet mean that. Recorder listeners turn pushed events into strings
 * so whole event lists can be compared. Thread snapshots taken before an open show which Timer-
 * threads that open left behind.
 */
package com.rallanix.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.rallanix.api.stub.ApiServerStub;
import com.rallanix.api.utils.ConvertHelper;
import com.rallanix.api.utils.DES;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ApiConnection 的各项功能，对着 stubs/ 里的替身服务端测试
 */
public class ApiConnectionTest {
	private static final String KEY = "test-key";
	private static final String LOGIN = "{\"username\":\"tester\",\"password\":\"secret\"}";

	/**
	 * Set up by startServer before any test and shared by all of them; the heartbeat test stops
	 * only its own server, so this one stays up until stopServer.
	 */
	private static ApiServerStub server;
	private static String address;

	/** 记下收到的事件：status|msg|cmd|ctrl|version|有无 eventTime|其余数据 */
	static class Recorder extends DataListener {
		final List<String> events = new CopyOnWriteArrayList<String>();

		Recorder(String cmd, String ctrl, String version) {
			addSubscribe(new DataSubscribe(cmd, ctrl, version));
		}

		@Override protected void pushData(int status, String msg, String cmd, String ctrl, String version, JSONObject data) {
			// eventTime differs per event, so it is removed and only whether it was there is kept;
			// e.g. status 1, empty msg, stock|shop|1 and data {"item":"c"} with an eventTime give
			// 1||stock|shop|1|true|{"item":"c"}.
			boolean timed = data.remove("eventTime") != null;
			this.events.add(status + "|" + msg + "|" + cmd + "|" + ctrl + "|" + version + "|" + timed + "|" + data.toJSONString());
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ApiServerStub(0);
		server.start();
		address = "http://localhost:" + server.getPort() + "/api/json";
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** 用 JDK 的 DES 加密登录 JSON，得到十六进制 token */
	static String token(String key, String json) throws Exception {
		// Uses the same transformation name and UTF-8 key bytes as DES, so new DES(key).decode
		// gives back the JSON; each byte becomes two lowercase hex digits, e.g. -1 gives ff.
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher.doFinal(json.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Checks every 20 ms and fails after about 10 s, so a condition that never holds fails the
		// test instead of hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** 先加监听 (连接打开时才订阅)，再打开并等到 WebSocket 连上 */
	private static ApiConnection open(DataListener listener) throws Exception {
		ApiConnection connection = new ApiConnection();
		if (listener != null) {
			connection.addDataListener(listener);
		}
		assertTrue(connection.open(address, KEY, token(KEY, LOGIN), "zh_CN"));
		waitFor(connection::hasOpened);
		return connection;
	}

	/** before 之后新起、仍在运行的定时器线程 */
	private static Stream<Thread> newTimers(Set<Thread> before) {
		// Live threads named like java.util.Timer's default Timer-N names that are absent from the
		// earlier snapshot.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && !before.contains(t));
	}

	/** 另一密钥的情形见 openNeedsTheKeyAndAUser */
	@Test
	public void tokenInMixedCaseHexDecodesUnderItsKey() throws Exception {
		String hex = token(KEY, LOGIN);
		String mixed = hex.substring(0, 10).toUpperCase() + hex.substring(10);
		assertEquals(LOGIN, new String(new DES(KEY).decode(ConvertHelper.hexStringToBytes(mixed)), "UTF-8"));
	}

	@Test
	public void openNeedsTheKeyAndAUser() throws Exception {
		open(null);
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		assertFalse(new ApiConnection().open(address, "other-key", token(KEY, LOGIN), "zh_CN"));
		// 打开失败不留下使 JVM 不能退出的线程
		assertTrue(newTimers(before).allMatch(Thread::isDaemon));
		// This token decodes under KEY but its JSON has no username, which ApiServerStub's login
		// answers with 401, so open must fail.
		assertFalse(new ApiConnection().open(address, KEY, token(KEY, "{\"name\":\"tester\"}"), "zh_CN"));
	}

	@Test
	public void sendReadsTheServersAnswer() throws Exception {
		assertNull(new ApiConnection().send("order", "shop", "1", "{}"));

		ClosedHttpResponse response = open(null).send("price", "shop", "1", "{}");
		assertEquals(200, response.getStatusCode());
		assertEquals("OK", response.getMessage());
		JSONObject content = JSONObject.parseObject(response.getContent());
		assertEquals("price|shop|1", content.getString("key"));
		assertEquals(0, content.getIntValue("listeners"));

		// 错误行：status 与 message 取自应答
		HttpURLConnection connection = (HttpURLConnection) new URL(address + "?sid=none&cmd=order&ctrl=shop&version=1").openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write("{}".getBytes("UTF-8"));
		response = new ClosedHttpResponse(connection);
		assertEquals(401, response.getStatusCode());
		assertEquals("unknown session", response.getMessage());
	}

	@Test
	public void listenersGetTheCommandsOfTheirKeysOnly() throws Exception {
		final Recorder early = new Recorder("order", "shop", "1");
		// The loop below resends until an answer counts one listener; earlier sends reached
		// nobody, so early sees a|bé exactly once, and the | and é in it check that data survives
		// splitting and UTF-8.
		final ApiConnection connection = open(early);
		// 订阅在连接打开时发出；到达服务端后，send 的指令才会推送到本连接
		waitFor(() -> JSONObject.parseObject(connection.send("order", "shop", "1", "{\"item\":\"a|bé\"}").getContent())
				.getIntValue("listeners") == 1);
		// 已打开时加的监听立即订阅，先于其后的指令到达
		final Recorder late = new Recorder("stock", "shop", "1");
		connection.addDataListener(late);
		connection.sendCommand("stock", "shop", "1", null, null, "{\"item\":\"c\"}");
		connection.sendCommand("order", "shop", "1", null, null, "{\"item\":\"d\"}");
		// The event lists below depend on late's subscription reaching the server before the stock
		// command; status 1 and an empty msg are what the server puts in pushed messages.
		waitFor(() -> early.events.size() == 2 && late.events.size() == 1);
		// 打开时的心跳应答最先到达，未订阅者收不到
		assertEquals(Arrays.asList("1||order|shop|1|true|{\"item\":\"a|bé\"}", "1||order|shop|1|true|{\"item\":\"d\"}"),
				early.events);
		assertEquals(Arrays.asList("1||stock|shop|1|true|{\"item\":\"c\"}"), late.events);
	}

	@Test
	public void heartBeatStartsAtEachOpenAndStopsAtClose() throws Exception {
		// Own server on a separate port, so stopping it closes only this connection and leaves the
		// shared one up.
		ApiServerStub closing = new ApiServerStub(0);
		closing.start();
		final Set<Thread> before = Thread.getAllStackTraces().keySet();
		final Recorder listener = new Recorder("login", "heart-beat", "1");
		final ApiConnection connection = new ApiConnection();
		connection.addDataListener(listener);
		assertTrue(connection.open("http://localhost:" + closing.getPort() + "/api/json", KEY, token(KEY, LOGIN), "zh_CN"));
		// The first event is the server's reply to the heartbeat sent at open, carrying
		// serverTime.
		waitFor(() -> listener.events.size() == 1);
		assertTrue(listener.events.get(0), listener.events.get(0).startsWith("1||login|heart-beat|1|true|{\"serverTime\":"));
		// 连接关闭后心跳定时器停止，再次打开时重新开始
		closing.stop();
		// Stopping the server closes the WebSocket; the wait ends once hasOpened is false and no
		// new Timer- thread is left.
		waitFor(() -> !connection.hasOpened() && newTimers(before).count() == 0);
		assertTrue(connection.open(address, KEY, token(KEY, LOGIN), "zh_CN"));
		waitFor(() -> listener.events.size() == 2);
	}
}
