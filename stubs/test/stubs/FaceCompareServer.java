package stubs;

import com.dalvario.COMFaceCompareCloudResponse;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the cloud face-compare service, which can't be reached from here: an HTTP server
 * on a free localhost port. It reads the multipart request (appKey, appSecret, imageDataOne and
 * imageDataTwo) and answers in the JSON of COMFaceCompareCloudResponse. Its confidence is no face
 * matcher: it is 100 less the mean difference, in percent, of the two images' grey levels on an
 * 8 x 8 grid, so equal images give 100 and unlike ones less. A missing or unreadable image gets
 * the state IMAGE_ERROR and a message.
 */
public final class FaceCompareServer implements AutoCloseable {
    private static final int GRID = 8;
    private final HttpServer server;

    public FaceCompareServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give BaseRecognitionActivity.faceCompareUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/face/v1/compare";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        COMFaceCompareCloudResponse.CollectionsInfo info = new COMFaceCompareCloudResponse.CollectionsInfo();
        try (InputStream in = exchange.getRequestBody()) {
            Map<String, byte[]> parts = parts(exchange.getRequestHeaders().getFirst("Content-Type"), in.readAllBytes());
            float[] one = grey(parts.get("imageDataOne"));
            float[] two = grey(parts.get("imageDataTwo"));
            if (one == null || two == null) {
                info.state = "IMAGE_ERROR";
                info.errorMessage = (one == null ? "imageDataOne" : "imageDataTwo") + " missing or unreadable";
            } else {
                float difference = 0;
                for (int i = 0; i < one.length; i++) {
                    difference += Math.abs(one[i] - two[i]);
                }
                info.confidence = 100 - difference / one.length * 100 / 255;
                info.state = "SUCCESS";
                info.errorMessage = "";
            }
        }
        COMFaceCompareCloudResponse response = new COMFaceCompareCloudResponse();
        response.collection = new ArrayList<>();
        response.collection.add(info);
        byte[] body = new Gson().toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> parts(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        // ISO-8859-1 keeps every byte as one char, so the images come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + contentType.substring(b + 9).replace("\"", "")))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int n = part.indexOf("name=\"");
            if (headersEnd < 0 || n < 0 || n > headersEnd) {
                continue;
            }
            // The part ends with the line break before the next delimiter.
            String content = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
            parts.put(part.substring(n + 6, part.indexOf('"', n + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** The image's mean grey levels on a GRID x GRID grid, or null when it is missing or unreadable. */
    private static float[] grey(byte[] image) throws IOException {
        BufferedImage img = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
        if (img == null) {
            return null;
        }
        float[] cells = new float[GRID * GRID];
        int[] counts = new int[GRID * GRID];
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y);
                int cell = y * GRID / img.getHeight() * GRID + x * GRID / img.getWidth();
                cells[cell] += ((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) / 3f;
                counts[cell]++;
            }
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i] = counts[i] == 0 ? 0 : cells[i] / counts[i];
        }
        return cells;
    }
}
