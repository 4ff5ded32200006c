/*
 * Stand-in for the device's auth gateway (https://gw.machine.address:54443), which SmartSdkConnector
 * asks for a user's roles. An HTTPS server on 127.0.0.1:54443 with the self-signed keystore
 * stubs/gateway.p12; it answers POST /rws/system/auth/adminAuthRequest and userAuthRequest from the
 * users in stubs/users.txt: 200 {"userRole":{"roleType":[...]}} for a known user and password,
 * 401 otherwise.
 */
package jp.co.velralio.isdk.browserservlet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.arnx.jsonic.JSON;

class AuthGateway {
    static final int PORT = 54443;
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private AuthGateway() {
    }

    static HttpsServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/gateway.p12")) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/rws/system/auth/adminAuthRequest", AuthGateway::authRequest);
        server.createContext("/rws/system/auth/userAuthRequest", AuthGateway::authRequest);
        server.start();
        return server;
    }

    private static void authRequest(HttpExchange exchange) throws IOException {
        int status = 401;
        String body = "";
        try (InputStream in = exchange.getRequestBody()) {
            Map<String, Object> request = JSON.decode(in);
            Map<String, Object> credential = (Map<String, Object>) request.get("credential");
            for (String line : Files.readAllLines(Paths.get("stubs/users.txt"), StandardCharsets.UTF_8)) {
                String[] user = line.trim().split("\\s+");
                if (user.length == 3 && user[0].equals(credential.get("userID"))
                        && user[1].equals(credential.get("password"))) {
                    status = 200;
                    body = JSON.encode(Collections.singletonMap("userRole",
                            Collections.singletonMap("roleType", Arrays.asList(user[2].split(",")))));
                }
            }
        } catch (RuntimeException e) {
            status = 400;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
