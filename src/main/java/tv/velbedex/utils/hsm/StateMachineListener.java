/*
 * Callbacks reporting each hierarchical state's entry and exit.
 */
package tv.velbedex.utils.hsm;

public interface StateMachineListener {
	public void stateEntered(HierarchicalState state);
	public void stateExited(HierarchicalState state);
}
