package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stub.server.State.Account;
import stub.server.State.Device;
import stub.server.State.Wallet;

/**
 * Stand-in wallet server (test support, not product code): the token service provider the app
 * talks to, on 127.0.0.1 only. POST request XML to /tsp/&lt;root element&gt;, get the answer XML;
 * POST /sms delivers the binding SMS as an operator would. State lives in memory. See
 * stubs/README.md.
 */
public final class StubServer {

    public static final int DEFAULT_PORT = 8089;

    private static StubServer current;

    private final HttpServer http;
    private final ExecutorService pool;
    private final State state = new State();
    private final Ops ops = new Ops(state);
    private final boolean quiet = Boolean.getBoolean("stub.server.quiet");

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/tsp/", this::tsp);
        http.createContext("/sms", this::sms);
        http.createContext("/state", ex -> send(ex, 200, "text/plain", dump()));
        http.start();
    }

    /** Starts the server (port 0 = any free port), stopping one already running. */
    public static synchronized StubServer start(int port) throws IOException {
        stop();
        current = new StubServer(port);
        return current;
    }

    public static synchronized void stop() {
        if (current != null) {
            current.http.stop(0);
            current.pool.shutdownNow();
            current = null;
        }
    }

    /** The port the running server listens on. */
    public static synchronized int port() {
        if (current == null) throw new IllegalStateException("stub server not started");
        return current.http.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:8089 */
    public static String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Same as POST /sms; returns null when delivered, else why not. */
    public static String deliverSms(String from, String to, String text) {
        StubServer s;
        synchronized (StubServer.class) {
            s = current;
        }
        if (s == null) throw new IllegalStateException("stub server not started");
        synchronized (s.state) {
            return s.ops.deliverSms(from == null ? "" : from, to == null ? "" : to, text == null ? "" : text);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Stand-in wallet server on " + baseUrl() + " (POST /tsp/<ReqXxx>, POST /sms, GET /state)");
    }

    // ---------------------------------------------------------------- handlers

    private void tsp(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, "text/plain", "POST only");
                return;
            }
            byte[] body = read(ex.getRequestBody());
            Req r;
            try {
                r = Req.parse(body);
            } catch (Exception e) {
                send(ex, 400, "text/plain", "not XML: " + e.getMessage());
                return;
            }
            String path = ex.getRequestURI().getPath();
            String named = path.substring(path.lastIndexOf('/') + 1);
            if (!named.equals(r.op)) log("path " + path + " carries " + r.op + "; answering " + r.op);
            String answer;
            synchronized (state) {
                answer = ops.handle(r);
            }
            Matcher m = Pattern.compile("result=\"(\\w+)\" msg=\"([^\"]*)\" errCode=\"(\\w*)\"").matcher(answer);
            log(r.op + " -> " + (m.find() ? m.group(1) + (m.group(3).isEmpty() ? "" : " " + m.group(3) + " " + m.group(2)) : "?"));
            send(ex, 200, "application/xml; charset=UTF-8", answer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "stub server error: " + e);
        }
    }

    /** Binding SMS: fields from, to and body (or text), as a JSON object. */
    private void sms(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        String body = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        while (m.find()) f.put(m.group(1), m.group(2).replace("\\\"", "\"").replace("\\\\", "\\"));
        String text = f.containsKey("body") ? f.get("body") : f.getOrDefault("text", "");
        String why;
        synchronized (state) {
            why = ops.deliverSms(f.getOrDefault("from", ""), f.getOrDefault("to", ""), text);
        }
        log("SMS from " + f.get("from") + " -> " + (why == null ? "bound" : why));
        if (why == null) send(ex, 200, "text/plain", "OK");
        else send(ex, why.startsWith("no device") ? 404 : 400, "text/plain", why);
    }

    private String dump() {
        StringBuilder b = new StringBuilder();
        synchronized (state) {
            for (Device d : state.devices.values()) b.append("device ").append(d.id).append(" token=").append(d.token).append(" mobile=").append(d.mobile).append('\n');
            for (Wallet w : state.wallets.values()) {
                b.append("wallet ").append(w.mobile).append(" registered=").append(w.registered).append(" name=").append(w.name)
                        .append(" address=").append(w.address).append(" vpa=").append(w.vpa).append(" kyc=").append(w.kyc)
                        .append(" pinSet=").append(!w.pin.isEmpty()).append(" balance=").append(State.amount(w.balance()))
                        .append(" tokens=").append(w.tokens.size()).append('\n');
            }
            for (Account a : state.accounts.values()) {
                b.append("account ").append(a.id).append(" mobile=").append(a.phone).append(" bank=").append(a.bankId)
                        .append(" balance=").append(State.amount(a.balance)).append(" linked=").append(a.linked)
                        .append(" default=").append(a.isDefault).append(" unlinkedBy=").append(a.unlinkedBy).append('\n');
            }
            for (State.Txn t : state.txns.values()) {
                b.append("txn ").append(t.id).append(' ').append(t.kind).append(' ').append(t.status).append(' ')
                        .append(State.amount(t.amount)).append(" from=").append(t.payerVpa).append(" to=").append(t.payeeVpa).append('\n');
            }
            for (State.Dispute d : state.disputes.values()) b.append("dispute ").append(d.id).append(" txn=").append(d.txnId).append(" contact=").append(d.contact).append('\n');
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- plumbing

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private void log(String line) {
        if (!quiet) System.err.println("[stub-server] " + line);
    }
}
