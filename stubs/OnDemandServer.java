/*
 * Stand-in for the On-Demand cloud server (service.docs.example), which cannot be had here.
 * A small working server on 127.0.0.1:80 that does the real work behind the calls of
 * ondemand.OnDemandHandler: it keeps its own RSA key pair, hands out proof codes, registers and
 * signs in accounts (passwords travel encrypted with its key), checks every file call (proof code,
 * encrypted user id and its signature) and keeps each account's files in memory.
 * Start it alone with `java stubs/OnDemandServer.java`; the tests and the start call start().
 * stubs/hosts points service.docs.example at this machine (-Djdk.net.hosts.file).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

public class OnDemandServer {
    /** The products this server serves, with the product code their users sign. */
    private static final Map<String, String> PRODUCTS = Map.of("PDF_Camera", "1.0.1229");

    private static class Account {
        String email, password, name, userId;
        final Map<String, String> fileNames = new LinkedHashMap<>();
        final Map<String, byte[]> fileData = new HashMap<>();
    }

    private static HttpServer server;
    private static KeyPair keyPair;
    private static final SecureRandom random = new SecureRandom();
    private static final Set<String> proofCodes = new HashSet<>();
    private static final Map<String, Account> accountsByEmail = new HashMap<>();
    private static final Map<String, Account> accountsById = new HashMap<>();
    private static final Map<String, byte[]> uploads = new HashMap<>();
    private static int nextId = 1;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("On-Demand stand-in listening on 127.0.0.1:80");
    }

    /** Starts the server once; a server already bound to the port in this JVM is kept. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024, random);
        keyPair = generator.generateKeyPair();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", OnDemandServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        try {
            if (path.equals("/httpupload.aspx")) {
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                reply(exchange, upload(body, contentType.substring(contentType.indexOf("boundary=") + 9)));
                return;
            }
            Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
            if (method.equals("FileDownload")) {
                Account account = authorize(form);
                byte[] data = account == null ? null : account.fileData.get(form.get("docid"));
                if (data == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
                return;
            }
            reply(exchange, call(method, form));
        } catch (Exception e) {
            reply(exchange, refuse(method, "The request could not be read."));
        }
    }

    private static String call(String method, Map<String, String> form) throws Exception {
        switch (method) {
            case "ProofBuild": {
                String productCode = PRODUCTS.get(form.get("prodname"));
                String userKey = form.get("user_pubkey");
                if (productCode == null || !verify(productCode, form.get("user_signprodcode"), userKey)) {
                    return refuse(method, "Unknown product.");
                }
                String proofCode = new BigInteger(64, random).toString(16);
                proofCodes.add(proofCode);
                RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
                return success(method,
                        item("URL", "http://service.docs.example/reader2server.asmx")
                        + item("encproofcode", encrypt(proofCode, userKey))
                        + item("pubkey", encodeKey(publicKey.getModulus(), publicKey.getPublicExponent()))
                        + item("signproofcode", sign(proofCode)));
            }
            case "Base_Register": {
                if (!checkProof(form)) {
                    return refuse(method, "The product could not be verified.");
                }
                if (accountsByEmail.containsKey(form.get("email"))) {
                    return refuse(method, "This email is already registered.");
                }
                Account account = new Account();
                account.email = form.get("email");
                account.password = decrypt(form.get("password"));
                account.name = form.get("name");
                account.userId = "U" + nextId++;
                accountsByEmail.put(account.email, account);
                accountsById.put(account.userId, account);
                return success(method, "");
            }
            case "Base_Login": {
                if (!checkProof(form)) {
                    return refuse(method, "The product could not be verified.");
                }
                Account account = accountsByEmail.get(form.get("email"));
                if (account == null || !account.password.equals(decrypt(form.get("password")))) {
                    return refuse(method, "Wrong email or password.");
                }
                return success(method, item("email", account.email) + item("userid", account.userId));
            }
            default:
                break;
        }
        Account account = authorize(form);
        if (account == null) {
            return refuse(method, "The user could not be verified.");
        }
        String docId = form.get("docid");
        switch (method) {
            case "FileUpload": {
                String tempName = form.get("localfile");
                byte[] data = uploads.remove(tempName);
                if (data == null) {
                    return refuse(method, "The uploaded file was not found.");
                }
                String id = "F" + nextId++;
                account.fileNames.put(id, form.get("originalname") + tempName.substring(tempName.lastIndexOf('.')));
                account.fileData.put(id, data);
                return success(method, item("docid", id));
            }
            case "ListFilesFilterExt": {
                Set<String> extensions = new HashSet<>(Arrays.asList(form.get("filterext").toLowerCase().split(",")));
                StringBuilder items = new StringBuilder();
                for (Map.Entry<String, String> file : account.fileNames.entrySet()) {
                    String name = file.getValue();
                    if (extensions.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase())) {
                        items.append("<item id=\"").append(file.getKey()).append("\" filepath=\"/").append(escape(name))
                                .append("\" filesize=\"").append(account.fileData.get(file.getKey()).length).append("\"/>");
                    }
                }
                return "<root><response type=\"" + method + "\" result=\"1\" errmsg=\"\"/><response type=\"folder\"/>"
                        + "<response type=\"count\"/><response type=\"files\">" + items + "</response></root>";
            }
            case "FileRename": {
                String name = account.fileNames.get(docId);
                if (name == null) {
                    return refuse(method, "The file does not exist.");
                }
                account.fileNames.put(docId, form.get("newname") + name.substring(name.lastIndexOf('.')));
                return success(method, "");
            }
            case "FileDelete": {
                if (account.fileNames.remove(docId) == null) {
                    return refuse(method, "The file does not exist.");
                }
                account.fileData.remove(docId);
                return success(method, "");
            }
            default:
                return refuse(method, "Unknown call.");
        }
    }

    /** Keeps the file part of a multipart upload under a new temporary name, which it answers. */
    private static String upload(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("filename=\"");
            if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd) {
                continue;
            }
            String fileName = part.substring(nameStart + 10, part.indexOf('"', nameStart + 10));
            String tempName = "T" + nextId++ + fileName.substring(fileName.lastIndexOf('.'));
            uploads.put(tempName, part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            return success("httpupload", item("filename", tempName));
        }
        return refuse("httpupload", "No file was sent.");
    }

    private static boolean checkProof(Map<String, String> form) throws Exception {
        return proofCodes.contains(decrypt(form.get("PS_EncProofCode")));
    }

    /** The account whose user id the client sent, encrypted with this server's key and signed with its own. */
    private static Account authorize(Map<String, String> form) throws Exception {
        if (!checkProof(form)) {
            return null;
        }
        String userId = decrypt(form.get("Clt_EncUserID"));
        if (userId == null || !verify(userId, form.get("Clt_SignUserID"), form.get("Clt_PubKey"))) {
            return null;
        }
        return accountsById.get(userId);
    }

    private static String success(String type, String items) {
        return "<root><response type=\"" + type + "\" result=\"1\" errmsg=\"\"/><response>" + items + "</response></root>";
    }

    private static String refuse(String type, String message) {
        return "<root><response type=\"" + type + "\" result=\"0\" errmsg=\"" + escape(message) + "\"/></root>";
    }

    private static String item(String name, String value) {
        return "<item name=\"" + name + "\" value=\"" + escape(value) + "\"/>";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange exchange, String xml) throws IOException {
        byte[] data = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    // Keys travel as base64 of a 4-byte length and the modulus, then a 4-byte length and the exponent.
    private static String encodeKey(BigInteger modulus, BigInteger exponent) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (BigInteger value : new BigInteger[] {modulus, exponent}) {
            byte[] magnitude = value.toByteArray();
            int skip = magnitude[0] == 0 && magnitude.length > 1 ? 1 : 0;
            out.writeInt(magnitude.length - skip);
            out.write(magnitude, skip, magnitude.length - skip);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static RSAPublicKey publicKey(String key) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(key)));
        BigInteger[] values = new BigInteger[2];
        for (int i = 0; i < 2; i++) {
            byte[] magnitude = new byte[in.readInt()];
            in.readFully(magnitude);
            values[i] = new BigInteger(1, magnitude);
        }
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(values[0], values[1]));
    }

    private static String encrypt(String data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey(key));
        return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String decrypt(String data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /** Checks a SHA256withRSA signature against a public key; the tests check the app's signatures with it too. */
    public static boolean verify(String data, String signed, String key) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey(key));
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(signed));
        } catch (Exception e) {
            return false;
        }
    }
}
