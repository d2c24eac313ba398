/*
 * Lets the user draw red freehand strokes with a finger onto an off-screen bitmap that matches the
 * view's size, and shows that bitmap on a black background. Touch events call touchDown, touchMove
 * and touchUp in that order. These extend one shared Path and stamp it onto the bitmap's canvas,
 * while onDraw paints the bitmap and then the path still in progress. The bitmap and its canvas
 * exist only after the first onSizeChanged. getBitmap returns that same bitmap.
 */
package mdd.irbis.libs.droid.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/** Class. Custom view.
 *
 */
public class TouchView extends ImageView {

	//
	// Constants
	//

      /** Minimal move distance (px) that extends the path. */
      private static final float TOUCH_TOLERANCE = 3.0f;

	//
	// Members
	//
	
      /** Bitmap object */
      private Bitmap  m_Bitmap;
      
      /** Canvas object */
      private Canvas  m_Canvas;

      /** Path object */
      private Path    m_Path;
      
      /** Paint object */
      private Paint   m_Paint;        
      
      /** Paint object */
      private Paint   m_bitmapPaint;
      
      /** X-position. */
      private float rX;
      
      /** Y-position. */
      private float rY;      

	//
	// Constructors
	//
	
      /**
       * Конструктор.
       */
      public TouchView(Context context) {
          super(context);
          
          initialize();
      }

	/**
	 * Конструктор.
	 */
      public TouchView(Context context, AttributeSet attr) {
          super(context, attr);
          
          initialize();
      }

	//
	// Private methods
	//
	
    /**
      * Initialization.
      */
    private void initialize() {
              m_Path = new Path();
              m_bitmapPaint = new Paint(Paint.DITHER_FLAG);

              m_Paint = new Paint();
              m_Paint.setAntiAlias(true);
              m_Paint.setDither(true);
              m_Paint.setColor(Color.RED);
              m_Paint.setStyle(Paint.Style.STROKE);
              m_Paint.setStrokeJoin(Paint.Join.ROUND);
              // STROKE style draws only the line, 2 px wide with round joins, and never fills the
              // enclosed area.
              m_Paint.setStrokeWidth(2);
    }
      
    private void touchDown(float x, float y) {
              // Reset drops leftover segments so each stroke starts fresh at the finger-down
              // point, and rX, rY hold the last accepted point.
              m_Path.reset();
              m_Path.moveTo(x, y);
              
              rX = x;
              rY = y;
    }
        
    private void touchMove(float x, float y) {
              float dx = Math.abs(x - rX);
              float dy = Math.abs(y - rY);
              // Points within TOUCH_TOLERANCE on both axes are skipped. From (10,10), a move to
              // (12,11) is ignored, while (13,10) is accepted because dx is 3. Skipped moves leave
              // rX, rY unchanged, so small steps add up until one crosses the threshold.
              if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                  m_Path.lineTo(x, y);
                  
                  rX = x;
                  rY = y;
              
                  // On every accepted move, the whole path so far is stamped onto the bitmap.
                  m_Canvas.drawPath(m_Path, m_Paint);
              }
    }
    
    private void touchUp() {
              // Ends at the last accepted point and commits the stroke to the bitmap. It then
              // empties the path so onDraw no longer draws it separately.
              m_Path.lineTo(rX, rY);
              m_Canvas.drawPath(m_Path, m_Paint);
              m_Path.reset();
    }
        
	//
	// Public methods
	//
	
      public void clearBitmap() {
          m_Bitmap.eraseColor(Color.WHITE);
          
          // Erasing changes only the bitmap, and invalidate makes onDraw show the white fill.
          invalidate();
      }

      public Bitmap getBitmap() {
          return m_Bitmap;
      }

      //
	// Overridden methods
	//
	
      /** {@inheritDoc} */
      @Override
      protected void onDraw(Canvas canvas) {
          canvas.drawColor(Color.BLACK);
          canvas.drawBitmap(m_Bitmap, 0, 0, m_bitmapPaint);
          // The live path is drawn after the bitmap, so it appears on top.
          canvas.drawPath(m_Path, m_Paint);
      }

      /** {@inheritDoc} */
      @Override
      protected void onSizeChanged(int w, int h, int oldw, int oldh) {
          super.onSizeChanged(w, h, oldw, oldh);
          // Each size change creates a new blank bitmap and canvas, so earlier drawing is lost.
          m_Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
          m_Canvas = new Canvas(m_Bitmap);
      }

      /** {@inheritDoc} */
      @Override
      public boolean onTouchEvent(MotionEvent event) {
          float x = event.getX();
          float y = event.getY();
          
          switch (event.getAction()) {
	              case MotionEvent.ACTION_DOWN: touchDown(x, y);
	                                            invalidate();
	                                            break;
	              case MotionEvent.ACTION_MOVE: touchMove(x, y);
	                                            invalidate();      
	                                            break;
	              case MotionEvent.ACTION_UP:   touchUp();
	                                            invalidate();
	                                            break;
          }
          
          // Returning true for every event, including ACTION_DOWN, keeps the view receiving the
          // rest of the gesture.
          return true;
      }      
      
}
