package vn.io.thaytramtinhoc.khotuluu;

import static android.content.pm.PackageInstaller.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

// Các việc của app qua màn hình và báo thức, với máy chủ giả stubs/MayChuGia.java chạy một lần cho cả bộ.
@RunWith(RobolectricTestRunner.class)
public class KhoTuLuuTest {
    static final String TOKEN = "123:abc";
    static final long CHAT = -100123;
    static final File TRANG = new File("target/may_chu" + ProcessHandle.current().pid());
    static final File NHAN = new File(TRANG + "/nhan");
    final Application app = RuntimeEnvironment.getApplication();
    final CaiDat cd = new CaiDat(app);
    final ShadowAlarmManager bt = shadowOf(app.getSystemService(AlarmManager.class));
    final long bayGio = System.currentTimeMillis();
    MainActivity a;

    @Before
    public void mo() throws Exception {
        if (diaChi() == null) {
            NHAN.mkdirs();
            Files.copy(Path.of("stubs/trang/KhoTuLuu.apk"), TRANG.toPath().resolve("KhoTuLuu.apk"));
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MayChuGia.java",
                    "0", TOKEN, "" + CHAT, "Nhóm thử", TRANG.getPath(), NHAN.getPath()).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            String dc = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            System.setProperty("khotuluu.api", dc);
            System.setProperty("khotuluu.trang", dc + "/");
        }
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String diaChi() { return System.getProperty("khotuluu.api"); }

    // Chờ luồng khác xong, chạy dần hàng đợi luồng chính
    static void cho(BooleanSupplier xong) throws Exception {
        for (int i = 0; i < 500 && !xong.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    String chu(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    void go(int o, String s) { ((TextView) a.findViewById(o)).setText(s); }

    // Bấm nút, chờ thông báo có chữ den
    String bam(int nut, String den) throws Exception {
        a.findViewById(nut).performClick();
        cho(() -> chu(R.id.thong_bao).contains(den));
        return chu(R.id.thong_bao);
    }

    void noi() {
        cd.datToken(TOKEN);
        cd.datNhom(CHAT, "Nhóm thử");
    }

    void tep(long sua, String... ds) throws Exception {
        for (String d : ds) {
            File f = new File(Environment.getExternalStorageDirectory(), d);
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), d);
            f.setLastModified(sua);
        }
    }

    // File máy chủ giả đã nhận, dạng "mục/tên"
    static List<String> daNhan() throws Exception {
        try (var s = Files.walk(NHAN.toPath())) {
            return s.filter(p -> Files.isRegularFile(p) && !p.toString().endsWith(".caption"))
                    .map(p -> p.getParent().getFileName() + "/" + p.getFileName()).toList();
        }
    }

    @Test
    public void moLenRoiKetNoiDungVaSai() throws Exception {
        assertEquals("Chưa kết nối", chu(R.id.trang_thai));
        assertEquals(AlarmManager.INTERVAL_HOUR, bt.peekNextScheduledAlarm().interval);
        go(R.id.o_token, TOKEN);
        go(R.id.o_chat, "" + CHAT);
        bam(R.id.nut_noi, "Đã kết nối");
        assertEquals("Nhóm: Nhóm thử (0 mục)", chu(R.id.trang_thai));
        go(R.id.o_token, "999:sai");
        assertEquals("Unauthorized", bam(R.id.nut_noi, "Unauth"));
        assertEquals(TOKEN, cd.token());
    }

    @Test
    public void xuatMaRoiMoLienKetTrenMayMoiVaMaThieuNhom() throws Exception {
        cd.datToken(TOKEN);
        String thieu = cd.maCaiDat();
        noi();
        cd.datMuc("pdf", 9);
        a.findViewById(R.id.nut_xuat).performClick();
        String ma = chu(R.id.o_ma);
        assertEquals(ma, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        app.getSharedPreferences("cai_dat", 0).edit().clear().commit();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ma)).setPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
        a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        assertEquals("Nhóm: Nhóm thử (1 mục)", chu(R.id.trang_thai));
        assertTrue(cd.token().equals(TOKEN) && cd.chat() == CHAT && cd.muc("pdf") == 9);
        cd.datToken("khác");
        go(R.id.o_ma, thieu);
        assertEquals("Mã không đủ thông tin", bam(R.id.nut_nhap, "Mã"));
        assertTrue(cd.token().equals("khác") && cd.chat() == CHAT);
    }

