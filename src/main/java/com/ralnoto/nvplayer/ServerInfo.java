/*
 * Holds one server entry's connection settings (id, mode flag, name, host, port, login and an
 * optional MAC string), filled in by a constructor and read through package-private fields.
 */
package com.ralnoto.nvplayer;

public class ServerInfo {
	int nID = -1;
	boolean bIsMRMode = false;
	String strName = null;
	String strServer = null;
	int nPort = 8800;
	String strUsername = null;
	String strPassword = null;
	/**
	 * Stays null when the seven-argument constructor is used, since only the eight-argument one
	 * assigns it; the other field defaults are always overwritten.
	 */
	String strMac = null;

	public ServerInfo(int nID, boolean bMRMode, String strName,
			String strServer, int nPort, String strUsername, String strPassword) {
		this.nID = nID;
		this.bIsMRMode = bMRMode;
		this.strName = strName;
		this.strServer = strServer;
		this.nPort = nPort;
		this.strUsername = strUsername;
		this.strPassword = strPassword;
	}
	public ServerInfo(int nID, boolean bMRMode, String strName,
			String strServer, int nPort, String strUsername,
			String strPassword,String strMac) {
		this.nID = nID;
		this.bIsMRMode = bMRMode;
		this.strName = strName;
		this.strServer = strServer;
		this.nPort = nPort;
		this.strUsername = strUsername;
		this.strPassword = strPassword;
		this.strMac = strMac;
	}
}
