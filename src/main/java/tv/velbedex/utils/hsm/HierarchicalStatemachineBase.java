package tv.velbedex.utils.hsm;

/**
 * Holds the result constants that processMessage returns.
 */
public class HierarchicalStatemachineBase {

	/** Value aliases for handling message results */
	public static final boolean HANDLED = true;
	public static final boolean NOT_HANDLED = false;

}
