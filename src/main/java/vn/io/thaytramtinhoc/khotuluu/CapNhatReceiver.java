/*
 * Turns a PackageInstaller status into feedback for the user: it opens the confirmation screen
 * when user action is pending, shows a toast on success, stays silent on abort and shows the
 * message for any other failure.
 */
package vn.io.thaytramtinhoc.khotuluu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

// Kết quả cài đặt cập nhật gửi về đây.
public class CapNhatReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent in) {
        // A missing status counts as a plain failure and reaches the error toast.
        int status = in.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent hoi = in.getParcelableExtra(Intent.EXTRA_INTENT);
            if (hoi != null) {
                // Needed because the activity is started from a receiver context, which has no
                // task.
                hoi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(hoi); // mở hộp hỏi người dùng xác nhận cài
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(ctx, "Đã cập nhật Kho Tự Lưu", Toast.LENGTH_LONG).show();
        } else if (status != PackageInstaller.STATUS_FAILURE_ABORTED) {
            // ABORTED = người dùng huỷ, không báo. Lỗi khác mới báo.
            String msg = in.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Toast.makeText(ctx, "Cập nhật không được: " + (msg != null ? msg : status), Toast.LENGTH_LONG).show();
        }
    }
}
