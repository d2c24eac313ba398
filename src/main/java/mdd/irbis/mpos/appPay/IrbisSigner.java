/*
 * Captures a finger-drawn signature from an ImageView's touch events into an RGB_565 bitmap.
 * processOnTouch passes each point to viewDraw, which creates the bitmap at the view's size on
 * first use and draws a line from the previous point. updateView collects recent points in a
 * five-slot buffer and invalidates only their bounding rectangle, padded by half the stroke width.
 * isSigned requires at least ten drawn segments. getMimeBitmap scales the bitmap into 310×110,
 * keeping its aspect ratio, and returns it as Base64 PNG text, so at least one touch must come
 * before it.
 */
package mdd.irbis.mpos.appPay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import mdd.irbis.mpos.errprc.ErrorConst;
import mdd.irbis.mpos.errprc.IrbisException;

/**
 * Customer electronic signing on screen
 */
public class IrbisSigner {
    //----------------------------------------------------------------------------------------------------------------------------------
    //Constants
    private static final int             MAX_SIGN_WIDTH                  = 310; //Max image sizes
    private static final int             MAX_SIGN_HEIGHT                 = 110;

    /**
     * Segments counted in m_drawPrimCount; fewer than this and isSigned reports no signature.
     */
    private final int                    MIN_SIGN_DRAW_PRIMITIVES_COUNT  = 10;

    //Variables
    private float       m_X;
    /**
     * Last stroke point; -1 in either coordinate means no stroke is in progress, so the next point
     * only starts one.
     */
    private float       m_Y;
    /**
     * Up to five pending points, x in column 0 and y in column 1, with -1 marking a free slot;
     * their bounding box is the area repainted.
     */
    private int[][]     m_updateXY = new int[5][2];

    private Bitmap      m_signBitmap              = null;
    private Canvas      m_canvas                  = null;
    private Paint       m_paint                   = null;
    private int         m_strokeWidth             = 2;
    private int         m_drawPrimCount           = 0;

    /**
     * A point must move more than this from its slot's value, on either axis, to trigger a
     * repaint.
     */
    private final int   MIN_MOVE_PIXELS           = 4;


