/*
 * Extracts logo entries from an RTMP module-info AMF object. hasLogoInfo only checks that the
 * first element has a "logo" member, while parse also needs that member to be an array and keeps
 * just the entries Logo.parse accepts. So parse may still return null after hasLogoInfo returned
 * true, and callers check for that.
 */
package tv.velbedex.library.player.impl;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.library.player.impl.rtmp.AmfValue;

public class LogoParser
{
    private static final Logger logger = LoggerFactory.getLogger(LogoParser.class);
    
    /**
     * Never empty: parse builds the list only once at least one entry has parsed.
     */
    public ArrayList<Logo> logos;
    
    private LogoParser(final ArrayList<Logo> logos)
    {
        this.logos = logos;
    }
    
    public static boolean hasLogoInfo(AmfObject amf)
    {
        AmfObject chain = amf.chainExtract(0);
        if (chain != null)
        {
            chain = chain.chainExtract("logo");
        }
        return chain != null;
    }
  
    // Reads the "logo" array of the first element; returns null when no logo could be parsed
    public static LogoParser parse(AmfObject amf)
    {
        logger.debug("onUMSModuleInfo");
        ArrayList<Logo> retLogos = null;
        AmfObject chain = amf.chainExtract(0);
        if (chain != null)
        {
            chain = chain.chainExtract("logo");
            
            // Only a chain of type ARRAY is iterated. Any other type yields null.
            if ((chain != null) && (chain.type == AmfValue.ARRAY))
            {
                // Entries that Logo.parse rejects with null are skipped, so the list can be
                // shorter than the array.
                for (int i = 0; i < chain.chainValue.size(); i++)
                {
                    AmfObject c = chain.chainExtract(i);
                    Logo l = Logo.parse(c);
                    if (l != null)
                    {
                        if (retLogos == null)
                        {
                            retLogos = new ArrayList<Logo>();
                        }
                        retLogos.add(l);
                    }
                }
            }
        }
        
        return (retLogos == null) ? null : new LogoParser(retLogos);
    }
    
}
