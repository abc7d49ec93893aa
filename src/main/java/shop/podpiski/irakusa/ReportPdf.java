/*
 * Lays out JSON report blocks on 595x842 PDF pages, each with a header, a rule and a page-number
 * footer, and separately draws slide shape lists onto 960x540 pages. render passes each block to
 * addBlock, which builds StaticLayouts through layout and runs and hands them to paragraph or
 * table. All drawing shares the open page, its canvas and the vertical cursor y. When content
 * would pass BOTTOM, startPage is called; it finishes the current page first, so at most one page
 * is open at a time.
 */
package shop.podpiski.irakusa;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Renders report blocks and slides into PDF documents. */
final class ReportPdf {
    /**
     * Page geometry in PDF points: body content stays between TOP and BOTTOM, the header is drawn
     * above TOP and the footer between 802 and 819.
     */
    private static final int PAGE_WIDTH = 595, PAGE_HEIGHT = 842, MARGIN = 44, TOP = 69, BOTTOM = 786;
    /**
     * Usable content width: 595 - 2 * 44 = 507 points.
     */
    private static final int WIDTH = PAGE_WIDTH - MARGIN * 2;
    private static final int ACCENT = 0xFF17513A, INK = 0xFF202A25, MUTED = 0xFF53665C,
            LINE = 0xFFB9C9C0, PALE = 0xFFF0F5F2, TABLE_HEAD = 0xFFDBECE3;
    /**
     * Tables wider than TABLE_COLUMNS are drawn as several narrower tables; MAX_PAGES is enforced
     * in startPage.
     */
    private static final int TABLE_COLUMNS = 6, CELL_PADDING = 5, MAX_PAGES = 200;

    /**
     * page and canvas are null between pages; y is the next free vertical position on the open
     * page, and pageNumber counts the pages started so far.
     */
    private final PdfDocument document;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PdfDocument.Page page;
    private Canvas canvas;
    private int y, pageNumber;

    private ReportPdf(PdfDocument document) { this.document = document; }

