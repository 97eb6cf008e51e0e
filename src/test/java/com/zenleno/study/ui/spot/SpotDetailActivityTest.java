/*
 * Tests the spot detail screen and the widgets that draw its content blocks, each test against a
 * fresh TestBackend. Two tests open SpotDetailActivity through its static start methods from a
 * bare host Activity, then build the screen from the intent the host recorded. Two others create
 * DetailBlockRenderer and SpotTitleInfoCardView directly on a plain Activity. The recursive find
 * helper collects views of one class in depth-first order and includes hidden ones, so every check
 * on texts, bold titles and icons depends on the order of the view tree.
 */
package com.zenleno.study.ui.spot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenleno.study.R;
import com.zenleno.study.TestBackend;
import com.zenleno.study.ui.checkin.CheckInActivity;
import com.zenleno.study.ui.map.model.SpotListResponse;
import com.zenleno.study.ui.route.model.RouteDetailResponse;
import com.zenleno.study.ui.spot.model.SpotDetailResponse;
import com.zenleno.study.widget.DetailBlockRenderer;
import com.zenleno.study.widget.SpotTimelineView;
import com.zenleno.study.widget.SpotTitleInfoCardView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class SpotDetailActivityTest {

    private final TestBackend backend = new TestBackend();

    @Before
    public void setUp() {
        backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void rendersTheBlocksOfASpotFromTheBackEnd() {
        // Spot 4 (故宫太和殿) has an image, a text, a timeline and nested place sections.
        Activity detail = open(host -> SpotDetailActivity.start(host, 4));
        LinearLayout content = detail.findViewById(R.id.ll_spot_content);
        // Content cards are added only after the backend answers, so the checks below wait for the
        // first child.
        TestBackend.await("spot content", () -> content.getChildCount() > 0);

        assertEquals("故宫太和殿", text(detail, R.id.tv_spot_title_bar));
        assertEquals("故宫太和殿", text(detail, R.id.tv_spot_name));
        assertEquals(4, content.getChildCount());
        assertEquals(Arrays.asList("太和殿正立面"), texts(content.getChildAt(0)));
        // Only the text card's first text, its heading, is checked; the body text follows it.
        assertEquals("概况", texts(content.getChildAt(1)).get(0));
        SpotTimelineView timeline = find(content.getChildAt(2), SpotTimelineView.class).get(0);
        // One timeline child per entry. Each entry gives its date text and then its description
        // text, in that order.
        assertEquals(4, timeline.getChildCount());
        assertEquals(Arrays.asList("1420年", "建成，初名奉天殿"), texts(timeline.getChildAt(0)));

        // Place sections down to the third level, each title bold beside its icon.
        View sections = content.getChildAt(3);
        List<String> titles = new ArrayList<>();
        for (TextView view : find(sections, TextView.class)) {
            // All TextViews of the section card are scanned, so body texts must not be bold for
            // this list to hold. Depth-first order puts nested titles right after their parent.
            if (isBold(view)) {
                titles.add(view.getText().toString());
            }
        }
        assertEquals(Arrays.asList("建筑解读", "形制等级", "建筑参数", "台基", "屋顶装饰", "行什",
                "斗拱与彩画", "比较与价值", "遗产价值"), titles);
        List<Integer> icons = new ArrayList<>();
        for (ImageView view : find(sections, ImageView.class)) {
            // A view with no drawable, or one not created from a resource, gets 0. The res > 0
            // test comes before getResourceEntryName because that call throws for id 0.
            int res = view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
            // The name prefix keeps out every other image, such as block pictures. Nine bold
            // titles but eight icons are expected, so not every section level carries an icon.
            if (res > 0 && detail.getResources().getResourceEntryName(res).startsWith("ic_spot_detail_")) {
                icons.add(res);
            }
        }
        assertEquals(Arrays.asList(R.drawable.ic_spot_detail_star, R.drawable.ic_spot_detail_params,
                R.drawable.ic_spot_detail_layout, R.drawable.ic_spot_detail_decor, R.drawable.ic_spot_detail_pin,
                R.drawable.ic_spot_detail_gears, R.drawable.ic_spot_detail_compare,
                R.drawable.ic_spot_detail_value), icons);
        assertTrue(texts(sections).containsAll(Arrays.asList("• 面阔十一间", "三层汉白玉台基",
                "排在最末的行什只见于太和殿，形似带翅膀的猴子。")));

        // The floating button opens check-in for this spot.
        View checkIn = detail.findViewById(R.id.btn_spot_checkin_float);
        assertEquals(View.VISIBLE, checkIn.getVisibility());
        checkIn.performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(CheckInActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(4, intent.getIntExtra("extra_spot_id", 0));
        // The check-in type is a display label derived from the spot, not a raw type code.
        assertEquals("皇家建筑", intent.getStringExtra("extra_checkin_type"));
    }

    @Test
    public void anUnknownSpotShowsWhatTheMapKnewAndAWarning() {
        SpotListResponse.SpotItem spot = new SpotListResponse.SpotItem();
        spot.id = 9999;
        spot.name = "无名小庙";
        spot.type = "museum";
        // Id 9999 is unknown to the backend. Passing the map's own item lets the screen fall back
        // on its name and type.
        Activity detail = open(host -> SpotDetailActivity.start(host, spot));
        LinearLayout content = detail.findViewById(R.id.ll_spot_content);
        TestBackend.await("fallback content", () -> content.getChildCount() > 0);
        assertEquals("无名小庙", text(detail, R.id.tv_spot_title_bar));
        // The whole content is a single no-data text.
        assertEquals(Arrays.asList("暂无数据"), texts(content));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("服务请求失败（HTTP 404）"));
        detail.findViewById(R.id.btn_spot_checkin_float).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // The type code "museum" still maps to a check-in label, though no server data came back.
        assertEquals("博物馆", intent.getStringExtra("extra_checkin_type"));
    }

    @Test
    public void rendererSkipsEmptyPartsAtEveryLevel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout container = new LinearLayout(activity);
        // renderInto must remove this old child before adding its cards.
        container.addView(new TextView(activity));

        SpotDetailResponse.PlaceSection leaf = new SpotDetailResponse.PlaceSection();
        leaf.title = "藻井";
        // The null and empty item strings add nothing; the kept item is shown with a bullet
        // prefix.
        leaf.items = Arrays.asList(null, "", "八角形");
        SpotDetailResponse.PlaceSection parent = new SpotDetailResponse.PlaceSection();
        parent.icon = "gears";
        parent.title = "结构";
        // The null subsection and the empty subsection, which has no title and no items, render
        // nothing.
        parent.subsections = Arrays.asList(null, new SpotDetailResponse.PlaceSection(), leaf);
        SpotDetailResponse.ContentBlock sections = block("sections", null);
        sections.sections = Arrays.asList(null, parent);
        SpotDetailResponse.ContentBlock emptySections = block("sections", null);
        // An unknown type and an empty timeline each give no card.
        SpotDetailResponse.ContentBlock unknown = block("video", "视频");
        SpotDetailResponse.ContentBlock emptyTimeline = block("timeline", null);
        emptyTimeline.items = new ArrayList<>();
        SpotDetailResponse.ContentBlock cover = block("image", null);
        cover.caption = "封面";
        // A route block sits in the same list, because both models' blocks are passed as
        // DetailBlockRenderer.Block.
        RouteDetailResponse.ContentBlock bold = new RouteDetailResponse.ContentBlock();
        bold.type = "text";
        bold.content = "重点";
        bold.bold = true;
        List<DetailBlockRenderer.Block> blocks = Arrays.asList(
                null, sections, emptySections, unknown, emptyTimeline, cover, bold, block(null, "无类型"));

        // The image block sets no path of its own; renderInto takes an image path as its third
        // argument. The 2 selects the palette that the last assertion checks.
        new DetailBlockRenderer(activity, 2).renderInto(container, blocks, "images/cover.png");

        // The old child is gone; only sections, the cover image and the bold text give cards.
        assertEquals(3, container.getChildCount());
        assertEquals(Arrays.asList("结构", "藻井", "• 八角形", "封面", "重点"), texts(container));
        ImageView icon = find(container.getChildAt(0), ImageView.class).get(0);
        // The section's icon key "gears" resolves to ic_spot_detail_gears.
        assertEquals(R.drawable.ic_spot_detail_gears, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The cover card holds exactly one image.
        assertEquals(1, find(container.getChildAt(1), ImageView.class).size());
        TextView boldText = find(container.getChildAt(2), TextView.class).get(0);
        assertTrue(isBold(boldText));
        // Route 2 has the red palette.
        TextView title = find(container.getChildAt(0), TextView.class).get(0);
        assertEquals(0xFF8A1811, title.getCurrentTextColor());
    }

    @Test
    public void aTitleCardBoundAgainWithoutABackgroundFitsItsTextAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null AttributeSet builds the card with no XML attributes.
        SpotTitleInfoCardView card = new SpotTitleInfoCardView(activity, null);
        activity.setContentView(card, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Idling the main looper before each bind lets the pending layout pass run, so height
        // changes take effect.
        shadowOf(Looper.getMainLooper()).idle();
        card.bind("正阳门", "zhengyangmen", null, null, "images/route/2/red_history_spot_title_card_bg.png");
        shadowOf(Looper.getMainLooper()).idle();
        // With a background image bound, the card takes a fixed positive height.
        assertTrue(card.getLayoutParams().height > 0);

        card.bind("天坛", "tiantan", null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Binding again with no background must return the height to WRAP_CONTENT, not keep the
        // old fixed height.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, card.getLayoutParams().height);
    }

    private static Activity open(Consumer<Activity> start) {
        // The host only records the intent that start() builds, so the screen gets exactly the
        // extras start() writes.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        start.accept(host);
        return Robolectric.buildActivity(SpotDetailActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();
    }

    private static SpotDetailResponse.ContentBlock block(String type, String title) {
        SpotDetailResponse.ContentBlock block = new SpotDetailResponse.ContentBlock();
        block.type = type;
        block.title = title;
        return block;
    }

    private static boolean isBold(TextView view) {
        // A null typeface counts as not bold. Otherwise the BOLD bit of the style decides, so
        // BOLD_ITALIC also counts.
        return view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Hidden TextViews are included too, because find does not check visibility.
     */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : find(root, TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself is tested first, then its children in order, which gives pre-order
        // depth-first results.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(find(group.getChildAt(i), type));
            }
        }
        return found;
    }
}
