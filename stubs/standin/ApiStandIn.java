/*
 * Stand-in for the custom-order REST API server, which can't be had: a plain server on loopback
 * that checks each request's signature, signs each answer, registers devices, hands out S3
 * credentials and keeps one JSON document store keyed by path, seeded from a data file. It also
 * starts the S3 emulator (s3proxy over a local folder) that those credentials open.
 * Run: mvn -q compile exec:exec@standin -Ddata=FILE (the README says how to write the data file).
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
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
import org.eclipse.jetty.server.Request;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Serves the API on loopback: each request is checked against an HMAC-SHA256 signature built from
 * its own parts and the caller's application key, routed to fixed endpoints or to the path-keyed
 * document store, and answered with JSON plus a response signature.
 */
public class ApiStandIn extends AbstractHandler {

    /**
     * Sent as the response Content-Type and also signed as part of the response string in send, so
     * both must stay equal.
     */
    static final String JSON = "application/json";
    /** Query parameters holding a JSON array of ids, and the list items' field they match. */
    static final String[][] ID_LISTS = {{"kataCds", "kataCd"}, {"patternIds", "patternId"}, {"stampIds", "stampId"}};

    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Application id to application key, filled from the data file's apps array; a repeated id
     * keeps the last key.
     */
    private final Map<String, String> apps = new TreeMap<String, String>();
    /**
     * Path to stored JSON, seeded from the data file and changed by PUT, POST and DELETE; every
     * access happens inside route under a lock on this map, and TreeMap order decides item order
     * in list answers.
     */
    private final Map<String, JsonNode> documents = new TreeMap<String, JsonNode>();
    /**
     * The parsed data file, read but never changed after construction; route, open and credentials
     * take uuids, addresses and s3 settings from it.
     */
    private final JsonNode data;
    private final Server server;
    /**
     * Index of the next seeded UUID that POST /devices hands out; it is only touched inside route,
     * so the documents lock also covers it.
     */
    private int nextUuid;
    /**
     * Both stay null unless open found s3.directory, which is why close checks before stopping
     * them.
     */
    private S3Proxy s3Proxy;
    private BlobStoreContext blobStores;

