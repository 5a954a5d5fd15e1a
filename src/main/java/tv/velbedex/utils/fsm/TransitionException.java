/*
 * Checked subtype of FiniteStateMachineException. Each constructor forwards its message or cause
 * unchanged.
 */
package tv.velbedex.utils.fsm;

public class TransitionException extends FiniteStateMachineException
{
	public TransitionException()
	{

	}

	public TransitionException(final String detailMessage)
	{
		super(detailMessage);
	}

	public TransitionException(final Throwable throwable)
	{
		super(throwable);
	}

	public TransitionException(final String detailMessage, final Throwable throwable)
	{
		super(detailMessage, throwable);
	}
}