    //----------------------------------------------------------------------------------------------------------------------------------
    public IrbisSigner(int dispHeight)
    {
        // Thicker strokes on taller screens: height 1080 gives 6, 720 gives 4, and exactly 400
        // gives 2 because each test is strictly greater.
        clearPoints();

        //Calc stroke size
        //----------------------------------------
        if (dispHeight > 1000)
           m_strokeWidth = 6;
        else if (dispHeight > 800)
            m_strokeWidth = 5;
        else if (dispHeight > 600)
            m_strokeWidth = 4;
        else if (dispHeight > 400)
            m_strokeWidth = 3;
        else
            m_strokeWidth = 2;
        //----------------------------------------

        m_drawPrimCount = 0;
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public void clearPoints()
    {
        //Clear vars
        m_X = -1;
        m_Y = -1;

        clearUpdateXY();
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    private void clearUpdateXY()
    {
        for (int i=0; i<m_updateXY.length; i++)
        {
            m_updateXY[i][0] = -1;
            m_updateXY[i][1] = -1;
        }
    }


    private int getUpdateTopY()
    {
        int         i;
        // Minimum y over the filled slots; the scan stops at the first free one. Slot 0 is always
        // filled by the callers before this runs.
        int         tmpY = m_updateXY[0][1];

        for (i=1; i<m_updateXY.length; i++)
        {
            if (m_updateXY[i][1] == -1) break;
            if (tmpY > m_updateXY[i][1])
                tmpY = m_updateXY[i][1];
        }

        // Pads by half the stroke, rounded up, so the line's thickness is inside the rectangle:
        // width 5 pads by 3, and y 2 becomes 0 instead of -1.
        i = (m_strokeWidth + 1)/2;
        tmpY = (tmpY < i) ? 0 : (tmpY - i);

        return tmpY;
    }

    private int getUpdateBottomY(int maxHeight)
    {
        int         i;
        int         tmpY = m_updateXY[0][1];

        for (i=1; i<m_updateXY.length; i++)
        {
            if (m_updateXY[i][1] == -1) break;
            if (tmpY < m_updateXY[i][1])
                tmpY = m_updateXY[i][1];
        }

        i = (m_strokeWidth + 1)/2;
        // Clamps at the view edge: with height 400 and pad 2, y 399 becomes 400 instead of 401.
        tmpY = (tmpY > maxHeight - i) ? maxHeight : (tmpY + i);

        return tmpY;
    }



    private int getUpdateLeftX()
    {
        int         i;
        int         tmpX = m_updateXY[0][0];

        for (i=1; i<m_updateXY.length; i++)
        {
            if (m_updateXY[i][0] == -1) break;
            if (tmpX > m_updateXY[i][0])
                tmpX = m_updateXY[i][0];
        }

        i = (m_strokeWidth + 1)/2;
        // Same padding and clamping at 0 as getUpdateTopY, applied to x.
        tmpX = (tmpX < i) ? 0 : (tmpX - i);

        return tmpX;
    }

    private int getUpdateRightX(int maxWidth)
    {
        int         i;
        int         tmpX = m_updateXY[0][0];

        for (i=1; i<m_updateXY.length; i++)
        {
            if (m_updateXY[i][0] == -1) break;
            if (tmpX < m_updateXY[i][0])
                tmpX = m_updateXY[i][0];
        }

        i = (m_strokeWidth + 1)/2;
        // Same edge clamp as getUpdateBottomY, using the view width.
        tmpX = (tmpX > maxWidth - i) ? maxWidth : (tmpX + i);

        return tmpX;
    }

    private void updateView(View v, float X, float Y, boolean forceUpdate)
    {
        //Find free point
        int         slot  = m_updateXY.length - 1;
        boolean     isPaint = forceUpdate;

        for (int i=0; i<m_updateXY.length - 1; i++)
        {
            if (m_updateXY[i][0] < 0)
            {
                slot = i;
                break;
            }
        }

        if (slot < m_updateXY.length - 1)
        {
            // Compare with the point already in the chosen slot: a move of more than
            // MIN_MOVE_PIXELS triggers a repaint. Free slots hold -1, so a fresh slot almost always repaints.
            if (Math.abs(m_updateXY[slot][0] - (int)X) > MIN_MOVE_PIXELS  ||  Math.abs(m_updateXY[slot][1] - (int)Y) > MIN_MOVE_PIXELS)
               isPaint = true;
        }
        else
           isPaint = true; //array always is full: force to paint.


        if (m_updateXY[slot][0] != (int)X  ||  m_updateXY[slot][1] != (int)Y)
        {
            m_updateXY[slot][0] = (int)X;
            m_updateXY[slot][1] = (int)Y;
        }

        if (isPaint)
        {
            //Repaint
            v.invalidate(getUpdateLeftX(), getUpdateTopY(), getUpdateRightX(v.getWidth()), getUpdateBottomY(v.getHeight()));
            clearUpdateXY();
            // After a repaint the current point stays in slot 0, so the next rectangle still
            // covers the segment that joins the two.
            m_updateXY[0][0] = (int)X;
            m_updateXY[0][1] = (int)Y;
        }
    }
    //----------------------------------------------------------------------------------------------------------------------------------

    private void viewDraw(View v, float X, float Y, boolean forceUpdate)
    {
        if (m_signBitmap == null)
        {
            //Initialize bitmap, paint etc
            m_signBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.RGB_565);
            m_signBitmap.eraseColor(Color.WHITE);
            ((ImageView)v).setImageBitmap(m_signBitmap);

            m_canvas = new Canvas(m_signBitmap);
            // Draws the view's current content onto the new white bitmap before any strokes.
            v.draw(m_canvas) ;

            m_paint  = new Paint() ;
            m_paint.setAntiAlias(true);
            m_paint.setColor(Color.BLACK) ;
            m_paint.setStrokeWidth(m_strokeWidth);
        }

        //Simply draw
        if (m_X < 0  ||  m_Y < 0)
        {
            //First touch coords
            m_X = X;
            m_Y = Y;
            clearUpdateXY();
            m_updateXY[0][0] = (int)X;
            m_updateXY[0][1] = (int)Y;
        }
        else
        {
            if (m_X != X  ||  m_Y != Y)
            {
                // Only real segments count toward isSigned; repeated events at the same point add
                // nothing.
                m_drawPrimCount ++;
                m_canvas.drawLine(m_X, m_Y, X, Y, m_paint);
            }

            // forceUpdate lets a finger lift at the last point still flush the pending rectangle.
            if ((m_X != X  ||  m_Y != Y)  ||  forceUpdate)
                updateView(v, X, Y, forceUpdate);

            m_X = X;
            m_Y = Y;
        }
    }
    //--------------------------------------------------------------------------------------------------

    //Method for caller implements of OnTouchListener
    //--------------------------------------------------------------------------------------------------
    public boolean processOnTouch(View v, MotionEvent event)
    {
        // ACTION_CANCEL and any other action are ignored.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // A new stroke starts at the touch point, never joined to an earlier, cancelled one.
                clearPoints();
                viewDraw(v, event.getX(), event.getY(), false);
                break;

            case MotionEvent.ACTION_MOVE:
                viewDraw(v, event.getX(), event.getY(), false);
                break;

            // The final point is drawn with a forced repaint, then the stroke is closed so the
            // next touch starts fresh.
            case MotionEvent.ACTION_UP:
                viewDraw(v, event.getX(), event.getY(), true);
                clearPoints();
                break;
        }

        // Always consumes the event; returning false for ACTION_DOWN would stop Android sending
        // the move and up events.
        return true;
    }

