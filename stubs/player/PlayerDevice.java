// Stand-in for the music player device: a small server on this machine that answers the REST calls
// the app makes, over the track list it is given, with state that the commands change, and that
// advertises itself as "_Reson._tcp." over mDNS. Not part of the app.
//
// mvn -q compile exec:java -Dexec.mainClass=player.PlayerDevice -Dexec.args="'Title|Artist|Album' ..."
// Settings: -Ddevice.address (127.0.0.1), -Ddevice.port (3000), -Ddevice.disableUiControls (false).
package player;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class PlayerDevice {

    final String[][] tracks;
    final HttpServer server;
    final JmDNS jmdns;
    public boolean disableUiControls = Boolean.getBoolean("device.disableUiControls");
    public String status = "play";
    public int track = 0;
    public int volume = 50;

    /**
     * Each track is "title|artist|album"; an empty part is left out of the state.
     */
    public PlayerDevice(InetAddress address, int port, String... tracks) throws IOException {
        this.tracks = new String[tracks.length][];
        for (int i = 0; i < tracks.length; i++)
            this.tracks[i] = tracks[i].split("\\|", -1);
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/api/v1/getstate", exchange -> reply(exchange, 200, "application/json", state()));
        server.createContext("/api/v1/commands/", exchange -> command(exchange));
        server.createContext("/albumart/", exchange -> reply(exchange, 200, "image/png", albumart(exchange)));
        server.start();
        jmdns = JmDNS.create(address);
        jmdns.registerService(ServiceInfo.create("_Reson._tcp.local.", "PlayerDevice " + port(), port(), "path=/api/v1"));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void close() throws IOException {
        jmdns.close();
        server.stop(0);
    }

    synchronized byte[] state() {
        String[] t = tracks[track];
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("status", status);
        state.put("title", t.length > 0 ? t[0] : "");
        state.put("artist", t.length > 1 ? t[1] : "");
        state.put("album", t.length > 2 ? t[2] : "");
        state.put("albumart", "/albumart/" + track + ".png");
        state.put("volume", volume);
        state.put("disableUiControls", disableUiControls);
        return new Gson().toJson(state).getBytes(StandardCharsets.UTF_8);
    }

    synchronized void command(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String cmd = query.replaceAll(".*\\bcmd=([a-z]+).*", "$1");
        switch (cmd) {
            case "play":
            case "pause":
            case "stop":
                status = cmd;
                break;
            case "prev":
                track = (track + tracks.length - 1) % tracks.length;
                break;
            case "next":
                track = (track + 1) % tracks.length;
                break;
            case "volume":
                boolean up = query.contains("volume=plus");
                if (!up && !query.contains("volume=minus")) {
                    reply(exchange, 400, "text/plain", "volume=plus|minus".getBytes());
                    return;
                }
                volume = Math.max(0, Math.min(100, volume + (up ? 10 : -10)));
                break;
            default:
                reply(exchange, 400, "text/plain", ("unknown command: " + cmd).getBytes());
                return;
        }
        reply(exchange, 200, "application/json", ("{\"response\":\"" + cmd + " Success\"}").getBytes());
    }

    /**
     * A solid square whose colour depends on the track number in the path.
     */
    byte[] albumart(HttpExchange exchange) throws IOException {
        int number = Integer.parseInt(exchange.getRequestURI().getPath().replaceAll("\\D", ""));
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(number * 0.3f, 0.6f, 0.8f);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("Give the track list: 'title|artist|album' ...");
            System.exit(2);
        }
        PlayerDevice device = new PlayerDevice(InetAddress.getByName(System.getProperty("device.address", "127.0.0.1")),
                Integer.getInteger("device.port", 3000), args);
        System.out.println("Device answering on " + device.server.getAddress() + ", announced as _Reson._tcp.");
    }
}
