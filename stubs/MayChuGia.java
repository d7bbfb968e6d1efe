/*
 * Stand-in server: plays Telegram's Bot API (one bot, one chat) and the update page on 127.0.0.1.
 *   java stubs/MayChuGia.java PORT TOKEN CHAT_ID "TÊN NHÓM" THU_MUC_TRANG THU_MUC_NHAN
 * sendDocument keeps the file and its caption in THU_MUC_NHAN/<message_thread_id>/; other paths
 * serve THU_MUC_TRANG. PORT 0 takes a free port; the address is printed first.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class MayChuGia {
    static String[] a;
    static long soMuc, soTin;
    static int ma;

    public static void main(String[] thamSo) throws Exception {
        a = thamSo;
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
        s.createContext("/", MayChuGia::phucVu);
        s.start();
        System.out.println("http://127.0.0.1:" + s.getAddress().getPort());
    }

    static synchronized void phucVu(HttpExchange h) throws IOException {
        String duong = h.getRequestURI().getPath();
        if (!duong.startsWith("/bot")) {
            Path f = Path.of(a[4], duong);
            if (Files.isRegularFile(f)) tra(h, 200, Files.readAllBytes(f));
            else tra(h, 404, new byte[0]);
            return;
        }
        ma = 200;
        String[] p = (duong + "/").substring(4).split("/", -1);
        Map<String, String> tenFile = new HashMap<>(), m = doc(h, tenFile);
        String kq;
        if (!p[0].equals(a[1])) {
            kq = loi(401, "Unauthorized");
        } else if (!a[2].equals(m.get("chat_id"))) {
            kq = loi(400, "Bad Request: chat not found");
        } else if (p[1].equals("getChat")) {
            kq = "{\"id\":" + a[2] + ",\"title\":" + chuoi(a[3]) + ",\"type\":\"supergroup\",\"is_forum\":true}";
        } else if (p[1].equals("createForumTopic")) {
            kq = "{\"message_thread_id\":" + ++soMuc + ",\"name\":" + chuoi(m.get("name")) + "}";
        } else if (p[1].equals("sendDocument") && tenFile.containsKey("document")) {
            Path f = Files.createDirectories(Path.of(a[5], m.getOrDefault("message_thread_id", "0")))
                    .resolve(tenFile.get("document"));
            Files.write(f, m.get("document").getBytes(StandardCharsets.ISO_8859_1));
            Files.writeString(Path.of(f + ".caption"), m.getOrDefault("caption", ""));
            kq = "{\"message_id\":" + ++soTin + ",\"caption\":" + chuoi(m.get("caption")) + "}";
        } else {
            kq = loi(400, "Bad Request: unsupported method or missing document");
        }
        tra(h, ma, (ma == 200 ? "{\"ok\":true,\"result\":" + kq + "}" : kq).getBytes(StandardCharsets.UTF_8));
    }

    static String loi(int maLoi, String moTa) {
        ma = maLoi;
        return "{\"ok\":false,\"error_code\":" + ma + ",\"description\":" + chuoi(moTa) + "}";
    }

    // multipart/form-data: byte của file giữ nguyên (ISO-8859-1), trường chữ đọc UTF-8
    static Map<String, String> doc(HttpExchange h, Map<String, String> tenFile) throws IOException {
        Map<String, String> m = new HashMap<>();
        String loai = String.valueOf(h.getRequestHeaders().getFirst("Content-Type"));
        if (!loai.contains("boundary=")) return m;
        String than = new String(h.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String phan : than.split(Pattern.quote("--" + loai.substring(loai.indexOf("boundary=") + 9)))) {
            int het = phan.indexOf("\r\n\r\n");
            if (het < 0) continue;
            String dau = phan.substring(0, het), giaTri = phan.substring(het + 4, phan.length() - 2);
            String ten = dau.replaceAll("(?s).*; name=\"([^\"]*)\".*", "$1");
            if (dau.contains("filename=\"")) tenFile.put(ten, utf8(dau.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1")));
            else giaTri = utf8(giaTri);
            m.put(ten, giaTri);
        }
        return m;
    }

    static String utf8(String s) {
        return new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    static String chuoi(String s) {
        return "\"" + (s == null ? "" : s).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void tra(HttpExchange h, int maHttp, byte[] b) throws IOException {
        h.sendResponseHeaders(maHttp, b.length);
        h.getResponseBody().write(b);
        h.close();
    }
}
