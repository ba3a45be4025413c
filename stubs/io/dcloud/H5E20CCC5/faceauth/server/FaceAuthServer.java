/*
 * Stand-in for the face-auth server (outside code that can't be had): a small HTTP server on
 * loopback for FaceAuthService. POST /faceAuth?sfzh=.. and POST /checkSecondProofByFaceAuth?token=..
 * with the photo (JPEG) as the body. It checks that the photo is a readable image and that the
 * id number or token is there, and answers JSON built from what it received; it compares no faces.
 * Run: java -cp target/classes io.dcloud.H5E20CCC5.faceauth.server.FaceAuthServer [port]
 * and point the app at it with FaceAuthService.serverUrl (system property faceauth.url).
 */
package io.dcloud.H5E20CCC5.faceauth.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public final class FaceAuthServer {

    private FaceAuthServer() {
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port (see getAddress().getPort()). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/faceAuth", exchange -> answer(exchange, "sfzh"));
        server.createContext("/checkSecondProofByFaceAuth", exchange -> answer(exchange, "token"));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String key) throws IOException {
        byte[] photo;
        try (InputStream in = exchange.getRequestBody()) {
            photo = in.readAllBytes();
        }
        String value = query(exchange.getRequestURI().getRawQuery(), key);
        BufferedImage image = null;
        try {
            image = ImageIO.read(new ByteArrayInputStream(photo));
        } catch (IOException e) {
            // not a readable image: answered as no photo below
        }
        int code;
        String json;
        if (value == null || value.isEmpty()) {
            code = 400;
            json = "{\"status\":0,\"msg\":\"no " + key + "\"}";
        } else if (image == null) {
            code = 400;
            json = "{\"status\":0,\"msg\":\"no photo\"}";
        } else {
            code = 200;
            json = "{\"status\":1,\"" + key + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"")
                    + "\",\"photoWidth\":" + image.getWidth() + ",\"photoHeight\":" + image.getHeight()
                    + ",\"photoBytes\":" + photo.length + "}";
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String query(String rawQuery, String key) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8180);
        System.out.println("face-auth stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
