/*
 * lenLich keeps a repeating alarm (hourly, or daily from the send time) and henNgay sets a one-shot
 * one; both reach this receiver, which scans off the main thread: each file under THU_MUC newer
 * than the last finished send goes to its type's forum topic, made first when the type has none.
 */
package vn.io.thaytramtinhoc.khotuluu;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class LichQuet extends BroadcastReceiver {
    private static PendingIntent hen(Context c, int ma, int co) {
        return PendingIntent.getBroadcast(c, ma, new Intent(c, LichQuet.class), co | PendingIntent.FLAG_IMMUTABLE);
    }

    // Báo thức lặp: mỗi giờ khi chưa hẹn giờ gửi, mỗi ngày từ giờ gửi khi có; thay = false giữ báo thức đã có
    static void lenLich(Context c, boolean thay) {
        if (!thay && hen(c, 0, PendingIntent.FLAG_NO_CREATE) != null) return;
        int gio = new CaiDat(c).gioGui();
        c.getSystemService(AlarmManager.class).setRepeating(AlarmManager.RTC_WAKEUP,
                gio < 0 ? System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR : CaiDat.mocSapToi(gio),
                gio < 0 ? AlarmManager.INTERVAL_HOUR : AlarmManager.INTERVAL_DAY, hen(c, 0, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    // Báo thức một lần, ms nữa
    static void henNgay(Context c, long ms) {
        c.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + ms, hen(c, 1, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        PendingResult kq = goAsync();
        new Thread(() -> {
            try {
                quet(app);
            } catch (Exception e) {
                // lỗi mạng: lanGuiXong giữ nguyên, lần sau gửi lại
            } finally {
                kq.finish();
            }
        }).start();
    }

    static void quet(Context c) throws Exception {
        CaiDat cd = new CaiDat(c);
        if (!cd.daNoi() || !cd.denGio()) return;
        if (cd.chiWifi() && c.getSystemService(ConnectivityManager.class).isActiveNetworkMetered()) return;
        long batDau = System.currentTimeMillis();
        for (String t : CaiDat.THU_MUC) gui(cd, new File(Environment.getExternalStorageDirectory(), t), cd.lanGuiXong());
        cd.datLanGuiXong(batDau);
    }

    private static void gui(CaiDat cd, File thuMuc, long moc) throws Exception {
        File[] ds = thuMuc.listFiles();
        if (ds == null) return;
        for (File f : ds) {
            if (f.isDirectory()) {
                gui(cd, f, moc);
                continue;
            }
            int i = CaiDat.viTri(loai(f));
            String l = CaiDat.LOAI[i];
            if (f.lastModified() <= moc || !cd.trong(l)
                    || cd.boQuaManHinh() && f.getPath().contains("Screenshot")) continue;
            if (cd.muc(l) == 0) {
                cd.datMuc(l, Telegram.goi(cd.token(), "createForumTopic", "chat_id", cd.chat(),
                        "name", CaiDat.TEN_MUC[i], "icon_color", CaiDat.MAU[i]).getLong("message_thread_id"));
            }
            Telegram.goi(cd.token(), "sendDocument", "chat_id", cd.chat(), "message_thread_id", cd.muc(l),
                    "caption", CaiDat.NHAN[i] + " " + CaiDat.nhanThang(), "document", f);
        }
    }

    // Loại theo đuôi file; ảnh trong DCIM là ảnh chụp
    static String loai(File f) {
        String p = f.getPath().toLowerCase(Locale.ROOT);
        String duoi = p.substring(p.lastIndexOf('.') + 1);
        if (duoi.matches("jpe?g|png|gif|webp|heic|bmp")) return p.contains("/dcim/") ? "anh_chup" : "anh";
        if (duoi.matches("mp4|mkv|3gp|mov|avi|webm")) return "video";
        if (duoi.equals("pdf")) return "pdf";
        if (duoi.matches("docx?")) return "word";
        if (duoi.matches("xlsx?")) return "excel";
        if (duoi.matches("pptx?")) return "ppt";
        return "file";
    }
}
