/*
 * Checks a JSON version file, downloads the APK it names and installs it through a
 * PackageInstaller session. hoi fetches and parses the file into a ThongTin and refuses any APK
 * link outside TRANG. taiVe streams that link into the cache directory while reporting
 * percentages. cai copies the file into a session and commits it, and the outcome arrives later at
 * CapNhatReceiver. maHienTai gives the installed version code for comparing with ThongTin.ma. All
 * the network and file work blocks, so these calls must run off the main thread.
 */
package vn.io.thaytramtinhoc.khotuluu;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// Cập nhật app: hỏi trang cập nhật, tải APK và cài qua PackageInstaller.
final class CapNhat {
    // Đổi được bằng -Dkhotuluu.trang
    static final String TRANG = System.getProperty("khotuluu.trang", "https://updates.example/");
    static final String URL_PHIEN_BAN = TRANG + "phien_ban.json";

    /**
     * Called on the thread running taiVe, once for each change in whole percent.
     */
    interface TienDo { void bao(int phanTram); } // báo phần trăm đã tải

    static final class ThongTin {
        int ma;
        String ten = "";
        String apk = "";
        String ghiChu = "";
    }

    /**
     * The long version code is narrowed to int, and any lookup failure gives 0.
     */
    static int maHienTai(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return (int) pi.getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    static String tenHienTai(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    // Hỏi phien_ban.json (chống cache). Ném Exception nếu không tới được.
    static ThongTin hoi() throws Exception {
        // The timestamp query makes each request a distinct URL, so no cached copy is served.
        URL url = new URL(URL_PHIEN_BAN + "?t=" + System.currentTimeMillis());
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(20000);
        con.setUseCaches(false);
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new Exception("Trang cập nhật trả mã " + con.getResponseCode());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream is = con.getInputStream()) {
            byte[] b = new byte[8192];
            int n;
            while ((n = is.read(b)) > 0) buf.write(b, 0, n);
        }
        JSONObject o = new JSONObject(buf.toString("UTF-8"));
        ThongTin t = new ThongTin();
        // ma and apk are required and throw if absent; ten and ghi_chu fall back to empty strings.
        t.ma = o.getInt("ma");
        t.ten = o.optString("ten");
        t.apk = o.getString("apk");
        t.ghiChu = o.optString("ghi_chu");
        // Chỉ nhận APK từ đúng trang cập nhật
        if (!t.apk.startsWith(TRANG)) throw new Exception("Địa chỉ APK lạ, không tải");
        return t;
    }

    // Tải APK về cache, báo tiến độ. Trả file.
    static File taiVe(Context c, ThongTin t, TienDo td) throws Exception {
        // Uses a fixed name, so each download overwrites the previous file.
        File f = new File(c.getCacheDir(), "cap_nhat.apk");
        HttpURLConnection con = (HttpURLConnection) new URL(t.apk).openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(60000);
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new Exception("Tải APK lỗi (mã " + con.getResponseCode() + ")");
        // Is -1 when the server sends no length, and then no progress is reported at all.
        long tong = con.getContentLengthLong();
        long da = 0;
        int lanTruoc = -1;
        try (InputStream is = con.getInputStream();
             OutputStream os = new FileOutputStream(f)) {
            byte[] b = new byte[65536];
            int n;
            while ((n = is.read(b)) > 0) {
                os.write(b, 0, n);
                da += n;
                if (tong > 0) {
                    // Example: 3 MB of 12 MB gives 25. Reporting only on change limits the calls
                    // to at most 101.
                    int pt = (int) (da * 100 / tong);
                    if (pt != lanTruoc) {
                        lanTruoc = pt;
                        td.bao(pt);
                    }
                }
            }
        }
        return f;
    }

    // Cài qua PackageInstaller; kết quả gửi về CapNhatReceiver.
    static void cai(Context c, File apk) throws Exception {
        PackageInstaller installer = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(c.getPackageName());
        // The session id doubles as the PendingIntent request code, which keeps each session's
        // callback distinct under FLAG_UPDATE_CURRENT.
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("KhoTuLuu.apk", 0, apk.length())) {
                byte[] b = new byte[65536];
                int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
                // Flushes the written bytes to disk before the stream closes and the session is
                // committed.
                session.fsync(out);
            }
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // From API 31 a PendingIntent must state its mutability, and it must be mutable so the
            // installer can add its status extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            Intent back = new Intent(c, CapNhatReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(c, sessionId, back, flags);
            // Returns at once; the install result is broadcast later to CapNhatReceiver.
            session.commit(pi.getIntentSender());
        } catch (Exception e) {
            // Chép hay commit lỗi thì bỏ phiên, không để treo
            installer.abandonSession(sessionId);
            throw e;
        }
    }
}