    @Test
    public void luaChonVaGioGui() throws Exception {
        TextView pdf = (TextView) ((ViewGroup) a.findViewById(R.id.ds_loai)).getChildAt(CaiDat.viTri("pdf"));
        assertEquals("📕 PDF", pdf.getText().toString());
        pdf.performClick();
        a.findViewById(R.id.chi_wifi).performClick();
        assertTrue(!cd.trong("pdf") && cd.trong("anh") && cd.chiWifi());
        go(R.id.gio_gui, "7:3");
        assertEquals("Giờ gửi phải dạng HH:MM", bam(R.id.nut_gio, "Giờ"));
        go(R.id.gio_gui, "07:30");
        bam(R.id.nut_gio, "Đã lưu");
        assertEquals(450, cd.gioGui());
        assertEquals(AlarmManager.INTERVAL_DAY, bt.peekNextScheduledAlarm().interval);
        assertEquals(CaiDat.mocSapToi(450), bt.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void khoiDongThiDatBaoThuc() {
        PendingIntent lap = bt.peekNextScheduledAlarm().operation;
        app.getSystemService(AlarmManager.class).cancel(lap);
        lap.cancel();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        var ds = bt.getScheduledAlarms();
        assertEquals(2, ds.size());
        assertTrue(ds.stream().anyMatch(b -> b.interval == AlarmManager.INTERVAL_HOUR));
        assertTrue(ds.stream().anyMatch(b -> b.interval == 0 && b.triggerAtTime >= bayGio + 60_000));
    }

    @Test
    public void quetNgayGuiFileMoiVaoMucCuaLoai() throws Exception {
        noi();
        tep(bayGio - 60_000, "DCIM/Camera/a.jpg", "DCIM/Camera/b.jpg", "Download/c.pdf", "Documents/d.docx");
        a.findViewById(R.id.nut_quet).performClick();
        bt.fireAlarm(bt.peekNextScheduledAlarm());
        cho(() -> cd.lanGuiXong() != 0);
        long chup = cd.muc("anh_chup"), word = cd.muc("word");
        assertTrue(daNhan().containsAll(List.of(chup + "/a.jpg", chup + "/b.jpg", cd.muc("pdf") + "/c.pdf", word + "/d.docx")));
        assertEquals(3, cd.soMuc());
        assertEquals("#word " + CaiDat.nhanThang(), Files.readString(new File(NHAN, word + "/d.docx.caption").toPath()));
        assertTrue(cd.lanGuiXong() >= bayGio);
    }

    @Test
    public void boQuaLoaiTatAnhManHinhVaFileCu() throws Exception {
        noi();
        cd.datLanGuiXong(bayGio - 60_000);
        cd.datTrong("pdf", false);
        tep(bayGio, "Download/x.pdf", "Pictures/Screenshots/Screenshot_1.png", "Pictures/moi.png", "Zalo/ghi_chu.txt");
        tep(bayGio - 120_000, "Pictures/cu.png");
        int truoc = daNhan().size();
        LichQuet.quet(app);
        assertEquals(truoc + 2, daNhan().size());
        assertTrue(daNhan().containsAll(List.of(cd.muc("anh") + "/moi.png", cd.muc("file") + "/ghi_chu.txt")));
    }

    @Test
    public void chuaDenGioHoacChuaNoiThiKhongGui() throws Exception {
        noi();
        tep(bayGio, "Download/y.pdf");
        cd.datGioGui(0);
        cd.datLanGuiXong(bayGio);
        LichQuet.quet(app);
        cd.datGioGui(-1);
        cd.datToken("");
        LichQuet.quet(app);
        assertEquals(0, cd.soMuc());
    }

    @Test
    public void doiNhomXoaMuc() {
        noi();
        cd.datMuc("anh", 7);
        cd.datNhom(CHAT, "Tên mới");
        assertEquals(7, cd.muc("anh"));
        cd.datNhom(CHAT - 1, "Nhóm khác");
        assertEquals(0, cd.soMuc());
    }

    String capNhat(int ma, String apk, String den) throws Exception {
        Files.writeString(new File(TRANG, "phien_ban.json").toPath(),
                "{\"ma\":" + ma + ",\"ten\":\"1.1\",\"apk\":\"" + apk + "\",\"ghi_chu\":\"Sửa lỗi\"}");
        return bam(R.id.nut_cap_nhat, den);
    }

    @Test
    public void capNhatBanMoiRoiCai() throws Exception {
        assertEquals("Bản mới 1.1\nSửa lỗi\nĐã tải 100%", capNhat(2, diaChi() + "/KhoTuLuu.apk", "100%"));
        // Robolectric báo về ngay khi commit, thiếu EXTRA_STATUS; chờ lượt đó rồi trả lời như hệ thống
        cho(() -> ShadowToast.shownToastCount() > 0);
        int id = app.getPackageManager().getPackageInstaller().getAllSessions().get(0).getSessionId();
        PendingIntent.getBroadcast(app, id, new Intent(app, CapNhatReceiver.class), PendingIntent.FLAG_NO_CREATE
                | PendingIntent.FLAG_MUTABLE).send(app, 0, new Intent().putExtra(EXTRA_STATUS, STATUS_SUCCESS));
        shadowOf(a.getMainLooper()).idle();
        assertEquals("Đã cập nhật Kho Tự Lưu", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void capNhatCungBanHoacApkLa() throws Exception {
        assertEquals("Kho Tự Lưu 1.0 là bản mới nhất", capNhat(1, diaChi() + "/KhoTuLuu.apk", "mới nhất"));
        assertEquals("Địa chỉ APK lạ, không tải", capNhat(2, "http://khac.example/KhoTuLuu.apk", "APK"));
        // File APK mất trước khi cài: phiên cài bị bỏ, không còn treo
        try { CapNhat.cai(app, new File("khong_co.apk")); } catch (java.io.FileNotFoundException e) { }
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void ketQuaCaiDat() {
        CapNhatReceiver r = new CapNhatReceiver();
        Intent hoi = new Intent("hoi");
        r.onReceive(app, new Intent().putExtra(EXTRA_STATUS, STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, hoi));
        assertEquals("hoi", shadowOf(app).getNextStartedActivity().getAction());
        r.onReceive(app, new Intent().putExtra(EXTRA_STATUS, STATUS_FAILURE_ABORTED));
        assertEquals(0, ShadowToast.shownToastCount());
        r.onReceive(app, new Intent().putExtra(EXTRA_STATUS_MESSAGE, "Hết chỗ"));
        assertEquals("Cập nhật không được: Hết chỗ", ShadowToast.getTextOfLatestToast());
    }
}