    //----------------------------------------------------------------------------------------------------------------------------------
    public void clearBitmap(View v)
    {
        // With the count at 0, isSigned stays false until new strokes are drawn.
        m_drawPrimCount = 0;     //Clear count

        // Before any touch there is no bitmap yet, and so nothing to clear.
        if (m_signBitmap != null)
            m_signBitmap.eraseColor(Color.WHITE);
        v.invalidate();    //Wait onDraw to original
    }


    //Get sign image for MHR
    //--------------------------------------------------------------------------------------------------
    public Bitmap getBitmap() { return m_signBitmap; }
    //--------------------------------------------------------------------------------------------------

    public String getMimeBitmap() throws Exception
    {
        ByteArrayOutputStream   bouts = null;
        byte[]                  bmpData = null;
        String                  mimeData = null;
        Bitmap                  bmpResized = null;

        if (m_signBitmap == null)
            IrbisException.throwException("Null sign bitmap instance for send", ErrorConst.TYPE_UTILS, ErrorConst.ERR_UTILS_BAD_BITMAP);

        if (m_signBitmap.getWidth() > MAX_SIGN_WIDTH  ||  m_signBitmap.getHeight() > MAX_SIGN_HEIGHT)
        {
            int  resW, resH;
            // Fits width first and falls back to height, using integer division. 720×200 gives
            // 200×310/720 = 86 ≤ 110, so 310×86. 1080×400 gives 114 > 110, so 1080×110/400 = 297,
            // giving 297×110.
            if (m_signBitmap.getHeight() * MAX_SIGN_WIDTH / m_signBitmap.getWidth() <= MAX_SIGN_HEIGHT)
            {
                resW = MAX_SIGN_WIDTH;
                resH = m_signBitmap.getHeight() * MAX_SIGN_WIDTH / m_signBitmap.getWidth();
            }
            else
            {
               resW = m_signBitmap.getWidth() * MAX_SIGN_HEIGHT / m_signBitmap.getHeight();
               resH = MAX_SIGN_HEIGHT;
            }

            bmpResized = Bitmap.createScaledBitmap(m_signBitmap, resW, resH, false);
        }
        else bmpResized = m_signBitmap;


        try
        {
            bouts  = new ByteArrayOutputStream();
            try
            {
               // PNG is lossless, so Android ignores the quality value here.
               bmpResized.compress(Bitmap.CompressFormat.PNG, 30 /*quality */, bouts);
               bmpData = bouts.toByteArray();
            }
            finally
            {
                if (bouts != null) bouts.close();
            }

            // Base64.DEFAULT inserts line breaks into the encoded text.
            mimeData = Base64.encodeToString(bmpData, Base64.DEFAULT);
        }
        catch (Exception e)
        {
            // Any failure while compressing or encoding is rethrown through IrbisException with
            // the bitmap-conversion error code.
            IrbisException.throwException(e, ErrorConst.TYPE_UTILS, ErrorConst.ERR_UTILS_CONV_BITMAP);
        }


        return mimeData;
    }

    //--------------------------------------------------------------------------------------------------
    public boolean isSigned()
    {
        // Counts segments across all strokes since construction or the last clearBitmap, not per
        // stroke.
        return (m_drawPrimCount >= MIN_SIGN_DRAW_PRIMITIVES_COUNT);
    }

    //----------------------------------------------------------------------------------------------------------------------------------
}
