/*
 * Unlike a SHOUTcast server, which relays audio from a connected source, it makes up its own
 * silent stream, and its status page reflects only the connections this process has counted since
 * it started.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the station's web server, which this build does not have. It runs on this machine
 * (127.0.0.1) and serves, for any station name in the first path segment (one, two, three):
 * GET /station/stream, audio/mpeg (silent MPEG audio frames, until the client closes), and
 * GET /station/7.html, the SHOUTcast v1 status page
 * "current,status,peak,max,unique,bitrate,title" computed from its own state: open stream
 * connections, status 1, the most connections seen at once, a max and a bitrate from settings
 * (system properties station.max, default 32, and station.bitrate, default 128), the number of
 * distinct client addresses, and the title it plays (station.title.NAME, default "NAME live").
 * Also GET /rss.xml, the feed file given, and GET /thumb.png, a small image made here.
 * Run: java -cp target/classes station.StationServer [port, default 8117] [feed file, default
 * stubs/station/feed.xml]; it runs until killed.
 */
public class StationServer {

    /** One silent MPEG-1 layer III frame: 128 kbps, 44.1 kHz, 417 bytes, 26 ms of audio. */
    private static final byte[] SILENT_FRAME = new byte[417];

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0x64;
    }

    /** What the server knows of one station. */
    private static final class Station {
        int open;
        int peak;
        final Set<String> clients = new HashSet<String>();
    }

    private final int requestedPort;
    private final File feedFile;
    private final Map<String, Station> stations = new ConcurrentHashMap<String, Station>();
    private volatile boolean running;
    private HttpServer server;
    private ExecutorService executor;
    private byte[] thumb;

    public StationServer(int port, File feedFile) {
        this.requestedPort = port;
        this.feedFile = feedFile;
    }

    public void start() throws IOException {
        // Binds only to the loopback address, so unlike a station's server it accepts no
        // connections from other machines.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    /** The port the server is bound to. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+", "").split("/");
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0]);
        } else if ((path.length == 1) && "rss.xml".equals(path[0])) {
            if (feedFile.isFile()) {
                send(exchange, 200, "application/rss+xml", Files.readAllBytes(feedFile.toPath()));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } else if ((path.length == 1) && "thumb.png".equals(path[0])) {
            send(exchange, 200, "image/png", thumb());
        } else if ((path.length == 2) && !path[0].isEmpty() && "stream".equals(path[1])) {
            stream(exchange, path[0]);
        } else if ((path.length == 2) && !path[0].isEmpty() && "7.html".equals(path[1])) {
            send(exchange, 200, "text/html",
                    ("<html><body>" + statusLine(path[0]) + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, (body.length == 0) ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private Station station(String name) {
        Station station = stations.get(name);
        if (station == null) {
            stations.putIfAbsent(name, new Station());
            station = stations.get(name);
        }
        return station;
    }

    /** The title the station plays. */
    static String title(String name) {
        return System.getProperty("station.title." + name, name + " live");
    }

    /** current,status,peak,max,unique,bitrate,title of the station. */
    String statusLine(String name) {
        Station station = station(name);
        synchronized (station) {
            // Status is always 1 here, where SHOUTcast reports 0 while no source is connected; max
            // and bitrate come from system properties, so station.bitrate never changes the 128
            // kbps frames actually sent.
            return station.open + ",1," + station.peak + "," + System.getProperty("station.max", "32") + ","
                    + station.clients.size() + "," + System.getProperty("station.bitrate", "128") + "," + title(name);
        }
    }

    /** Streams silent audio at about its own pace until the client closes or the server stops. */
    private void stream(HttpExchange exchange, String name) throws IOException {
        Station station = station(name);
        synchronized (station) {
            station.open++;
            station.peak = Math.max(station.peak, station.open);
            station.clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", title(name));
            // No ICY metadata is ever interleaved, even when the client asks for it with an
            // Icy-MetaData: 1 request header, which SHOUTcast answers with an icy-metaint header
            // and periodic title blocks.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (running) {
                out.write(SILENT_FRAME);
                out.flush();
                Thread.sleep(26);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away or the server stops
        } finally {
            synchronized (station) {
                station.open--;
            }
        }
    }

    private synchronized byte[] thumb() throws IOException {
        if (thumb == null) {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    image.setRGB(x, y, (((x / 4) + (y / 4)) % 2 == 0) ? 0x1565C0 : Color.WHITE.getRGB());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            thumb = out.toByteArray();
        }
        return thumb;
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8117;
        File feed = new File((args.length > 1) ? args[1] : "stubs/station/feed.xml");
        StationServer server = new StationServer(port, feed);
        server.start();
        System.out.println("Station server on http://127.0.0.1:" + server.getPort() + "/");
    }
}
