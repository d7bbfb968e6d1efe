// Ví dụ của README: mở MainActivity dưới Robolectric, in màn hình.
package vn.io.thaytramtinhoc.khotuluu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViDuChay {
    @Test
    public void moManHinh() {
        in(Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView());
    }

    static void in(View v) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) in(((ViewGroup) v).getChildAt(i));
        } else if (v instanceof TextView && ((TextView) v).length() > 0) {
            String dau = v instanceof CheckBox ? (((CheckBox) v).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println(dau + ((TextView) v).getText());
        }
    }
}
