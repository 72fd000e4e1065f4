/*
 * Declares native methods that each take strings, some also an int, and return a String. They are
 * implemented in a native library loaded when the class is first initialised. No Java logic runs
 * beyond that load. Callers need an instance, and every result string comes entirely from native
 * code.
 */
package com.welvora.tool;

public class WebApi {
    
	static{
		try{
			// The static block runs once, before any native method on this class can be called.
			// The runtime maps the name to the platform's library file name.
			System.loadLibrary("Webapi");   
		}
		catch(Exception e){
            // Only the message of an Exception is printed, and class initialisation then
            // continues.
            System.out.println(e.getMessage());   
		}
	}
	/**
	 * Instance natives, so callers need a WebApi object. JNI binds each one to
	 * Java_com_welvora_tool_WebApi_<method>. Renaming the class, its package or a method breaks
	 * that binding, and the call then throws UnsatisfiedLinkError.
	 */
	public native String EncryptT(String text);
	public native String Md5Pwd(String username, String password);
	public native String Md5UserName(String username);
	
	/**
	 * Like every method here, this one has no Java body; its arguments and returned string are
	 * handled only by the native library.
	 */
	public native String UserLogin(String username, String md5password);
	public native String UserRegist(String regname, String username,
			                        String password, String language);
	/**
	 * Bind1, Bind2 and Bind3 differ only in their arguments: Bind2 adds a code, and Bind3 takes no
	 * password.
	 */
	public native String Bind1(String username, String password, String bindnum );
	public native String Bind2(String username, String password, String bindnum, String code );
	public native String Bind3(String username, String bindnum );

	/**
	 * The Getpwd methods follow the same numbered pattern, with Getpwd2 adding a code and a new
	 * password.
	 */
	public native String Getpwd1(String username, String email );
	public native String Getpwd2(String username, String email,String code, String newpassword );
	public native String Getpwd3(String username, String elephone );

	public native String ModifyPwd(String username, String password,String newpassword);
	public native String GetBalance(String username, String md5pwd);
	public native String GetUserInviteCode(String username);
	public native String SMSInviteScore(String username, String number);
	public native String GetApiPath(String path);
	public native String GetNotice(String username, int force);
	public native String GetCards(String username);
	public native String GetChargeAdv(String username);
	public native String ChargeByKbCard(String username, String cardpwd, String gamename, String gameusername);
	
	/**
	 * Takes an int as its second argument, not a user name like most methods here.
	 */
	public native String ContactUpload( String contacts, int uuid);
	public native String GetContacts( String username);
	public native String ContactCount( String username);
	/**
	 * The int cbtype is passed through to the native side unchanged.
	 */
	public native String Callback(String md5name,String calledno,String callerno,String md5pwd,int cbtype);
	public native String FindUser(String name);
	public native String GetUpdateInfo(String name, String langu, String channel);
	public native String SetFamily(String name,String num, String nick, String param);
	public native String GetFamilies(String name);
	public native String ChargeByMobile(String name, String cardpwd, String cardid, String md5pwd,int type, String pwdgame);
	public native String GetVoipServer(String name);
	public native String PayOrder(String name, String oppsign, String payopt);
	public native String AwardYoumiPoints(String userName, String orderId, int amount);
}
