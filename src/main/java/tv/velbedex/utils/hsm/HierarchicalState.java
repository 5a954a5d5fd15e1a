package tv.velbedex.utils.hsm;

import android.os.Message;

/**
 * HierarchicalState class implementation for hierarchical statemachine.
 * Extend in your statemachine class to handle state entering, exiting, and event processing.
 */
public class HierarchicalState extends HierarchicalStatemachineBase {

	private String m_name = new String("");

	protected HierarchicalState() {
		// The name is the text after the last '$', so an inner class Outer$Idle gives Idle. With
		// no '$' the index is -1 and the whole class name is kept.
		String className = this.getClass().getName();
		int lastDollarPosition = className.lastIndexOf('$');
		m_name = className.substring(lastDollarPosition + 1);
	}

	/** Called by the statemachine when entering this state */
	protected void enter() {
	}

	/** Called by the statemachine when processing a new message.
	 *  \return Should return true if the message has been processed. */
	protected boolean processMessage(Message msg) {
		// By default no message is handled, so subclasses return HANDLED for what they consume.
		return NOT_HANDLED;
	}

	/** Called by the statemachine when leaving the state. */
	protected void exit() {
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}
}
