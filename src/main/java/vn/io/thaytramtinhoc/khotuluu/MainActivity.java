/*
 * The launcher screen: status, connection, setup code out and in (also from a khotuluu://caidat
 * link), backup choices, scan now and self-update. Network work runs off the main thread.
 */
package vn.io.thaytramtinhoc.khotuluu;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

// Màn hình chính.
public class MainActivity extends Activity {
    interface Viec { void lam() throws Exception; }

    private CaiDat cd;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.man_hinh);
        cd = new CaiDat(this);
        LinearLayout dsLoai = findViewById(R.id.ds_loai);
        for (int i = 0; i < CaiDat.LOAI.length; i++) {
            String l = CaiDat.LOAI[i];
            CheckBox h = new CheckBox(this);
            h.setText(CaiDat.TEN_MUC[i]);
            dsLoai.addView(h);
            hop(h, cd.trong(l), (v, bat) -> cd.datTrong(l, bat));
        }
        hop(findViewById(R.id.bo_man_hinh), cd.boQuaManHinh(), (v, bat) -> cd.datBoQuaManHinh(bat));
        hop(findViewById(R.id.chi_wifi), cd.chiWifi(), (v, bat) -> cd.datChiWifi(bat));
        if (cd.gioGui() >= 0) chu(R.id.gio_gui).setText(CaiDat.chuGio(cd.gioGui()));
        findViewById(R.id.nut_gio).setOnClickListener(v -> luuGio(o(R.id.gio_gui)));
        findViewById(R.id.nut_noi).setOnClickListener(v -> noi(o(R.id.o_token), o(R.id.o_chat)));
        findViewById(R.id.nut_xuat).setOnClickListener(v -> lam(() -> {
            String m = cd.maCaiDat();
            chu(R.id.o_ma).setText(m);
            getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Kho Tự Lưu", m));
            bao("Đã chép mã cài đặt");
        }));
        findViewById(R.id.nut_nhap).setOnClickListener(v -> nhap(o(R.id.o_ma)));
        findViewById(R.id.nut_quet).setOnClickListener(v -> {
            LichQuet.henNgay(this, 0);
            bao("Đang quét…");
        });
        findViewById(R.id.nut_cap_nhat).setOnClickListener(v -> chay(this::capNhat));
        LichQuet.lenLich(this, false);
        if (getIntent().getData() != null) nhap(getIntent().getDataString());
        hienTrangThai();
    }

    private TextView chu(int id) { return findViewById(id); }
    private String o(int id) { return chu(id).getText().toString().trim(); }

    private void hop(CheckBox h, boolean bat, CompoundButton.OnCheckedChangeListener dat) {
        h.setChecked(bat);
        h.setOnCheckedChangeListener(dat);
    }

    private void hienTrangThai() {
        String s = cd.daNoi() ? "Nhóm: " + cd.tenNhom() + " (" + cd.soMuc() + " mục)" : "Chưa kết nối";
        int g = cd.gioGui();
        if (g >= 0) s += "\nGửi lúc " + CaiDat.chuGio(g) + ", lần tới "
                + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(CaiDat.mocSapToi(g)));
        chu(R.id.trang_thai).setText(s);
    }

    // Gọi được từ mọi luồng
    private void bao(String s) {
        runOnUiThread(() -> {
            chu(R.id.thong_bao).setText(s);
            hienTrangThai();
        });
    }

    // Lỗi thì hiện lời báo của nó
    private void lam(Viec v) {
        try {
            v.lam();
        } catch (Exception e) {
            bao(e.getMessage());
        }
    }

    private void chay(Viec v) {
        new Thread(() -> lam(v)).start();
    }

    private void noi(String token, String chat) {
        chay(() -> {
            JSONObject o = Telegram.goi(token, "getChat", "chat_id", chat);
            cd.datToken(token);
            cd.datNhom(o.getLong("id"), o.optString("title"));
            bao("Đã kết nối " + o.optString("title"));
        });
    }

    private void nhap(String ma) {
        lam(() -> {
            cd.dungMa(CaiDat.giaiMa(ma));
            bao("Đã nhận cài đặt");
        });
    }

    private void luuGio(String s) {
        if (!s.isEmpty() && !s.matches("([01]?\\d|2[0-3]):[0-5]\\d")) {
            bao("Giờ gửi phải dạng HH:MM");
            return;
        }
        int hai = s.indexOf(':');
        cd.datGioGui(s.isEmpty() ? -1 : Integer.parseInt(s.substring(0, hai)) * 60 + Integer.parseInt(s.substring(hai + 1)));
        LichQuet.lenLich(this, true);
        bao("Đã lưu giờ gửi");
    }

    private void capNhat() throws Exception {
        CapNhat.ThongTin t = CapNhat.hoi();
        if (t.ma <= CapNhat.maHienTai(this)) {
            bao("Kho Tự Lưu " + CapNhat.tenHienTai(this) + " là bản mới nhất");
            return;
        }
        String moi = "Bản mới " + t.ten + "\n" + t.ghiChu;
        bao(moi);
        File apk = CapNhat.taiVe(this, t, pt -> bao(moi + "\nĐã tải " + pt + "%"));
        CapNhat.cai(this, apk);
    }
}
