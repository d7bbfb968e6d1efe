/*
 * Keeps the app's settings in the private "cai_dat" SharedPreferences, each getter paired with a
 * setter that writes one key through apply(). Per-type state is keyed by the LOAI strings, and
 * TEN_MUC, NHAN and MAU are read at the same index that viTri returns. The scheduling helpers turn
 * a minute-of-day into Calendar instants so denGio can tell whether a send is due. maCaiDat packs
 * the token, chat, group name and non-zero levels into a link, which giaiMa decodes and dungMa
 * writes back.
 */
package vn.io.thaytramtinhoc.khotuluu;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

final class CaiDat {
    /**
     * Index order is shared with TEN_MUC, NHAN and MAU, and viTri relies on "file" staying second
     * to last, so any entry must be added or reordered in all four arrays together.
     */
    static final String[] LOAI = {"anh_chup", "anh", "video", "pdf", "word", "excel", "ppt", "file", "tin_nhan"};
    static final String[] TEN_MUC = {"📷 Ảnh chụp", "🖼 Ảnh tải về", "🎬 Video", "📕 PDF",
            "📘 Word", "📗 Excel", "📙 PowerPoint", "📦 File khác", "💬 Tin nhắn"};
    static final String[] NHAN = {"#anhchup", "#anh", "#video", "#pdf",
            "#word", "#excel", "#powerpoint", "#file", "#tinnhan"};

    private final SharedPreferences prefs;

    CaiDat(Context c) {
        prefs = c.getSharedPreferences("cai_dat", Context.MODE_PRIVATE);
    }

    String token() { return prefs.getString("token", "").trim(); }
    void datToken(String t) { prefs.edit().putString("token", t == null ? "" : t.trim()).apply(); }

    long chat() { return prefs.getLong("chat", 0); }
    String tenNhom() { return prefs.getString("ten_nhom", ""); }
    /**
     * Reads the stored chat before writing, so a new chat id removes every muc_ key in the same
     * edit that saves it, while the same id keeps them.
     */
    void datNhom(long chat, String ten) {
        SharedPreferences.Editor e = prefs.edit();
        if (chat != chat()) { // đổi nhóm → xoá hết mức đã lưu của nhóm cũ
            for (String l : LOAI) e.remove("muc_" + l);
        }
        e.putLong("chat", chat).putString("ten_nhom", ten == null ? "" : ten).apply();
    }

    long muc(String loai) { return prefs.getLong("muc_" + loai, 0); }
    void datMuc(String loai, long msgId) {
        prefs.edit().putLong("muc_" + loai, msgId).apply();
    }
    /**
     * Counts only keys named in LOAI; levels that dungMa stores under other names are not counted.
     */
    int soMuc() {
        int n = 0;
        for (String l : LOAI) if (muc(l) != 0) n++;
        return n;
    }

    boolean trong(String loai) { return prefs.getBoolean("tm_" + loai, true); }
    void datTrong(String loai, boolean bat) { prefs.edit().putBoolean("tm_" + loai, bat).apply(); }

    boolean boQuaManHinh() { return prefs.getBoolean("bo_man_hinh", true); }
    void datBoQuaManHinh(boolean b) { prefs.edit().putBoolean("bo_man_hinh", b).apply(); }

    boolean chiWifi() { return prefs.getBoolean("chi_wifi", false); }
    void datChiWifi(boolean b) { prefs.edit().putBoolean("chi_wifi", b).apply(); }

    int nguongLon() { return prefs.getInt("nguong_lon", 10); }
    void datNguongLon(int mb) { prefs.edit().putInt("nguong_lon", mb).apply(); }

    boolean dangChay() { return prefs.getBoolean("dang_chay", false); }
    void datDangChay(boolean b) { prefs.edit().putBoolean("dang_chay", b).apply(); }

    String cheDoCu() { return prefs.getString("che_do_cu", ""); }
    void datCheDoCu(String m) { prefs.edit().putString("che_do_cu", m).apply(); }

    /**
     * Requires both a non-empty trimmed token and a non-zero chat, the same test giaiMa applies to
     * an imported code.
     */
    boolean daNoi() { return !token().isEmpty() && chat() != 0; }

    // Giờ gửi trong ngày (phút tính từ 0h), -1 = chưa hẹn
    int gioGui() { return prefs.getInt("gio_gui", -1); }
    void datGioGui(int phut) { prefs.edit().putInt("gio_gui", phut).apply(); }
    long lanGuiXong() { return prefs.getLong("lan_gui_xong", 0); }
    void datLanGuiXong(long millis) { prefs.edit().putLong("lan_gui_xong", millis).apply(); }

    /**
     * Splits minutes into hours and minutes, so 545 becomes "09:05".
     */
    static String chuGio(int phut) { return String.format(Locale.ROOT, "%02d:%02d", phut / 60, phut % 60); }

