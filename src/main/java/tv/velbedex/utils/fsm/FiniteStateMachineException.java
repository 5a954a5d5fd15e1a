/*
 * Checked exception at the base of the state machine package. Each constructor passes its message
 * or cause straight to Exception.
 */
package tv.velbedex.utils.fsm;

public class FiniteStateMachineException extends Exception
{
	public FiniteStateMachineException()
	{

	}

	public FiniteStateMachineException(final String detailMessage)
	{
		super(detailMessage);
	}

	public FiniteStateMachineException(final Throwable throwable)
	{
		super(throwable);
	}

	public FiniteStateMachineException(final String detailMessage, final Throwable throwable)
	{
		super(detailMessage, throwable);
	}
}
