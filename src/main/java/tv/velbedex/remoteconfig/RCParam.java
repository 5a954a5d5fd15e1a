package tv.velbedex.remoteconfig;

import java.io.Serializable;

/**
 * One name/value parameter of a feature. Kept in the serialized feature cache.
 */
public class RCParam implements Serializable {
	private static final long	serialVersionUID	= 0;
	private String name;
	private String value;
	
	public RCParam(String name, String value)
	{
		this.name = name;
		this.value = value;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getValue()
	{
		return value;
	}
}