    // Mốc giờ hẹn gần nhất đã qua (hôm nay, hoặc hôm qua nếu giờ hẹn hôm nay chưa tới)
    static long mocDaQua(int gio) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, gio / 60);
        c.set(Calendar.MINUTE, gio % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Example: gio 1200 checked at 09:00 gives today 20:00, which is still ahead, so one day
        // is taken off and yesterday 20:00 is returned.
        if (c.getTimeInMillis() > System.currentTimeMillis()) c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTimeInMillis();
    }

    /**
     * The next occurrence is the last passed one plus a calendar day, so at 09:00 with gio 1200
     * this gives today 20:00.
     */
    static long mocSapToi(int gio) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(mocDaQua(gio));
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    // Chưa hẹn giờ thì luôn đến giờ; có hẹn thì đến giờ khi lần gửi gần nhất nằm trước mốc đã qua
    boolean denGio() {
        int gio = gioGui();
        // Example: gio 1200, last send finished yesterday at 20:05, now 21:00 today; the passed
        // mark is today 20:00, which is later than the last send, so a send is due again.
        return gio < 0 || lanGuiXong() < mocDaQua(gio);
    }

    // Vị trí loại trong LOAI; loại lạ thì coi như "file"
    static int viTri(String loai) {
        for (int i = 0; i < LOAI.length; i++) if (LOAI[i].equals(loai)) return i;
        // LOAI.length - 2 is the index of "file".
        return LOAI.length - 2;
    }

    static String nhanThang() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1; in January the tag starts "#thang1_",
        // followed by the four-digit year.
        return "#thang" + (c.get(Calendar.MONTH) + 1) + "_" + c.get(Calendar.YEAR);
    }

    /**
     * Holds one value per LOAI entry in the same order; no value carries an alpha byte.
     */
    static final int[] MAU = {
            0x6FB9F0, 0xFFD67E, 0xCB86DB, 0xFB6F5F, 0x6FB9F0,
            0x8EEE98, 0xFF93B2, 0xFFD67E, 0x8EEE98
    };
    static final String[] THU_MUC = {"DCIM", "Pictures", "Download", "Documents", "Movies", "Zalo"};
    static final String[] TEN_THU_MUC = {
            "DCIM – ảnh, video chụp bằng máy",
            "Pictures – ảnh lưu về (có ảnh Zalo)",
            "Download – tải xuống (có file Zalo)",
            "Documents – tài liệu",
            "Movies – video lưu về",
            "Zalo – thư mục Zalo (nếu có)"
    };

    // ===== Mã cài đặt (gói token + chat + mức + tên nhóm) =====

    String maCaiDat() throws Exception {
        JSONObject o = new JSONObject();
        o.put("t", token());
        o.put("c", chat());
        o.put("n", tenNhom());
        JSONObject m = new JSONObject();
        // Zero levels are left out, so the code grows only with types that have a level.
        for (String l : LOAI) if (muc(l) != 0) m.put(l, muc(l));
        o.put("m", m);
        // URL-safe, unwrapped and unpadded so the result fits a link query; giaiMa must decode
        // with the same three flags.
        String b64 = Base64.encodeToString(
                o.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return "khotuluu://caidat?m=" + b64;
    }

    // Trả JSONObject {t, c, n, m} — ném Exception nếu mã lỗi
    static JSONObject giaiMa(String ma) throws Exception {
        String s = ma.trim();
        if (s.startsWith("khotuluu:")) {
            Uri uri = Uri.parse(s);
            String m = uri.getQueryParameter("m");
            if (m != null) s = m;
        }
        // Also accepts pasted text holding "m=" outside a link; an unpadded URL-safe payload has
        // no '=' of its own, so a bare payload passes through untouched.
        int i = s.indexOf("m=");
        if (i >= 0) s = s.substring(i + 2);
        byte[] bytes = Base64.decode(s,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        JSONObject o = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // Bad Base64 or JSON already throws above; this adds the case of a missing token or chat.
        if (o.optString("t").isEmpty() || o.optLong("c") == 0)
            throw new Exception("Mã không đủ thông tin");
        return o;
    }

    void dungMa(JSONObject o) {
        datToken(o.optString("t"));
        // Must run before the levels are written, because a changed chat makes datNhom remove
        // every muc_ key.
        datNhom(o.optLong("c"), o.optString("n"));
        JSONObject m = o.optJSONObject("m");
        if (m != null) {
            Iterator<String> it = m.keys();
            while (it.hasNext()) {
                String l = it.next();
                // Every key in m is stored as given, including names outside LOAI; a non-numeric
                // value becomes 0.
                datMuc(l, m.optLong(l));
            }
        }
    }
}
