/*
 * Encrypts a password given on the command line, with AES unless a mode is passed as a second
 * argument, prints the result and then waits for input.
 */
package com.emc.d2.api.utils;

import com.emc.common.java.crypto.D2Crypto;
import com.emc.common.java.utils.ClassUtil;

public final class GetCryptedPassword
{
    /**
     * Prints the encrypted form of the supplied password.
     */
    public static void main(String[] args) throws Exception 
    {	
    	// Any other argument count only prints the usage line.
    	if ((args.length != 1) && (args.length != 2))
    	{
    		System.out.println("Usage : java "+ ClassUtil.getClassName() + " <password> [DES|AES]" );
    	}
    	else
    	{
    		String password;
    		String encryptMode = "AES";
    		
    		password	= args[0];
    		if(args.length > 1)
    			encryptMode = args[1];
    		
            String crypted = D2Crypto.getCryptoInstance (encryptMode).encrypt(password, D2Crypto.DEFAULT_CRYPT_KEY);
            System.out.println("Encrypted password : " + crypted);    		
    	}
    	System.out.println ("Press any key to continue...");
    	// Runs on both paths, so the console stays open until input arrives.
    	System.in.read();
    }
}
