/*
 * Stand-in for the custom-order REST API server, which can't be had: a plain server on loopback
 * that checks each request's signature, signs each answer, registers devices, hands out S3
 * credentials and keeps one JSON document store keyed by path, seeded from a data file.
 * Run: mvn -q compile exec:exec@standin -Ddata=FILE (the README says how to write the data file).
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;

public class ApiStandIn extends Handler.Abstract {

    static final String JSON = "application/json";
    /** Query parameters holding a JSON array of ids, and the list items' field they match. */
    static final String[][] ID_LISTS = {{"kataCds", "kataCd"}, {"patternIds", "patternId"}, {"stampIds", "stampId"}};

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, String> apps = new TreeMap<String, String>();
    private final Map<String, JsonNode> documents = new TreeMap<String, JsonNode>();
    private final JsonNode data;
    private final Server server;
    private int nextUuid;

    public ApiStandIn(int port, File dataFile) throws Exception {
        data = mapper.readTree(dataFile);
        for (JsonNode app : data.path("apps")) {
            apps.put(app.path("applicationId").asText(), app.path("applicationKey").asText());
        }
        Iterator<Map.Entry<String, JsonNode>> seeds = data.path("documents").fields();
        while (seeds.hasNext()) {
            Map.Entry<String, JsonNode> seed = seeds.next();
            documents.put(seed.getKey(), seed.getValue());
        }
        server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server.setHandler(this);
    }

    public void open() throws Exception {
        server.start();
    }

    public void close() throws Exception {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        new ApiStandIn(Integer.parseInt(args[0]), new File(args[1])).open();
        System.out.println("API stand-in on port " + args[0]);
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        String method = request.getMethod();
        String body = Content.Source.asString(request, StandardCharsets.UTF_8);
        String pathQuery = request.getHttpURI().getPathQuery();
        String path = request.getHttpURI().getPath();
        String appId = request.getHeaders().get("X-JINSPAINT-Application-Id");
        String appKey = appId == null ? null : apps.get(appId);
        boolean hasBody = "POST".equals(method) || "PUT".equals(method);
        String contentType = hasBody ? request.getHeaders().get("Content-Type") : "";
        String expected = appKey == null ? null : hmac(method + "\n" + Request.getServerName(request) + "\n" + pathQuery
                + "\n" + contentType + "\nHmacSHA256\n1\n" + appId + "\n" + request.getHeaders().get("X-JINSPAINT-Timestamp")
                + "\n" + (hasBody ? DigestUtils.sha256Hex(body) : ""), appKey);

        int status = 200;
        JsonNode answer;
        if (expected == null || !expected.equals(request.getHeaders().get("X-JINSPAINT-Signature"))) {
            status = 403;
            answer = error("ERROR_CODE_03", "signature mismatch");
        } else {
            synchronized (documents) {
                answer = route(method, path, Request.extractQueryParameters(request).toStringArrayMap(), body, request);
            }
            if (answer == null) {
                status = 404;
                answer = error("ERROR_CODE_05", "no resource at " + path);
            }
        }
        send(response, callback, status, mapper.writeValueAsString(answer), appId, appKey);
        return true;
    }

    private JsonNode route(String method, String path, Map<String, String[]> query, String body, Request request)
            throws Exception {
        String[] segments = path.substring(1).split("/");
        boolean collection = segments.length % 2 == 1;
        if ("POST".equals(method) && "/devices".equals(path)) {
            ObjectNode answer = mapper.createObjectNode();
            String uuid = nextUuid < data.path("uuids").size() ? data.path("uuids").get(nextUuid++).asText() : null;
            answer.putObject("device").put("uuid", uuid == null ? UUID.randomUUID().toString() : uuid);
            return answer;
        }
        if ("GET".equals(method) && "/aws/credentials".equals(path)) {
            return credentials(request.getHeaders().get("X-JINSPAINT-Uuid"));
        }
        if ("GET".equals(method) && "/address/search".equals(path)) {
            ArrayNode found = mapper.createArrayNode();
            for (JsonNode address : data.path("addresses")) {
                if (address.path("zipCode1").asText().equals(first(query, "zipCode1"))
                        && address.path("zipCode2").asText().equals(first(query, "zipCode2"))) {
                    found.add(address);
                }
            }
            return found.isEmpty() ? null : mapper.createObjectNode().set("addresses", found);
        }
        if ("POST".equals(method) && segments.length == 2 && "settlements".equals(segments[0])) {
            return mapper.createObjectNode().put("orderId", segments[1])
                    .put("settlementsUrl", "http://localhost:" + Request.getLocalPort(request) + "/payment/" + segments[1]);
        }
        if ("GET".equals(method)) {
            JsonNode document = documents.get(path);
            return document == null ? list(path) : filter(document, query);
        }
        if ("DELETE".equals(method)) {
            boolean removed = documents.remove(path) != null;
            removed |= documents.keySet().removeIf(key -> key.startsWith(path + "/"));
            return removed ? mapper.createObjectNode() : null;
        }
        JsonNode document = body.isEmpty() ? mapper.createObjectNode() : mapper.readTree(body);
        if ("POST".equals(method) && collection) {
            String id = UUID.randomUUID().toString();
            Iterator<Map.Entry<String, JsonNode>> fields = document.fields();
            if (fields.hasNext()) {
                Map.Entry<String, JsonNode> only = fields.next();
                if (only.getValue().hasNonNull(only.getKey() + "Id")) {
                    id = only.getValue().get(only.getKey() + "Id").asText();
                } else if (only.getValue().isObject()) {
                    ((ObjectNode) only.getValue()).put(only.getKey() + "Id", id);
                }
            }
            documents.put(path + "/" + id, document);
            return document;
        }
        documents.put(path, document);
        return document;
    }

    /**
     * What was stored under a collection path: each item's one object, under that key's plural; or
     * else, for ITEM/FIELD, that field of the item's one object.
     */
    private JsonNode list(String path) {
        int slash = path.lastIndexOf('/');
        JsonNode parent = slash > 0 ? documents.get(path.substring(0, slash)) : null;
        if (parent != null && parent.size() == 1 && parent.elements().next().has(path.substring(slash + 1))) {
            String field = path.substring(slash + 1);
            return mapper.createObjectNode().set(field, parent.elements().next().get(field));
        }
        ObjectNode answer = null;
        for (Map.Entry<String, JsonNode> entry : documents.entrySet()) {
            String rest = entry.getKey().startsWith(path + "/") ? entry.getKey().substring(path.length() + 1) : null;
            if (rest == null || rest.contains("/")) {
                continue;
            }
            answer = answer == null ? mapper.createObjectNode() : answer;
            Iterator<Map.Entry<String, JsonNode>> fields = entry.getValue().fields();
            if (fields.hasNext()) {
                Map.Entry<String, JsonNode> only = fields.next();
                String plural = only.getKey().endsWith("y")
                        ? only.getKey().substring(0, only.getKey().length() - 1) + "ies" : only.getKey() + "s";
                ArrayNode items = answer.has(plural) ? (ArrayNode) answer.get(plural) : answer.putArray(plural);
                items.add(only.getValue());
            }
        }
        return answer;
    }

    /** Keeps only the list items that an id-list query parameter names. */
    private JsonNode filter(JsonNode document, Map<String, String[]> query) throws Exception {
        JsonNode result = document.deepCopy();
        for (String[] idList : ID_LISTS) {
            String ids = first(query, idList[0]);
            if (ids == null) {
                continue;
            }
            Set<String> wanted = new HashSet<String>();
            for (JsonNode id : mapper.readTree(ids)) {
                wanted.add(id.asText());
            }
            for (JsonNode value : result) {
                if (value.isArray()) {
                    Iterator<JsonNode> items = value.elements();
                    while (items.hasNext()) {
                        if (!wanted.contains(items.next().path(idList[1]).asText())) {
                            items.remove();
                        }
                    }
                }
            }
        }
        return result;
    }

    /** S3 credentials, AES/CBC encrypted with the caller's UUID as key and IV. */
    private JsonNode credentials(String uuid) throws Exception {
        JsonNode s3 = data.path("s3");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String plain = mapper.createObjectNode().put("accessKeyId", s3.path("accessKeyId").asText())
                .put("secretAccessKey", s3.path("secretAccessKey").asText())
                .put("sessionToken", UUID.randomUUID().toString())
                .put("expiration", format.format(new Date(System.currentTimeMillis() + 3600000))).toString();
        byte[] key = Hex.decodeHex(uuid.replace("-", ""));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        ObjectNode answer = mapper.createObjectNode();
        answer.putObject("credential").put("data", Hex.encodeHexString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8))));
        return answer;
    }

    private void send(Response response, Callback callback, int status, String body, String appId, String appKey)
            throws Exception {
        String requestId = UUID.randomUUID().toString();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = format.format(new Date());
        String hash = DigestUtils.sha256Hex(body);
        response.setStatus(status);
        response.getHeaders().put("Content-Type", JSON);
        response.getHeaders().put("X-JINSPAINT-Request-Id", requestId);
        response.getHeaders().put("X-JINSPAINT-Timestamp", timestamp);
        response.getHeaders().put("Content-Hash", hash);
        if (appKey != null) {
            response.getHeaders().put("X-JINSPAINT-Signature", hmac(status + "\n" + JSON + "\n" + requestId + "\n"
                    + appId + "\n" + timestamp + "\n" + hash, appKey));
        }
        Content.Sink.write(response, true, body, callback);
    }

    private JsonNode error(String code, String message) {
        ObjectNode error = mapper.createObjectNode().put("errorCode", code);
        error.putObject("error").put("message", message);
        return error;
    }

    private static String first(Map<String, String[]> query, String name) {
        String[] values = query.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    static String hmac(String content, String key) {
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key).hmacHex(content);
    }
}
