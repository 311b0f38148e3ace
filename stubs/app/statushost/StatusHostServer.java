/*
 * Stand-in for the status host that StatusCheckTask asks (http://www.status-host.example), which
 * can't be had here: an HTTP server on the loopback address, at a free port, that serves a 1x1
 * PNG image at /images/1x1.png. The app's code is unchanged: the JVM's standard proxy setting
 * (http.proxyHost / http.proxyPort) points the app's fixed address at this server.
 */
package app.statushost;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

public class StatusHostServer {

    private final HttpServer server;

    public StatusHostServer() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", png);
        byte[] image = png.toByteArray();

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/images/1x1.png", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(image);
            }
        });
        server.start();
    }

    // Sends the JVM's plain HTTP requests, the app's among them, through this server.
    public void useAsProxy() {
        System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }
}
