/*
 * Renders a vertical timeline of text entries: one row per non-empty string, each with a
 * fixed-width axis column holding a ringed dot beside a title and an optional body. TimelineText
 * splits each string at its first colon into title and body. The container's onDraw draws one line
 * from the first row's dot to the last. A ViewGroup draws itself before its children, so each
 * AxisView's filled dot is painted over that line. Both draws use resolveDotCenterY, and all sizes
 * are scaled from a 750-unit design width to the screen width.
 */
package com.zenleno.study.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenleno.study.R;

import java.util.List;

/**
 * PDF风格景点时间线视图（竖向线+圆点+图文）。
 */
public class SpotTimelineView extends LinearLayout {

    /**
     * Design width that every PDF_ size is expressed against; pdf() and pdfSp() scale by screen
     * width divided by this value.
     */
    private static final float PDF_PAGE_WIDTH = 750f;
    private static final int PDF_AXIS_WIDTH = 76;
    private static final int PDF_LINE_WIDTH = 2;
    private static final int PDF_DOT_SIZE = 16;
    private static final int PDF_DOT_STROKE_WIDTH = 4;
    private static final int PDF_TEXT_GAP = 10;
    private static final int PDF_ROW_GAP = 28;
    private static final float PDF_TITLE_SIZE = 28f;
    private static final float PDF_BODY_SIZE = 28f;
    private static final int DEFAULT_AXIS_COLOR = 0xFFD1842B;

    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int axisColor = DEFAULT_AXIS_COLOR;

    public SpotTimelineView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Without this a LinearLayout normally skips onDraw, and the connecting axis line would
        // never appear.
        setWillNotDraw(false);
    }

    public void bind(List<String> timeline) {
        removeAllViews();
        if (timeline == null) {
            return;
        }
        int lastIndex = timeline.size() - 1;
        while (lastIndex >= 0 && TextUtils.isEmpty(timeline.get(lastIndex))) {
            lastIndex--;
        }
        for (int i = 0; i < timeline.size(); i++) {
            String raw = timeline.get(i);
            // Null or empty strings get no row, and the last row built is the one without bottom
            // padding.
            if (TextUtils.isEmpty(raw)) {
                continue;
            }
            addView(createRow(raw, i == lastIndex));
        }
    }

    public void setAxisColor(int axisColor) {
        this.axisColor = axisColor;
        invalidate();
    }

    private View createRow(String raw, boolean lastRow) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Every row but the last gets pdf(28) bottom padding as the gap between entries; on a
        // 1080px-wide screen that is round(40.32) = 40px.
        row.setPadding(0, 0, 0, lastRow ? 0 : pdf(PDF_ROW_GAP));

        AxisView axisView = new AxisView(getContext(), lastRow);
        row.addView(axisView, new LayoutParams(pdf(PDF_AXIS_WIDTH), LayoutParams.MATCH_PARENT));

        LinearLayout textColumn = new LinearLayout(getContext());
        textColumn.setOrientation(VERTICAL);
        row.addView(textColumn, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        TimelineText text = TimelineText.parse(raw);
        TextView titleView = createText(text.title, true);
        textColumn.addView(titleView);

        // The body is added only when text follows the colon, and the title always stays child 0
        // of the text column, which resolveDotCenterY relies on.
        if (!TextUtils.isEmpty(text.body)) {
            TextView bodyView = createText(text.body, false);
            LayoutParams bodyParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            bodyParams.topMargin = pdf(PDF_TEXT_GAP);
            bodyView.setLayoutParams(bodyParams);
            textColumn.addView(bodyView);
        }
        return row;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A line needs two endpoints, so with zero or one row only the dots appear.
        if (getChildCount() < 2) {
            return;
        }
        int axisCenter = pdf(PDF_AXIS_WIDTH) / 2;
        // Each endpoint is the row's top in this view plus the title centre inside that row, so
        // the line runs between the first and last dot centres.
        int top = getChildAt(0).getTop() + resolveDotCenterY(getChildAt(0));
        int bottom = getChildAt(getChildCount() - 1).getTop() + resolveDotCenterY(getChildAt(getChildCount() - 1));
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(pdf(PDF_LINE_WIDTH));
        axisPaint.setColor(axisColor);
        canvas.drawLine(axisCenter, top, axisCenter, bottom, axisPaint);
    }

    private TextView createText(String text, boolean title) {
        TextView textView = new TextView(getContext());
        textView.setIncludeFontPadding(false);
        textView.setText(text);
        textView.setTextColor(getContext().getColor(R.color.text_primary));
        textView.setTextSize(pdfSp(title ? PDF_TITLE_SIZE : PDF_BODY_SIZE));
        textView.setLineSpacing(pdf(6), 1f);
        textView.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        return textView;
    }

    private final class AxisView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        AxisView(Context context, boolean lastRow) {
            super(context);
            setMinimumHeight(pdf(PDF_AXIS_WIDTH));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float centerX = getWidth() / 2;
            // The axis column is the row's first child at top 0 with no top padding, so the
            // row-relative centre is also the centre in this view.
            float centerY = resolveDotCenterY((View) getParent());
            float radius = pdf(PDF_DOT_SIZE) / 2;
            // The fill in the card background colour hides the parent's axis line inside the dot,
            // then the ring is stroked in the axis colour over it.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getContext().getColor(R.color.spot_detail_card_bg));
            canvas.drawCircle(centerX, centerY, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(pdf(PDF_DOT_STROKE_WIDTH));
            paint.setColor(axisColor);
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }

    private int resolveDotCenterY(View row) {
        if (!(row instanceof LinearLayout)) {
            return pdf(PDF_DOT_SIZE) / 2;
        }
        LinearLayout rowLayout = (LinearLayout) row;
        if (rowLayout.getChildCount() < 2 || !(rowLayout.getChildAt(1) instanceof LinearLayout)) {
            return pdf(PDF_DOT_SIZE) / 2;
        }
        LinearLayout textColumn = (LinearLayout) rowLayout.getChildAt(1);
        if (textColumn.getChildCount() == 0) {
            return pdf(PDF_DOT_SIZE) / 2;
        }
        View firstText = textColumn.getChildAt(0);
        // Text column offset plus title offset plus half the title height, in row coordinates, so
        // the dot lines up with the middle of the title view.
        return textColumn.getTop() + firstText.getTop() + firstText.getHeight() / 2;
    }

    private int pdf(float designPx) {
        // Rounds to whole pixels; e.g. pdf(76) on a 1080px screen is round(109.44) = 109px.
        return Math.round(designPx * getResources().getDisplayMetrics().widthPixels / PDF_PAGE_WIDTH);
    }

    private float pdfSp(float designSp) {
        float widthPx = designSp * getResources().getDisplayMetrics().widthPixels / PDF_PAGE_WIDTH;
        return widthPx / getResources().getDisplayMetrics().scaledDensity;
    }

    private static final class TimelineText {
        final String title;
        final String body;

        TimelineText(String title, String body) {
            this.title = title;
            this.body = body;
        }

        static TimelineText parse(String raw) {
            // A full-width colon is tried first, then an ASCII one; only the first match splits,
            // so "A:B:C" gives title "A" and body "B:C".
            int split = raw.indexOf('：');
            if (split < 0) {
                split = raw.indexOf(':');
            }
            if (split < 0) {
                // With no colon the whole string is the title and the body is empty, so createRow
                // adds no body view.
                return new TimelineText(raw, "");
            }
            return new TimelineText(raw.substring(0, split), raw.substring(split + 1));
        }
    }
}
