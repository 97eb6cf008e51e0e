package com.zenleno.study.ui.route;

import android.content.Context;
import android.content.Intent;

import com.zenleno.study.base.BaseActivity;

/**
 * SKELETON (to be completed by the route issue).
 */
public class RouteDetailActivity extends BaseActivity {

    private static final String EXTRA_ROUTE_ID = "extra_route_id";

    public static void start(Context context, int routeId) {
        Intent intent = new Intent(context, RouteDetailActivity.class);
        intent.putExtra(EXTRA_ROUTE_ID, routeId);
        context.startActivity(intent);
    }
}
