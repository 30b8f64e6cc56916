/*
 * Exits with 2 on too few arguments and 1 when login or the WebSocket fails; otherwise each send
 * is followed by a wait of up to 10 s for the push it triggers, signalled through a semaphore the
 * listener releases, and the run ends with exit 0 whether or not pushes came.
 */
package com.rallanix.api.example;

import com.alibaba.fastjson.JSONObject;
import com.rallanix.api.client.ApiConnection;
import com.rallanix.api.client.ClosedHttpResponse;
import com.rallanix.api.client.DataListener;
import com.rallanix.api.client.DataSubscribe;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 示例：打开连接，订阅一个指令，再经 WebSocket (sendCommand) 与 HTTP (send) 各发一次，打印应答与推送的事件。
 * 参数：address key token lang cmd ctrl version data
 */
public class ApiClientExample {
	public static void main(String[] args) throws Exception {
		if (args.length < 8) {
			System.err.println("arguments: address key token lang cmd ctrl version data");
			System.exit(2);
		}
		String cmd = args[4], ctrl = args[5], version = args[6], data = args[7];

		ApiConnection connection = new ApiConnection();
		if (!connection.open(args[0], args[1], args[2], args[3])) {
			System.err.println("connection failed: wrong key or token, or the server refused the login");
			System.exit(1);
		}
		// 100 tries 100 ms apart give the WebSocket about 10 s to open.
		for (int i = 0; i < 100 && !connection.hasOpened(); i++) {
			Thread.sleep(100);
		}
		if (!connection.hasOpened()) {
			System.err.println("connection failed: the WebSocket did not open");
			System.exit(1);
		}

		// 连接已打开：订阅立即发出，先于之后的指令
		final Semaphore pushed = new Semaphore(0);
		DataListener listener = new DataListener() {
			@Override protected void pushData(int status, String msg, String cmd, String ctrl, String version, JSONObject data) {
				System.out.println("pushed: " + status + "|" + msg + "|" + cmd + "|" + ctrl + "|" + version + " " + data);
				pushed.release();
			}
		};
		listener.addSubscribe(new DataSubscribe(cmd, ctrl, version));
		connection.addDataListener(listener);

		connection.sendCommand(cmd, ctrl, version, null, null, data);
		// Waiting here keeps the WebSocket push apart from the one the HTTP send triggers; a
		// timeout only prints a note.
		waitForEvent(pushed);
		ClosedHttpResponse response = connection.send(cmd, ctrl, version, data);
		// A null response is reported instead of dereferenced.
		if (response == null) {
			System.out.println("send: no response");
		} else {
			System.out.println("send: " + response.getStatusCode() + "|" + response.getMessage() + "|" + response.getContent());
		}
		waitForEvent(pushed);
		// 打开的 WebSocket 连接会让 JVM 一直运行
		System.exit(0);
	}

	private static void waitForEvent(Semaphore pushed) throws InterruptedException {
		// Each call takes one permit, so one release by pushData matches one wait.
		if (!pushed.tryAcquire(10, TimeUnit.SECONDS)) {
			System.out.println("no event pushed within 10 s");
		}
	}
}
