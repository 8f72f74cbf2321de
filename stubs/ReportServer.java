/*
 * Stand-in for the game's report server: an HTTPS server on 127.0.0.1:8443 (certificate
 * stubs/localhost.p12) that takes ReportSDK's form-encoded POSTs at /report, decodes the fields,
 * prints each report as one line, keeps it for whoever started the server, and answers 200 with
 * the step it stored.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReportServer {
	private static final char[] PASSWORD = "changeit".toCharArray();

	private final List<Map<String, String>> mReports = new ArrayList<>();
	private HttpsServer mServer;

	public void start() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/report", this::handle);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/**
	 * Waits up to 15 s until count reports have arrived, and returns those received so far.
	 */
	public List<Map<String, String>> await(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		synchronized (mReports) {
			while (mReports.size() < count && System.currentTimeMillis() < end) {
				mReports.wait(Math.max(1, end - System.currentTimeMillis()));
			}
			return new ArrayList<>(mReports);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		InputStream in = exchange.getRequestBody();
		for (int n; (n = in.read(buffer)) > 0; ) {
			body.write(buffer, 0, n);
		}
		Map<String, String> report = new LinkedHashMap<>();
		for (String pair : body.toString("UTF-8").split("&")) {
			String[] field = pair.split("=", 2);
			report.put(URLDecoder.decode(field[0], "UTF-8"), field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
		}
		System.out.println("report server received: " + report);
		synchronized (mReports) {
			mReports.add(report);
			mReports.notifyAll();
		}
		byte[] bytes = ("stored " + report.get("loading_step")).getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
