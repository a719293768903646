/*
 * SqlServerStandIn: a stand-in for the company's Microsoft SQL Server, for runs and tests.
 * It answers the TDS protocol on 127.0.0.1 as the jTDS 1.3.1 driver speaks it in the app's flows
 * (am.ena.database.SqlServer), and no more: pre-login, LOGIN7, the batch jTDS sends on connecting,
 * "SELECT username, password FROM Settings" and the stored procedures GetUserDeviceStatus,
 * GetDeviceMarshrutCount, GetDeviceMarshrut, SetDownloadState, SetCucmunq, SetCucmunqPict, SetMeterQRCode.
 *
 * Start (Java 17, no dependencies):  java stubs/sqlserver/SqlServerStandIn.java <port> <data file>
 *
 * Data file: one record a line, fields separated by '|'; '#' lines are comments. In a field, '%' '|' '~'
 * CR and LF are written %25 %7C %7E %0D %0A, and a lone '~' is NULL. The file is re-read at each new
 * connection, and what changes (commands cleared, rows downloaded, calls received) is written back.
 *   login|<user>|<password>                        a SQL login that is accepted
 *   settings|<username>|<password>                 the Settings row (the full login, also accepted);
 *                                                  the password is sent DES-encrypted as the app reads it
 *   device|<login = IMEI>|<sha1 of the password>|<user blocked 0/1>|<device blocked 0/1>|<command 0/9/10>
 *   route|<login>|<downloaded 0/1>|<the 24 columns named in ROUTE, in that order; ints where INTS says>
 *   count|<login>|<n>                              GetDeviceMarshrutCount answers n instead (a route changed
 *                                                  between the two calls)
 *   SetCucmunq|<its 22 parameters>  SetCucmunqPict|<12>  SetMeterQRCode|<8>   calls received (appended);
 *                                                  binaries as b64:<Base64>, times as yyyy-MM-dd HH:mm:ss.SSS
 * Each change is also printed to stdout, one line each.
 */
