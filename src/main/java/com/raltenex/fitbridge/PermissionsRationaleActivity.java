/*
 * Shows a privacy explanation page during the Health Connect permission flow, with a centered
 * title and body built entirely in code and no layout resource. The text tells the user that only
 * today's step count is read and that only step records created by this tool are managed.
 */
package com.raltenex.fitbridge;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Health Connect 權限設定流程中顯示的隱私說明頁面。
 */
public final class PermissionsRationaleActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // These padding values are raw pixels, so the margin shrinks on denser screens.
        root.setPadding(48, 48, 48, 48);
        root.setBackgroundColor(Color.rgb(255, 253, 248));

        TextView title = new TextView(this);
        title.setText("步數資料權限");
        title.setTextSize(26);
        title.setTextColor(Color.rgb(23, 32, 28));
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView body = new TextView(this);
        body.setText("\n本工具只會讀取今日步數，並管理由本工具建立的步數紀錄。資料保留在你的裝置與 Health Connect 中。");
        body.setTextSize(16);
        body.setTextColor(Color.rgb(99, 112, 106));
        body.setGravity(Gravity.CENTER);
        root.addView(body);

        setContentView(root);
    }
}
