/*
 * Holds a Unity object name and a sendToUnity entry point that takes a message.
 */
package com.fennolor.art.studio.util;

public class UnityMessenger {

	private static String unityObjectName = "Unity";
	
	public static void sendToUnity(String message){
	}
}
