/*
 * Positions and shows logo views inside a player's RelativeLayout, driven by RTMP module-info
 * messages. start() looks up the logo views and reapplies any remembered custom logo.
 * onUMSModuleInfo parses the AMF payload with LogoParser, then on the handler's thread hides every
 * logo and shows the Velbedex logo for the current channel type plus the custom logo, whose bitmap
 * arrives through ImageLoaderClient. setScreenHeight, setupLogoPosition and setMargin share
 * targetHeight and the stored margins to size margins to the screen. After stop() clears
 * isStarted, incoming module info and loaded bitmaps are ignored until the next start().
 */
package tv.velbedex.library.player.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.library.player.R;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.utils.cache.ImageLoaderClient;

/**
 * Places the Velbedex logo and an optional custom logo inside a RelativeLayout, using the module
 * info. View fields are null until start(), so the view-touching methods must be called after it.
 */
public class LogoHandler
{
    private static final Logger logger = LoggerFactory.getLogger(LogoHandler.class);
    
    /*
     * Layouts
     */
    private FrameLayout velbedexLogoRoot;
    private ImageView customLogo;
    private ImageView velbedex_live_Logo;
    private ImageView velbedex_recorded_Logo;
    private ViewGroup logoLayout;
    private Context context;
    /**
     * Built in the constructor, so it posts to the looper of the thread that created this object;
     * module-info view updates, loaded bitmaps and click callbacks are all run through it.
     */
    private final Handler handler;
    
    /**
     * Read when module info arrives to choose between the live and recorded Velbedex logo.
     */
    private Channel.ChannelType channelType;
    
    
    private LogoHandlerListener listener;
    
