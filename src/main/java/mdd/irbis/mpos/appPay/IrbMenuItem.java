/*
 * Compound view for one menu row with an icon and a title: the constructor inflates item_menu into
 * itself and keeps its two children, then initialize fills them in.
 */
package mdd.irbis.mpos.appPay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mdd.irbis.mpos.appPayI0.R;

public class IrbMenuItem extends LinearLayout {
    private ImageView       m_icView;
    private TextView        m_tvTitle;
    
    /**
     * Only the XML constructor exists, so the item is created from a layout; attachToRoot true
     * makes item_menu's views children of this LinearLayout.
     */
    public IrbMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_menu, this, true);
        
        m_icView      = (ImageView) findViewById(R.id.menu_icon);
        m_tvTitle     = (TextView)  findViewById(R.id.menu_title);
    }
    
    public void initialize(int icRes, String title) {
        m_icView.setImageResource(icRes);
        m_tvTitle.setText(title);
    }
    
    public void setTitleColor(int color) {
        m_tvTitle.setTextColor(color);
    }
}