import java.io.*;
import java.math.*;
import java.net.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class SqlServerStandIn {
    static final String[] ROUTE = {"Meter_id", "AddressFull", "FullName", "MeterReadCount", "MeterType", "Hamar",
            "BeforeDot", "AfterDot", "Marshrut_Id", "MarshrutName", "CucC1", "CucC2", "CucG1", "CucG2", "CaxsC1",
            "CaxsC2", "CaxsG1", "CaxsG2", "Gorc", "OrderMarshrut", "ChangePer", "WhatDo", "OrderMeter", "IsOnlyPict"};
    static final Set<String> INTS = Set.of("MeterReadCount", "BeforeDot", "AfterDot", "Marshrut_Id", "Gorc",
            "OrderMarshrut", "ChangePer", "WhatDo", "OrderMeter", "IsOnlyPict", "Cnt", "");
    static final Map<String, Integer> PROCS = Map.of("getuserdevicestatus", 4, "getdevicemarshrutcount", 3,
            "getdevicemarshrut", 3, "setdownloadstate", 4, "setcucmunq", 22, "setcucmunqpict", 12, "setmeterqrcode", 8);
    static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34}; // SQL_Latin1_General_CP1_CI_AS
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    static Path file;
    static final List<String[]> data = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        file = Paths.get(args.length > 1 ? args[1] : "stubs/sqlserver/data.txt");
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 1433, 50,
                InetAddress.getLoopbackAddress());
        System.out.println("SQL Server stand-in on 127.0.0.1:" + server.getLocalPort() + ", data " + file);
        while (true) {
            Socket socket = server.accept();
            synchronized (data) {
                data.clear();
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
                    data.add(line.startsWith("#") || line.isBlank() ? new String[]{line} : line.split("\\|", -1));
            }
            new Thread(() -> serve(socket)).start();
        }
    }

    // ---- the data file ----

    static String dec(String s) {
        return s.equals("~") ? null : s.replace("%0A", "\n").replace("%0D", "\r").replace("%7E", "~")
                .replace("%7C", "|").replace("%25", "%");
    }

    static String enc(Object v, boolean full) {
        if (v == null) return "~";
        if (v instanceof byte[]) return full ? "b64:" + Base64.getEncoder().encodeToString((byte[]) v) : ((byte[]) v).length + " bytes";
        String s = v instanceof LocalDateTime ? TIME.format((LocalDateTime) v) : v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
        return s.replace("%", "%25").replace("|", "%7C").replace("~", "%7E").replace("\r", "%0D").replace("\n", "%0A");
    }

    static void save(String change) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String[] line : data) sb.append(String.join("|", line)).append('\n');
        Files.write(file, sb.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println(change);
    }

    static List<String[]> find(String kind, String key) {
        List<String[]> found = new ArrayList<>();
        for (String[] line : data)
            if (line.length > 1 && line[0].equals(kind) && (key == null || dec(line[1]).equals(key))) found.add(line);
        return found;
    }

    static boolean loginOk(String user, String pass) {
        synchronized (data) {
            for (String[] line : data)
                if (line.length > 2 && (line[0].equals("login") || line[0].equals("settings"))
                        && dec(line[1]).equals(user) && dec(line[2]).equals(pass)) return true;
        }
        return false;
    }

    // 1 unknown device, 2 blocked user, 3 blocked device, 4 wrong signature, 0 known
    static int check(Object login, Object code) {
        List<String[]> dev = find("device", String.valueOf(login));
        if (dev.isEmpty()) return 1;
        String[] d = dev.get(0);
        return d[3].equals("1") ? 2 : d[4].equals("1") ? 3 : !d[2].equals(code) ? 4 : 0;
    }

    // ---- TDS ----

    static class Out extends ByteArrayOutputStream {
        Out b(int v) { write(v); return this; }
        Out s(int v) { write(v); write(v >> 8); return this; }
        Out i(int v) { s(v); s(v >> 16); return this; }
        Out u(String v) { byte[] x = v.getBytes(StandardCharsets.UTF_16LE); write(x, 0, x.length); return this; }
        Out bv(String v) { return b(v.length()).u(v); }
        Out done(int token, int status, int count) { return b(token).s(status).s(count > 0 ? 0xC1 : 0).i(count); }
        Out env(int type, String now, String old) { Out e = new Out().b(type).bv(now).bv(old); return b(0xE3).s(e.size()).add(e); }
        Out add(Out o) { write(o.toByteArray(), 0, o.size()); return this; }
        Out error(int number, String text) {
            Out e = new Out().i(number).b(1).b(16).s(text.length()).u(text).bv("STANDIN").bv("").s(1);
            return b(0xAA).s(e.size()).add(e);
        }
        // one result set; a column is an int when its name is in INTS, else nvarchar
        Out rows(String[] names, List<Object[]> rows) {
            b(0x81).s(names.length);
            for (String n : names) {
                s(0).s(1); // user type, flags (nullable)
                // Column types come from the name alone: an INTS name is a nullable 4-byte int and
                // any other is an nvarchar(4000) in the fixed collation, not the declared type SQL
                // Server would report.
                if (INTS.contains(n)) b(0x26).b(4); else b(0xE7).s(8000).write(COLLATION, 0, 5);
                bv(n);
            }
            for (Object[] row : rows) {
                b(0xD1);
                for (int c = 0; c < names.length; c++) {
                    String v = row[c] == null ? null : row[c].toString();
                    if (INTS.contains(names[c])) { if (v == null) b(0); else b(4).i(Integer.parseInt(v.trim())); }
                    else if (v == null) s(0xFFFF);
                    else s(v.length() * 2).u(v);
                }
            }
            return this;
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream os = socket.getOutputStream();
            while (true) {
                ByteArrayOutputStream msg = new ByteArrayOutputStream();
                int type, status;
                do { // a message is one or more packets, the last with status bit 1
                    type = in.read();
                    if (type < 0) return;
                    status = in.read();
                    int len = in.readUnsignedShort();
                    in.skipBytes(4);
                    byte[] body = new byte[len - 8];
                    in.readFully(body);
                    msg.write(body);
                } while ((status & 1) == 0);
                ByteBuffer b = ByteBuffer.wrap(msg.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                Out r = new Out();
                boolean close = false;
                if (type == 0x12) { // pre-login: version 8.0, encryption not supported
                    // This reply is fixed and ignores the client's pre-login options, where SQL
                    // Server answers according to them.
                    r.b(0).b(0).b(11).b(0).b(6).b(1).b(0).b(17).b(0).b(1).b(0xFF).b(8).b(0).b(7).b(0xF7).b(0).b(0).b(2);
                } else if (type == 0x10) {
                    close = !login(b, r);
                } else if (type == 0x01) {
                    // Only two statements are recognised, by their text; anything else, even valid
                    // SQL, gets error 102, where SQL Server would run it.
                    batch(str(b, 0, b.limit() / 2), r);
                } else if (type == 0x03) {
                    rpc(b, r);
                } else if (type == 0x06) {
                    // Attention gets an immediate acknowledgement, as no request is ever still
                    // running when it arrives.
                    r.done(0xFD, 0x20, 0);
                } else {
                    r.error(4002, "Unexpected packet type " + type).done(0xFD, 2, 0);
                }
                byte[] out = r.toByteArray();
                int off = 0, id = 1;
                do { // answer in packets of at most 4096 bytes
                    int n = Math.min(4088, out.length - off);
                    os.write(new byte[]{4, (byte) (off + n >= out.length ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, (byte) id++, 0});
                    os.write(out, off, n);
                    off += n;
                } while (off < out.length);
                os.flush();
                if (close) return;
            }
        } catch (Exception e) {
            System.err.println("connection: " + e);
        }
    }

    static String str(ByteBuffer b, int pos, int chars) {
        byte[] x = new byte[chars * 2];
        b.position(pos);
        b.get(x);
        return new String(x, StandardCharsets.UTF_16LE);
    }

    static boolean login(ByteBuffer b, Out r) {
        // The client's TDS version is echoed back in the login acknowledgement, where SQL Server
        // replies with the version it supports.
        byte[] version = {b.get(7), b.get(6), b.get(5), b.get(4)};
        String user = str(b, b.getShort(40) & 0xFFFF, b.getShort(42) & 0xFFFF);
        byte[] p = new byte[(b.getShort(46) & 0xFFFF) * 2];
        b.position(b.getShort(44) & 0xFFFF);
        b.get(p);
        for (int k = 0; k < p.length; k++) { int x = (p[k] ^ 0xA5) & 0xFF; p[k] = (byte) ((x << 4) | (x >> 4)); }
        String pass = new String(p, StandardCharsets.UTF_16LE);
        String db = str(b, b.getShort(68) & 0xFFFF, b.getShort(70) & 0xFFFF);
        if (!loginOk(user, pass)) {
            r.error(18456, "Login failed for user '" + user + "'.").done(0xFD, 2, 0);
            return false;
        }
        Out ack = new Out().b(1);
        ack.write(version, 0, 4);
        ack.bv("Microsoft SQL Server").b(8).b(0).b(7).b(0xF7);
        // The database named in LOGIN7 is accepted without checking that it exists, and the packet
        // size is always 4096 whatever the client asked; SQL Server rejects an unknown database
        // and agrees a size.
        r.env(1, db, "master").env(2, "us_english", "").env(4, "4096", "4096");
        r.b(0xE3).s(8).b(7).b(5).write(COLLATION, 0, 5); // collation, then an empty old value
        r.b(0).b(0xAD).s(ack.size()).add(ack).done(0xFD, 0, 0);
        return true;
    }

    static void batch(String sql, Out r) throws Exception {
        // Any batch containing @@MAX_PRECISION, whatever else it holds, is answered with one
        // unnamed int row of 38, and the other statements in that batch are not run.
        if (sql.contains("@@MAX_PRECISION")) {
            r.rows(new String[]{""}, List.<Object[]>of(new Object[]{38})).done(0xFD, 0x10, 1);
        } else if (sql.trim().equalsIgnoreCase("SELECT username, password FROM Settings")) {
            List<Object[]> rows = new ArrayList<>();
            synchronized (data) {
                for (String[] s : find("settings", null)) rows.add(new Object[]{dec(s[1]), desEncrypt(dec(s[2]))});
            }
            r.rows(new String[]{"username", "password"}, rows).done(0xFD, 0x10, rows.size());
        } else {
            r.error(102, "The stand-in does not know: " + sql).done(0xFD, 2, 0);
        }
    }

    static String desEncrypt(String text) throws Exception {
        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("CHANGEME".getBytes())),
                new IvParameterSpec(new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x90, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF}));
        return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static void rpc(ByteBuffer b, Out r) throws IOException {
        String name = str(b, 2, b.getShort(0) & 0xFFFF);
        b.position(4 + name.length() * 2);
        List<Object> ps = new ArrayList<>();
        while (b.hasRemaining()) {
            // Parameter names are skipped, so values bind by position only, where SQL Server binds
            // named parameters by name; the status byte is skipped too, so output parameters never
            // get a value back.
            int skip = (b.get() & 0xFF) * 2 + 1; // parameter name, status
            b.position(b.position() + skip);
            ps.add(value(b));
        }
        String proc = name.toLowerCase().replaceFirst("^dbo\\.", "");
        // Procedures are matched case-insensitively by name, optionally prefixed dbo., and by
        // parameter count only; another schema or count gets error 2812, where SQL Server gives
        // other errors for a wrong count.
        if (!PROCS.containsKey(proc) || PROCS.get(proc) != ps.size()) {
            r.error(2812, "Could not find stored procedure '" + name + "' with " + ps.size() + " parameters.").done(0xFE, 2, 0);
            return;
        }
        int result;
        synchronized (data) {
            result = check(ps.get(0), ps.get(1));
            String login = String.valueOf(ps.get(0));
            List<Object[]> rows = new ArrayList<>();
            for (String[] row : find("route", login))
                if (result == 0 && row[2].equals("0")) rows.add(row);
            if (proc.equals("getuserdevicestatus") && result == 0) {
                String[] d = find("device", login).get(0);
                result = Integer.parseInt(d[5]);
                if (result != 0) {
                    d[5] = "0";
                    save("command " + result + " returned to " + login + ", cleared");
                }
            } else if (proc.equals("getdevicemarshrutcount")) {
                List<String[]> count = find("count", login);
                r.rows(new String[]{"Cnt"}, List.<Object[]>of(new Object[]{count.isEmpty() ? rows.size() : count.get(0)[2]}))
                        .done(0xFF, 0x11, 1);
            } else if (proc.equals("getdevicemarshrut")) {
                List<Object[]> values = new ArrayList<>();
                for (Object[] row : rows) {
                    Object[] v = new Object[ROUTE.length];
                    for (int c = 0; c < v.length; c++) v[c] = dec((String) row[c + 3]);
                    values.add(v);
                }
                r.rows(ROUTE, values).done(0xFF, 0x11, values.size());
            } else if (proc.equals("setdownloadstate") && result == 0) {
                for (Object[] row : rows) row[2] = "1";
                save("downloaded " + rows.size() + " route rows of " + login);
            } else if (proc.startsWith("set") && result == 0) {
                StringBuilder line = new StringBuilder(name.substring(name.indexOf('.') + 1)), shown = new StringBuilder(line);
                for (Object p : ps) { line.append('|').append(enc(p, true)); shown.append('|').append(enc(p, false)); }
                data.add(line.toString().split("\\|", -1));
                save(shown.toString());
            }
        }
        r.b(0x79).i(result).done(0xFE, 0, 0);
    }

    // one RPC parameter value: TYPE_INFO then the value, for the types jTDS sends
    static Object value(ByteBuffer b) {
        int type = b.get() & 0xFF;
        switch (type) {
            case 0x26: case 0x68: case 0x6D: case 0x6F: { // INTN, BITN, FLTN, DATETIMN
                b.get();
                int len = b.get();
                if (len == 0) return null;
                if (type == 0x68) return b.get() != 0;
                if (type == 0x6D) return len == 8 ? b.getDouble() : (double) b.getFloat();
                if (type == 0x6F) {
                    int days = b.getInt(), ticks = b.getInt();
                    return LocalDateTime.of(1900, 1, 1, 0, 0).plusDays(days).plusNanos(Math.round(ticks * 10 / 3.0) * 1_000_000L);
                }
                return len == 1 ? b.get() & 0xFF : len == 2 ? (int) b.getShort() : len == 4 ? (Object) b.getInt() : (Object) b.getLong();
            }
            case 0x6A: case 0x6C: { // DECIMALN, NUMERICN
                b.get();
                b.get();
                int scale = b.get(), len = b.get() & 0xFF;
                if (len == 0) return null;
                boolean positive = b.get() == 1;
                byte[] m = new byte[len - 1];
                for (int k = m.length - 1; k >= 0; k--) m[k] = b.get();
                BigDecimal d = new BigDecimal(new BigInteger(1, m), scale);
                return positive ? d : d.negate();
            }
            case 0xE7: case 0xA7: case 0xA5: { // NVARCHAR, VARCHAR, VARBINARY
                b.getShort();
                if (type != 0xA5) b.position(b.position() + 5);
                int len = b.getShort() & 0xFFFF;
                if (len == 0xFFFF) return null;
                byte[] x = new byte[len];
                b.get(x);
                return type == 0xA5 ? x : new String(x, type == 0xE7 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
            }
            case 0x63: case 0x23: case 0x22: { // NTEXT, TEXT, IMAGE
                b.getInt();
                if (type != 0x22) b.position(b.position() + 5);
                int len = b.getInt();
                if (len == -1) return null;
                byte[] x = new byte[len];
                b.get(x);
                return type == 0x22 ? x : new String(x, type == 0x63 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
            }
            default:
                // An unsupported type throws and ends the whole connection with no TDS error
                // reply, unlike SQL Server, which answers with an error message.
                throw new IllegalStateException("parameter type " + type);
        }
    }
}