    /*
     * Logo loader
     */
    private final ImageLoaderClient imageLoader = new ImageLoaderClient(this)
    {
        // Callback for both network loads and cached hits from setCustomLogo; posting means even a
        // cached bitmap is applied one message later, on the handler's thread.
        @Override
        public void onImageLoaded(final String url, final Bitmap bitmap)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    setCustomLogoImage(bitmap);
                }
            });
        }
    };
    
    /*
     * Logo margins
     */
    private int velbedexLogoMargin = 5;
    private int customLogoMargin = 5;
    /**
     * Zero until setScreenHeight supplies a height, and setMargin multiplies by it, so every
     * margin computes to 0 before then.
     */
    private int targetHeight = 0;
    /**
     * Last custom logo seen in module info, kept across stop() so the next start() can position
     * and load it again without new module info.
     */
    private Logo customLogoData = null;
    private boolean isStarted = false;
    
    
    public LogoHandler(Context context, LogoHandlerListener listener)
    {
        logger.debug("LogoHandler");
        this.context = context;
        this.listener = listener;
        handler = new Handler();
    }
    
    /*
     * Public methods
     */
    public void setScreenHeight(int landscape_height)
    {
        logger.debug("setScreenHeight:{}", landscape_height);
        // Non-positive or unchanged heights are ignored. The line after the margins dereferences
        // velbedexLogoRoot without a check, so call this after start().
        if ((landscape_height > 0) && (targetHeight != landscape_height))
        {
            targetHeight = landscape_height;
            setMargin(velbedexLogoRoot, velbedexLogoMargin);
            setMargin(customLogo, customLogoMargin);
            // The Velbedex logo root is made visible here whether or not module info has
            // positioned it yet.
            velbedexLogoRoot.setVisibility(View.VISIBLE);
        }
    }
    
    public void start(final ViewGroup logoLayout)
    {
        logger.debug("start");
        isStarted = true;
        
        this.logoLayout = logoLayout;
        
        
        // Views are found by id inside the given layout; setMargin and setupLogoPosition skip a
        // null view, but the visibility calls here and in other methods do not check.
        velbedexLogoRoot = (FrameLayout) logoLayout.findViewById(R.id.velbedex_logo);
        
        customLogo = (ImageView) logoLayout.findViewById(R.id.custom_logo);
        velbedex_live_Logo = (ImageView) logoLayout.findViewById(R.id.live_logo);
        velbedex_recorded_Logo = (ImageView) logoLayout.findViewById(R.id.recorded_logo);
        
        // Runs before showLogo, so a logo kept from an earlier session is repositioned and its
        // bitmap requested again from the loader.
        if (customLogoData != null)
        {
            logger.debug("re-using custom logo data");
            setCustomLogo(customLogoData);
        }
        showLogo(true);
    }
    
    public void stop()
    {
        logger.debug("stop");
        isStarted = false;
        // Pending loads are dropped; a bitmap that still arrives is discarded by the isStarted
        // check in setCustomLogoImage.
        imageLoader.removeAllRequests();
    }
    
    public void showLogo(boolean isShow)
    {
        logger.debug("showLogo");
        // logoLayout is only set by start(), so this needs start() to have run first.
        logoLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }
    
    public void setChannelType(Channel.ChannelType channelType)
    {
        logger.debug("setChannelType");
        this.channelType = channelType;
        // Any type other than LIVE, including null, shows the recorded logo.
        if (channelType == Channel.ChannelType.LIVE)
        {
            showLiveLogo();
        }
        else
        {
            showRecordedLogo();
        }
    }
    
    private void showLiveLogo()
    {
        velbedex_live_Logo.setVisibility(View.VISIBLE);
        velbedex_recorded_Logo.setVisibility(View.GONE);
    }
    
    private void showRecordedLogo()
    {
        velbedex_live_Logo.setVisibility(View.GONE);
        velbedex_recorded_Logo.setVisibility(View.VISIBLE);
    }
    
    /*
     * RTMP Handler
     */
    public void onUMSModuleInfo(AmfObject amf)
    {
        // The isStarted check and the parsing happen on the caller's thread at call time; only the
        // view changes are posted, and they run even if stop() is called before the runnable
        // executes.
        if (isStarted && LogoParser.hasLogoInfo(amf))
        {
            final LogoParser logoParser = LogoParser.parse(amf);
            
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    /*
                     * First hide all
                     */
                    velbedex_live_Logo.setVisibility(View.GONE);
                    velbedex_recorded_Logo.setVisibility(View.GONE);
                    customLogo.setVisibility(View.GONE);
                    
                    /*
                     * setup
                     */
                    if (logoParser != null)
                    {
                        for (Logo logo : logoParser.logos)
                        {
                            // An entry with no url is the Velbedex logo, and one with a url is the
                            // custom logo. The margin is stored for later setScreenHeight calls,
                            // after positioning has already used it.
                            if (logo.url == null)
                            {
                                logger.debug("UMSmoduleinfo: Velbedex Logo, pos:{}, margin:{}", logo.align, logo.margin);
                                setupVelbedexLogo(logo);
                                velbedexLogoMargin = logo.margin;
                                
                                if (channelType == Channel.ChannelType.LIVE)
                                {
                                    velbedex_live_Logo.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    velbedex_recorded_Logo.setVisibility(View.VISIBLE);
                                }
                                
                            }
                            else
                            {
                                logger.debug("UMSmoduleinfo: Custom Logo, pos:{}, margin:{}", logo.align, logo.margin);
                                // Stored before positioning so start() can reuse it after a
                                // restart.
                                customLogoData = logo;
                                setCustomLogo(logo);
                                customLogoMargin = logo.margin;
                                customLogo.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });
        }
        
    }
    
    private void setupVelbedexLogo(Logo logo)
    {
        setupLogoPosition(velbedexLogoRoot, logo);
    }
    
    private void setCustomLogo(final Logo logo)
    {
        logger.debug("setCustomLogo: {}, margin: {}, url: {}", logo.align, logo.margin, logo.clickurl);
        // Only a bitmap already held by the loader is applied right away, through the same
        // callback as a network load; positioning and the click listener are set either way.
        Bitmap newBitmap = imageLoader.getImage(logo.url);
        if (newBitmap != null)
        {
            logger.debug("imageLoader using cached image");
            imageLoader.onImageLoaded(logo.url, newBitmap);
        }
        
        setupLogoPosition(customLogo, logo);
        // With no click url the listener is cleared, so a handler from an earlier custom logo
        // cannot fire for this one.
        if (logo.clickurl != null)
        {
            customLogo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    customLogoPressed(logo.clickurl);
                }
            });
        }
        else
        {
            logger.warn("logo.clickurl == null");
            customLogo.setOnClickListener(null);
        }
    }
    
    private void customLogoPressed(final String url)
    {
        logger.debug("customLogoPressed");
        // The listener call is posted rather than made inside onClick, so it runs after the click
        // event finishes.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.logoPressed(url);
            }
        });
    }
    
    public void setCustomLogoImage(Bitmap bitmap)
    {
        // Bitmaps that arrive after stop() are dropped.
        if (isStarted)
        {
            logger.debug("setCustomLogoImage");
            // Each bitmap pixel is treated as one dip, so on a density 2.0 screen a 100x40 bitmap
            // is scaled to 200x80 pixels.
            int newWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bitmap.getWidth(), context.getResources().getDisplayMetrics());
            int newHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bitmap.getHeight(), context.getResources().getDisplayMetrics());
            
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            customLogo.setImageBitmap(scaledBitmap);
            customLogo.setVisibility(View.VISIBLE);
        }
    }
    
    /*
     * Private methods
     */
    private void setMargin(View logoLayout, int margin)
    {
        if (logoLayout != null)
        {
            // The view must sit in a RelativeLayout, or this cast fails.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) (logoLayout.getLayoutParams());
            final float d = context.getResources().getDisplayMetrics().density;
            
            // Margin scales with the target height, relative to a 368 pixel reference height
            final int realmargin = (int) (targetHeight * margin * d) / 368;
            // The view must carry a tag, since its toString is logged. Example: targetHeight 736,
            // margin 5, density 2.0 gives (int)(736*5*2.0)=7360, then integer division by 368
            // gives 20 pixels on every side.
            logger.debug("setMargin: {}, realmargin:{}, margin:{}", logoLayout.getTag().toString(), realmargin, margin);
            params.setMargins(realmargin, realmargin, realmargin, realmargin);
            logoLayout.setLayoutParams(params);
        }
    }
    
    private void setupLogoPosition(View logoLayout, Logo logo)
    {
        if (logoLayout != null)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) (logoLayout.getLayoutParams());
            
            //reset
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            
            // align picks a cell of a 3x3 grid read row by row, 0 top-left through 8 bottom-right;
            // 4, the center, has no case, so it and any other value fall to default and are placed
            // top-right with an error logged.
            switch (logo.align)
            {
                case 0:
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    break;
                case 1:
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    break;
                case 2:
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    break;
                case 3:
                    params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    break;
                case 5:
                    params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    break;
                case 6:
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    break;
                case 7:
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    break;
                case 8:
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    break;
                default:
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    logger.error("invalid logo position: {}", logo.align);
                    break;
            }
            logoLayout.setLayoutParams(params);
            // Runs after the rules are applied so the margin is set on the final params; it uses
            // targetHeight, so it is 0 until setScreenHeight has run.
            setMargin(logoLayout, logo.margin);
        }
    }
}
