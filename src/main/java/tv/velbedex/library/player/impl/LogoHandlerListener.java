/*
 * Callback for custom-logo clicks, plus a shared listener that ignores them.
 */
package tv.velbedex.library.player.impl;

public interface LogoHandlerListener
{
    public void logoPressed(String logoClickURL);
    
    public LogoHandlerListener noopListener = new LogoHandlerListener()
    {
        @Override
        public void logoPressed(String logoClickURL)
        {
        }
    };
}
