package test.animbuttonstest.DrawContent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The phone's drawing surface. Every finger stroke goes into one Path, so the whole drawing can be
 * handed over (to the TV) at once.
 */
public class DrawingView extends View {

    public interface StrokeListener {
        void onStroke();
    }

    private Path drawPath;
    private Paint drawPaint;
    private StrokeListener strokeListener;

    public DrawingView(Context context) {
        super(context);
        setupDrawing();
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDrawing();
    }

    private void setupDrawing() {
        drawPath = new Path();
        drawPaint = new Paint();
        drawPaint.setColor(Color.BLACK);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(12f);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public final Path getDrawPath() {
        return drawPath;
    }

    public final Paint getDrawPaint() {
        return drawPaint;
    }

    /**
     * Told after each touch event that changed the path.
     */
    public final void setStrokeListener(StrokeListener listener) {
        strokeListener = listener;
    }

    /**
     * Wipes the drawing, e.g. for a new word. The listener is not told.
     */
    public final void clear() {
        drawPath.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(drawPath, drawPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                drawPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                drawPath.lineTo(x, y);
                break;
            default:
                return false;
        }
        invalidate();
        if (strokeListener != null) strokeListener.onStroke();
        return true;
    }
}
