package mobletserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the moblet server, which can't be had here. It serves one moblet folder on
 * loopback: manifest.mil and module files compiled to binary MIL, images, data fetched from an
 * endpoint, named services computed by the folder's XSL files, and the folder's files as they
 * are. moblet.properties gives the content version ("version"), the expiry time ("expires", ms
 * since 1970) and "expired=true".
 *
 * Usage: java mobletserver.MobletServer FOLDER PORT
 */
public final class MobletServer implements HttpHandler {
    private final File folder;
    private final HttpServer server;
    private int nextUserId = 1000;

    /** Each request: its at value, the headers naming what it asked for and the user, and its URI; or the method and URI of a plain file request. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public MobletServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        MobletServer server = new MobletServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + server.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String at = headers.getFirst("at");
        byte[] body = readAll(exchange.getRequestBody());
        byte[] reply;
        if (at == null) {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            reply = readAll(new FileInputStream(file));
        } else {
            String[] named = { "tid", "rid", "url", "endpoint", "name", "uid" };
            String request = "at=" + at;
            for (int i = 0; i < named.length; i++) {
                if (headers.getFirst(named[i]) != null) request += " " + named[i] + "=" + headers.getFirst(named[i]);
            }
            requests.add(request + " " + exchange.getRequestURI());
            int status = 0;
            byte[] payload;
            try {
                payload = answer(at, headers, body);
            } catch (Exception e) {
                status = 1;
                payload = error(String.valueOf(e.getMessage()));
            }
            reply = reply(status, headers.getFirst("uid"), payload);
        }
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private byte[] answer(String at, Headers headers, byte[] body) throws Exception {
        switch (Integer.parseInt(at)) {
        case 4:
            return parts(MilCodec.compile(parse(new File(folder, "manifest.mil")), "mil.manifest"));
        case 1: {
            String file = headers.getFirst("tid");
            return parts(MilCodec.compile(parse(new File(folder, file)), "mil." + file.substring(0, file.length() - 4)));
        }
        case 2:
            return readAll(new FileInputStream(new File(folder, headers.getFirst("rid"))));
        case 7: {
            Element reply = fetch(headers.getFirst("url"), null, null);
            String xsl = headers.getFirst("xsl");
            if (xsl != null) reply = transform(xsl, reply.getOwnerDocument());
            return parts(MilCodec.compile(reply, "result"));
        }
        case 8:
            return parts(MilCodec.compile(fetch(headers.getFirst("endpoint"), request(body), null), "result"));
        case 5:
            return parts(MilCodec.compile(transform(headers.getFirst("name") + ".xsl", request(body)), "result"));
        case 6:
            return parts(MilCodec.compile(fetch(headers.getFirst("endpoint"), request(body),
                    headers.getFirst("soapAction")), "result"));
        default:
            throw new IOException("Unknown request " + at);
        }
    }

    /** The reply layout: status, user id, version, expiry, length, then the payload. */
    private byte[] reply(int status, String uid, byte[] payload) throws IOException {
        Properties properties = new Properties();
        File file = new File(folder, "moblet.properties");
        if (file.isFile()) {
            InputStream in = new FileInputStream(file);
            properties.load(in);
            in.close();
        }
        int userId;
        try {
            userId = Integer.parseInt(uid);
        } catch (RuntimeException e) {
            synchronized (this) {
                userId = nextUserId++;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(status);
        write(out, userId, 3);
        write(out, Integer.parseInt(properties.getProperty("version", "1").trim()), 3);
        if ("true".equals(properties.getProperty("expired"))) {
            out.write(3);
        } else if (properties.getProperty("expires") != null) {
            out.write(1);
            write(out, Long.parseLong(properties.getProperty("expires").trim()), 8);
        } else {
            out.write(0);
        }
        write(out, payload.length, 3);
        out.write(payload);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) out.write((int) (value >>> (8 * i)) & 0xff);
    }

    /** Part 0 and part 1, behind the varint length of part 0. */
    private static byte[] parts(byte[][] parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MilCodec.writeVarInt(out, parts[0].length);
        out.write(parts[0], 0, parts[0].length);
        out.write(parts[1], 0, parts[1].length);
        return out.toByteArray();
    }

    private static byte[] error(String message) {
        try {
            Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element error = xml.createElement("error");
            error.appendChild(xml.createTextNode(message));
            return parts(MilCodec.compile(error, "error"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A posted MIL body inside request, read with the string table of the document its header names. */
    private Document request(byte[] body) throws Exception {
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element request = xml.createElement("request");
        xml.appendChild(request);
        String name = MilCodec.header(body, new int[1]);
        String file = name.startsWith("mil.") ? name.substring(4) + ".mil" : name;
        byte[] table = MilCodec.compile(parse(new File(folder, file)), name)[0];
        MilCodec.decode(body, table, request);
        return xml;
    }

    private Element transform(String stylesheet, Document input) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer(
                new StreamSource(new File(folder, stylesheet)));
        DOMResult result = new DOMResult();
        transformer.transform(new DOMSource(input), result);
        return ((Document) result.getNode()).getDocumentElement();
    }

    /** Fetches an XML document, posting the request when there is one. */
    private static Element fetch(String url, Document request, String soapAction) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url.indexOf("://") == -1 ? "http://" + url : url).openConnection();
        if (request != null) {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml");
            if (soapAction != null) connection.setRequestProperty("SOAPAction", soapAction);
            OutputStream out = connection.getOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(request), new StreamResult(out));
            out.close();
        }
        InputStream in = connection.getInputStream();
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } finally {
            in.close();
        }
    }

    private static Element parse(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
