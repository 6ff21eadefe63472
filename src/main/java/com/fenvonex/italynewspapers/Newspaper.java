/*
 * Holds the sort mode as global static state shared by every screen.
 */
package com.fenvonex.italynewspapers;

public class Newspaper {
	
	//Sort mode of the newspaper lists, set by the screens: "az" (by name), "usage" (by counter), else the user's own order
	public static String sortMode = "order";
	
}
