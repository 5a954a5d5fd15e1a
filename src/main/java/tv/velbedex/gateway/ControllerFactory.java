/*
 * Keeps one lazily created instance that holds the most recent login and user-preferences
 * controller threads. A new login first cancels any running login controller and then starts a
 * fresh one. A new preferences request only replaces its reference and does not cancel the old
 * one. Both static entry points start their thread and return true at once, so the return value
 * says nothing about the outcome; the callback passed in is handed to the controller.
 */
package tv.velbedex.gateway;

public class ControllerFactory {
    static ControllerFactory instance = null;
    LoginController loginController;
    UserSharePreferencesController userSharePreferencesController;
    private ControllerFactory() {
            instance = this;
    }
    
    private static ControllerFactory getInstance(){
    	if(instance == null){
    		instance = new ControllerFactory();
    		
    	}
    	
    	return instance;
    }
    
    

	private boolean getLoginInstance(String userName, String password,
			ControllerGatewayResponse controllerGatewayResponse) {
		if(loginController != null)
			loginController.cancel();
		
		loginController = new LoginController(userName, password,
				controllerGatewayResponse);
		loginController.start();
		return true;
	}
    
    
	public static boolean getLogin(String userName, String password,	
			ControllerGatewayResponse controllerGatewayResponse) {
		return getInstance().getLoginInstance(userName, password, controllerGatewayResponse);
	}
	
	public static void cancelLogin(){
		if(getInstance().loginController != null)
			getInstance().loginController.cancel();
	}
	
	public static boolean getUserSharePreferences(String sessionID,ControllerGatewayResponse controllerGatewayResponse){
		getInstance().userSharePreferencesController = new UserSharePreferencesController(sessionID, controllerGatewayResponse);
		getInstance().userSharePreferencesController.start();
		return true;
	}
}
