/*
 * Mutable settings holder whose defaults select bluetooth, a card-open timeout of 3 and one
 * authentication retry.
 */
package com.bit.rfid;

public class AuthenPara {
	
	public String comType = "bluetooth";
	public String ipAddr = "192.168.1.111";
	public int cardOpenTimeout = 3;
	public int authRetryCnt = 1;
	
	public String getComType() {
		return comType;
	}

	public void setComType(String comType) {
		this.comType = comType;
	}


}
