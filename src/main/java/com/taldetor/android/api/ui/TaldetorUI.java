/*
 * Keeps one process-wide TaldetorUI. init() creates it if needed, and every call rebinds it to the
 * current Taldetor and a new NavigationController, while getInstance() only creates the object.
 */
package com.taldetor.android.api.ui;

import com.taldetor.android.api.model.Taldetor;

/**
 * Process-wide singleton that binds the Taldetor instance to a NavigationController.
 */
public class TaldetorUI {
	private static final String TAG = "TaldetorUI - ";
	
	private static TaldetorUI instance = null;
	
	/*
	 * bindings
	 */
	private Taldetor taldetor = null;
	private NavigationController navigationController = null;
	
	public static void init() {		
		if (instance == null) {
			instance = new TaldetorUI();			
		}
		// binding
		instance.taldetor = Taldetor.getInstance();
		instance.navigationController = new NavigationController();
	} 	
	
	public static TaldetorUI getInstance() {
		if (instance == null) {
			instance = new TaldetorUI();
		}
		
		return instance;
	}
	
	
	private TaldetorUI() {
		
	}
	
	/**
	 * Returns null until init() has run at least once, because getInstance() alone never sets the
	 * controller.
	 */
	public NavigationController getNavigationController() {
		return this.navigationController;
	}
	
}
