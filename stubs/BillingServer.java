// Stand-in for the app's billing server (VoiceSwapBilling.BASE_URL), for runs and tests here: it
// keeps each device's free uses, share bonus and premium in memory and answers every call the app
// makes. Payments stay unpaid unless a test calls markPaid. Run alone: java stubs/BillingServer.java
// The app reaches it through stubs/hosts (-Djdk.net.hosts.file), which maps the server's name here.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class BillingServer {

    static final int PORT = 4009;
    static final int FREE_LIMIT = 3;
    static final Map<String, Double> PRICES = Map.of("mensal", 9.90, "trimestral", 24.90, "anual", 79.90);
    static final Map<String, Integer> DAYS = Map.of("mensal", 30, "trimestral", 90, "anual", 365);

    static HttpServer server;
    // Keyed by deviceId + "|" + day.
    static final Map<String, Integer> uses = new HashMap<>();
    static final Map<String, Integer> bonus = new HashMap<>();
    // deviceId -> {plano, premiumAte}; paymentId -> {deviceId, plano}.
    static final Map<String, String[]> premium = new HashMap<>();
    static final Map<String, String[]> payments = new HashMap<>();
    static final List<String> notices = new ArrayList<>();
    static String appConfig;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Billing stand-in on 127.0.0.1:" + PORT);
    }

    /** Starts listening, or forgets all state when it already is. */
    public static synchronized void start() throws IOException {
        uses.clear();
        bonus.clear();
        premium.clear();
        payments.clear();
        notices.clear();
        setAppConfig(false, false, 1, "Atualize o app para continuar.", "https://app-share.example/ZapAudioMod", "");
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/api/voiceswap/", BillingServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static synchronized void markPaid(String paymentId) {
        String[] payment = payments.get(paymentId);
        String until = LocalDate.now().plusDays(DAYS.get(payment[1])).toString();
        premium.put(payment[0], new String[] {payment[1], until});
    }

    public static synchronized void setAppConfig(boolean forceUpdate, boolean serverForceFlag, int minVersionCode,
                                                 String updateMessage, String updateUrl, String blockReason) {
        appConfig = "{\"forceUpdate\":" + forceUpdate + ",\"serverForceFlag\":" + serverForceFlag
                + ",\"minVersionCode\":" + minVersionCode + ",\"updateMessage\":" + quote(updateMessage)
                + ",\"updateUrl\":" + quote(updateUrl) + ",\"blockReason\":" + quote(blockReason) + "}";
    }

    public static synchronized void addNotice(String id, String titulo, String texto, String tipo) {
        notices.add("{\"id\":" + quote(id) + ",\"titulo\":" + quote(titulo) + ",\"texto\":" + quote(texto)
                + ",\"tipo\":" + quote(tipo) + "}");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/voiceswap/".length());
        String query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String device = field(query == null ? body : query.replace('=', ':'), "deviceId");
        String day = device + "|" + LocalDate.now();
        int code = 200;
        String reply;
        switch (path) {
            case "status":
            case "verificar-pagamento":
                reply = status(device, "");
                break;
            case "use":
                if (isPremium(device) || uses.getOrDefault(day, 0) < FREE_LIMIT + bonus.getOrDefault(day, 0)) {
                    uses.merge(day, 1, Integer::sum);
                    reply = status(device, "");
                } else {
                    code = 402;
                    reply = status(device, "\"error\":\"limit_reached\",");
                }
                break;
            case "share":
                boolean already = bonus.containsKey(day);
                bonus.putIfAbsent(day, 1);
                reply = status(device, "\"ok\":true,\"already\":" + already + ",\"mensagem\":" + quote(already
                        ? "Você já resgatou o bônus de compartilhar hoje."
                        : "Obrigado por compartilhar! +1 uso grátis hoje.") + ",");
                break;
            case "criar-pix":
                String plano = field(body, "plano");
                if (!PRICES.containsKey(plano)) {
                    code = 400;
                    reply = "{\"error\":" + quote("Plano inválido: " + plano) + "}";
                    break;
                }
                String paymentId = "pay-" + (payments.size() + 1);
                payments.put(paymentId, new String[] {device, plano});
                String valor = String.format(java.util.Locale.US, "%.2f", PRICES.get(plano));
                String pix = "000201" + tlv("26", tlv("00", "BR.GOV.BCB.PIX") + tlv("01", "pix@billing-server.example")
                        + tlv("02", "VoiceSwap " + plano)) + tlv("52", "0000") + tlv("53", "986") + tlv("54", valor)
                        + tlv("58", "BR") + tlv("59", "VOICESWAP") + tlv("60", "SAO PAULO")
                        + tlv("62", tlv("05", paymentId));
                reply = "{\"paymentId\":" + quote(paymentId) + ",\"valor\":" + valor + ",\"mensagem\":"
                        + quote("Pague o PIX do plano " + plano + " e toque em Verificar pagamento.")
                        + ",\"qr_code\":" + quote(pix) + ",\"qr_code_base64\":"
                        + quote("data:image/png;base64," + png(pix)) + "}";
                break;
            case "app-config":
                reply = appConfig;
                break;
            case "notices":
                reply = "{\"notices\":[" + String.join(",", notices) + "]}";
                break;
            default:
                code = 404;
                reply = "{\"error\":\"not_found\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // No kept-alive connection outlives stop(): a stopped server is unreachable at once.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static boolean isPremium(String device) {
        String[] p = premium.get(device);
        return p != null && p[1].compareTo(LocalDate.now().toString()) >= 0;
    }

    /** The status fields, after [extra] (fields ending in a comma). */
    static String status(String device, String extra) {
        String day = device + "|" + LocalDate.now();
        boolean isPremium = isPremium(device);
        int used = uses.getOrDefault(day, 0);
        int limit = FREE_LIMIT + bonus.getOrDefault(day, 0);
        int left = Math.max(0, limit - used);
        String[] p = isPremium ? premium.get(device) : new String[] {null, null};
        return "{" + extra + "\"premium\":" + isPremium + ",\"podeUsar\":" + (isPremium || left > 0)
                + ",\"usosHoje\":" + used + ",\"usosRestantes\":" + left + ",\"limiteGratis\":" + limit
                + ",\"premiumAte\":" + quote(p[1]) + ",\"plano\":" + quote(p[0]) + "}";
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"?" + name + "\"?\\s*:\\s*\"?([^\"&,}]*)").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /** A PIX (EMV) field: id, two-digit length, value. */
    static String tlv(String id, String value) {
        return id + String.format("%02d", value.length()) + value;
    }

    /** A picture of the code (one square per bit of its bytes), not a scannable QR. */
    static String png(String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int side = (int) Math.ceil(Math.sqrt(bytes.length * 8.0));
        BufferedImage image = new BufferedImage(side * 4, side * 4, BufferedImage.TYPE_INT_RGB);
        for (int bit = 0; bit < side * side; bit++) {
            boolean dark = bit < bytes.length * 8 && (bytes[bit / 8] >> (bit % 8) & 1) == 1;
            for (int dy = 0; dy < 4; dy++) {
                for (int dx = 0; dx < 4; dx++) {
                    image.setRGB(bit % side * 4 + dx, bit / side * 4 + dy, dark ? 0x000000 : 0xFFFFFF);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
