/*
 * Stand-in for the processing host (a server that cannot be had here): a small loopback TCP server
 * that speaks the app's framing (4-byte length; plain requests with a 14-byte header, requests
 * RSA-encrypted under the init certificate with the client's session key, and TLS with client
 * certificates it issued) and answers each request from its own content and the host's state.
 */
package irbis.host;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

public class HostStandIn implements Closeable {

    private static final String INIT_STORE = "irbis_init_v1.p12";
    private static final char[] INIT_STORE_PASS = "irbisinit".toCharArray();
    private static final String HOST = "127.0.0.1";

    /** One terminal as the host knows it. */
    public static class Terminal {
        public final String id;
        public final String contractId;
        public final String phone;
        public final String serial;
        public String smsCode;
        public String passwordHash = "";
        public boolean registered;
        /** EMV tables for the reader: common TLV and one line per AID; public keys one a line. */
        public String emvConfig = "";
        public String emvKeys = "";
        /** Set when the bank locks the terminal; its config answers then carry the lock. */
        public volatile String lockText;
        public final Map<String, String> params = new LinkedHashMap<>();
        /** Operations in the order the host took them. */
        public final List<Operation> operations = Collections.synchronizedList(new ArrayList<>());
        /** Messages the merchant sent to the bank. */
        public final List<String> messages = Collections.synchronizedList(new ArrayList<>());

        Terminal(String id, String contractId, String phone, String serial) {
            this.id = id;
            this.contractId = contractId;
            this.phone = phone;
            this.serial = serial;
        }
    }

    /** One operation the host authorised, as its history shows it. */
    public static class Operation {
        public String type = "Purchase";
        public long amount;
        public String currency = "933";
        public String purpose = "";
        public String pan = "";
        public String clientPhone = "";
        public String statusClass = "Info";
        public int statusCode = 0;
        public String statusText = "";
        public String state = "Success";
        public String number = "";
        public String authCode = "";
        public String refNum = "";
        public String actionCode = "000";
        public Date date = new Date();
        public String srvTrnId = "";
        /** None, Sms or ClientSign: what the host asks before it takes the operation. */
        public String confirmType = "None";
        public String smsCode = "";
        public Operation original;
    }

    private final SecureRandom random = new SecureRandom();
    private final PrivateKey initKey;
    private final BigInteger initSerial;
    private final KeyPair caKeys;
    private final X509Certificate caCert;
    private final ServerSocket plainServer;
    private final SSLServerSocket sslServer;
    private final Map<String, Terminal> terminals = Collections.synchronizedMap(new HashMap<>());
    /** Texts the host's SMS gateway sent, newest last. */
    public final List<String> smsOutbox = Collections.synchronizedList(new ArrayList<>());
    /** Parameters every new terminal gets in its config. */
    public final Map<String, String> defaultParams = new LinkedHashMap<>();
    /** Validity of the client certificates issued from now on. */
    public volatile int certValidityDays = 365;
    private volatile boolean closed;

    public HostStandIn() throws Exception {
        KeyStore initStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = HostStandIn.class.getResourceAsStream(INIT_STORE)) {
            initStore.load(in, INIT_STORE_PASS);
        }
        initKey = (PrivateKey) initStore.getKey("init", INIT_STORE_PASS);
        initSerial = ((X509Certificate) initStore.getCertificate("init")).getSerialNumber();

        caKeys = newKeyPair();
        caCert = issue("CN=Host stand-in CA", caKeys.getPublic(), 3650, true);
        KeyPair serverKeys = newKeyPair();
        X509Certificate serverCert = issue("CN=" + HOST, serverKeys.getPublic(), 3650, false);

