/*
 * Stands in for the remote servers the app talks to, which cannot be reached here: the movie
 * server (upload a timeline, read a movie), the Facebook Graph API (me, albums, album, photo
 * upload, photo, session end), the mixi API (the signed-in person), Picasa Web Albums (album and
 * photo feeds, images) and Google's ClientLogin. One HTTPS server on 127.0.0.1 keeps everything in
 * memory and answers from what was posted or added. Its certificate is the self-signed
 * standin.p12 beside this file, made once with the JDK's keytool.
 *
 * Use: ServerStandIn server = ServerStandIn.start(); server.pointApp(context); ...
 * server.stop();
 */
package com.symerel.photomoviecreator_core.standin;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.symerel.photomoviecreator_core.utils.Crypto;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerStandIn implements HttpHandler {
    private static final String KEYSTORE = "stubs/com/symerel/photomoviecreator_core/standin/standin.p12";
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
    /** The placeholder key and IV that AzureParser decrypts with. */
    private static final Crypto CRYPTO = new Crypto("YOUR_DECRYPT_KEY", "YOUR_DECRYPT_IV");

    private final HttpsServer mServer;
    private int mNextId = 1000;

    /** Movie server: movie id to its fields (as posted) and timeline. */
    private final Map<String, Map<String, String>> mMovies = new HashMap<String, Map<String, String>>();
    /** Facebook: token to {id, name}; albums and photos by id. */
    private final Map<String, String[]> mFacebookUsers = new HashMap<String, String[]>();
    private final Map<String, Map<String, Object>> mFacebookAlbums = new HashMap<String, Map<String, Object>>();
    private final Map<String, Map<String, Object>> mFacebookPhotos = new HashMap<String, Map<String, Object>>();
    /** mixi: token to {id, displayName}. */
    private final Map<String, String[]> mMixiUsers = new HashMap<String, String[]>();
    /** Google: e-mail to password, Auth token to e-mail; Picasa albums and photos by id. */
    private final Map<String, String> mGooglePasswords = new HashMap<String, String>();
    private final Map<String, String> mGoogleTokens = new HashMap<String, String>();
    private final Map<String, Map<String, Object>> mPicasaAlbums = new HashMap<String, Map<String, Object>>();
    private final Map<String, Map<String, Object>> mPicasaPhotos = new HashMap<String, Map<String, Object>>();

    private ServerStandIn(HttpsServer server) {
        mServer = server;
    }

    /**
     * Starts the server on 127.0.0.1 on a free port.
     */
    public static ServerStandIn start() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(loadKeyStore(), KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ServerStandIn standIn = new ServerStandIn(server);
        server.createContext("/", standIn);
        server.start();
        return standIn;
    }

    /**
     * Makes HttpsURLConnection trust the stand-in's certificate (and only it) for 127.0.0.1.
     */
    private static void trust() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(loadKeyStore());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "127.0.0.1".equals(host));
    }

    /**
     * Points the app's five server base URLs at this server, whose certificate it then trusts.
     */
    public void pointApp(Context context) throws Exception {
        trust();
        String base = getBaseUrl();
        PreferenceUtils.setServerUrl(context, PreferenceUtils.KEY_MOVIE_SERVER_URL, base + "movies/");
        PreferenceUtils.setServerUrl(context, PreferenceUtils.KEY_FACEBOOK_GRAPH_URL, base + "graph/");
        PreferenceUtils.setServerUrl(context, PreferenceUtils.KEY_MIXI_URL, base + "mixi/");
        PreferenceUtils.setServerUrl(context, PreferenceUtils.KEY_PICASA_URL, base + "picasa/");
        PreferenceUtils.setServerUrl(context, PreferenceUtils.KEY_GOOGLE_LOGIN_URL, base + "accounts/ClientLogin");
    }

    public String getBaseUrl() {
        return "https://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** A Facebook user as its sign-in page would leave it: the token the app gets, id and name. */
    public synchronized void addFacebookUser(String token, String id, String name) {
        mFacebookUsers.put(token, new String[] {id, name});
    }

    /** A mixi user as its sign-in page would leave it. */
    public synchronized void addMixiUser(String token, String id, String displayName) {
        mMixiUsers.put(token, new String[] {id, displayName});
    }

    public synchronized void addGoogleAccount(String email, String password) {
        mGooglePasswords.put(email, password);
    }

    /**
     * @param access "public" or "private"
     * @return the new album's id
     */
    public synchronized String addPicasaAlbum(String email, String title, String access) {
        Map<String, Object> album = new HashMap<String, Object>();
        album.put("id", nextId());
        album.put("user", email);
        album.put("title", title);
        album.put("access", access);
        album.put("published", now());
        album.put("updated", now());
        album.put("photos", new ArrayList<String>());
        mPicasaAlbums.put((String) album.get("id"), album);
        return (String) album.get("id");
    }

    /**
     * @param image the image file's bytes; its size is read from them
     * @param position "latitude longitude", or null
     * @return the new photo's id
     */
    @SuppressWarnings("unchecked")
    public synchronized String addPicasaPhoto(String albumId, String title, byte[] image, long takenMillis,
            String position) throws IOException {
        Map<String, Object> album = mPicasaAlbums.get(albumId);
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(image));
        Map<String, Object> photo = new HashMap<String, Object>();
        photo.put("id", nextId());
        photo.put("albumId", albumId);
        photo.put("title", title);
        photo.put("bytes", image);
        photo.put("taken", String.valueOf(takenMillis));
        photo.put("width", decoded == null ? "0" : String.valueOf(decoded.getWidth()));
        photo.put("height", decoded == null ? "0" : String.valueOf(decoded.getHeight()));
        photo.put("position", position);
        photo.put("updated", now());
        mPicasaPhotos.put((String) photo.get("id"), photo);
        ((List<String>) album.get("photos")).add((String) photo.get("id"));
        album.put("updated", now());
        return (String) photo.get("id");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                if (path.startsWith("/movies/")) {
                    movieServer(exchange, path.substring("/movies/".length()), query, body);
                } else if (path.startsWith("/graph/")) {
                    graph(exchange, path.substring("/graph/".length()), query, body);
                } else if (path.startsWith("/mixi/")) {
                    mixi(exchange, path.substring("/mixi/".length()));
                } else if (path.startsWith("/picasa/")) {
                    picasa(exchange, path.substring("/picasa/".length()));
                } else if (path.equals("/accounts/ClientLogin")) {
                    clientLogin(exchange, parseForm(new String(body, StandardCharsets.UTF_8)));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- movie server ----

    private void movieServer(HttpExchange exchange, String call, Map<String, String> query, byte[] body)
            throws Exception {
        if (call.equals("AddMovie")) {
            Map<String, String> movie = new HashMap<String, String>(query);
            movie.put("id", nextId());
            movie.put("editId", nextId());
            movie.put("xml", new String(body, StandardCharsets.UTF_8));
            movie.put("created", now());
            movie.put("updated", now());
            mMovies.put(movie.get("id"), movie);
            sendXml(exchange, 200, "<Result>" + movie.get("id") + ":" + movie.get("editId") + "</Result>");
        } else if (call.equals("GetMovie")) {
            Map<String, String> movie = mMovies.get(query.get("id"));
            if (movie == null) {
                sendXml(exchange, 404, "<Movie><ErrorMessage>The movie does not exist.</ErrorMessage></Movie>");
                return;
            }
            movie.put("viewed", now());
            // No whitespace between the elements: AzureParser would store it in the open field.
            StringBuilder xml = new StringBuilder("<Movie>");
            element(xml, "RowKey", movie.get("id"));
            element(xml, "Title", movie.get("title"));
            element(xml, "Description", movie.get("description"));
            element(xml, "Duration", movie.get("duration"));
            element(xml, "TemplateID", movie.get("templateId"));
            element(xml, "Thumbnail", movie.get("thumbnail"));
            element(xml, "CreationDate", movie.get("created"));
            element(xml, "LastUpdate", movie.get("updated"));
            element(xml, "LastTimeViewed", movie.get("viewed"));
            element(xml, "OwnerName", encrypt(movie.get("ownerName")));
            element(xml, "OwnerID", encrypt(movie.get("ownerId")));
            element(xml, "XmlContent", encrypt(movie.get("xml")));
            sendXml(exchange, 200, xml.append("</Movie>").toString());
        } else {
            sendXml(exchange, 404, "<Movie><ErrorMessage>Unknown call.</ErrorMessage></Movie>");
        }
    }

    private static String encrypt(String text) throws Exception {
        return CRYPTO.encryptAsBase64(text == null ? "" : text);
    }

    // ---- Facebook Graph ----

    @SuppressWarnings("unchecked")
    private void graph(HttpExchange exchange, String call, Map<String, String> query, byte[] body)
            throws Exception {
        String[] parts = call.split("/");
        // Sends the photo's bytes with status 200 and no token check, whereas the Graph API's
        // picture call answers with a redirect to the image.
        if (parts.length == 2 && parts[1].equals("picture")) {
            Map<String, Object> photo = mFacebookPhotos.get(parts[0]);
            if (photo != null) {
                send(exchange, 200, "image/jpeg", (byte[]) photo.get("bytes"));
                return;
            }
        }
        // Any restserver.php call ends the token's session here whatever method it names, while
        // Facebook's old REST API ran the method given in the call.
        if (call.equals("restserver.php")) {
            // auth.exprireSession ends the token's session.
            mFacebookUsers.remove(query.get("access_token"));
            send(exchange, 200, "application/json", "true".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> form = exchange.getRequestMethod().equals("POST") && parts.length == 2
                && parts[1].equals("albums") ? parseForm(new String(body, StandardCharsets.UTF_8)) : query;
        String[] user = mFacebookUsers.get(form.get("access_token"));
        if (user == null) {
            graphError(exchange, 400, "Invalid OAuth access token.", "OAuthException", 190);
            return;
        }
        JSONObject answer = new JSONObject();
        if (call.equals("me")) {
            answer.put("id", user[0]).put("name", user[1]);
        } else if (call.equals("me/albums")) {
            Map<String, Object> album = new HashMap<String, Object>();
            album.put("id", nextId());
            album.put("name", form.get("name"));
            album.put("created", graphNow());
            album.put("updated", graphNow());
            album.put("photos", new ArrayList<String>());
            mFacebookAlbums.put((String) album.get("id"), album);
            answer.put("id", album.get("id"));
        } else if (parts.length == 2 && parts[1].equals("photos") && mFacebookAlbums.containsKey(parts[0])) {
            Map<String, Object> album = mFacebookAlbums.get(parts[0]);
            Map<String, Object> photo = new HashMap<String, Object>();
            photo.put("id", nextId());
            photo.put("albumId", parts[0]);
            photo.put("bytes", multipartFile(exchange.getRequestHeaders().getFirst("Content-Type"), body));
            photo.put("created", graphNow());
            mFacebookPhotos.put((String) photo.get("id"), photo);
            ((List<String>) album.get("photos")).add((String) photo.get("id"));
            album.put("updated", graphNow());
            answer.put("id", photo.get("id"));
        } else if (parts.length == 1 && mFacebookAlbums.containsKey(call)) {
            Map<String, Object> album = mFacebookAlbums.get(call);
            answer.put("id", call).put("name", album.get("name"))
                    .put("count", ((List<String>) album.get("photos")).size())
                    .put("created_time", album.get("created")).put("updated_time", album.get("updated"));
        } else if (parts.length == 1 && mFacebookPhotos.containsKey(call)) {
            Map<String, Object> photo = mFacebookPhotos.get(call);
            // Source and picture are the same full-size URL here, while the Graph API gives a
            // smaller image for picture.
            String picture = getBaseUrl() + "graph/" + call + "/picture";
            answer.put("id", call).put("album", new JSONObject().put("id", photo.get("albumId")))
                    .put("source", picture).put("picture", picture)
                    .put("created_time", photo.get("created"));
        } else {
            graphError(exchange, 404, "Unsupported get request.", "GraphMethodException", 100);
            return;
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void graphError(HttpExchange exchange, int status, String message, String type, int code)
            throws IOException, JSONException {
        JSONObject error = new JSONObject().put("message", message).put("type", type).put("code", code);
        send(exchange, status, "application/json",
                new JSONObject().put("error", error).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The bytes of the first file part of a multipart/form-data body.
     */
    private static byte[] multipartFile(String contentType, byte[] body) {
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9))
                .getBytes(StandardCharsets.US_ASCII);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), indexOf(body, boundary, 0)) + 4;
        int end = indexOf(body, boundary, start) - 2;
        byte[] file = new byte[end - start];
        System.arraycopy(body, start, file, 0, file.length);
        return file;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    // ---- mixi ----

    private void mixi(HttpExchange exchange, String call) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String[] user = authorization == null ? null
                : mMixiUsers.get(authorization.substring(authorization.indexOf(' ') + 1));
        // Only the people/@me/@self call is served, and every other path answers 401 just as a bad
        // token does.
        if (!call.equals("2/people/@me/@self") || user == null) {
            send(exchange, 401, "application/json",
                    "{\"error\":\"invalid_request\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject entry = new JSONObject().put("id", user[0]).put("displayName", user[1]);
        send(exchange, 200, "application/json",
                new JSONObject().put("entry", entry).toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- Google ClientLogin and Picasa ----

    private void clientLogin(HttpExchange exchange, Map<String, String> form) throws IOException {
        // Only Email and Passwd are checked; the accountType, service and source fields that
        // ClientLogin takes are ignored, so one token serves every service.
        String email = form.get("Email");
        String password = mGooglePasswords.get(email);
        if (password == null || !password.equals(form.get("Passwd"))) {
            send(exchange, 403, "text/plain", "Error=BadAuthentication\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = UUID.randomUUID().toString();
        mGoogleTokens.put(token, email);
        String answer = "SID=" + UUID.randomUUID() + "\nLSID=" + UUID.randomUUID() + "\nAuth=" + token + "\n";
        send(exchange, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private void picasa(HttpExchange exchange, String call) throws IOException {
        String[] parts = call.split("/");
        if (parts.length == 2 && parts[0].equals("photo") && mPicasaPhotos.containsKey(parts[1])) {
            // Image bytes are served without a token and always labelled image/jpeg, whatever
            // format was added.
            send(exchange, 200, "image/jpeg", (byte[]) mPicasaPhotos.get(parts[1]).get("bytes"));
            return;
        }
        // data/feed/api/user/<user>[/albumid/<album>]
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String email = authorization == null ? null
                : mGoogleTokens.get(authorization.substring(authorization.indexOf("auth=") + 5));
        // Only the owner's token reads a user's feeds here, whereas Picasa Web Albums served a
        // user's public albums to anyone, with or without a token.
        if (parts.length < 5 || !call.startsWith("data/feed/api/user/") || !parts[4].equals(email)) {
            send(exchange, 403, "text/plain", "Token invalid".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder xml = new StringBuilder("<feed xmlns='http://www.w3.org/2005/Atom'"
                + " xmlns:gphoto='http://schemas.google.com/photos/2007' xmlns:media='http://search.yahoo.com/mrss/'"
                + " xmlns:georss='http://www.georss.org/georss' xmlns:gml='http://www.opengis.net/gml'>");
        if (parts.length == 5) {
            element(xml, "title", email);
            for (Map<String, Object> album : mPicasaAlbums.values()) {
                if (email.equals(album.get("user"))) {
                    xml.append("<entry>");
                    element(xml, "published", (String) album.get("published"));
                    element(xml, "updated", (String) album.get("updated"));
                    element(xml, "title", (String) album.get("title"));
                    element(xml, "gphoto:id", (String) album.get("id"));
                    element(xml, "gphoto:access", (String) album.get("access"));
                    element(xml, "gphoto:numphotos", String.valueOf(((List<String>) album.get("photos")).size()));
                    xml.append("</entry>");
                }
            }
        } else {
            // Any seventh path segment is taken as the album id without checking that the sixth is
            // albumid.
            Map<String, Object> album = parts.length == 7 ? mPicasaAlbums.get(parts[6]) : null;
            if (album == null || !email.equals(album.get("user"))) {
                send(exchange, 404, "text/plain", "No such album".getBytes(StandardCharsets.UTF_8));
                return;
            }
            element(xml, "title", (String) album.get("title"));
            element(xml, "gphoto:id", (String) album.get("id"));
            element(xml, "gphoto:access", (String) album.get("access"));
            for (String photoId : (List<String>) album.get("photos")) {
                Map<String, Object> photo = mPicasaPhotos.get(photoId);
                String url = getBaseUrl() + "picasa/photo/" + photoId;
                xml.append("<entry>");
                element(xml, "updated", (String) photo.get("updated"));
                element(xml, "title", (String) photo.get("title"));
                xml.append("<content type='image/jpeg' src='").append(url).append("'/>");
                element(xml, "gphoto:id", photoId);
                element(xml, "gphoto:albumid", (String) photo.get("albumId"));
                element(xml, "gphoto:width", (String) photo.get("width"));
                element(xml, "gphoto:height", (String) photo.get("height"));
                element(xml, "gphoto:timestamp", (String) photo.get("taken"));
                xml.append("<media:group><media:thumbnail url='").append(url).append("'/></media:group>");
                if (photo.get("position") != null) {
                    xml.append("<georss:where><gml:Point>");
                    element(xml, "gml:pos", (String) photo.get("position"));
                    xml.append("</gml:Point></georss:where>");
                }
                xml.append("</entry>");
            }
        }
        sendXml(exchange, 200, xml.append("</feed>").toString());
    }

    // ---- helpers ----

    private String nextId() {
        return String.valueOf(mNextId++);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String graphNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** Appends &lt;name&gt;text&lt;/name&gt;, or nothing when text is null. */
    private static void element(StringBuilder xml, String name, String text) {
        if (text != null) {
            xml.append('<').append(name).append('>')
                    .append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                    .append("</").append(name).append('>');
        }
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        return keyStore;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendXml(HttpExchange exchange, int status, String xml) throws IOException {
        send(exchange, status, "text/xml; charset=utf-8",
                ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // A length of -1 tells the exchange there is no body; 0 would mean a chunked one.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
