/*
 * Single-method callback interface that hands an untyped Object to its implementer when invoked.
 */
package tv.velbedex.loginmodule;

public interface LoginTaskFinishedCallback {
	public abstract void onLoginTaskFinished(Object data);
}
