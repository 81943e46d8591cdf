// Stand-in for the app's update server (the app's own backend, which can't be had here).
// Holds the latest release given at start; GET /update?versionCode=N answers
// {"data":{"version":..,"updateMsg":..,"downloadUrl":<package>}} when N is older, else {"data":null}.
// Run from the project root: java stubs/UpdateServer.java <port> <versionCode> <versionName> <message> <package>
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {

    public static void main(String[] a) throws Exception {
        int latest = Integer.parseInt(a[1]);
        String data = "{\"version\":" + q(a[2]) + ",\"updateMsg\":" + q(a[3]) + ",\"downloadUrl\":" + q(a[4]) + "}";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
        server.createContext("/update", x -> {
            String query = String.valueOf(x.getRequestURI().getQuery());
            int code = Integer.parseInt(query.replaceAll(".*versionCode=(\\d+).*", "$1"));
            byte[] body = ("{\"data\":" + (code < latest ? data : "null") + "}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        System.out.println("Update stand-in on http://127.0.0.1:" + a[0] + "/update, latest " + a[1] + " (" + a[2] + ")");
    }

    // JSON string literal
    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