    static byte[] render(String title, JSONArray blocks) throws IOException, JSONException {
        PdfDocument document = new PdfDocument();
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            ReportPdf report = new ReportPdf(document);
            try {
                // A page must be open before anything is drawn, because canvas stays null until
                // startPage runs.
                report.startPage();
                // Draw the title unless the first block is already a heading (always with no blocks).
                if (blocks.length() == 0 || !"h".equals(blocks.getJSONObject(0).optString("t")))
                    report.paragraph(layout(title, WIDTH, 22f, Typeface.BOLD, ACCENT, false), 0, Color.TRANSPARENT, 12);
                for (int i = 0; i < blocks.length(); i++) report.addBlock(blocks.getJSONObject(i));
            } finally {
                // Runs even when a block throws, so the open page is finished before the exception
                // propagates and the document is closed.
                report.finishPage();
            }
            document.writeTo(stream);
            return stream.toByteArray();
        } finally {
            document.close();
        }
    }

    /** Renders each slide as a 960x540 page of text and rectangles. */
    static byte[] renderSlides(JSONArray slides) throws IOException, JSONException {
        PdfDocument document = new PdfDocument();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            for (int i = 0; i < slides.length(); i++) {
                // The 128-shape limit is checked before the page is started, so an oversized slide
                // adds no page.
                JSONArray shapes = slides.getJSONArray(i); if (shapes.length() > 128) throw new IOException("Too many slide elements");
                PdfDocument.Page slide = document.startPage(new PdfDocument.PageInfo.Builder(960, 540, i + 1).create());
                try {
                    Canvas c = slide.getCanvas();
                    for (int j = 0; j < shapes.length(); j++) {
                        // The colour string is parsed as hex and then forced opaque, so "17513A"
                        // becomes 0xFF17513A.
                        JSONObject shape = shapes.getJSONObject(j); int color = Integer.parseInt(shape.getString("color"), 16) | 0xFF000000;
                        int x = shape.getInt("x"), top = shape.getInt("y");
                        if (shape.has("text")) {
                            String text = shape.getString("text"); int size = shape.getInt("size");
                            // The text must start inside the slide width, and a box of height size
                            // placed at top must fit inside the 540-point height.
                            if (text.length() > 4000 || size < 8 || size > 64 || x < 0 || x >= 960 || top < 0 || top + size > 540) throw new IOException("Invalid slide text");
                            // Text wider than the space up to x = 936 is squeezed horizontally;
                            // for example, at x = 100 a 1000-point string gets a scale of 836 /
                            // 1000 = 0.836.
                            TextPaint textPaint = textPaint(size, shape.optBoolean("bold") ? Typeface.BOLD : Typeface.NORMAL, color, false); float requested=textPaint.measureText(text), available=936-x;
                            // drawText takes a baseline, and ascent is negative, so the top of the
                            // text sits at top.
                            if (requested > available) textPaint.setTextScaleX(available/requested); c.drawText(text, x, top - textPaint.ascent(), textPaint);
                        } else {
                            // Rectangles take their width from "w" and their height from "h";
                            // shapes without "text" are drawn as rectangles.
                            paint.setColor(color); c.drawRect(x, top, x + shape.getInt("w"), top + shape.getInt("h"), paint);
                        }
                    }
                } finally {
                    // Each started slide page is finished, even when a shape is invalid.
                    document.finishPage(slide);
                }
            }
            document.writeTo(stream); return stream.toByteArray();
        } finally { document.close(); }
    }

    /**
     * Finishes any open page, then counts the new one; the 201st page throws. It draws the header
     * and resets y to TOP.
     */
    private void startPage() throws IOException {
        finishPage();
        if (++pageNumber > MAX_PAGES) throw new IOException("PDF exceeds 200 pages");
        page = document.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create());
        canvas = page.getCanvas();
        canvas.drawText("IRAKUSA", MARGIN, 42f, textPaint(10f, Typeface.BOLD, ACCENT, false));
        rect(MARGIN, 51, PAGE_WIDTH - MARGIN, 53, ACCENT);
        y = TOP;
    }

    /**
     * Does nothing when no page is open, which is the case on the first startPage call and after
     * render's final call. Otherwise it draws the footer rule and the right-aligned page number,
     * then releases the page.
     */
    private void finishPage() {
        if (page == null) return;
        rect(MARGIN, 802, PAGE_WIDTH - MARGIN, 803, LINE);
        TextPaint number = textPaint(9f, Typeface.NORMAL, MUTED, false); String value = Integer.toString(pageNumber);
        canvas.drawText(value, PAGE_WIDTH - MARGIN - number.measureText(value), 819, number);
        document.finishPage(page); page = null;
    }

    /**
     * The block type comes from "t"; any type not listed here is drawn as a plain paragraph.
     */
    private void addBlock(JSONObject block) throws IOException, JSONException {
        switch (block.getString("t")) {
            case "h": {
                int level = block.optInt("level", 1);
                StaticLayout heading = layout(runs(block.optJSONArray("runs")), WIDTH,
                        level == 1 ? 23f : level == 2 ? 17f : 13f, Typeface.BOLD, ACCENT, false);
                // Starts a new page unless the heading plus 24 points fits, so that a heading is
                // not left alone at the bottom. The y > TOP check stops a heading that is too tall
                // from opening an endless run of empty pages.
                if (y + heading.getHeight() + 24 > BOTTOM && y > TOP) startPage();
                paragraph(heading, 0, Color.TRANSPARENT, 8);
                break;
            }
            case "li": {
                // The indent grows by 13 points per level, capped at three levels: level 2 gives 9
                // + 26 = 35.
                int level = Math.max(0, block.optInt("level")), offset = 9 + Math.min(3, level) * 13;
                String prefix = block.optBoolean("ord") ? block.optInt("num") + ". " : "\u2022 ";
                paragraph(layout(runs(block.optJSONArray("runs")).insert(0, prefix), WIDTH - offset, 11f, Typeface.NORMAL, INK, false),
                        offset, Color.TRANSPARENT, 4);
                break;
            }
            case "quote":
                // Quotes and code are indented 8 points and are 16 points narrower, which leaves
                // equal margins inside the PALE band.
                paragraph(layout(runs(block.optJSONArray("runs")), WIDTH - 16, 11f, Typeface.ITALIC, MUTED, false), 8, PALE, 9);
                break;
            case "code":
                paragraph(layout(block.optString("text"), WIDTH - 16, 9.5f, Typeface.NORMAL, INK, true), 8, PALE, 9);
                break;
            case "table":
                table(block.getJSONArray("rows"));
                break;
            case "hr":
                // A rule takes 10 points of height, with a 1-point line drawn 3 points below y.
                if (y + 10 > BOTTOM) startPage();
                rect(MARGIN, y + 3, PAGE_WIDTH - MARGIN, y + 4, LINE); y += 10;
                break;
            default:
                paragraph(layout(runs(block.optJSONArray("runs")), WIDTH, 11f, Typeface.NORMAL, INK, false), 0, Color.TRANSPARENT, 9);
        }
    }

    /**
     * Draws the layout in page-sized chunks of whole lines. Each pass takes as many lines as fit
     * between y and BOTTOM, including padding above and below when a background band is drawn. It
     * then draws them and advances y. The gap is added once, after the last chunk.
     */
    private void paragraph(StaticLayout text, int offset, int background, int gap) throws IOException {
        int spacing = background == Color.TRANSPARENT ? 0 : CELL_PADDING, start = 0;
        while (start < text.getLineCount()) {
            int top = text.getLineTop(start), end = start;
            while (end < text.getLineCount() && y + text.getLineTop(end + 1) - top + spacing * 2 <= BOTTOM) end++;
            // If no line fits in the remaining space, a new page is started and the same line is
            // tried again at TOP.
            if (end == start) { startPage(); continue; }
            int height = text.getLineTop(end) - top + spacing * 2;
            if (background != Color.TRANSPARENT) rect(MARGIN, y, PAGE_WIDTH - MARGIN, y + height, background);
            drawLines(text, start, end, MARGIN + offset, y + spacing);
            y += height; start = end;
        }
        y += gap;
    }

    /**
     * The column count is the length of the longest row, and row 0 is treated as the header. For
     * example, 14 columns are drawn as groups 0–5, 6–11 and 12–13, each repeating the header and
     * followed by a 12-point gap.
     */
    private void table(JSONArray rows) throws IOException, JSONException {
        if (rows.length() == 0) return;
        int columns = 0;
        for (int i = 0; i < rows.length(); i++) columns = Math.max(columns, rows.getJSONArray(i).length());
        for (int start = 0; start < columns; start += TABLE_COLUMNS) {
            int count = Math.min(TABLE_COLUMNS, columns - start); TableRow header = new TableRow(rows.getJSONArray(0), start, count, true);
            // The header plus 35 points must fit below y; otherwise a new page is started, unless
            // y is already at the top.
            if (header.height(header.lines) + 35 > BOTTOM - y && y > TOP) startPage();
            drawRow(header, null);
            for (int i = 1; i < rows.length(); i++) drawRow(new TableRow(rows.getJSONArray(i), start, count, false), header);
            y += 12;
        }
    }

    /**
     * Draws a row in chunks of whole lines. capacity is the number of uniform lineHeight lines
     * that fit below y once the top and bottom padding is left free.
     */
    private void drawRow(TableRow row, TableRow header) throws IOException {
        int drawn = 0;
        while (drawn < row.lines) {
            int remaining = row.lines - drawn, capacity = (BOTTOM - CELL_PADDING * 2 - y) / row.lineHeight;
            // Rows shorter than half a page move to a new page instead of splitting;
            // the header is repeated on the new page when it is small enough.
            boolean smallRow = row.height(remaining) < (BOTTOM - TOP) / 2;
            // A new page is needed when not even one line fits. It is also needed when an
            // unstarted row that does not fit is shorter than half the content height, (786 - 69)
            // / 2 = 358, and the page already has content.
            if (capacity < 1 || (drawn == 0 && capacity < remaining && smallRow && y > TOP)) {
                startPage();
                // The header row itself is drawn with a null header, so it never repeats itself.
                if (header != null && header.height(header.lines) < (BOTTOM - TOP) / 2) drawRowSection(header, 0, header.lines);
                capacity = (BOTTOM - CELL_PADDING * 2 - y) / row.lineHeight;
            }
            int count = Math.min(remaining, capacity); drawRowSection(row, drawn, count); drawn += count;
        }
    }

    private void drawRowSection(TableRow row, int start, int count) {
        int sectionHeight = row.height(count);
        // Header sections use TABLE_HEAD; body rows use a near-white fill.
        int background=row.head?TABLE_HEAD:0xFFFCFDFC; rect(MARGIN, y, PAGE_WIDTH - MARGIN, y+sectionHeight, background);
        for (int i = 0; i < row.cells.length; i++) {
            // Column edges use integer division; with 6 columns across 507 points they fall at 0,
            // 84, 169, 253, 338 and 422.
            int x = i * WIDTH / row.cells.length; rect(MARGIN + x, y, MARGIN + x + 1, y+sectionHeight, LINE);
            // Cells with fewer lines than the row draw nothing once start is past their last line.
            StaticLayout cell = row.cells[i]; if (start < cell.getLineCount()) drawLines(cell, start, Math.min(start + count, cell.getLineCount()), MARGIN+x+CELL_PADDING, y+CELL_PADDING);
        }
        rect(PAGE_WIDTH-MARGIN-1,y,PAGE_WIDTH-MARGIN,y+sectionHeight,LINE); rect(MARGIN,y+sectionHeight-1,PAGE_WIDTH-MARGIN,y+sectionHeight,LINE); y+=sectionHeight;
    }

    /**
     * lines is the most lines of any cell and lineHeight is the tallest single line of any cell,
     * both at least 1. height therefore treats every line as lineHeight tall.
     */
    private static final class TableRow {
        final StaticLayout[] cells; final boolean head;
        int lines = 1, lineHeight = 1;
        TableRow(JSONArray row, int start, int count, boolean head) {
            this.head = head; cells = new StaticLayout[count];
            for (int i = 0; i < count; i++) {
                // Uses the same integer boundaries as drawRowSection, minus padding on both sides;
                // the first of 6 columns is 84 - 10 = 74 points wide.
                int cellWidth = (i + 1) * WIDTH / count - i * WIDTH / count - CELL_PADDING * 2;
                // A short row returns null from optJSONArray for a missing cell, and runs turns
                // that into empty text.
                StaticLayout cell = layout(runs(row.optJSONArray(start + i)), cellWidth, 9.5f,
                        head ? Typeface.BOLD : Typeface.NORMAL, INK, false); cells[i] = cell;
                lines = Math.max(lines, cell.getLineCount());
                for (int line = 0; line < cell.getLineCount(); line++) lineHeight = Math.max(lineHeight, cell.getLineTop(line + 1) - cell.getLineTop(line));
            }
        }
        int height(int count) {
            return count * lineHeight + CELL_PADDING * 2;
        }
    }

    /**
     * Clips to lines first through last - 1 and shifts the layout up so that line first lands at
     * top.
     */
    private void drawLines(StaticLayout text, int first, int last, int x, int top) {
        int cropTop = text.getLineTop(first), cropHeight = text.getLineTop(last) - cropTop;
        canvas.save(); canvas.clipRect(x, top, x + text.getWidth(), top + cropHeight);
        canvas.translate(x, top - cropTop); text.draw(canvas); canvas.restore();
    }

    private void rect(int left, int top, int right, int bottom, int color) {
        fill.setColor(color); canvas.drawRect(left, top, right, bottom, fill);
    }

    private static StaticLayout layout(CharSequence text, int width, float size, int style, int color, boolean mono) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), textPaint(size, style, color, mono), width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setLineSpacing(1f, 1.13f).build();
    }

    private static TextPaint textPaint(float size, int style, int color, boolean mono) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create(mono ? Typeface.MONOSPACE : Typeface.SANS_SERIF, style));
        paint.setTextSize(size); paint.setColor(color); return paint;
    }

    /**
     * Joins the "text" of each run into one string. Non-object runs and runs with empty text are
     * skipped before any span is set. "b" and "i" combine into a single StyleSpan, and "code" adds
     * a monospace span.
     */
    private static SpannableStringBuilder runs(JSONArray runs) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (int i = 0; runs != null && i < runs.length(); i++) {
            JSONObject run = runs.optJSONObject(i); if (run == null) continue;
            int start = text.length(); text.append(run.optString("text")); if (text.length() == start) continue;
            int style = (run.optBoolean("b") ? Typeface.BOLD : 0) | (run.optBoolean("i") ? Typeface.ITALIC : 0);
            if (style != 0) text.setSpan(new StyleSpan(style), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (run.optBoolean("code")) text.setSpan(new TypefaceSpan("monospace"), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
