// Stand-in for the wallpaper site, which this machine can't reach: an HTTPS server on
// 127.0.0.1:443 for the pictures (.jpg and .png) of the folder named on its command line.
// /search?page=N lists two of them, chosen by N, as the site's lazyload thumbnails;
// /full/xx/wallhaven-NAME answers the picture NAME, or 404. stubs/site.sh starts it with its key.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class SiteStub {

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/search", exchange -> {
            String[] names = dir.list((d, name) -> name.endsWith(".jpg") || name.endsWith(".png"));
            Arrays.sort(names);
            Matcher page = Pattern.compile("page=(\\d+)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            int n = page.find() ? Integer.parseInt(page.group(1)) : 1;
            StringBuilder html = new StringBuilder("<html><body>");
            // Page N lists pictures 2N and 2N+1 of the sorted folder, each under a .jpg name.
            for (int i = 0; i < Math.min(2, names.length); i++) {
                String name = names[Math.floorMod(2 * n + i, names.length)];
                String base = name.substring(0, name.length() - 4);
                html.append("<img class=\"lazyload\" data-src=\"https://th.wallhaven.cc/small/")
                        .append(base, 0, Math.min(2, base.length())).append('/').append(base).append(".jpg\">");
            }
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            send(exchange, html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/full/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(dir, path.substring(path.lastIndexOf('/') + 1).replaceFirst("^wallhaven-", ""));
            send(exchange, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
        });
        server.start();
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
