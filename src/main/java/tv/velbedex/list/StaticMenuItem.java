/*
 * Mutable entry of a fixed set of menu kinds, holding a title, an icon and an optional separator
 * whose title is a resource id. The Bitmap constructor and setIcon scale a bitmap into a square
 * icon sized for the screen density.
 */
package tv.velbedex.list;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class StaticMenuItem {
    
    public enum StaticMenuElementTypes {
        Login,
        LoggedInUser,
        GoLive,
        MyChannels,
        Following,
        Upcoming,
        MyVideos
    }
    
    private StaticMenuElementTypes type;
    private String title;
    private Drawable icon;
    /**
     * -1 means no separator title; showsSeparator relies on this sentinel.
     */
    private int separatorTitleRes = -1;
    private boolean needsSeparator = false;
    
    public StaticMenuItem(StaticMenuElementTypes type, String title, Drawable icon, int separatorTitleRes, boolean needsSeparator) {
        super();
        this.type = type;
        this.title = title;
        this.icon = icon;
        this.separatorTitleRes = separatorTitleRes;
        this.needsSeparator = needsSeparator;
    }
    
    public StaticMenuItem(StaticMenuElementTypes type, String title, Drawable icon){
        // No separator title and the separator is hidden.
        this(type, title, icon, -1, false);
    }
    
    public StaticMenuItem(StaticMenuElementTypes type, String title, Bitmap icon, int separatorTitleRes, boolean needsSeparator, Resources res){
        // Starts with no icon and then scales the bitmap into one; a null bitmap leaves the icon
        // null.
        this(type, title, null, separatorTitleRes, needsSeparator);
        setIcon(res, icon);
    }
    
    public Drawable getIcon() {
        return icon;
    }
    public int getSeparatorTitleRes() {
        return separatorTitleRes;
    }
    public String getTitle() {
        return title;
    }
    public StaticMenuElementTypes getType() {
        return type;
    }
    
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
    
    public void setIcon(Resources res, Bitmap input){
        if(input != null){
            // 32 density-independent pixels: at density 2.0 the icon is 64 by 64 pixels. A
            // non-square input is stretched, and with filtering off the scaling is not smoothed.
            final int iconSize = (int)(32 * res.getDisplayMetrics().density);
            Bitmap smallProfile = Bitmap.createScaledBitmap(input, iconSize, iconSize, false);
            icon = new BitmapDrawable(res, smallProfile);
        }
    }
    
    public boolean isNeedsSeparator() {
        return needsSeparator;
    }
    
    public void setSeparator(int separatorTitleRes, boolean needsSeparator){
        this.separatorTitleRes = separatorTitleRes;
        this.needsSeparator = needsSeparator;
    }
    
    /**
     * Turns the separator on only when a title resource is set; with -1 the call changes nothing.
     */
    public void showsSeparator(){
        if(separatorTitleRes != -1){
            needsSeparator = true;
        }
    }
    
    public void hidesSeparator(){
        needsSeparator = false;
    }

    public void setType(StaticMenuElementTypes type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    
}
