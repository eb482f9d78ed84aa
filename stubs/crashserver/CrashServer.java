// Stand-in for the crash server that FNUploadManager posts to: run as `java stubs/crashserver/CrashServer.java PORT DIR`.
package crashserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * On 127.0.0.1: each POST's query ("?" + query, a line of its own) and body go to a new file in dir,
 * answered {"code":0,"message":"<file name>"}; a POST with an empty body is refused with code 1.
 */
public class CrashServer {

    public static HttpServer start(int port, File dir) throws Exception {
        dir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String answer;
            try (InputStream in = exchange.getRequestBody()) {
                byte[] body = in.readAllBytes();
                if (body.length == 0) {
                    answer = "{\"code\":1,\"message\":\"empty body\"}";
                } else {
                    String query = exchange.getRequestURI().getRawQuery();
                    File file = Files.createTempFile(dir.toPath(), "crash-", ".txt").toFile();
                    try (OutputStream out = Files.newOutputStream(file.toPath())) {
                        out.write(("?" + (query == null ? "" : query) + "\n").getBytes(StandardCharsets.UTF_8));
                        out.write(body);
                    }
                    answer = "{\"code\":0,\"message\":\"" + file.getName() + "\"}";
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("crash server on http://127.0.0.1:" + server.getAddress().getPort() + "/api/crash, storing in " + args[1]);
    }
}
