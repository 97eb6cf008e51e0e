package com.zenleno.study;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void inflatesMain() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.Theme_Study);
        View v = LayoutInflater.from(activity).inflate(R.layout.activity_main, null);
        assertEquals("首页", ((TextView) v.findViewById(R.id.tab_home_text)).getText().toString());
        assertEquals(0xFF9E2A2B, activity.getColor(R.color.primary));
    }
}
