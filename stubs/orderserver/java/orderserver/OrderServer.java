// Stand-in for the wallet's order server, which can't be had here: on 127.0.0.1, a socket.io server
// (netty-socketio) that the app connects to with its wallet address, and an HTTP server (the JDK's) with
// the REST endpoints acceptOrder and cancelBuyerOrderRequestBySeller and the profile pictures in files/.
package orderserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderServer implements AutoCloseable {
    static final Path FILES = Paths.get("stubs/orderserver/files");

    /** Each HTTP request received, as "METHOD path body". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The address of each socket.io connection and disconnection, in the order they came. */
    public final List<String> connections = new CopyOnWriteArrayList<>(), disconnections = new CopyOnWriteArrayList<>();
    private final SocketIOServer socketServer;
    private final HttpServer httpServer;

    public OrderServer() throws IOException {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        // Pings on polling end a poll that would otherwise hold up a client's move to websocket until it times out
        config.setPingInterval(500);
        try (ServerSocket free = new ServerSocket(0)) {
            config.setPort(free.getLocalPort());
        }
        socketServer = new SocketIOServer(config);
        socketServer.addConnectListener(client -> connections.add(address(client)));
        socketServer.addDisconnectListener(client -> disconnections.add(address(client)));
        socketServer.start();

        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpServer.createContext("/", this::handle);
        httpServer.start();
    }

    public String socketUrl() {
        return "ws://127.0.0.1:" + socketServer.getConfiguration().getPort();
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort();
    }

    /** Emits the event with the JSON object to the clients of that address, once one is connected; returns how many. */
    public int emit(String address, String event, String json) throws Exception {
        Object data = new ObjectMapper().readTree(json);
        long end = System.currentTimeMillis() + 10000;
        int sent = 0;
        while (sent == 0 && System.currentTimeMillis() < end) {
            for (SocketIOClient client : clients(address)) {
                client.sendEvent(event, data);
                sent++;
            }
            if (sent == 0) Thread.sleep(20);
        }
        return sent;
    }

    /** Whether the clients of that address, one at least, have moved from polling to websocket. */
    public boolean upgraded(String address) {
        List<SocketIOClient> clients = clients(address);
        return !clients.isEmpty() && clients.stream().allMatch(client -> client.getTransport() == Transport.WEBSOCKET);
    }

    /** Disconnects the clients of that address, as the server may. */
    public void disconnect(String address) {
        clients(address).forEach(SocketIOClient::disconnect);
    }

    private List<SocketIOClient> clients(String address) {
        return socketServer.getAllClients().stream().filter(client -> address.equals(address(client))).toList();
    }

    private static String address(SocketIOClient client) {
        return client.getHandshakeData().getSingleUrlParam("address");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(method + " " + path + (body.isEmpty() ? "" : " " + body));
        byte[] reply = null;
        if (method.equals("POST") && (path.equals("/acceptOrder") || path.equals("/cancelBuyerOrderRequestBySeller"))) {
            try {
                JSONObject order = new JSONObject(body);
                reply = new JSONObject()
                        .put("buyerOrderID", order.optString("buyerOrderID", order.optString("buyerOrderId")))
                        .put("sellerOrderID", order.getString("sellerOrderID"))
                        .toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else if (method.equals("GET")) {
            Path file = FILES.resolve(path.substring(1));
            if (Files.isRegularFile(file)) reply = Files.readAllBytes(file);
        }
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        if (reply != null) exchange.getResponseBody().write(reply);
        exchange.close();
    }

    @Override
    public void close() {
        socketServer.stop();
        httpServer.stop(0);
    }
}