    /**
     * Only loads data and builds the server; nothing listens until open is called.
     */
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
        // Binding to the loopback address keeps the server unreachable from other hosts.
        server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server.setHandler(this);
    }

    /** Starts the API and, when the data file gives s3.directory, the S3 emulator on s3.endpoint. */
    public void open() throws Exception {
        // path gives a missing node rather than null when s3 is absent, so hasNonNull is simply
        // false and no emulator starts.
        JsonNode s3 = data.path("s3");
        if (s3.hasNonNull("directory")) {
            File directory = new File(s3.get("directory").asText());
            for (JsonNode bucket : s3.path("buckets")) {
                // Makes each listed bucket's folder up front so the bucket exists under the
                // filesystem blob store when the emulator starts.
                new File(directory, bucket.asText()).mkdirs();
            }
            Properties properties = new Properties();
            properties.setProperty("jclouds.filesystem.basedir", directory.getAbsolutePath());
            blobStores = ContextBuilder.newBuilder("filesystem").overrides(properties).build(BlobStoreContext.class);
            // The emulator accepts the same key pair that credentials encrypts and hands out, so
            // clients can use what the API gave them.
            s3Proxy = S3Proxy.builder().blobStore(blobStores.getBlobStore()).endpoint(URI.create(s3.get("endpoint").asText()))
                    .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, s3.get("accessKeyId").asText(),
                            s3.get("secretAccessKey").asText())
                    .ignoreUnknownHeaders(true) // the session token header
                    .build();
            // Started before the API server so the emulator is already up when clients begin
            // fetching credentials.
            s3Proxy.start();
        }
        server.start();
    }

    public void close() throws Exception {
        server.stop();
        if (s3Proxy != null) {
            s3Proxy.stop();
            blobStores.close();
        }
    }

    public static void main(String[] args) throws Exception {
        new ApiStandIn(Integer.parseInt(args[0]), new File(args[1])).open();
        System.out.println("API stand-in on port " + args[0]);
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Marking the request handled keeps Jetty from passing it on to any other handler.
        baseRequest.setHandled(true);
        try {
            String method = request.getMethod();
            // The whole body is read first because its SHA-256 hash is part of the signed string.
            String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String path = request.getRequestURI();
            // The raw query string is signed as sent, so reordering or re-encoding parameters
            // breaks the match.
            String pathQuery = request.getQueryString() == null ? path : path + "?" + request.getQueryString();
            String appId = request.getHeader("X-JINSPAINT-Application-Id");
            // A missing or unknown application id leaves appKey null, which makes expected null
            // and the request fail with 403.
            String appKey = appId == null ? null : apps.get(appId);
            // Only POST and PUT sign a content type and body hash; other methods put empty strings
            // in those two places.
            boolean hasBody = "POST".equals(method) || "PUT".equals(method);
            String contentType = hasBody ? request.getHeader("Content-Type") : "";
            // Newline-joined string: method, server name, path and query, content type, the fixed
            // words HmacSHA256 and 1, app id, timestamp header, body hash. A GET of /a?x=1 signs
            // "GET\nHOST\n/a?x=1\n\nHmacSHA256\n1\nID\nTS\n".
            String expected = appKey == null ? null : hmac(method + "\n" + request.getServerName() + "\n" + pathQuery
                    + "\n" + contentType + "\nHmacSHA256\n1\n" + appId + "\n" + request.getHeader("X-JINSPAINT-Timestamp")
                    + "\n" + (hasBody ? DigestUtils.sha256Hex(body) : ""), appKey);

            int status = 200;
            JsonNode answer;
            // Exact string comparison against lowercase hex, so the client must send lowercase hex
            // too.
            if (expected == null || !expected.equals(request.getHeader("X-JINSPAINT-Signature"))) {
                status = 403;
                answer = error("ERROR_CODE_03", "signature mismatch");
            } else {
                // The lock keeps concurrent requests from interleaving reads and writes of
                // documents and nextUuid.
                synchronized (documents) {
                    answer = route(method, path, request, body);
                }
                // route returns null to mean nothing was found, which becomes a 404 with
                // ERROR_CODE_05.
                if (answer == null) {
                    status = 404;
                    answer = error("ERROR_CODE_05", "no resource at " + path);
                }
            }
            // Error answers are signed too whenever the app key is known; only the unknown-app 403
            // goes out unsigned.
            send(response, status, mapper.writeValueAsString(answer), appId, appKey);
        } catch (Exception e) {
            // Any failure becomes an IOException for Jetty to deal with, so no JSON error body is
            // sent.
            throw new IOException(e);
        }
    }

    private JsonNode route(String method, String path, HttpServletRequest request, String body) throws Exception {
        // An odd segment count marks a collection: "/orders/42/items" splits into three segments,
        // a collection, while "/orders/42" has two and names one item.
        String[] segments = path.substring(1).split("/");
        boolean collection = segments.length % 2 == 1;
        if ("POST".equals(method) && "/devices".equals(path)) {
            ObjectNode answer = mapper.createObjectNode();
            // Seeded UUIDs are handed out in file order; once they run out, each device gets a
            // random one.
            String uuid = nextUuid < data.path("uuids").size() ? data.path("uuids").get(nextUuid++).asText() : null;
            answer.putObject("device").put("uuid", uuid == null ? UUID.randomUUID().toString() : uuid);
            return answer;
        }
        if ("GET".equals(method) && "/aws/credentials".equals(path)) {
            return credentials(request.getHeader("X-JINSPAINT-Uuid"));
        }
        if ("GET".equals(method) && "/address/search".equals(path)) {
            ArrayNode found = mapper.createArrayNode();
            for (JsonNode address : data.path("addresses")) {
                if (address.path("zipCode1").asText().equals(request.getParameter("zipCode1"))
                        && address.path("zipCode2").asText().equals(request.getParameter("zipCode2"))) {
                    found.add(address);
                }
            }
            // No matching address yields null and so a 404, not an empty list.
            return found.isEmpty() ? null : mapper.createObjectNode().set("addresses", found);
        }
        // Stores nothing; it echoes the order id and a payment URL on the port this request came
        // in on.
        if ("POST".equals(method) && segments.length == 2 && "settlements".equals(segments[0])) {
            return mapper.createObjectNode().put("orderId", segments[1])
                    .put("settlementsUrl", "http://localhost:" + request.getLocalPort() + "/payment/" + segments[1]);
        }
        if ("GET".equals(method)) {
            JsonNode document = documents.get(path);
            // An exact path gives a filtered copy of that document; otherwise list builds an
            // answer from its children.
            return document == null ? list(path) : filter(document, request);
        }
        if ("DELETE".equals(method)) {
            // Deletes the path and everything below it; the trailing slash keeps "/ab" safe when
            // "/a" is deleted, and 404 comes only when nothing was removed.
            boolean removed = documents.remove(path) != null;
            removed |= documents.keySet().removeIf(key -> key.startsWith(path + "/"));
            return removed ? mapper.createObjectNode() : null;
        }
        // Any method not handled above stores its body here, and an empty body stores {}.
        JsonNode document = body.isEmpty() ? mapper.createObjectNode() : mapper.readTree(body);
        // POST to a collection path adds a child under a new id; any other write replaces the
        // document at the path itself.
        boolean post = "POST".equals(method) && collection;
        String id = post ? UUID.randomUUID().toString() : segments[segments.length - 1];
        Iterator<Map.Entry<String, JsonNode>> fields = document.fields();
        // Only the first field counts, as the wrapper name: POST {"order":{"name":"x"}} to /orders
        // is stored at /orders/UUID with orderId set to that UUID, unless the body already gives
        // orderId, which then becomes the id.
        if (fields.hasNext()) {
            Map.Entry<String, JsonNode> only = fields.next();
            if (post && only.getValue().hasNonNull(only.getKey() + "Id")) {
                id = only.getValue().get(only.getKey() + "Id").asText();
            } else if (only.getValue().isObject()) {
                ((ObjectNode) only.getValue()).put(only.getKey() + "Id", id);
            }
        }
        // The stored node itself is returned; filter deep-copies before trimming, so GETs never
        // change it.
        documents.put(post ? path + "/" + id : path, document);
        return document;
    }

    /**
     * What was stored under a collection path: each item's one object, under that key's plural; or
     * else, for ITEM/FIELD, that field of the item's one object.
     */
    private JsonNode list(String path) {
        int slash = path.lastIndexOf('/');
        JsonNode parent = slash > 0 ? documents.get(path.substring(0, slash)) : null;
        // ITEM/FIELD case: if /orders/42 holds {"order":{"items":[...]}}, GET /orders/42/items
        // answers {"items":[...]}; slash > 0 skips top-level paths such as /orders.
        if (parent != null && parent.size() == 1 && parent.elements().next().has(path.substring(slash + 1))) {
            String field = path.substring(slash + 1);
            return mapper.createObjectNode().set(field, parent.elements().next().get(field));
        }
        ObjectNode answer = null;
        for (Map.Entry<String, JsonNode> entry : documents.entrySet()) {
            // Only direct children count: under /orders, key /orders/42 gives rest "42", while
            // /orders/42/items/1 is skipped because its rest contains a slash.
            String rest = entry.getKey().startsWith(path + "/") ? entry.getKey().substring(path.length() + 1) : null;
            if (rest == null || rest.contains("/")) {
                continue;
            }
            // answer stays null when no child exists, giving 404; a child holding only {} yields
            // {}.
            answer = answer == null ? mapper.createObjectNode() : answer;
            Iterator<Map.Entry<String, JsonNode>> fields = entry.getValue().fields();
            if (fields.hasNext()) {
                Map.Entry<String, JsonNode> only = fields.next();
                // "category" becomes "categories" and "order" becomes "orders"; children with
                // different wrapper names go into separate arrays.
                String plural = only.getKey().endsWith("y")
                        ? only.getKey().substring(0, only.getKey().length() - 1) + "ies" : only.getKey() + "s";
                ArrayNode items = answer.has(plural) ? (ArrayNode) answer.get(plural) : answer.putArray(plural);
                items.add(only.getValue());
            }
        }
        return answer;
    }

    /** Keeps only the list items that an id-list query parameter names. */
    private JsonNode filter(JsonNode document, HttpServletRequest request) throws Exception {
        // Trimming a deep copy leaves the stored document untouched.
        JsonNode result = document.deepCopy();
        for (String[] idList : ID_LISTS) {
            String ids = request.getParameter(idList[0]);
            if (ids == null) {
                continue;
            }
            Set<String> wanted = new HashSet<String>();
            // The parameter value is parsed as JSON, so kataCds=["A1","B2"] keeps items whose
            // kataCd is A1 or B2.
            for (JsonNode id : mapper.readTree(ids)) {
                wanted.add(id.asText());
            }
            // Only arrays that are direct fields of the document are trimmed; an item lacking the
            // id field reads as "" and is dropped, and each given parameter narrows the result
            // further.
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
        // Plain JSON of the stored key pair, a fresh random session token and an expiry one hour
        // (3600000 ms) ahead.
        String plain = mapper.createObjectNode().put("accessKeyId", s3.path("accessKeyId").asText())
                .put("secretAccessKey", s3.path("secretAccessKey").asText())
                .put("sessionToken", UUID.randomUUID().toString())
                .put("expiration", utc(System.currentTimeMillis() + 3600000)).toString();
        // Dashes removed, a UUID is 32 hex digits, so 16 bytes: an AES-128 key, used again as the
        // IV.
        byte[] key = Hex.decodeHex(uuid.replace("-", ""));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        ObjectNode answer = mapper.createObjectNode();
        // The ciphertext goes out as hex under credential.data.
        answer.putObject("credential").put("data", Hex.encodeHexString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8))));
        return answer;
    }

    private void send(HttpServletResponse response, int status, String body, String appId, String appKey)
            throws Exception {
        String requestId = UUID.randomUUID().toString();
        String timestamp = utc(System.currentTimeMillis());
        // sha256Hex hashes the string as UTF-8, the same bytes written below, so Content-Hash
        // matches the body.
        String hash = DigestUtils.sha256Hex(body);
        response.setStatus(status);
        response.setHeader("Content-Type", JSON);
        response.setHeader("X-JINSPAINT-Request-Id", requestId);
        response.setHeader("X-JINSPAINT-Timestamp", timestamp);
        response.setHeader("Content-Hash", hash);
        if (appKey != null) {
            // Response string: status, content type, request id, app id, timestamp, body hash, so
            // a 200 signs "200\napplication/json\nREQ\nID\nTS\nHASH".
            response.setHeader("X-JINSPAINT-Signature", hmac(status + "\n" + JSON + "\n" + requestId + "\n"
                    + appId + "\n" + timestamp + "\n" + hash, appKey));
        }
        response.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }

    private JsonNode error(String code, String message) {
        // Error shape: {"errorCode":CODE,"error":{"message":MESSAGE}}.
        ObjectNode error = mapper.createObjectNode().put("errorCode", code);
        error.putObject("error").put("message", message);
        return error;
    }

    static String utc(long millis) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; output is whole
        // seconds in UTC with a literal Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static String hmac(String content, String key) {
        // The key string's UTF-8 bytes are the HMAC key, and the digest comes back as lowercase
        // hex.
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key).hmacHex(content);
    }
}
