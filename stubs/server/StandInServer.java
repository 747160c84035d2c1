/*
 * Stands in for the backend the app talks to: the server resolver, the version file and update
 * package, the protobuf services (auth, code auth, user info, TV, streams, time, media server,
 * movie server, search, vouchers, billing), the billing and tariff form APIs (JSON), the two
 * movie-link JSON services, the stream and image hosts. Each answer is computed from the request
 * and the data file standin-data.json; what the app changes is kept while the server runs.
 * Billing answers unpaid: nothing is charged or changed unless setAccountPaid says otherwise.
 *
 * The app keeps its URLs as written; start() points the JVM's http.proxyHost/https.proxyHost at
 * this server on a loopback port, so requests arrive in absolute form and are routed by host and
 * path. https goes through a second server that answers the CONNECT and then speaks TLS with a key
 * pair made by keytool (nothing of it is committed).
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.ua.obvalin.tv_client.proto.Auth;
import com.ua.obvalin.tv_client.proto.BillingServer;
import com.ua.obvalin.tv_client.proto.ChannelProto;
import com.ua.obvalin.tv_client.proto.Channelpackage;
import com.ua.obvalin.tv_client.proto.CodeAuth;
import com.ua.obvalin.tv_client.proto.MediaServer;
import com.ua.obvalin.tv_client.proto.MovieServer;
import com.ua.obvalin.tv_client.proto.Search;
import com.ua.obvalin.tv_client.proto.StreamOperations;
import com.ua.obvalin.tv_client.proto.StreamOperations.StreamScheme;
import com.ua.obvalin.tv_client.proto.Time;
import com.ua.obvalin.tv_client.proto.UserChannels;
import com.ua.obvalin.tv_client.proto.UserInfoProto;
import com.ua.obvalin.tv_client.proto.VoucherProto;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

public class StandInServer {

    /** The host of ServerResolver's URL; GET /server answers the server URL. */
    public static final String RESOLVER_HOST = "resolver.example";
    /** The https hosts the app calls (movie-link services, the update package), and the https stream host. */
    public static final String[] HTTPS_HOSTS = {"oll.tv", "api.megogo.net", "live.streaming.example", "media.example"};
    static final String KEYSTORE_PASSWORD = "standin";

    private final StandInData data;
    private final MockWebServer http = new MockWebServer();
    private MockWebServer https;
    private final Map<String, String> savedProperties = new HashMap<>();

    private volatile String serverUrl;
    private volatile String serverVersion;
    private final Set<Long> paidAccounts = new HashSet<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, String[]> tokenDevices = new HashMap<>();
    private final Map<Integer, Transaction> transactions = new HashMap<>();
    private final Map<Integer, int[]> streams = new HashMap<>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    private final Map<Long, List<Integer>> userChannels = new HashMap<>();
    private final Map<Long, Boolean> userChannelsEnabled = new HashMap<>();
    private final Map<Long, Map<Integer, MediaServer.MovieWatchInfo>> watchInfo = new HashMap<>();
    private final Map<Integer, Object[]> orders = new HashMap<>();
    private final Set<String> sessions = new HashSet<>();
    private final Random random = new Random();
    private int nextTransactionId = 1;
    private int nextStreamId = 1;
    private int nextOrderId = 1;
    private String alteredPath;
    private UnaryOperator<MockResponse> alteration;

    private static class Transaction {
        String mac;
        String deviceId;
        int code;
        String phone;
        boolean confirmed;
    }

    public StandInServer(StandInData data, String serverUrl) {
        this.data = data;
        this.serverUrl = serverUrl != null ? serverUrl : data.serverUrl;
        this.serverVersion = data.serverVersion != null ? data.serverVersion : "1.0.0";
    }

    // ---------------------------------------------------------------- public API

    /** Starts on free loopback ports with the server URL of the system property or data file. */
    public static StandInServer start() throws Exception {
        return start(System.getProperty("standin.serverUrl"));
    }

    public static StandInServer start(String serverUrl) throws Exception {
        StandInServer server = new StandInServer(loadData(), serverUrl);
        server.startServers();
        return server;
    }

    /** The data file: system property standin.data, else stubs/server/standin-data.json. */
    public static StandInData loadData() throws Exception {
        String path = System.getProperty("standin.data", "stubs/server/standin-data.json");
        File file = new File(path);
        InputStream in = file.exists() ? new FileInputStream(file)
                : StandInServer.class.getResourceAsStream("/server/standin-data.json");
        if (in == null) {
            throw new IllegalStateException("no stand-in data file at " + file.getAbsolutePath());
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, StandInData.class);
        }
    }

    private void startServers() throws Exception {
        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return altered(request, answer(request));
            }
        };
        http.setDispatcher(dispatcher);
        http.start(InetAddress.getLoopbackAddress(), 0);
        setProperty("http.proxyHost", "127.0.0.1");
        setProperty("http.proxyPort", String.valueOf(http.getPort()));

        File keyStore = keyStore();
        if (keyStore != null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            https = new MockWebServer();
            https.useHttps(context.getSocketFactory(), true);
            https.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
            https.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    if ("CONNECT".equals(request.getMethod())) {
                        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
                    }
                    return answer(request);
                }

                @Override
                public MockResponse peek() {
                    return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
                }
            });
            https.start(InetAddress.getLoopbackAddress(), 0);
            setProperty("https.proxyHost", "127.0.0.1");
            setProperty("https.proxyPort", String.valueOf(https.getPort()));
            if (System.getProperty("javax.net.ssl.trustStore") == null) {
                setProperty("javax.net.ssl.trustStore", keyStore.getAbsolutePath());
                setProperty("javax.net.ssl.trustStoreType", "PKCS12");
                setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
            }
        }
    }

    /**
     * The key pair for the https hosts: system property standin.keystore, else
     * target/standin-tls.p12, made with the JDK's keytool when it is missing. Null if it can't be
     * had (https is then not served).
     */
    static File keyStore() {
        File file = new File(System.getProperty("standin.keystore", "target/standin-tls.p12"));
        if (file.exists()) {
            return file;
        }
        StringBuilder san = new StringBuilder();
        for (String host : HTTPS_HOSTS) {
            san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
        }
        try {
            if (file.getAbsoluteFile().getParentFile() != null) {
                file.getAbsoluteFile().getParentFile().mkdirs();
            }
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HTTPS_HOSTS[0], "-ext", san.toString(),
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", KEYSTORE_PASSWORD,
                    "-keypass", KEYSTORE_PASSWORD).redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            return process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0 && file.exists() ? file : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void setProperty(String key, String value) {
        if (!savedProperties.containsKey(key)) {
            savedProperties.put(key, System.getProperty(key));
        }
        System.setProperty(key, value);
    }

    /** Stops both servers and puts the proxy and trust store properties back. */
    public void stop() throws Exception {
        for (Map.Entry<String, String> entry : savedProperties.entrySet()) {
            if (entry.getValue() == null) {
                System.clearProperty(entry.getKey());
            } else {
                System.setProperty(entry.getKey(), entry.getValue());
            }
        }
        savedProperties.clear();
        http.shutdown();
        if (https != null) {
            https.shutdown();
        }
    }

    /** Which server URL the resolver answers ("http://tv-server.example/", "http://media.example/", ...). */
    public void setServerUrl(String url) {
        serverUrl = url;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Hands each answer to an http request whose request line contains pathPart to change first:
     * a test's slow or refused reply (setHeadersDelay, setResponseCode). A null pathPart ends it.
     */
    public synchronized void alterReplies(String pathPart, UnaryOperator<MockResponse> change) {
        alteredPath = pathPart;
        alteration = change;
    }

    private synchronized MockResponse altered(RecordedRequest request, MockResponse response) {
        return alteredPath != null && request.getRequestLine().contains(alteredPath) ? alteration.apply(response) : response;
    }

    /** The version the version file announces. */
    public void setServerVersion(String version) {
        serverVersion = version;
    }

    /** A paid account: billing checks allow, tariff changes and subscriptions apply, payments succeed. */
    public synchronized void setAccountPaid(long accountId, boolean paid) {
        if (paid) {
            paidAccounts.add(accountId);
        } else {
            paidAccounts.remove(accountId);
        }
    }

    /** Makes a device known: it signs in to the account by MAC or device id. */
    public synchronized void bindDevice(String mac, String deviceId, long accountId) {
        StandInData.Account account = account(accountId);
        if (account == null) {
            account = newAccount(accountId);
        }
        StandInData.Device device = new StandInData.Device();
        device.mac = mac;
        device.deviceId = deviceId;
        account.devices.add(device);
    }

    /**
     * Confirms a code the app shows (what the subscriber does elsewhere): the transaction's device
     * becomes known. False if no open transaction has that code.
     */
    public synchronized boolean confirmCode(int code) {
        for (Transaction transaction : transactions.values()) {
            if (transaction.code == code && !transaction.confirmed) {
                confirm(transaction);
                return true;
            }
        }
        return false;
    }

    public StandInData getData() {
        return data;
    }

    /** The protobuf calls, stream-host paths and update downloads (as URLs) answered so far, oldest first. */
    public List<String> getRequestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    // ---------------------------------------------------------------- routing

    private static class Request {
        String method;
        String host;
        String path;
        Map<String, String> query = new HashMap<>();
        byte[] body;

        Map<String, String> form() {
            return parseParams(new String(body, StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parseParams(String text) {
        Map<String, String> params = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static Request parse(RecordedRequest recorded) {
        Request request = new Request();
        request.method = recorded.getMethod();
        String[] line = recorded.getRequestLine().split(" ");
        String target = line.length > 1 ? line[1] : "/";
        URI uri = URI.create(target.startsWith("http") ? target : "http://" + hostHeader(recorded) + target);
        request.host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        request.path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        request.query = parseParams(uri.getRawQuery());
        request.body = recorded.getBody().readByteArray();
        return request;
    }

    private static String hostHeader(RecordedRequest recorded) {
        String host = recorded.getHeader("Host") != null ? recorded.getHeader("Host") : recorded.getHeader(":authority");
        return host == null ? "localhost" : host;
    }

    synchronized MockResponse answer(RecordedRequest recorded) {
        Request request = parse(recorded);
        try {
            if (request.host.equals(RESOLVER_HOST)) {
                return request.path.equals("/server") ? text(serverUrl) : notFound();
            }
            if (request.path.equals("/updates/version.txt")) {
                return text("[player]\nversion=" + serverVersion + "\n");
            }
            if (request.path.equals("/updates/player.apk")) {
                requestLog.add((recorded.getHandshake() != null ? "https://" : "http://") + request.host + request.path);
                return bytes("application/vnd.android.package-archive", updatePackage());
            }
            if (request.host.equals("oll.tv")) {
                return playerApi(request);
            }
            if (request.host.equals("api.megogo.net")) {
                return playbackApi(request);
            }
            if (request.host.equals("payment-gateway.example")) {
                return paymentGateway(request);
            }
            if (request.host.equals(data.streamHost) || request.host.equals(data.vodHost)) {
                return streamHost(request);
            }
            if (request.method.equals("GET") && request.path.endsWith(".png")) {
                // Every GET for a .png on a host not matched above gets the same answer: a 96 by
                // 96 square of one flat colour taken from the path, whatever size or picture was
                // asked for. A real image host would serve the stored logo or poster.
                return bytes("image/png", png(request.path, 96));
            }
            String path = request.path;
            int service = path.indexOf("ServerService/");
            if (service >= 0 && request.method.equals("POST")) {
                int start = path.lastIndexOf('/', service) + 1;
                return proto(path.substring(start), request.body);
            }
            if (path.contains("/billing/")) {
                return billing(path.substring(path.indexOf("/billing/") + 9), request.form());
            }
            if (path.contains("/tariff/")) {
                return tariffApi(path.substring(path.indexOf("/tariff/") + 8), request.form());
            }
            return notFound();
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
    }

    private static MockResponse text(String text) {
        return new MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(text);
    }

    private static MockResponse bytes(String type, byte[] bytes) {
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(bytes));
    }

    private static MockResponse json(JsonObject json) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString());
    }

    private static MockResponse proto(GeneratedMessage message) {
        return bytes("application/x-protobuf", message.toByteArray());
    }

    private static MockResponse notFound() {
        return new MockResponse().setResponseCode(404).setBody("not found");
    }

    private static MockResponse forbidden() {
        return new MockResponse().setResponseCode(403).setBody("no auth");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---------------------------------------------------------------- accounts

    private StandInData.Account account(long id) {
        for (StandInData.Account account : data.accounts) {
            if (account.id == id) {
                return account;
            }
        }
        return null;
    }

    private StandInData.Account accountByToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : account(id);
    }

    private StandInData.Account accountByDevice(String mac, String deviceId) {
        for (StandInData.Account account : data.accounts) {
            for (StandInData.Device device : account.devices) {
                // the device id tells devices apart; the MAC only where the device has no id
                boolean hasId = deviceId != null && !deviceId.isEmpty();
                if (hasId ? deviceId.equals(device.deviceId)
                        : mac != null && !mac.isEmpty() && mac.equalsIgnoreCase(device.mac)) {
                    return account;
                }
            }
        }
        return null;
    }

    private String token(StandInData.Account account, String mac, String deviceId) {
        String token = "st" + account.id + "-" + Integer.toHexString((mac + "/" + deviceId).hashCode());
        tokens.put(token, account.id);
        tokenDevices.put(token, new String[]{mac, deviceId});
        return token;
    }

    private StandInData.Account newAccount(long id) {
        StandInData.Account template = data.newAccount;
        StandInData.Account account = new Gson().fromJson(new Gson().toJson(template), StandInData.Account.class);
        account.id = id;
        data.accounts.add(account);
        return account;
    }

    private String confirm(Transaction transaction) {
        transaction.confirmed = true;
        StandInData.Account account = accountByDevice(transaction.mac, transaction.deviceId);
        if (account == null) {
            long id = 0;
            String digits = transaction.phone == null ? "" : transaction.phone.replaceAll("\\D", "");
            if (!digits.isEmpty() && digits.length() < 18) {
                id = Long.parseLong(digits);
            }
            if (id == 0) {
                for (StandInData.Account a : data.accounts) {
                    id = Math.max(id, a.id);
                }
                id++;
            }
            bindDevice(transaction.mac, transaction.deviceId, id);
            account = account(id);
        }
        return token(account, transaction.mac, transaction.deviceId);
    }

    private StandInData.Tariff tariff(int id) {
        for (StandInData.Tariff tariff : data.tariffs) {
            if (tariff.id == id) {
                return tariff;
            }
        }
        return null;
    }

    private Set<Integer> tariffChannels(StandInData.Tariff tariff) {
        Set<Integer> channels = new LinkedHashSet<>();
        for (StandInData.ChannelPackage channelPackage : data.packages) {
            if (tariff != null && tariff.packages.contains(channelPackage.id)) {
                channels.addAll(channelPackage.channels);
            }
        }
        return channels;
    }

    private int visibleChannels(StandInData.Tariff tariff) {
        int count = 0;
        for (int id : tariffChannels(tariff)) {
            if (channel(id) != null && !channel(id).hidden) {
                count++;
            }
        }
        return count;
    }

    private boolean ownedBy(StandInData.Account account, List<Integer> owners) {
        StandInData.Tariff tariff = tariff(account.tariffId);
        if (tariff == null) {
            return false;
        }
        for (int owner : owners) {
            if (tariff.owners.contains(owner)) {
                return true;
            }
        }
        return false;
    }

    private float cost(StandInData.Account account) {
        StandInData.Tariff tariff = tariff(account.tariffId);
        return tariff == null ? 0 : tariff.price;
    }

    private UserInfoProto.UserInfo userInfo(StandInData.Account account) {
        StandInData.Tariff tariff = tariff(account.tariffId);
        float cost = cost(account);
        UserInfoProto.UserInfo.Builder info = UserInfoProto.UserInfo.newBuilder()
                .setAccountId(account.id)
                .setIsBlocked(account.blocked)
                .setCost(cost)
                .setBalance(account.balance)
                .setToPay((int) Math.ceil(Math.max(0, cost - account.balance)))
                .setTariffId(account.tariffId)
                .setRealTariffId(account.tariffId)
                .setCompanyId(account.companyId);
        if (account.fullname != null) {
            info.setFullname(account.fullname);
        }
        if (tariff != null) {
            info.setTariff(tariff.name);
        }
        if (account.onTest != null) {
            info.setOnTest(account.onTest);
        }
        if (account.partnerId != null) {
            info.setPartnerId(account.partnerId);
        }
        return info.build();
    }

    // ---------------------------------------------------------------- protobuf services

    private MockResponse proto(String call, byte[] body) throws Exception {
        requestLog.add(call);
        switch (call) {
            case "AuthServerService/Authenticate": {
                Auth.AuthRequest request = Auth.AuthRequest.parseFrom(body);
                StandInData.Account account = accountByDevice(request.getMac(), request.getDeviceId());
                if (account == null) {
                    return proto(Auth.AuthResponse.newBuilder().setStatus(Auth.AuthResponse.Status.WrongUser).build());
                }
                return proto(Auth.AuthResponse.newBuilder().setStatus(Auth.AuthResponse.Status.OK)
                        .setAuthToken(token(account, request.getMac(), request.getDeviceId())).build());
            }
            case "CodeAuthServerService/StartTransaction": {
                CodeAuth.CodeAuthTransactionStartRequest request = CodeAuth.CodeAuthTransactionStartRequest.parseFrom(body);
                Transaction transaction = new Transaction();
                transaction.mac = request.getMac();
                transaction.deviceId = request.getDeviceId();
                transaction.code = 1000 + random.nextInt(9000);
                int id = nextTransactionId++;
                transactions.put(id, transaction);
                return proto(CodeAuth.CodeAuthTransactionStartResponse.newBuilder().setTransactionId(id)
                        .setAuthType(CodeAuth.CodeAuthType.Code).setAuthCode(transaction.code).build());
            }
            case "CodeAuthServerService/UpdateTransaction": {
                CodeAuth.CodeAuthTransactionUpdateRequest request = CodeAuth.CodeAuthTransactionUpdateRequest.parseFrom(body);
                boolean known = transactions.containsKey(request.getTransactionId());
                return proto(CodeAuth.CodeAuthTransactionUpdateResponse.newBuilder().setStatus(known
                        ? CodeAuth.CodeAuthTransactionUpdateResponse.Status.OK
                        : CodeAuth.CodeAuthTransactionUpdateResponse.Status.NoSuchTransaction).build());
            }
            case "CodeAuthServerService/SetPhone": {
                CodeAuth.CodeAuthTransactionSetPhoneRequest request = CodeAuth.CodeAuthTransactionSetPhoneRequest.parseFrom(body);
                Transaction transaction = transactions.get(request.getTransactionId());
                if (transaction != null) {
                    transaction.phone = request.getPhone();
                }
                return proto(CodeAuth.CodeAuthTransactionSetPhoneResponse.newBuilder().setStatus(transaction != null
                        ? CodeAuth.CodeAuthTransactionSetPhoneResponse.Status.OK
                        : CodeAuth.CodeAuthTransactionSetPhoneResponse.Status.NoSuchTransaction).build());
            }
            case "CodeAuthServerService/SetCode": {
                CodeAuth.CodeAuthTransactionSetCodeRequest request = CodeAuth.CodeAuthTransactionSetCodeRequest.parseFrom(body);
                Transaction transaction = transactions.get(request.getTransactionId());
                if (transaction == null || transaction.code != request.getCode()) {
                    return proto(CodeAuth.CodeAuthTransactionSetCodeResponse.newBuilder()
                            .setStatus(CodeAuth.CodeAuthTransactionSetCodeResponse.Status.CodeInvalid).build());
                }
                return proto(CodeAuth.CodeAuthTransactionSetCodeResponse.newBuilder()
                        .setStatus(CodeAuth.CodeAuthTransactionSetCodeResponse.Status.OK)
                        .setAuthToken(confirm(transaction)).build());
            }
            case "UserInfoServerService/GetUserInfo": {
                StandInData.Account account = accountByToken(UserInfoProto.GetUserInfoRequest.parseFrom(body).getAuth());
                return account == null ? forbidden()
                        : proto(UserInfoProto.GetUserInfoResponse.newBuilder().setInfo(userInfo(account)).build());
            }
            case "TvServerService/GetChannels": {
                ChannelProto.ChannelListRequest request = ChannelProto.ChannelListRequest.parseFrom(body);
                StandInData.Account account = accountByToken(request.getAuth());
                return account == null ? forbidden() : proto(channels(account, request));
            }
            case "TvServerService/GetRecommendedChannels": {
                StandInData.Account account = accountByToken(ChannelProto.GetRecommendedChannelsRequest.parseFrom(body).getAuth());
                if (account == null) {
                    return forbidden();
                }
                ChannelProto.GetRecommendedChannelsResponse.Builder response = ChannelProto.GetRecommendedChannelsResponse.newBuilder();
                for (int id : data.recommendedChannels) {
                    if (channel(id) != null) {
                        response.addChannels(id);
                    }
                }
                return proto(response.build());
            }
            case "StbServerService/GetUserChannel": {
                StandInData.Account account = accountByToken(UserChannels.UserChannelRequest.parseFrom(body).getAuth());
                if (account == null) {
                    return forbidden();
                }
                return proto(UserChannels.UserChannelResponse.newBuilder().setData(UserChannels.UserChannelData.newBuilder()
                        .addAllChannelId(userChannels(account))
                        .setEnabled(userChannelsEnabled.getOrDefault(account.id, true))).build());
            }
            case "StbServerService/SetUserChannel": {
                UserChannels.SetUserChannelRequest request = UserChannels.SetUserChannelRequest.parseFrom(body);
                StandInData.Account account = accountByToken(request.getAuth());
                if (account == null) {
                    return forbidden();
                }
                List<Integer> ids = new ArrayList<>();
                for (int id : request.getData().getChannelIdList()) {
                    if (channel(id) != null && !ids.contains(id)) {
                        ids.add(id);
                    }
                }
                userChannels.put(account.id, ids);
                userChannelsEnabled.put(account.id, !request.getData().hasEnabled() || request.getData().getEnabled());
                return proto(UserChannels.SetUserChannelResponse.getDefaultInstance());
            }
            case "TvServerService/OpenStream":
                return openStream(StreamOperations.OpenStreamRequest.parseFrom(body));
            case "TvServerService/UpdateStream": {
                StreamOperations.UpdateStreamRequest request = StreamOperations.UpdateStreamRequest.parseFrom(body);
                if (accountByToken(request.getAuth()) == null) {
                    return forbidden();
                }
                return streams.containsKey(request.getStreamId())
                        ? proto(StreamOperations.UpdateStreamResponse.getDefaultInstance()) : notFound();
            }
            case "TvServerService/CloseStream": {
                StreamOperations.CloseStreamRequest request = StreamOperations.CloseStreamRequest.parseFrom(body);
                if (accountByToken(request.getAuth()) == null) {
                    return forbidden();
                }
                return streams.remove(request.getStreamId()) != null
                        ? proto(StreamOperations.CloseStreamResponse.getDefaultInstance()) : notFound();
            }
            case "TvServerService/GetTime":
                return accountByToken(Time.TimeRequest.parseFrom(body).getAuth()) == null ? forbidden()
                        : proto(Time.TimeResponse.newBuilder().setTime(now()).build());
            case "SearchServerService/Search":
                return search(Search.SuperSearchRequest.parseFrom(body));
            case "VoucherServerService/UseVoucher":
                return useVoucher(VoucherProto.UseVoucherRequest.parseFrom(body));
            case "VoucherServerService/GetMyVouchers": {
                StandInData.Account account = accountByToken(VoucherProto.GetMyVouchersRequest.parseFrom(body).getAuth());
                if (account == null) {
                    return forbidden();
                }
                VoucherProto.GetMyVouchersResponse.Builder response = VoucherProto.GetMyVouchersResponse.newBuilder();
                for (StandInData.Voucher voucher : data.vouchers) {
                    if (voucher.activatedBy != null && voucher.activatedBy == account.id) {
                        response.addVouchers(VoucherProto.Voucher.newBuilder().setCode(voucher.code)
                                .setDescription(voucher.description == null ? "" : voucher.description));
                    }
                }
                return proto(response.setStatus(response.getVouchersCount() > 0 ? VoucherProto.GetMyVouchersResponse.Status.OK
                        : VoucherProto.GetMyVouchersResponse.Status.NoVouchersFound).build());
            }
            default:
                if (call.startsWith("BillingServerService/")) {
                    return billingService(call.substring(call.indexOf('/') + 1), body);
                }
                if (call.startsWith("MediaServerService/")) {
                    return mediaServer(call.substring(call.indexOf('/') + 1), body);
                }
                if (call.startsWith("MovieServerService/")) {
                    return movieServer(call.substring(call.indexOf('/') + 1), body);
                }
                return notFound();
        }
    }

    // ---------------------------------------------------------------- TV

    private StandInData.Channel channel(int id) {
        for (StandInData.Channel channel : data.channels) {
            if (channel.id == id) {
                return channel;
            }
        }
        return null;
    }

    private List<Integer> userChannels(StandInData.Account account) {
        List<Integer> ids = userChannels.get(account.id);
        if (ids == null) {
            ids = new ArrayList<>();
            if (account.channels != null) {
                ids.addAll(account.channels);
            } else {
                for (StandInData.Channel channel : data.channels) {
                    if (!channel.hidden) {
                        ids.add(channel.id);
                    }
                }
            }
        }
        return ids;
    }

    /** EPG records from the catch-up window (or three hours back) to a day ahead; ids encode the slot. */
    private List<ChannelProto.EpgRecord> epg(StandInData.Channel channel) {
        List<ChannelProto.EpgRecord> records = new ArrayList<>();
        if (channel.programmes.isEmpty()) {
            return records;
        }
        long now = now();
        long back = channel.catchupDays > 0 ? channel.catchupDays * 86400L : 3 * 3600L;
        for (long slot = (now - back) / channel.slot; slot * channel.slot < now + 86400; slot++) {
            records.add(ChannelProto.EpgRecord.newBuilder()
                    .setId(channel.id * 100000 + (int) (slot % 100000))
                    .setText(channel.programmes.get((int) (slot % channel.programmes.size())))
                    .setTimeStart(slot * channel.slot)
                    .setTimeStop((slot + 1) * channel.slot).build());
        }
        return records;
    }

    private ChannelProto.ChannelListResponse channels(StandInData.Account account, ChannelProto.ChannelListRequest request) {
        ChannelProto.ChannelListResponse.Builder response = ChannelProto.ChannelListResponse.newBuilder();
        if (request.getNeedCategories()) {
            for (StandInData.Category category : data.categories) {
                ChannelProto.Category.Builder builder = ChannelProto.Category.newBuilder().setId(category.id)
                        .setCaption(category.caption).setOrder(category.order);
                if (category.iconUrl != null) {
                    builder.setIconUrl(category.iconUrl);
                }
                response.addCategories(builder);
            }
        }
        if (request.hasNeedList() && !request.getNeedList()) {
            return response.build();
        }
        Set<Integer> available = tariffChannels(tariff(account.tariffId));
        List<StandInData.Channel> selected = new ArrayList<>();
        if (request.getChannelsCount() > 0) {
            for (int id : request.getChannelsList()) {
                if (channel(id) != null) {
                    selected.add(channel(id));
                }
            }
        } else {
            for (StandInData.Channel channel : data.channels) {
                boolean inCategory = request.getCategoryCount() == 0;
                for (int category : request.getCategoryList()) {
                    inCategory |= channel.categories.contains(category);
                }
                if (inCategory) {
                    selected.add(channel);
                }
            }
        }
        for (StandInData.Channel channel : selected) {
            ChannelProto.Channel.Builder builder = ChannelProto.Channel.newBuilder().setId(channel.id)
                    .setName(channel.name).setHidden(channel.hidden).setAvailable(available.contains(channel.id))
                    .setCatchup(channel.catchupDays > 0).setCatchupDuration(channel.catchupDays)
                    .addAllCategory(channel.categories).setDrm(channel.drm);
            if (channel.iconUrl != null) {
                builder.setIconUrl(channel.iconUrl);
            }
            for (StandInData.Tariff tariff : data.tariffs) {
                if (tariffChannels(tariff).contains(channel.id)) {
                    builder.addTariffs(tariff.id);
                }
            }
            if (request.getNeedEpg()) {
                builder.addAllEpg(epg(channel));
            }
            response.addList(builder);
        }
        return response.build();
    }

    private MockResponse openStream(StreamOperations.OpenStreamRequest request) {
        StandInData.Account account = accountByToken(request.getAuth());
        if (account == null) {
            return forbidden();
        }
        StandInData.Channel channel = channel(request.getChannelId());
        if (channel == null) {
            return notFound();
        }
        if (!tariffChannels(tariff(account.tariffId)).contains(channel.id)) {
            return forbidden();
        }
        List<StreamScheme> accepted = request.getAcceptSchemeList();
        StreamScheme scheme = null;
        for (StreamScheme candidate : accepted) {
            boolean drm = candidate == StreamScheme.HTTPS_HLS_DRM || candidate == StreamScheme.HTTPS_DASH_DRM;
            boolean timeshift = candidate == StreamScheme.HTTP_HLS_Timeshift;
            if (drm == channel.drm && timeshift == request.hasEpgId() && scheme == null) {
                scheme = candidate;
            }
        }
        if (scheme == null && accepted.isEmpty() && !channel.drm) {
            scheme = request.hasEpgId() ? StreamScheme.HTTP_HLS_Timeshift : StreamScheme.HTTP_HLS;
        }
        if (scheme == null) {
            return forbidden();
        }
        String url;
        switch (scheme) {
            case HTTP_HLS_Timeshift: {
                ChannelProto.EpgRecord record = null;
                for (ChannelProto.EpgRecord candidate : epg(channel)) {
                    if (candidate.getId() == request.getEpgId()) {
                        record = candidate;
                    }
                }
                if (record == null || record.getTimeStart() > now() || channel.catchupDays == 0) {
                    return notFound();
                }
                url = "/archive/" + channel.id + "/" + record.getTimeStart() + "/index";
                break;
            }
            case HTTP_UDP:
                url = "/udp/239.1.1." + channel.id + ":1234";
                break;
            case HTTPS_DASH_DRM:
                url = "/drm/" + channel.id + "/manifest.mpd";
                break;
            default:
                // HLS URLs name the stream; the player adds ".m3u8" for its playlist (not for DRM).
                url = "/live/" + channel.id + (scheme == StreamScheme.HTTP_HLS ? "/index" : "/index.m3u8");
        }
        int streamId = nextStreamId++;
        streams.put(streamId, new int[]{channel.id});
        boolean ssl = scheme == StreamScheme.HTTPS_HLS_DRM || scheme == StreamScheme.HTTPS_DASH_DRM;
        StreamOperations.OpenStreamResponse.Builder response = StreamOperations.OpenStreamResponse.newBuilder()
                .setStreamId(streamId).setScheme(scheme)
                .setHttpStream(StreamOperations.HttpStream.newBuilder().setUrl(url)
                        .setHost(StreamOperations.Host.newBuilder().setAddress(data.streamHost).setPort(ssl ? 443 : 80)));
        if (ssl) {
            response.setLicenseServer("https://" + data.streamHost + "/license/" + streamId);
        }
        return proto(response.build());
    }

    /** The stream hosts: playlists and segments for live, archive and VOD; the licence server refuses. */
    private MockResponse streamHost(Request request) {
        requestLog.add(request.path);
        if (request.path.startsWith("/license/")) {
            return forbidden();
        }
        if (request.path.startsWith("/udp/239.1.1.") && request.path.endsWith(":1234")) {
            StandInData.Channel channel = channel(Integer.parseInt(request.path.substring(13, request.path.length() - 5)));
            if (channel == null || channel.udpDown) {
                return notFound();
            }
        }
        String[] pathParts = request.path.split("/");
        if (request.path.endsWith("/index") && pathParts.length >= 4 && pathParts[2].matches("\\d+")
                && (pathParts[1].equals("live") || pathParts[1].equals("archive"))) {
            // The languages of a live or archive stream, asked by its URL: each audio language of
            // the channel has a stream of its own. A channel without them answers no languages.
            StandInData.Channel channel = channel(Integer.parseInt(pathParts[2]));
            JsonObject json = new JsonObject();
            if (channel != null && !channel.languages.isEmpty()) {
                JsonArray langs = new JsonArray();
                for (String name : channel.languages) {
                    JsonObject lang = new JsonObject();
                    lang.addProperty("lang_name", name);
                    lang.addProperty("multistream_src", "http://" + request.host + request.path + "-" + langs.size() + ".m3u8");
                    langs.add(lang);
                }
                json.add("langs", langs);
            }
            return json(json);
        }
        if (request.path.startsWith("/archive/") && request.path.endsWith(".m3u8") && pathParts.length == 5
                && channel(Integer.parseInt(pathParts[2])) != null) {
            // An archive entry: 10-second segments from its start to its end, or to now while it is
            // on air (an event playlist, still growing, without the end tag).
            long start = Long.parseLong(pathParts[3]);
            long stop = start + channel(Integer.parseInt(pathParts[2])).slot;
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
                    + "#EXT-X-PLAYLIST-TYPE:" + (stop <= now() ? "VOD" : "EVENT") + "\n");
            for (long time = start; time < Math.min(stop, now()); time += 10) {
                playlist.append("#EXTINF:").append(Math.min(10, Math.min(stop, now()) - time)).append(".0,\n")
                        .append(time).append(".ts\n");
            }
            if (stop <= now()) {
                playlist.append("#EXT-X-ENDLIST\n");
            }
            return new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(playlist.toString());
        }
        if (request.path.endsWith(".m3u8")) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n");
            String base = request.path.substring(request.path.lastIndexOf('/') + 1).replace(".m3u8", "");
            for (int i = 0; i < 3; i++) {
                playlist.append("#EXTINF:10.0,\n").append(base).append('-').append(i).append(".ts\n");
            }
            return new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(playlist.toString());
        }
        // Every other stream-host path gets the same segment: 1504 zero bytes, the length of eight
        // MPEG-TS packets, served as video/mp2t. It carries no sync bytes and no media, where a
        // real stream host serves encoded audio and video.
        return bytes("video/mp2t", new byte[188 * 8]);
    }

    // ---------------------------------------------------------------- search and vouchers

    private MockResponse search(Search.SuperSearchRequest request) {
        StandInData.Account account = accountByToken(request.getAuth());
        if (account == null) {
            return forbidden();
        }
        String query = request.getQuery().toLowerCase(Locale.ROOT).trim();
        Search.SearchResultRecord.Builder movies = Search.SearchResultRecord.newBuilder()
                .setType(Search.SearchResultRecord.RecordType.Movie);
        Search.SearchResultRecord.Builder channels = Search.SearchResultRecord.newBuilder()
                .setType(Search.SearchResultRecord.RecordType.Channel);
        Search.SearchResultRecord.Builder epg = Search.SearchResultRecord.newBuilder()
                .setType(Search.SearchResultRecord.RecordType.EpgRecord);
        if (!query.isEmpty()) {
            // Accounts with partner 0 browse the movie server, the others the media server.
            if (account.partnerId != null && account.partnerId == 0) {
                for (StandInData.Movie movie : data.movieServer.movies) {
                    if (movie.title.toLowerCase(Locale.ROOT).contains(query)) {
                        movies.addIdList(movie.id);
                    }
                }
            } else {
                for (StandInData.MediaMovie movie : data.media.movies) {
                    if (movie.title.toLowerCase(Locale.ROOT).contains(query)) {
                        movies.addIdList(movie.id);
                    }
                }
            }
            long now = now();
            for (StandInData.Channel channel : data.channels) {
                if (channel.name.toLowerCase(Locale.ROOT).contains(query)) {
                    channels.addIdList(channel.id);
                }
                for (ChannelProto.EpgRecord record : epg(channel)) {
                    // programmes of the last day (the catch-up the app may offer) and those to come
                    if (record.getText().toLowerCase(Locale.ROOT).contains(query) && record.getTimeStop() > now - 86400
                            && epg.getIdListCount() < 50) {
                        epg.addIdList(record.getId());
                    }
                }
            }
        }
        return proto(Search.SuperSearchResponse.newBuilder().addResult(movies).addResult(channels).addResult(epg).build());
    }

    private MockResponse useVoucher(VoucherProto.UseVoucherRequest request) {
        StandInData.Account account = accountByToken(request.getAuth());
        if (account == null) {
            return forbidden();
        }
        VoucherProto.UseVoucherResponse.Status status = VoucherProto.UseVoucherResponse.Status.NoSuchVoucher;
        for (StandInData.Voucher voucher : data.vouchers) {
            if (voucher.code.equalsIgnoreCase(request.getCode().trim())) {
                if (voucher.activatedBy != null) {
                    status = VoucherProto.UseVoucherResponse.Status.AlreadyActivated;
                } else {
                    voucher.activatedBy = account.id;
                    status = VoucherProto.UseVoucherResponse.Status.OK;
                }
            }
        }
        return proto(VoucherProto.UseVoucherResponse.newBuilder().setStatus(status).build());
    }

    // ---------------------------------------------------------------- billing (protobuf)

    private BillingServer.Tariff tariffMessage(StandInData.Tariff tariff) {
        int movies = 0;
        for (StandInData.Movie movie : data.movieServer.movies) {
            for (int owner : movie.owners) {
                if (tariff.owners.contains(owner)) {
                    movies++;
                    break;
                }
            }
        }
        BillingServer.Tariff.Builder builder = BillingServer.Tariff.newBuilder().setId(tariff.id).setName(tariff.name)
                .setPrice(tariff.price).setHidden(tariff.hidden)
                .setIptvChannelsCount(visibleChannels(tariff)).setMoviesCount(movies)
                .addAllSubscriptionId(tariff.subscriptions).addAllPackageId(tariff.packages)
                .addAllOwnerId(tariff.owners);
        if (tariff.duration != null) {
            builder.setDuration(tariff.duration);
        }
        if (tariff.catvChannels != null) {
            builder.setCatvChannelsCount(tariff.catvChannels);
        }
        if (tariff.dvbcChannels != null) {
            builder.setDvbcChannelsCount(tariff.dvbcChannels);
        }
        if (tariff.nextTariffId != null) {
            builder.setNextTariffId(tariff.nextTariffId);
        }
        if (tariff.iconUrl != null) {
            builder.setIconUrl(tariff.iconUrl);
        }
        if (tariff.bannerUrl != null) {
            builder.setBannerUrl(tariff.bannerUrl);
        }
        return builder.build();
    }

    private MockResponse billingService(String method, byte[] body) throws Exception {
        // Every billing request carries only auth, in field 1.
        String auth = BillingServer.GetTariffsRequest.parseFrom(body).getAuth();
        StandInData.Account account = accountByToken(auth);
        if (account == null) {
            return forbidden();
        }
        switch (method) {
            case "GetTariffs": {
                BillingServer.GetTariffsResponse.Builder response = BillingServer.GetTariffsResponse.newBuilder();
                for (StandInData.Tariff tariff : data.tariffs) {
                    response.addTariffs(tariffMessage(tariff));
                }
                return proto(response.build());
            }
            case "GetTariffsOffers":
                return proto(BillingServer.GetTariffsOffersResponse.newBuilder().addAllTariffId(account.offers).build());
            case "GetChannelPackages": {
                BillingServer.GetChannelPackagesResponse.Builder response = BillingServer.GetChannelPackagesResponse.newBuilder();
                for (StandInData.ChannelPackage channelPackage : data.packages) {
                    response.addPackages(Channelpackage.ChannelPackage.newBuilder().setId(channelPackage.id)
                            .addAllChannels(channelPackage.channels));
                }
                return proto(response.build());
            }
            case "GetSubscriptions": {
                BillingServer.GetSubscriptionsResponse.Builder response = BillingServer.GetSubscriptionsResponse.newBuilder();
                for (StandInData.Subscription subscription : data.subscriptions) {
                    response.addSubscriptions(BillingServer.Subscription.newBuilder().setId(subscription.id)
                            .setName(subscription.name).setDuration(subscription.duration)
                            .setPrice(subscription.price).setDiscountPrice(subscription.discountPrice));
                }
                return proto(response.build());
            }
            case "Logout": {
                // The device is unbound: its token ends and it signs in as unknown again.
                tokens.remove(auth);
                String[] signedIn = tokenDevices.remove(auth);
                account.devices.removeIf(device -> (device.mac != null && device.mac.equalsIgnoreCase(signedIn[0]))
                        || (device.deviceId != null && device.deviceId.equals(signedIn[1])));
                return proto(BillingServer.LogoutResponse.getDefaultInstance());
            }
            default:
                return notFound();
        }
    }

    // ---------------------------------------------------------------- billing and tariff forms (JSON)

    private StandInData.Subscription subscription(int id) {
        for (StandInData.Subscription subscription : data.subscriptions) {
            if (subscription.id == id) {
                return subscription;
            }
        }
        return null;
    }

    private static int intParam(Map<String, String> form, String key) {
        String value = form.get(key);
        return value == null || value.isEmpty() ? 0 : (int) Float.parseFloat(value);
    }

    /** What the change or subscription costs beyond the balance: nothing when the account is paid. */
    private int sumToPay(StandInData.Account account, int price) {
        return paidAccounts.contains(account.id) ? 0 : Math.max(1, (int) Math.ceil(price - Math.min(account.balance, 0)));
    }

    private MockResponse billing(String method, Map<String, String> form) {
        StandInData.Account account = accountByToken(form.get("auth"));
        JsonObject json = new JsonObject();
        if (account == null) {
            return method.equals("payment/create") ? forbidden() : json(error(json, "No Auth"));
        }
        boolean paid = paidAccounts.contains(account.id);
        switch (method) {
            case "card/list": {
                JsonArray cards = new JsonArray();
                for (StandInData.Card card : account.cards) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", card.id);
                    item.addProperty("card", card.card);
                    cards.add(item);
                }
                json.add("result", cards);
                return json(json);
            }
            case "card/delete": {
                int id = intParam(form, "card_id");
                json.addProperty("result", account.cards.removeIf(card -> card.id == id));
                return json(json);
            }
            case "tariff/check_change_ability": {
                StandInData.Tariff tariff = tariff(intParam(form, "tariff_id"));
                StandInData.Subscription subscription = form.containsKey("subscription_id")
                        ? subscription(intParam(form, "subscription_id")) : null;
                JsonObject check = new JsonObject();
                if (tariff == null || (form.containsKey("subscription_id") && subscription == null)) {
                    check.addProperty("result", 2);
                    check.addProperty("possible", false);
                    check.addProperty("sum_pay", 0);
                    check.addProperty("message", "Тариф недоступний");
                } else if (subscription == null && tariff.id == account.tariffId) {
                    // the account already has this tariff: nothing to change
                    check.addProperty("result", 1);
                    check.addProperty("possible", false);
                    check.addProperty("sum_pay", 0);
                    check.addProperty("message", "Цей тариф уже підключено");
                } else {
                    int price = subscription != null ? subscription.discountPrice : tariff.price;
                    int sum = sumToPay(account, price);
                    check.addProperty("result", paid ? 0 : 3);
                    check.addProperty("possible", paid);
                    check.addProperty("sum_pay", sum);
                    check.addProperty("message", paid ? "Зміна можлива" : "Потрібно сплатити " + sum + " грн.");
                }
                json.add("result", check);
                return json(json);
            }
            case "tariff/change": {
                StandInData.Tariff tariff = tariff(intParam(form, "tariff_id"));
                boolean changed = paid && tariff != null;
                if (changed) {
                    account.tariffId = tariff.id;
                }
                json.addProperty("result", changed);
                return json(json);
            }
            case "tariff/add_subscription":
                json.addProperty("result", paid && subscription(intParam(form, "subscription_id")) != null);
                return json(json);
            case "payment/create": {
                float sum = form.get("sum") == null ? 0 : Float.parseFloat(form.get("sum"));
                if (sum <= 0) {
                    return json(error(json, "Wrong sum"));
                }
                int order = nextOrderId++;
                orders.put(order, new Object[]{account.id, sum});
                String payload = "order=" + order + "&sum=" + sum + "&account=" + account.id;
                JsonObject info = new JsonObject();
                info.addProperty("payment", "card");
                info.addProperty("key", "standin");
                info.addProperty("url", serverUrl + "billing/payment/done?order=" + order);
                info.addProperty("data", payload);
                info.addProperty("order", order);
                info.addProperty("sign", Integer.toHexString(payload.hashCode()));
                json.add("result", info);
                return json(json);
            }
            case "payment/get_status": {
                Object[] order = orders.get(intParam(form, "order_id"));
                if (order == null || !order[0].equals(account.id)) {
                    return json(error(json, "No such order"));
                }
                json.addProperty("result", paid);
                return json(json);
            }
            case "payment/done":
                return text("OK");
            default:
                return notFound();
        }
    }

    private static JsonObject error(JsonObject json, String error) {
        json.addProperty("result", false);
        json.addProperty("error", error);
        return json;
    }

    /** The tariff form API: CheckChangeTariff and ChangeTariff answer "result", "possible", "status_id", "message". */
    private MockResponse tariffApi(String method, Map<String, String> form) {
        StandInData.Account account = accountByToken(form.get("auth"));
        JsonObject json = new JsonObject();
        if (account == null) {
            json.addProperty("result", "No Auth");
            return json(json);
        }
        boolean paid = paidAccounts.contains(account.id);
        StandInData.Tariff tariff = tariff(intParam(form, "tariff_id"));
        switch (method) {
            case "CheckChangeTariff":
                json.addProperty("result", "OK");
                json.addProperty("possible", paid && tariff != null);
                json.addProperty("status_id", tariff == null ? 2 : paid ? 0 : 3);
                json.addProperty("message", tariff == null ? "Тариф недоступний"
                        : paid ? "Зміна можлива" : "Потрібно сплатити " + sumToPay(account, tariff.price) + " грн.");
                return json(json);
            case "ChangeTariff":
                if (paid && tariff != null) {
                    account.tariffId = tariff.id;
                    json.addProperty("result", "OK");
                } else {
                    json.addProperty("result", "Not Paid");
                }
                return json(json);
            default:
                return notFound();
        }
    }

    // ---------------------------------------------------------------- media server

    private StandInData.MediaMovie mediaMovie(int id) {
        for (StandInData.MediaMovie movie : data.media.movies) {
            if (movie.id == id) {
                return movie;
            }
        }
        return null;
    }

    private MediaServer.MediaGenre mediaGenre(StandInData.Genre genre, boolean icon) {
        MediaServer.MediaGenre.Builder builder = MediaServer.MediaGenre.newBuilder().setId(genre.id).setTitle(genre.title);
        if (icon) {
            builder.setIcon(ByteString.copyFrom(png("genre" + genre.id, 64)));
        }
        return builder.build();
    }

    private MediaServer.MediaMovie mediaMovieMessage(StandInData.Account account, StandInData.MediaMovie movie) {
        MediaServer.MediaMovie.Builder builder = MediaServer.MediaMovie.newBuilder().setId(movie.id)
                .setAvailable(ownedBy(account, movie.owners)).setTitle(movie.title).setRating(movie.rating)
                .addAllOwners(movie.owners).setYear(movie.year)
                .setIsFavorite(account.favourites.contains(movie.id));
        for (StandInData.Genre genre : data.media.genres) {
            if (movie.genres.contains(genre.id)) {
                builder.addGenres(mediaGenre(genre, false));
            }
        }
        if (movie.posterUrl != null) {
            builder.setPosterUrl(movie.posterUrl);
        }
        for (StandInData.Release release : movie.releases) {
            MediaServer.MediaMovie.Release.Builder releaseBuilder = MediaServer.MediaMovie.Release.newBuilder();
            for (StandInData.Link link : release.links) {
                releaseBuilder.addLinks(MediaServer.MediaMovie.Release.Link.newBuilder().setId(link.id).setText(link.text));
            }
            builder.addReleases(releaseBuilder);
        }
        for (String country : movie.countries) {
            builder.addCountries(MediaServer.MediaCountry.newBuilder().setName(country));
        }
        if (movie.director != null) {
            builder.setDirector(MediaServer.MediaPerson.newBuilder().setName(movie.director));
        }
        for (String actor : movie.actors) {
            builder.addActors(MediaServer.MediaPerson.newBuilder().setName(actor));
        }
        if (movie.runtime != null) {
            builder.setRuntime(movie.runtime);
        }
        if (movie.about != null) {
            builder.setAbout(movie.about);
        }
        return builder.build();
    }

    private Map<Integer, MediaServer.MovieWatchInfo> watchInfo(StandInData.Account account) {
        return watchInfo.computeIfAbsent(account.id, id -> new HashMap<>());
    }

    private MockResponse mediaServer(String method, byte[] body) throws Exception {
        // Every media server request carries auth in field 1.
        StandInData.Account account = accountByToken(MediaServer.GetFavoriteMovieRequest.parseFrom(body).getAuth());
        if (account == null) {
            return forbidden();
        }
        switch (method) {
            case "GetGenres": {
                MediaServer.GetGenresRequest request = MediaServer.GetGenresRequest.parseFrom(body);
                MediaServer.GetGenresResponse.Builder response = MediaServer.GetGenresResponse.newBuilder();
                for (StandInData.Genre genre : data.media.genres) {
                    response.addGenres(mediaGenre(genre, request.getNeedIcons()));
                }
                return proto(response.build());
            }
            case "GetGenreMovies": {
                MediaServer.GetGenreMoviesRequest request = MediaServer.GetGenreMoviesRequest.parseFrom(body);
                List<StandInData.MediaMovie> movies = new ArrayList<>();
                for (StandInData.MediaMovie movie : data.media.movies) {
                    // Section 1001 ("newly added") holds every movie.
                    if (movie.genres.contains(request.getGenreId()) || request.getGenreId() == 1001) {
                        movies.add(movie);
                    }
                }
                switch (request.getSortMode()) {
                    case SORT_BY_NAME:
                        movies.sort(Comparator.comparing(movie -> movie.title));
                        break;
                    case SORT_BY_RATING:
                        // Lowest first: the app reverses the rating order it gets, to show the best first.
                        movies.sort(Comparator.comparingDouble((StandInData.MediaMovie movie) -> movie.rating));
                        break;
                    case SORT_BY_YEAR:
                        movies.sort(Comparator.comparingInt((StandInData.MediaMovie movie) -> movie.year).reversed());
                        break;
                    default:
                        // The data file lists movies in the order they were added: newest first.
                        Collections.reverse(movies);
                }
                MediaServer.GetGenreMoviesResponse.Builder response = MediaServer.GetGenreMoviesResponse.newBuilder();
                for (StandInData.MediaMovie movie : movies) {
                    response.addMovies(movie.id);
                }
                return proto(response.build());
            }
            case "GetMovieInfo": {
                MediaServer.GetMovieInfoResponse.Builder response = MediaServer.GetMovieInfoResponse.newBuilder();
                for (int id : MediaServer.GetMovieInfoRequest.parseFrom(body).getMoviesList()) {
                    if (mediaMovie(id) != null) {
                        response.addMovies(mediaMovieMessage(account, mediaMovie(id)));
                    }
                }
                return proto(response.build());
            }
            case "GetMovieLink": {
                MediaServer.GetMovieLinkRequest request = MediaServer.GetMovieLinkRequest.parseFrom(body);
                StandInData.MediaMovie movie = mediaMovie(request.getMovieId());
                boolean found = false;
                // Release ids count from 1: the players ask for release 1 with the links of the first release.
                if (movie != null && ownedBy(account, movie.owners) && request.getReleaseId() >= 1
                        && request.getReleaseId() <= movie.releases.size()) {
                    for (StandInData.Link link : movie.releases.get(request.getReleaseId() - 1).links) {
                        found |= link.id == request.getLinkId();
                    }
                }
                MediaServer.GetMovieLinkResponse.Builder response = MediaServer.GetMovieLinkResponse.newBuilder()
                        .setStatus(found ? MediaServer.GetMovieLinkResponse.Result.OK : MediaServer.GetMovieLinkResponse.Result.NotFound);
                if (found) {
                    response.setUrl("http://" + data.vodHost + "/media/" + movie.id + "/" + request.getReleaseId() + "/"
                            + request.getLinkId() + ".m3u8");
                }
                return proto(response.build());
            }
            case "GetFavoriteMovie":
                return proto(MediaServer.GetFavoriteMovieResponse.newBuilder().addAllMovies(account.favourites).build());
            case "UpdateFavoriteMovie": {
                MediaServer.UpdateFavoriteMovieRequest request = MediaServer.UpdateFavoriteMovieRequest.parseFrom(body);
                for (int id : request.getToAddList()) {
                    if (mediaMovie(id) != null && !account.favourites.contains(id)) {
                        account.favourites.add(id);
                    }
                }
                account.favourites.removeAll(request.getToDeleteList());
                return proto(MediaServer.UpdateFavoriteMovieResponse.newBuilder()
                        .setStatus(MediaServer.UpdateFavoriteMovieResponse.Result.OK).build());
            }
            case "GetLastWatchList": {
                MediaServer.GetLastWatchListRequest request = MediaServer.GetLastWatchListRequest.parseFrom(body);
                List<MediaServer.MovieWatchInfo> watched = new ArrayList<>(watchInfo(account).values());
                watched.sort(Comparator.comparingLong(MediaServer.MovieWatchInfo::getLastTime).reversed());
                MediaServer.GetLastWatchListResponse.Builder response = MediaServer.GetLastWatchListResponse.newBuilder();
                for (MediaServer.MovieWatchInfo info : watched) {
                    if (!request.hasCountLimit() || response.getMoviesCount() < request.getCountLimit()) {
                        response.addMovies(info.getMovieId());
                    }
                }
                return proto(response.build());
            }
            case "GetMovieWatchInfo":
                return proto(MediaServer.GetMovieWatchInfoResponse.newBuilder()
                        .setStatus(MediaServer.GetMovieWatchInfoResponse.Result.OK)
                        .addAllInfo(watchInfo(account).values()).build());
            case "UpdateMovieWatchInfo": {
                MediaServer.UpdateMovieWatchInfoRequest request = MediaServer.UpdateMovieWatchInfoRequest.parseFrom(body);
                boolean known = true;
                for (MediaServer.MovieWatchInfo info : request.getInfoList()) {
                    if (mediaMovie(info.getMovieId()) != null) {
                        watchInfo(account).put(info.getMovieId(), info);
                    } else {
                        known = false;
                    }
                }
                return proto(MediaServer.UpdateMovieWatchInfoResponse.newBuilder().setStatus(known
                        ? MediaServer.UpdateMovieWatchInfoResponse.Result.OK
                        : MediaServer.UpdateMovieWatchInfoResponse.Result.Error).build());
            }
            case "GetRecommendedMovies": {
                MediaServer.GetRecommendedMoviesResponse.Builder response = MediaServer.GetRecommendedMoviesResponse.newBuilder();
                for (int id : data.media.recommended) {
                    if (mediaMovie(id) != null) {
                        response.addMovies(id);
                    }
                }
                return proto(response.build());
            }
            default:
                return notFound();
        }
    }

    // ---------------------------------------------------------------- movie server

    private StandInData.Movie movie(int id) {
        for (StandInData.Movie movie : data.movieServer.movies) {
            if (movie.id == id) {
                return movie;
            }
        }
        return null;
    }

    private MovieServer.Movie movieMessage(StandInData.Account account, StandInData.Movie movie) {
        MovieServer.Movie.Builder builder = MovieServer.Movie.newBuilder().setId(movie.id)
                .setAvailable(ownedBy(account, movie.owners)).setTitle(movie.title).addAllGenres(movie.genres)
                .setRatingKinopoisk(movie.ratingKinopoisk).addAllOwners(movie.owners).setYear(movie.year)
                .addAllCountries(movie.countries).setDuration(movie.duration);
        if (movie.posterUrl != null) {
            builder.setPosterUrl(movie.posterUrl);
        }
        if (movie.description != null) {
            builder.setDescription(movie.description);
        }
        for (StandInData.ExternalIdPair pair : movie.externalIdPairs) {
            builder.addExternalIdPairs(MovieServer.ExternalIdPair.newBuilder().setOwnerId(pair.ownerId)
                    .setExternalId(pair.externalId).setPreferred(pair.preferred));
        }
        for (StandInData.Person person : movie.people) {
            builder.addPeople(MovieServer.Person.newBuilder().setName(person.name)
                    .setRole(MovieServer.Role.newBuilder().setId(person.role)));
        }
        for (StandInData.Season season : movie.seasons) {
            MovieServer.Season.Builder seasonBuilder = MovieServer.Season.newBuilder().setTitle(season.title)
                    .setOwnerId(season.ownerId);
            for (StandInData.Episode episode : season.episodes) {
                seasonBuilder.addEpisodes(MovieServer.Episode.newBuilder().setId(episode.id).setTitle(episode.title)
                        .setExternalId(episode.externalId));
            }
            builder.addSeasons(seasonBuilder);
        }
        return builder.build();
    }

    /** The movie an owner's asset id (a movie's external id or an episode's) belongs to, or null. */
    private StandInData.Movie movieByAsset(int ownerId, int assetId) {
        for (StandInData.Movie movie : data.movieServer.movies) {
            for (StandInData.ExternalIdPair pair : movie.externalIdPairs) {
                if (pair.ownerId == ownerId && pair.externalId == assetId) {
                    return movie;
                }
            }
            for (StandInData.Season season : movie.seasons) {
                for (StandInData.Episode episode : season.episodes) {
                    if (season.ownerId == ownerId && episode.externalId == assetId) {
                        return movie;
                    }
                }
            }
        }
        return null;
    }

    private MockResponse movieServer(String method, byte[] body) throws Exception {
        // Every movie server request carries auth in field 1.
        StandInData.Account account = accountByToken(MovieServer.GetConfigurationRequest.parseFrom(body).getAuth());
        if (account == null) {
            return forbidden();
        }
        StandInData.Catalog catalog = data.movieServer;
        switch (method) {
            case "GetConfiguration": {
                MovieServer.GetConfigurationResponse.Builder response = MovieServer.GetConfigurationResponse.newBuilder();
                for (StandInData.Genre genre : catalog.genres) {
                    MovieServer.Genre.Builder builder = MovieServer.Genre.newBuilder().setId(genre.id).setTitle(genre.title);
                    if (genre.iconUrl != null) {
                        builder.setIconUrl(genre.iconUrl);
                    }
                    response.addGenres(builder);
                }
                for (int id : catalog.categories) {
                    response.addCategories(MovieServer.Category.newBuilder().setId(id));
                }
                for (StandInData.Country country : catalog.countries) {
                    response.addCountries(MovieServer.Country.newBuilder().setId(country.id).setTitle(country.title));
                }
                for (int id : catalog.owners) {
                    response.addOwners(MovieServer.Owner.newBuilder().setId(id));
                }
                for (int id : catalog.roles) {
                    response.addRoles(MovieServer.Role.newBuilder().setId(id));
                }
                return proto(response.build());
            }
            case "GetGenreMovies": {
                int genre = MovieServer.GetGenreMoviesRequest.parseFrom(body).getGenreId();
                MovieServer.GetGenreMoviesResponse.Builder response = MovieServer.GetGenreMoviesResponse.newBuilder();
                for (StandInData.Movie movie : catalog.movies) {
                    if (movie.genres.contains(genre)) {
                        response.addMovies(movie.id);
                    }
                }
                return proto(response.build());
            }
            case "GetMovieInfo": {
                MovieServer.GetMovieInfoRequest request = MovieServer.GetMovieInfoRequest.parseFrom(body);
                List<Integer> ids = request.getMoviesList();
                int from = Math.min(ids.size(), Math.max(0, request.getOffset()));
                int to = request.hasLimit() ? Math.min(ids.size(), from + request.getLimit()) : ids.size();
                MovieServer.GetMovieInfoResponse.Builder response = MovieServer.GetMovieInfoResponse.newBuilder();
                for (int id : ids.subList(from, to)) {
                    if (movie(id) != null) {
                        response.addMovies(movieMessage(account, movie(id)));
                    }
                }
                return proto(response.build());
            }
            case "GetRecommendedMovies": {
                MovieServer.GetRecommendedMoviesResponse.Builder response = MovieServer.GetRecommendedMoviesResponse.newBuilder();
                for (int id : catalog.recommended) {
                    if (movie(id) != null) {
                        response.addMovies(id);
                    }
                }
                return proto(response.build());
            }
            case "GetLink": {
                MovieServer.GetLinkRequest request = MovieServer.GetLinkRequest.parseFrom(body);
                StandInData.Movie movie = movieByAsset(request.getOwnerId(), request.getMovieId());
                boolean ok = movie != null && ownedBy(account, movie.owners)
                        && (request.getOwnerId() != 2 || sessions.contains(request.getSessionId()));
                MovieServer.GetLinkResponse.Builder response = MovieServer.GetLinkResponse.newBuilder()
                        .setStatus(ok ? MovieServer.GetLinkResponse.Result.OK : MovieServer.GetLinkResponse.Result.ExternalError);
                if (ok) {
                    switch (request.getOwnerId()) {
                        case 1:
                            response.setUrl("https://api.megogo.net/v1/stream?video_id=" + request.getMovieId());
                            break;
                        case 2:
                            response.setUrl("https://oll.tv/api/partnersPlayer/media?id=" + request.getMovieId()
                                    + "&session=" + request.getSessionId());
                            break;
                        default:
                            response.setUrl("http://" + data.vodHost + "/ott/" + request.getOwnerId() + "/" + request.getMovieId()
                                    + (request.hasEpisodeId() ? "/" + request.getEpisodeId() : "") + ".m3u8");
                    }
                }
                return proto(response.build());
            }
            default:
                return notFound();
        }
    }

    // ---------------------------------------------------------------- movie-link JSON services

    /** The session player API (owner 2): init opens a session, media answers the stream of an asset. */
    private MockResponse playerApi(Request request) {
        JsonObject json = new JsonObject();
        json.add("errors", new JsonArray());
        if (request.path.endsWith("/init")) {
            String session = "S" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            sessions.add(session);
            JsonObject info = new JsonObject();
            info.addProperty("sessionId", session);
            json.add("data", info);
            json.addProperty("status", 200);
            return json(json);
        }
        if (request.path.endsWith("/media")) {
            String id = request.query.getOrDefault("id", "");
            boolean ok = sessions.contains(request.query.get("session")) && id.matches("\\d+")
                    && movieByAsset(2, Integer.parseInt(id)) != null;
            json.addProperty("status", ok ? 200 : 404);
            if (ok) {
                JsonObject info = new JsonObject();
                info.addProperty("media_url", "http://" + data.vodHost + "/ott/2/" + id + ".m3u8");
                json.add("data", info);
            } else {
                json.getAsJsonArray("errors").add("no such media");
            }
            return json(json);
        }
        return notFound();
    }

    /** The playback API (owner 1): the stream of a video with its bitrates and audio tracks. */
    private MockResponse playbackApi(Request request) {
        String id = request.query.getOrDefault("video_id", "");
        JsonObject json = new JsonObject();
        if (!request.path.endsWith("/stream") || !id.matches("\\d+") || movieByAsset(1, Integer.parseInt(id)) == null) {
            json.addProperty("code", 404);
            return json(json);
        }
        String base = "http://" + data.vodHost + "/ott/1/" + id;
        JsonObject stream = new JsonObject();
        stream.addProperty("src", base + ".m3u8");
        JsonArray bitrates = new JsonArray();
        for (int height : data.vodQualities) {
            JsonObject bitrate = new JsonObject();
            bitrate.addProperty("bitrate", height);
            // "/a/<n>/" names the audio track of the rendition; the player rewrites it for another track.
            bitrate.addProperty("url", base + "/a/0/" + height + ".m3u8");
            bitrate.addProperty("name", height + "p");
            bitrates.add(bitrate);
        }
        stream.add("bitrates", bitrates);
        JsonArray audio = new JsonArray();
        for (String name : data.vodAudioTracks) {
            JsonObject track = new JsonObject();
            track.addProperty("index", audio.size());
            track.addProperty("display_name", name);
            audio.add(track);
        }
        stream.add("audio_tracks", audio);
        stream.add("subtitles", new JsonArray());
        json.addProperty("code", 200);
        json.add("data", stream);
        return json(json);
    }

    // ---------------------------------------------------------------- files

    /** A plain image in a colour of its own, taken from the name. */
    static byte[] png(String name, int size) {
        try {
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    image.setRGB(x, y, color.getRGB());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The update package: any bytes, named so the file it lands in is recognisable. */
    static byte[] updatePackage() {
        byte[] bytes = new byte[64 * 1024];
        byte[] name = "stand-in update package".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(name, 0, bytes, 0, name.length);
        return bytes;
    }

    // ---------------------------------------------------------------- payment gateway

    /**
     * The payment gateway (TorrovoClient's host). POST /payment/auth is answered with a redirect to
     * the payment page of that order, which the app then shows; GET /payment/page is that page: the
     * order and its sum, and that nothing was paid. It takes no payment and marks no order paid.
     */
    private MockResponse paymentGateway(Request request) {
        if (request.method.equals("POST") && request.path.equals("/payment/auth")) {
            Map<String, String> form = request.form();
            String amount = "";
            try {
                JsonObject products = new Gson().fromJson(new String(java.util.Base64.getDecoder().decode(form.get("data")),
                        StandardCharsets.UTF_8), JsonObject.class);
                JsonObject product = products.has("amount") ? products : products.getAsJsonObject("p1");
                amount = product.get("amount").getAsString() + (product.has("currency") ? " " + product.get("currency").getAsString() : "");
            } catch (RuntimeException e) {
                // no readable products: the page shows no sum
            }
            String order = form.get("order") == null ? "" : form.get("order");
            return new MockResponse().setResponseCode(303).setHeader("Location", "http://payment-gateway.example/payment/page?order="
                    + java.net.URLEncoder.encode(order, StandardCharsets.UTF_8) + "&sum=" + java.net.URLEncoder.encode(amount, StandardCharsets.UTF_8));
        }
        if (request.method.equals("GET") && request.path.equals("/payment/page")) {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Payment</title></head><body>"
                    + "<h1>Payment</h1><p>Order: " + htmlText(request.query.get("order")) + "</p><p>Sum: "
                    + htmlText(request.query.get("sum")) + "</p><p>Payment not made.</p></body></html>";
            return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(page);
        }
        return notFound();
    }

    private static String htmlText(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
