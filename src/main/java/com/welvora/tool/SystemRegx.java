/*
 * Regex helpers that extract, test or replace phone numbers, emails, postcodes, IP addresses, ID
 * numbers and URLs. Extraction uses find(), so a match can sit anywhere in the input. The check
 * methods go through CheckRegStatus, which uses matches(), so the whole input must match. The
 * phone and email extractors are static, while most of the check methods are instance methods.
 */
package com.welvora.tool;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemRegx
{	
	/**
	 * Eleven digits: a 1, then a digit from 3 to 9, then nine more, e.g. "15000000000".
	 */
	private static final String PhoneRegString = "1[3-9]\\d{9}";
	/**
	 * The first branch allows an optional 0 plus three digits and a dash, then 7 or 8 digits that
	 * start non-zero. The second allows an optional 0 plus two digits and a dash, then exactly 8
	 * digits.
	 */
	private static final String TeletePhoneRegString = "((0\\d{3}-?)?[1-9]{1}\\d{6}\\d?)|((0\\d{2}-?)?[1-9]{1}\\d{7})";
	/* 获取正则表达式的字符串，IsGetList 是否获取正则表达式的字符串集合
	 *  @RegeString 正则表达式
	 *  @GetString 要检测的字字符串 */
	private static String PrvivateGetValue(String RegeString, String GetString)  
	{
		String RegeString1 = "";
		if (GetString == null || "".equals(GetString)) {
			return "";
		}
		// Passes false to the list overload, so at most one match is collected.
		List<String> list = PrvivateGetValue(RegeString, GetString, false);
		if (list != null && list.size()>0) 
		{
			RegeString1 = list.get(0);
		}
		return RegeString1;
	}
	/**
	 * Returns null rather than an empty list when the regex is blank or nothing matches, so
	 * callers must check for null. GetString must be non-null here.
	 */
	private static List<String> PrvivateGetValue(String RegeString, String GetString, boolean IsGetList)
	{
		List<String> list = null;
		if (RegeString != null && RegeString.trim().length()> 0)
		{
			Pattern reg = Pattern.compile(RegeString);
			Matcher ms = reg.matcher(GetString);
			while (ms.find()) {
				if (list == null)
				{
					if (IsGetList) {
						list = new ArrayList<String>();
					}
					else {
						list = new ArrayList<String>(1);
					}
				}
				if (!IsGetList) 
				{
					list.add(ms.group());
					break;
				}
				list.add(ms.group());
			}			
		}
		return list;
	}
	
	/**
	 * 用 ReplaceString 替换 CheckString 中所有匹配 RegeString 的部分
	 * @param RegeString
	 * @param CheckString
	 * @param ReplaceString
	 * @return
	 */
	private static String RegReplaceString(String RegeString, String CheckString, String ReplaceString)
	{
		// When the regex is blank, the result is "" rather than CheckString.
		if (RegeString != null && RegeString.trim().length() > 0)
		{
			Pattern reg = Pattern.compile(RegeString);
			Matcher ms = reg.matcher(CheckString);
			return ms.replaceAll(ReplaceString);			
		}
		return "";
	}
	
	
	
	/**
	 * * 检测字符串的正则是否正确 
	 * @param regeString
	 * @param getString
	 * @return
	 */
	private static boolean CheckRegStatus(String regeString, String getString)
	{
		boolean tem = false;
		if(regeString != null && regeString.trim().length()> 0) {
			Pattern pattern = Pattern.compile(regeString);
			Matcher matcher = pattern.matcher(getString);
			tem = matcher.matches();
		}
		return tem;
	}
	
	
	/**
	 * 获取字符串中的手机号码或者固定电话号码
	 * @param PhoneNumber
	 * @return
	 */
	public static String GetPhoneNumber(String PhoneNumber)
	{
		if (PhoneNumber == null || PhoneNumber.equals("")) {
			return "";
		}
		String PhoneNum = "";
		// A mobile number is tried first; a landline is searched for only if no mobile number is
		// found.
		String TempNum = PhoneNumber;
		PhoneNum = GetMobilePhoneNumber(TempNum);
		if (PhoneNum == null || "".equals(PhoneNum)) 
		{
			PhoneNum = GetTeletePhoneNumber(TempNum);
		}
		return PhoneNum;
	}
	
	public static String GetMobilePhoneNumber(String MobilePhone)
	{
		return PrvivateGetValue(PhoneRegString, MobilePhone);
	}
	public static List<String> GetMobilePhoneNumberList(String MobilePhone)
	{
		List<String> list = PrvivateGetValue(PhoneRegString, MobilePhone, true);
		if (list != null && list.size() > 0) {
			return list;
		}
		return null;
	}
	public static boolean IsMobilePhoneNumber(String MobilePhone)
	{
		return CheckRegStatus(PhoneRegString, MobilePhone);
	}
	
	/**<p>功能：是否是一个合法的电话号码</p>可以判断以+ |00|0086开头的电话号码，不支持电话号码前面不带0以上的 +86 开头的电话号码 */
	public static boolean IsTeletePhoneNumber(String TeletePhone)
	{
		// Input starting with "+", or with "00" but not "0086", is rejected before the regex runs.
		// TeletePhone must be non-null.
		if (TeletePhone.startsWith("+") || (TeletePhone.startsWith("00") && !TeletePhone.startsWith("0086"))) {
			   return false;
			}
		return CheckRegStatus(TeletePhoneRegString, TeletePhone);
	}
	
	/**<p>获取固定电话号码</p> */
	public static String GetTeletePhoneNumber(String Telete)
	{
		Telete = Telete.replace("(", "");
		Telete = Telete.replace(")", "");
		// "010-12345678" matches the second branch, and removing the dash gives "01012345678".
		// Parentheses are stripped first so that "(010)" can be read as an area code.
		return PrvivateGetValue(TeletePhoneRegString, Telete).replace("-", "");
	}
	public static List<String> GetTeletePhoneNumberList(String TeletePhone)
	{
		List<String> list = PrvivateGetValue(TeletePhoneRegString, TeletePhone, true);
		if (list != null && list.size() > 0) {
			  return list;
		}
		return null;
	}
	public static List<String> GetPhoneListNumber(String phoneString)
	{
		List<String> list = GetMobilePhoneNumberList(phoneString);
		// Mobile numbers are replaced with "@" first so their digits are not found again as
		// landlines. Mobile results come first, then landlines, and null is returned when neither
		// is found.
		List<String> list1 = GetTeletePhoneNumberList(RegReplaceString(PhoneRegString, phoneString, "@"));
		if (list == null && list1 == null) 
		{
			return null;
		}
		if (list == null) {
			 list = list1;
		}
		else {
			      if (list1 != null) 
			      {
					   for (String string2 : list1) 
					   {
					      list.add(string2);
					   }
				  }
		     }
		return list;
	}
	
	
	/**
	 *  验证整数<br> 
	 	<br/>^[0-9]*$ 表示任意数字,不限长
	 	<br/>^[0-9]{6}$  则表示6位数字
	 	<br/>   [0-9]{6,10}   表示最小6位，最大10位
	 	<br/>(^[0-9]{6}$)|(^[0-9]{10}$)  表示输入6位数或10位数字 
	 * @param nr
	 * @return
	 */
	public boolean checkInteger(String nr)
	{
		// "-120" passes and "007" fails, because matches() needs the whole string to be one
		// branch.
		String reg = "^(-?)[1-9]+\\d*|0";
		return CheckRegStatus(reg, nr);
	}
	
	/**
	 * //\\s+//空格    \\t+//制表符   \\r+//换行符<br>
	 *  "\w" 单词字符 [a-zA-Z0-9]	<br>
		"\W" 非单词 [^\w]	<br>	
		"\s" 空格、TAB	<br>
		"\S" 非空格、TAB	<br>
		"\d" 数字 [0-9]	<br>
		"\D" 非数字	<br>
		"\b" 单词边界 | "\B"非单词边界  <br>
	*/
	public boolean checkWhiteLine(String line)
	{
		// True only if the whole line is whitespace; an empty line is false because + needs at
		// least one character.
		String  regex = "(\\s|\\t|\\r)+";  
		return  CheckRegStatus(regex, line);
	}
	
	/**
	 *  验证email地址,带后缀<br>
	 *  一般以com|cn|com.cn|net|org|gov|gov.cn|edu|edu.cn结束的为合法邮箱,其它如多级域名，邮箱名内容限制没作具体限制<br>
	 *  以字母、数字字符，下划线，点前缀，com|cn|com.cn|net|org|gov|gov.cn|edu|edu.cn为后缀的
	 * @param email
	 * @return
	 */
	public boolean checkEmailWithSuffix(String email)
	{
		String  regex = "\\w+\\@\\w+\\.(com|cn|com.cn|net|org|gov|gov.cn|edu|edu.cn)";
		return CheckRegStatus(regex, email);
	}
	
	/**
	 * 从某个字符串中获取邮箱地址
	 * @param Email
	 */
	public static String GetEemailString(String Email)
	{
		return PrvivateGetValue("([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}", Email);
	}
	
	/**
	 * 验证email地址
	 * @param email
	 * @return
	 */
	public boolean checkEmail(String email)
	{
		String  regex = "\\w+([.-]\\w+)*\\@\\w+([.-]\\w+)*\\.\\w{2,}";
		return CheckRegStatus(regex, email);
	}
	
	/**
	 * 邮政编码
	 * @param postCode
	 * @return
	 */
	public boolean checkPostcode(String postCode)
	{
		// Six digits with a non-zero first digit.
		String regex = "^[1-9]\\d{5}";
		return CheckRegStatus(regex, postCode);
	}
	
	/**
	 * 验证用户名只含字母、数字、下划线、<br> 
	 * 下划线不能是结尾，不能小于i minLenth,不能大于 maxLength
	 * @param username 被验证的字符串
	 * @param minLenth 字符串最小小长度
	 * @param maxLength 字符串最大长度
	 * @return
	 */
	public boolean checkUsername(String username, int minLenth, int maxLength)
	{
		String  regex = "[\\w\u4e00-\u9fa5]{"+ minLenth + ","+maxLength+"}(?<!_)";
		return CheckRegStatus(regex, username);
	}
	
	/**
	 * 验证用户名只含字母、数字、下划线、<br> 
	 * 下划线不能是结尾，不能小于i minLenth
	 * @param username 被验证的字符串
	 * @param minLenth 字符串最小小长度
	 * @return
	 */
	public boolean checkUsername(String username, int minLenth)
	{
		String  regex = "[\\w\u4e00-\u9fa5]{"+ minLenth + ",}(?<!_)";
		return CheckRegStatus(regex, username);
	}
	
	/**
	 * 验证用户名只含字母、数字、下划线、<br> 
	 * @param username 被验证的字符串
	 * @return
	 */
	public boolean checkUsername(String username)
	{
		String  regex = "[\\w\u4e00-\u9fa5]+(?<!_)";
		return CheckRegStatus(regex, username);
	}
	
	/**
	 * 判断IP地址的合理性
	 * @param ipAddress
	 * @return
	 */
	public boolean checkIP(String ipAddress)
	{
		String regex = "(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])";
		return CheckRegStatus(regex, ipAddress);
	}
	
	/**
	 * 验证身份证号码
	 * @param idNr
	 * @return
	 */
	public boolean checkIdCard(String idNr)
	{
		// Either 15 digits, or 18 characters whose last may be X or x; the first digit is never
		// zero.
		String reg = "^[1-9](\\d{14}|\\d{16}[\\dXx])";
		return CheckRegStatus(reg, idNr);
	}
	
	/**
	 * 为URL 地址链接
	 * url 只支持   http 开头的
	 * @param url
	 * @return
	 */
	public boolean checkWebSite(String url)
	{
		String reg = "^(http)\\://[\\w-]+(\\.[\\w-]+)+(/\\S*)?";
		return CheckRegStatus(reg, url);
	}
	
	
	

	

}
