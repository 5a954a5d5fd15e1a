/*
 * Holds a channel category's display name, a URL id and an optional list of child categories;
 * toString returns spinnerName, so list and spinner adapters show that label.
 */
package tv.velbedex.player.data;

import java.util.ArrayList;

public class ChannelCategory {
	public String	name;
	public String spinnerName;
	public String	urlid;
	public ArrayList<ChannelCategory>	subcategories;
				
	public ChannelCategory( String _name, String _urlid)
	{
		name = _name;
		spinnerName = _name;
		urlid = _urlid;
	}
		
	/**
	 * Creates the list on first use, so a category without children keeps subcategories null.
	 */
	public void addSubcategory( String _name, String _urlid)
	{
		if (subcategories == null)
		{
			subcategories = new ArrayList<ChannelCategory>();
		}
		subcategories.add( new ChannelCategory( _name, _urlid));
	}
	
	@Override
	public String toString()
	{
		return spinnerName;
	}
}
