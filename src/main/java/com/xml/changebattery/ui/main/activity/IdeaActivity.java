/*
 * Feedback screen whose submit button only shows a success toast and closes the screen; no input
 * is read or sent in this code.
 */
package com.xml.changebattery.ui.main.activity;

import android.os.Bundle;
import android.view.View;

import com.xml.changebattery.R;
import com.xml.changebattery.util.ToastUtil;
import com.xml.changebattery.util.XStatusBarHelper;
import com.xml.changebattery.wrapper.BaseActivity;

public class IdeaActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idea);
        XStatusBarHelper.tintStatusBar(this, getColorFromId(R.color.black), 0f);
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtil.show(IdeaActivity.this, "提交成功");
                finish();
            }
        });
    }
}
