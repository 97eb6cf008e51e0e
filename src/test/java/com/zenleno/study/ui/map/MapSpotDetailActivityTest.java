/*
 * Checks MapSpotDetailActivity through its start method. A plain host activity calls start with a
 * hand-built spot and a distance in metres, and the intent it fires is captured to launch the
 * detail screen. One test fills every field and checks the texts and the navigation intent. The
 * other passes an empty spot and a negative distance, then checks the fallback texts and that
 * navigation starts nothing.
 */
package com.zenleno.study.ui.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zenleno.study.R;
import com.zenleno.study.ui.map.model.SpotListResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapSpotDetailActivityTest {

    @Test
    public void startShowsNameAddressAndDistance() {
        SpotListResponse.SpotItem spot = new SpotListResponse.SpotItem();
        spot.id = 5;
        spot.name = "正阳门";
        spot.address = "北京市东城区前门大街";
        spot.routeName = "中轴线";
        spot.latitude = 39.8994;
        spot.longitude = 116.3976;
        Activity detail = open(spot, 1534f);
        assertEquals("正阳门", text(detail, R.id.tv_map_detail_name));
        assertEquals("正阳门", text(detail, R.id.tv_map_detail_title));
        assertEquals("地址：北京市东城区前门大街", text(detail, R.id.tv_map_detail_address));
        assertEquals("所属路线：中轴线", text(detail, R.id.tv_map_detail_date));
        // 1534 m reads as 1.5 km; at 450 m a minute that is round(3.4) = 3 minutes.
        assertEquals("1.5km · 驾车约3分钟", text(detail, R.id.tv_map_detail_distance));
        // The intro sentence joins the name, the route, the address and the same 1.5 km figure.
        assertEquals("正阳门是“中轴线”路线上的一处景点，位于北京市东城区前门大街，距离1.5km。",
                text(detail, R.id.tv_map_detail_intro_body));

        // Navigation opens AMap's route planning for the spot's coordinates.
        detail.findViewById(R.id.btn_map_detail_navigation).performClick();
        Intent navigation = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", navigation.getPackage());
        // The destination latitude goes out as the dlat query parameter, written exactly as the
        // spot's value.
        assertEquals("39.8994", navigation.getData().getQueryParameter("dlat"));
    }

    @Test
    public void missingValuesShowDefaults() {
        // A SpotItem with no fields set and a distance of -1 exercises every fallback at once.
        Activity detail = open(new SpotListResponse.SpotItem(), -1f);
        assertEquals("未知景点", text(detail, R.id.tv_map_detail_name));
        assertEquals("地址：地址未知", text(detail, R.id.tv_map_detail_address));
        assertEquals("所属路线：暂无数据", text(detail, R.id.tv_map_detail_date));
        // The distance text falls back, yet the expected minute count is still 1, not 0.
        assertEquals("距离未知 · 驾车约1分钟", text(detail, R.id.tv_map_detail_distance));
        // Without coordinates the navigation button does nothing.
        detail.findViewById(R.id.btn_map_detail_navigation).performClick();
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
    }

    /**
     * Going through start from a real host covers the extras start puts on its intent. The detail
     * screen is then built from that captured intent.
     */
    private static Activity open(SpotListResponse.SpotItem spot, float distance) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MapSpotDetailActivity.start(host, spot, distance);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(MapSpotDetailActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
