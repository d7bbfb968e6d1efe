/*
 * Calls a Bot API method, its fields sent as multipart/form-data, at the JVM property khotuluu.api
 * (Telegram by default); a failure throws Telegram's description.
 */
package vn.io.thaytramtinhoc.khotuluu;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;

final class Telegram {
    // cap: tên trường, giá trị, …; trả "result"
    static JSONObject goi(String token, String ham, Object... cap) throws Exception {
        String goc = System.getProperty("khotuluu.api", "https://api.telegram.org");
        HttpURLConnection con = (HttpURLConnection) new URL(goc + "/bot" + token + "/" + ham).openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(120000);
        con.setDoOutput(true);
        // Chỉ gửi từng khúc khi có file: HttpURLConnection của JDK bỏ mất thân lỗi 401 khi gửi từng khúc
        for (Object o : cap) if (o instanceof File) con.setChunkedStreamingMode(65536);
        String ranh = "khotuluu" + System.nanoTime();
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + ranh);
        try (OutputStream os = con.getOutputStream()) {
            for (int i = 0; i < cap.length; i += 2) {
                File f = cap[i + 1] instanceof File ? (File) cap[i + 1] : null;
                os.write(("--" + ranh + "\r\nContent-Disposition: form-data; name=\"" + cap[i] + "\""
                        + (f == null ? "\r\n\r\n" + cap[i + 1] : "; filename=\"" + f.getName() + "\"\r\n\r\n")).getBytes(UTF_8));
                if (f != null) Files.copy(f.toPath(), os);
                os.write("\r\n".getBytes(UTF_8));
            }
            os.write(("--" + ranh + "--\r\n").getBytes(UTF_8));
        }
        int ma = con.getResponseCode();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream is = ma < HttpURLConnection.HTTP_BAD_REQUEST ? con.getInputStream() : con.getErrorStream()) {
            byte[] b = new byte[8192];
            int n;
            while (is != null && (n = is.read(b)) > 0) buf.write(b, 0, n);
        }
        JSONObject o = new JSONObject(buf.toString("UTF-8"));
        if (!o.optBoolean("ok")) throw new Exception(o.optString("description", "Telegram trả mã " + ma));
        return o.getJSONObject("result");
    }
}
