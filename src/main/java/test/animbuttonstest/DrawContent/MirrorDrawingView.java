package test.animbuttonstest.DrawContent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The TV's copy of the phone drawing. PicPresentationService fills mirroredPath (scaled by matrix)
 * and sets the scale from referenceWidth/referenceHeight, which are this view's own size.
 */
public final class MirrorDrawingView extends DrawingView {

    public float scaleX = 1f;
    public float scaleY = 1f;
    public float referenceWidth;
    public float referenceHeight;
    public Matrix matrix = new Matrix();
    public Path mirroredPath;
    public Paint mirroredPaint;

    public MirrorDrawingView(Context context) {
        super(context);
        setupMirror();
    }

    public MirrorDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupMirror();
    }

    private void setupMirror() {
        // The service points these at the view's own path and paint too.
        mirroredPath = getDrawPath();
        mirroredPaint = getDrawPaint();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        referenceWidth = w;
        referenceHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(mirroredPath, mirroredPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Nobody draws on the TV.
        return false;
    }
}
