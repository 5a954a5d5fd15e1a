/*
 * Serializable record of one remote-config feature: a name, an enabled flag and an
 * insertion-ordered list of string name/value parameters. Parameters are added one at a time, then
 * either replayed to an RCProxyInterface or formatted by dump for logging.
 */
package tv.velbedex.remoteconfig;

import java.io.Serializable;
import java.util.ArrayList;

public class RCFeature implements Serializable {
	/**
	 * Serialized instances in a cache file must carry this same value to be read back; changing it
	 * makes existing cache files fail to deserialize.
	 */
	private static final long	serialVersionUID	= 0;
	private String name;
	private boolean enabled;
	private ArrayList<RCParam> parameters;
	
	public RCFeature(String name, boolean enabled)
	{
		this.name = name;
		this.enabled = enabled;
	}
	
	public String getName()
	{
		return name;
	}
	
	/**
	 * Reports "enabled" first as "true" or "false", then each parameter in insertion order; a
	 * parameter that is also named "enabled" is reported a second time after it.
	 */
	public void iterateParameters(RCProxyInterface proxy)
	{
		proxy.onParameter("enabled", String.valueOf(enabled));
		if (parameters == null)
			return;
		for (RCParam p : parameters)
		{
			proxy.onParameter(p.getName(), p.getValue());
		}
	}
	
	public void addParameter(String name, String value)
	{
		if (parameters == null)
			parameters = new ArrayList<RCParam>();
		parameters.add(new RCParam(name, value));
	}
	
	/**
	 * A feature "foo" that is enabled and has one parameter a=b yields "foo: enabled: true, num of
	 * params: 1", then " > parameter: a - b"; with none it shows "num of params: 0" and then
	 * "empty".
	 */
	public String dump()
	{
		StringBuilder bld = new StringBuilder(name);
		bld.append(": enabled: ");
		bld.append(enabled);
		bld.append(", num of params: ");
		bld.append(parameters != null ? parameters.size() : 0);
		bld.append("\n");
		
		if (parameters != null)
		{
			for (RCParam p : parameters)
			{
				bld.append(" > parameter: ");
				bld.append(p.getName());
				bld.append(" - ");
				bld.append(p.getValue());
				bld.append("\n");
			}
		}
		else
		{
			bld.append("empty" + "\n");
		}
		return bld.toString();
	}
}