        KeyStore serverStore = KeyStore.getInstance("PKCS12");
        serverStore.load(null, null);
        serverStore.setKeyEntry("server", serverKeys.getPrivate(), INIT_STORE_PASS,
                new X509Certificate[]{serverCert, caCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverStore, INIT_STORE_PASS);
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), random);

        InetAddress loopback = InetAddress.getByName(HOST);
        plainServer = new ServerSocket(0, 50, loopback);
        sslServer = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(0, 50, loopback);
        sslServer.setNeedClientAuth(true);

        defaultParams.put("SELLER_NAME", "ООО \"Торговый дом\"");
        defaultParams.put("SELLER_INFO", "г. Минск, ул. Примерная, 1");
        defaultParams.put("MIN_TRN_AMOUNT", "100");
        defaultParams.put("MAX_TRN_AMOUNT", "500000");
        defaultParams.put("RETURN_ENABLED", "true");
        defaultParams.put("LOGIN_DURATION", "12");

        accept(plainServer, false);
        accept(sslServer, true);
    }

    public int getPort() {
        return plainServer.getLocalPort();
    }

    public int getSslPort() {
        return sslServer.getLocalPort();
    }

    public Terminal getTerminal(String terminalId) {
        return terminals.get(terminalId);
    }

    @Override
    public void close() throws IOException {
        closed = true;
        plainServer.close();
        sslServer.close();
    }

    // ------------------------------------------------------------------ connections and framing

    private void accept(ServerSocket server, boolean tls) {
        Thread thread = new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket, tls), "host-conn").start();
                } catch (IOException e) {
                    if (!closed)
                        e.printStackTrace();
                }
            }
        }, tls ? "host-tls" : "host-plain");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket, boolean tls) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] packet = new byte[in.readInt()];
            in.readFully(packet);
            byte[] answer;
            if (tls) {
                X509Certificate client = (X509Certificate) ((SSLSocket) s).getSession().getPeerCertificates()[0];
                answer = process(new String(packet, StandardCharsets.UTF_8), client).getBytes(StandardCharsets.UTF_8);
            } else if (packet[0] == 2 && packet[1] == 0) {
                String xml = new String(packet, 14, packet.length - 14, StandardCharsets.UTF_8);
                answer = withType(process(xml, null).getBytes(StandardCharsets.UTF_8), 0);
            } else if (packet[0] == 2 && packet[1] == 1) {
                answer = withType(processEncrypted(packet), 1);
            } else {
                throw new IOException("Unknown packet type " + packet[0] + "/" + packet[1]);
            }
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeInt(answer.length);
            out.write(answer);
            out.flush();
        } catch (Exception e) {
            if (!closed)
                e.printStackTrace();
        }
    }

    private static byte[] withType(byte[] data, int type) {
        byte[] result = new byte[data.length + 2];
        result[0] = 2;
        result[1] = (byte) type;
        System.arraycopy(data, 0, result, 2, data.length);
        return result;
    }

    /** [2][1][init certificate serial, 8 bytes][RSA blocks of: key length, session key, XML]. */
    private byte[] processEncrypted(byte[] packet) throws Exception {
        long serial = 0;
        for (int i = 2; i < 10; i++)
            serial = (serial << 8) | (packet[i] & 0xFF);
        if (serial != initSerial.longValue())
            throw new IOException("Request for an unknown init key");

        byte[] plain = rsa(Cipher.DECRYPT_MODE, initKey, packet, 10, packet.length - 10);
        int keyLength = ((plain[0] & 0xFF) << 24) | ((plain[1] & 0xFF) << 16) | ((plain[2] & 0xFF) << 8) | (plain[3] & 0xFF);
        PublicKey sessionKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(java.util.Arrays.copyOfRange(plain, 4, 4 + keyLength)));
        String xml = new String(plain, 4 + keyLength, plain.length - 4 - keyLength, StandardCharsets.UTF_8);
        return rsa(Cipher.ENCRYPT_MODE, sessionKey, process(xml, null).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] rsa(int mode, java.security.Key key, byte[] data) throws Exception {
        return rsa(mode, key, data, 0, data.length);
    }

    /** PKCS#1 RSA over the data block by block: modulus-sized blocks, 11 bytes less of clear text. */
    private static byte[] rsa(int mode, java.security.Key key, byte[] data, int offset, int length) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        int modulus = (((java.security.interfaces.RSAKey) key).getModulus().bitLength() + 7) / 8;
        int block = mode == Cipher.ENCRYPT_MODE ? modulus - 11 : modulus;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int pos = offset; pos < offset + length; pos += block)
            out.write(cipher.doFinal(data, pos, Math.min(block, offset + length - pos)));
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ messages

    /** Builds the answer to one request; the client certificate is null outside TLS. */
    String process(String xml, X509Certificate client) {
        Request rq;
        try {
            rq = new Request(xml);
        } catch (Exception e) {
            return "<Irbis><Status><StatusClass>Error</StatusClass><StatusCode>1</StatusCode>"
                    + "<StatusText>Неверный формат запроса</StatusText></Status></Irbis>";
        }
        try {
            switch (rq.message) {
                case "IrbisActive":
                    return activate(rq);
                case "IrbisRegister":
                    return register(rq);
                case "IrbisConfig":
                    return config(rq, terminalOf(rq, client));
                case "IrbisHist":
                    return history(rq, terminalOf(rq, client));
                case "IrbisCustMsg":
                    return customerMessage(rq, terminalOf(rq, client));
                case "IrbisAuth":
                    return authorize(rq, terminalOf(rq, client));
                case "IrbisConfirm":
                    return confirm(rq, terminalOf(rq, client));
                case "IrbisCancel":
                    return cancel(rq, terminalOf(rq, client));
                default:
                    return rq.error(20, "Запрос не поддерживается");
            }
        } catch (HostError e) {
            return rq.error(e.code, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return rq.response("Malfunction", 99, "Внутренняя ошибка хоста", "");
        }
    }

    private String activate(Request rq) throws HostError {
        String contract = rq.value("ContractId");
        if (contract.isEmpty())
            throw new HostError(11, "Не указан номер договора");
        String phone = rq.value("MsgHeadRequest/RouteInf/PhoneNum");
        String id;
        synchronized (terminals) {
            id = String.format("T%07d", terminals.size() + 1);
            Terminal terminal = new Terminal(id, contract, phone, rq.value("MsgHeadRequest/ReaderInf/ReaderSerial"));
            terminal.smsCode = String.format("%06d", random.nextInt(1000000));
            terminal.params.putAll(defaultParams);
            terminals.put(id, terminal);
            sendSms(phone, "Код подтверждения: " + terminal.smsCode);
        }
        return rq.response("Info", 0, "Код подтверждения отправлен", "<RouteInf><TerminalId>" + id + "</TerminalId></RouteInf>", "");
    }

    private String register(Request rq) throws Exception {
        Terminal terminal = terminals.get(rq.value("MsgHeadRequest/RouteInf/TerminalId"));
        if (terminal == null)
            throw new HostError(12, "Неизвестный терминал");
        if (terminal.registered || !terminal.smsCode.equals(rq.value("ConfirmCode")))
            throw new HostError(13, "Неверный код подтверждения");
        String password = rq.value("CertificateRequest/ClientPass");
        terminal.passwordHash = sha256(password);
        terminal.registered = true;
        return rq.response("Info", 0, "Терминал зарегистрирован",
                "<HostAddr><HostName>" + HOST + "</HostName><HostPort>" + getSslPort() + "</HostPort></HostAddr>"
                        + certificateData(terminal, password));
    }

    private String config(Request rq, Terminal terminal) throws Exception {
        if (!terminal.passwordHash.equalsIgnoreCase(rq.value("PasswordHash")))
            throw new HostError(14, "Неверный пароль");
        if (terminal.lockText != null)
            return rq.response("Error", 15, "Терминал заблокирован", "<ActionData><LockData><LockCode>1</LockCode><LockText>"
                    + escape(terminal.lockText) + "</LockText></LockData></ActionData>", "");
        Map<String, String> sent = new LinkedHashMap<>(terminal.params);
        // The reader tables go only to a terminal whose check shows it has not got them.
        if (!terminal.emvConfig.isEmpty() && !sha256(terminal.emvConfig).substring(0, 8).equals(rq.value("EMVConfigCheck/EMVAidCheck"))) {
            sent.put("EMV_CONFIG", terminal.emvConfig);
            sent.put("EMV_CONFIG_CHECK", sha256(terminal.emvConfig).substring(0, 8));
        }
        if (!terminal.emvKeys.isEmpty() && !sha256(terminal.emvKeys).substring(0, 8).equals(rq.value("EMVConfigCheck/EMVCapkCheck"))) {
            sent.put("EMV_PUBLIC_KEYS", terminal.emvKeys);
            sent.put("EMV_PUBLIC_KEYS_CHECK", sha256(terminal.emvKeys).substring(0, 8));
        }
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> param : sent.entrySet())
            params.append("<ConfigParam><Name>").append(param.getKey()).append("</Name><Value>")
                    .append(escape(param.getValue())).append("</Value></ConfigParam>");
        String cert = rq.has("CertificateRequest") ? certificateData(terminal, rq.value("CertificateRequest/ClientPass")) : "";
        return rq.response("Info", 0, "", "<ConfigData><ConfigDataContent>" + params + "</ConfigDataContent></ConfigData>" + cert);
    }

    /** The operations of the asked period, a page of them, with the period's totals on the first page. */
    private String history(Request rq, Terminal terminal) throws Exception {
        SimpleDateFormat xmlDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date start = xmlDate.parse(rq.value("HistPeriod/StartDate"));
        Date end = xmlDate.parse(rq.value("HistPeriod/EndDate"));
        int from = Integer.parseInt(rq.value("HistPortion/HistRecPos"));
        int count = Integer.parseInt(rq.value("HistPortion/HistRecCount"));
        if (from < 1 || count < 1)
            throw new HostError(17, "Неверная порция истории");

        List<Operation> period = new ArrayList<>();
        synchronized (terminal.operations) {
            for (Operation op : terminal.operations)
                if (!op.date.before(start) && !op.date.after(end))
                    period.add(op);
        }
        StringBuilder body = new StringBuilder("<HistTrnList>");
        for (int i = from - 1; i < Math.min(period.size(), from - 1 + count); i++) {
            Operation op = period.get(i);
            body.append("<HistTrnRec><TrnDt>").append(xmlDate.format(op.date)).append("</TrnDt>")
                    .append("<TrnMaskPan>").append(op.pan).append("</TrnMaskPan>")
                    .append("<TrnDetailState>").append(op.state).append("</TrnDetailState>")
                    .append("<TrnInf><TrnType>").append(op.type).append("</TrnType><Purpose>").append(escape(op.purpose))
                    .append("</Purpose><ClientPhone>").append(op.clientPhone).append("</ClientPhone><SrvTrnNumber>")
                    .append(op.number).append("</SrvTrnNumber><CurAmt><Amt>").append(op.amount).append("</Amt><CurCode>")
                    .append(op.currency).append("</CurCode></CurAmt></TrnInf>")
                    .append("<TrnStatus><StatusClass>").append(op.statusClass).append("</StatusClass><StatusCode>")
                    .append(op.statusCode).append("</StatusCode><StatusText>").append(escape(op.statusText))
                    .append("</StatusText></TrnStatus>")
                    .append("<TrnSrvInf><SrvTrnNumber>").append(op.number).append("</SrvTrnNumber><AuthCode>")
                    .append(op.authCode).append("</AuthCode><RefNum>").append(op.refNum).append("</RefNum><ActionCode>")
                    .append(op.actionCode).append("</ActionCode></TrnSrvInf></HistTrnRec>");
        }
        body.append("</HistTrnList>");
        if (from == 1 && !period.isEmpty())
            body.append(totals(period, xmlDate));
        return rq.response("Info", 0, "", body.toString());
    }

    /** One open batch: the operations of the period it took (a reversed payment beside its reversal), in all and by type. */
    private static String totals(List<Operation> period, SimpleDateFormat xmlDate) {
        Map<String, long[]> byType = new LinkedHashMap<>();
        long count = 0, amount = 0;
        for (Operation op : period) {
            if (!op.state.equals("Success") && !op.state.equals("Reversed"))
                continue;
            long[] sub = byType.computeIfAbsent(op.type, t -> new long[2]);
            sub[0]++;
            sub[1] += op.amount;
            count++;
            amount += op.type.equals("Purchase") ? op.amount : -op.amount;
        }
        StringBuilder totals = new StringBuilder("<HistTotals><BatchId>1</BatchId><BatchOpenDt>")
                .append(xmlDate.format(period.get(0).date)).append("</BatchOpenDt><BatchState>Opened</BatchState><TotalCount>")
                .append(count).append("</TotalCount><TotalAmt>").append(amount).append("</TotalAmt>");
        for (Map.Entry<String, long[]> sub : byType.entrySet())
            totals.append("<HistSubTotals><TrnType>").append(sub.getKey()).append("</TrnType><TrnCount>").append(sub.getValue()[0])
                    .append("</TrnCount><TrnAmt>").append(sub.getValue()[1]).append("</TrnAmt></HistSubTotals>");
        return totals.append("</HistTotals>").toString();
    }

    private String customerMessage(Request rq, Terminal terminal) throws HostError {
        String text = rq.value("CustMsgText");
        if (text.isEmpty() || text.length() > 500)
            throw new HostError(16, "Сообщение пустое или длиннее 500 символов");
        terminal.messages.add(text);
        return rq.response("Info", 0, "Сообщение принято банком", "");
    }

    /**
     * Authorises a payment or the reversal of a payment it took: within the terminal's limit, and
     * for a reversal only a successful payment of the same amount. What it asks before it takes the
     * operation goes by the amount: from 1000.00 an SMS code, from 100.00 the client's signature.
     */
    private String authorize(Request rq, Terminal terminal) throws HostError {
        Operation op;
        if (rq.value("MsgReason").equals("ResendSms")) {
            op = pendingOperation(terminal, "");
            if (op == null || !op.confirmType.equals("Sms"))
                throw new HostError(23, "Операция не найдена");
            op.smsCode = String.format("%06d", random.nextInt(1000000));
            sendSms(terminal.phone, "Код подтверждения операции: " + op.smsCode);
            return authResponse(rq, op);
        }
        long amount = Long.parseLong(rq.value("TrnInf/CurAmt/Amt"));
        long max = Long.parseLong(terminal.params.getOrDefault("MAX_TRN_AMOUNT", "0"));
        if (amount <= 0 || (max > 0 && amount > max))
            throw new HostError(21, "Сумма вне пределов терминала");
        op = new Operation();
        op.type = rq.value("TrnInf/TrnType");
        if (op.type.equals("Reversal")) {
            synchronized (terminal.operations) {
                for (Operation taken : terminal.operations)
                    if (taken.type.equals("Purchase") && taken.state.equals("Success") && taken.amount == amount
                            && taken.number.equals(rq.value("TrnInf/SrvTrnNumber")))
                        op.original = taken;
            }
            if (op.original == null)
                throw new HostError(22, "Операция для отмены не найдена");
        }
        op.amount = amount;
        op.currency = rq.value("TrnInf/CurAmt/CurCode");
        op.purpose = rq.value("TrnInf/Purpose");
        op.clientPhone = rq.value("TrnInf/ClientPhone");
        String pan = cardNumber(rq);
        op.pan = pan.substring(0, 4) + "********" + pan.substring(pan.length() - 4);
        op.number = String.valueOf(100000 + terminal.operations.size() + 1);
        op.authCode = String.format("%06d", random.nextInt(1000000));
        op.refNum = String.format("%012d", Math.abs(random.nextLong()) % 1000000000000L);
        op.state = "Pending";
        op.srvTrnId = java.util.UUID.randomUUID().toString();
        op.confirmType = amount >= 100000 ? "Sms" : amount >= 10000 ? "ClientSign" : "None";
        if (op.confirmType.equals("Sms")) {
            op.smsCode = String.format("%06d", random.nextInt(1000000));
            sendSms(terminal.phone, "Код подтверждения операции: " + op.smsCode);
        }
        terminal.operations.add(op);
        return authResponse(rq, op);
    }

    /** The card number: the stripe's mask (first and last four digits) or the chip's 5A. */
    private static String cardNumber(Request rq) throws HostError {
        String number = rq.value("CardData/CardReadMode").startsWith("C") ? chipTag(rq, "5A")
                : rq.value("CardData/CardPublicData/CardMaskNum");
        if (number == null || number.length() < 8)
            throw new HostError(25, "Нет номера карты");
        return number;
    }

    /** A tag of the chip's card data (the second ChipCardData), or null. */
    private static String chipTag(Request rq, String tag) {
        String card = rq.values("CardData/ChipCardData/ChipDataContent").get(1);
        for (int i = 0; i + 4 <= card.length(); ) {
            int tagLength = (Integer.parseInt(card.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            int length = Integer.parseInt(card.substring(i + tagLength, i + tagLength + 2), 16);
            if (card.substring(i, i + tagLength).equals(tag))
                return card.substring(i + tagLength + 2, i + tagLength + 2 + 2 * length);
            i += tagLength + 2 + 2 * length;
        }
        return null;
    }

    private String authResponse(Request rq, Operation op) {
        String chip = rq.value("CardData/CardReadMode").startsWith("C")
                ? "<ChipHostData><ChipDataContent>8A023030910A" + String.format("%020d", Math.abs(random.nextLong()) % 100000000000000000L)
                + "</ChipDataContent></ChipHostData><ReceiptItemsList><ReceiptItem><Name>AID</Name><Value>"
                + chipTag(rq, "4F") + "</Value></ReceiptItem><ReceiptItem><Name>Карта</Name><Value>" + op.pan
                + "</Value></ReceiptItem></ReceiptItemsList>" : "";
        return rq.response("Info", 0, "", "<SrvTrnId>" + op.srvTrnId + "</SrvTrnId><ConfirmType>" + op.confirmType
                + "</ConfirmType><TrnSrvInf><SrvTrnNumber>" + op.number + "</SrvTrnNumber><RefNum>" + op.refNum
                + "</RefNum><AuthCode>" + op.authCode + "</AuthCode><ActionCode>0</ActionCode><SrvTraceNumber>"
                + op.number + "</SrvTraceNumber>" + chip + "</TrnSrvInf><CardPublicData><CardMaskNum>" + op.pan
                + "</CardMaskNum><CardBrand>VISA</CardBrand></CardPublicData>");
    }

    private static Operation pendingOperation(Terminal terminal, String srvTrnIdOrNumber) {
        synchronized (terminal.operations) {
            for (Operation op : terminal.operations)
                if (op.state.equals("Pending") && (op.srvTrnId.equals(srvTrnIdOrNumber) || srvTrnIdOrNumber.isEmpty()))
                    return op;
        }
        return null;
    }

    private String confirm(Request rq, Terminal terminal) throws HostError {
        Operation op = pendingOperation(terminal, rq.value("SrvTrnId"));
        if (op == null || rq.value("SrvTrnId").isEmpty())
            throw new HostError(23, "Операция не найдена");
        if (op.confirmType.equals("Sms") && !op.smsCode.equals(rq.value("ConfirmCode")))
            throw new HostError(13, "Неверный код подтверждения");
        if (op.confirmType.equals("ClientSign") && rq.value("CustomerSign/BitmapData").isEmpty())
            throw new HostError(24, "Нет подписи клиента");
        op.state = "Success";
        if (op.original != null)
            op.original.state = "Reversed";
        return rq.response("Info", 0, "Операция выполнена", "<TrnSrvInf><SrvTrnNumber>" + op.number + "</SrvTrnNumber><RefNum>"
                + op.refNum + "</RefNum><AuthCode>" + op.authCode + "</AuthCode><ActionCode>0</ActionCode></TrnSrvInf>");
    }

    private String cancel(Request rq, Terminal terminal) throws HostError {
        Operation op = pendingOperation(terminal, rq.value("SrvTrnId"));
        if (op == null || rq.value("SrvTrnId").isEmpty())
            throw new HostError(23, "Операция не найдена");
        op.state = "Cancelled";
        op.statusClass = "Warn";
        op.statusText = rq.value("CancelReason");
        return rq.response("Info", 0, "Операция отменена", "");
    }

    /** Over TLS the terminal is the one its client certificate was issued to. */
    private Terminal terminalOf(Request rq, X509Certificate client) throws HostError {
        String id = rq.value("MsgHeadRequest/RouteInf/TerminalId");
        Terminal terminal = terminals.get(id);
        if (client == null || terminal == null || !terminal.registered
                || !client.getSubjectX500Principal().getName().equals("CN=" + id))
            throw new HostError(12, "Неизвестный терминал");
        return terminal;
    }

    private void sendSms(String phone, String text) {
        smsOutbox.add(text);
        System.out.println("[host stand-in] SMS to " + phone + ": " + text);
    }

    // ------------------------------------------------------------------ certificates

    /**
     * The client's certificate, its private key (3DES-CBC under the key derived from the client's
     * password) and the host's CA certificate, each as [length, 4 bytes][type, 1 byte][data],
     * base64.
     */
    private String certificateData(Terminal terminal, String password) throws Exception {
        KeyPair keys = newKeyPair();
        X509Certificate cert = issue("CN=" + terminal.id, keys.getPublic(), certValidityDays, false);
        Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(passKey(password), "DESede"), new IvParameterSpec(new byte[8]));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        field(content, 1, cert.getEncoded());
        field(content, 2, des.doFinal(keys.getPrivate().getEncoded()));
        field(content, 3, caCert.getEncoded());
        return "<CertificateData><CertificateDataContent>"
                + java.util.Base64.getEncoder().encodeToString(content.toByteArray())
                + "</CertificateDataContent></CertificateData>";
    }

    private static void field(ByteArrayOutputStream out, int type, byte[] data) throws IOException {
        DataOutputStream fields = new DataOutputStream(out);
        fields.writeInt(data.length);
        fields.writeByte(type);
        fields.write(data);
    }

    /** 24 key bytes from the password's UTF-8 bytes, walked forwards, then backwards, in turn. */
    private static byte[] passKey(String password) {
        byte[] pass = password.getBytes(StandardCharsets.UTF_8);
        byte[] key = new byte[24];
        for (int i = 0; i < key.length; i++) {
            int turn = i / pass.length;
            int pos = i % pass.length;
            key[i] = pass[turn % 2 == 0 ? pos : pass.length - 1 - pos];
        }
        return key;
    }

    private KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        return generator.generateKeyPair();
    }

    private X509Certificate issue(String subject, PublicKey key, int days, boolean ca) throws Exception {
        Date from = new Date(System.currentTimeMillis() - 60000L);
        Date to = new Date(System.currentTimeMillis() + days * 86400000L);
        X500Name issuer = new X500Name(caCert == null ? subject : caCert.getSubjectX500Principal().getName());
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                new BigInteger(63, random), from, to, new X500Name(subject), key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (subject.equals("CN=" + HOST))   // the host's own certificate names its address
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.iPAddress, HOST)));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    static String sha256(String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02X", b));
        return hex.toString();
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ------------------------------------------------------------------ request documents

    static class HostError extends Exception {
        final int code;

        HostError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    /** A parsed request: /Irbis/{group}Request/{message}Request/... */
    static class Request {
        final String group;
        final String message;
        final Element body;

        Request(String xml) throws Exception {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            Element groupElement = firstChild(doc.getDocumentElement());
            body = firstChild(groupElement);
            group = groupElement.getTagName().replaceFirst("Request$", "");
            message = body.getTagName().replaceFirst("Request$", "");
        }

        private static Element firstChild(Element parent) throws IOException {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
                if (node instanceof Element)
                    return (Element) node;
            throw new IOException("Element " + parent.getTagName() + " is empty");
        }

        private Element find(String path) {
            Element current = body;
            for (String name : path.split("/")) {
                Element next = null;
                for (Node node = current.getFirstChild(); node != null && next == null; node = node.getNextSibling())
                    if (node instanceof Element && ((Element) node).getTagName().equals(name))
                        next = (Element) node;
                if (next == null)
                    return null;
                current = next;
            }
            return current;
        }

        List<String> values(String path) {
            List<String> values = new ArrayList<>();
            String[] names = path.split("/");
            collect(body, names, 0, values);
            return values;
        }

        private static void collect(Element parent, String[] names, int depth, List<String> values) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
                if (node instanceof Element && ((Element) node).getTagName().equals(names[depth])) {
                    if (depth == names.length - 1)
                        values.add(node.getTextContent().trim());
                    else
                        collect((Element) node, names, depth + 1, values);
                }
        }

        boolean has(String path) {
            return find(path) != null;
        }

        String value(String path) {
            Element element = find(path);
            return element == null ? "" : element.getTextContent().trim();
        }

        String response(String statusClass, int code, String text, String body) {
            return response(statusClass, code, text, "", body);
        }

        String response(String statusClass, int code, String text, String headExtra, String body) {
            String tag = message + "Response";
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Irbis><" + group + "Response><" + tag + ">"
                    + "<MsgHeadResponse><RqId>" + value("MsgHeadRequest/RqId") + "</RqId>"
                    + "<ServerDt>" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + "</ServerDt>"
                    + "<Status><StatusClass>" + statusClass + "</StatusClass><StatusCode>" + code
                    + "</StatusCode><StatusText>" + escape(text) + "</StatusText></Status>" + headExtra
                    + "</MsgHeadResponse>" + body + "</" + tag + "></" + group + "Response></Irbis>";
        }

        String error(int code, String text) {
            return response("Error", code, text, "");
        }
    }
}
