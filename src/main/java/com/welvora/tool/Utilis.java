/*
 * Static helpers for an Android app. They refresh the cached user account from a login response on
 * a background thread, read device, SIM and network details, and format times and durations. They
 * also check and normalise phone numbers, user names and passwords, turn typed letters or keypad
 * digits into letter-code lists that getPinyOnLetterIndex matches against newline-separated
 * syllables, and build simple dialogs. UpdateUserBalance pulls tag-delimited values out of the
 * response with getSectionValue, writes them into UserInfo's static fields, then broadcasts
 * "UpdateBalance". Several helpers read singletons (TabActivity.getInstance(),
 * RegistActivity.instance, MyApplication.getApp()), so those must exist first; where a helper
 * catches the failure, the caller gets an empty value instead.
 */
package com.welvora.tool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvora.MyApplication;
import com.welvora.R;
import com.welvora.RegistActivity;
import com.welvora.TabActivity;
import com.welvora.WebViewActivity;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Only static members, so every caller shares the same fields and no instance is needed.
 */
public class Utilis {
    /**
     * Static, so a single dialog reference is shared by the whole process.
     */
    public static Dialog m_progressDialog=null;
    /**
     * Passes the page to WebViewActivity as the "url" and "title" extras.
     */
    public static void openWebPage(Context context,String title,String url){
        Intent intent=new Intent(context,WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * Each call starts a new thread and returns at once; results reach callers only through
     * UserInfo fields and the "UpdateBalance" broadcast. With no user name the thread ends without
     * broadcasting.
     */
    public static void UpdateUserBalance(){
        new Thread(){
            public void run() {
                if (UserInfo.userName == null || "".equals(UserInfo.userName))return;
                WebApi apiWeb = new WebApi();
                String UrReString = "";
                // The login call's return value is treated as the raw response text, which is then
                // searched tag by tag.
                String path = apiWeb.UserLogin(UserInfo.userName, UserInfo.passWord);
                UrReString = path;
                //更新余额
                String strValue = getSectionValue(UrReString, "<retval>", "</retval>");
                // Only "0" counts as success. Any other value, including "" for a missing tag,
                // skips every update but still reaches the broadcast below.
                if ("0".equals(strValue)) {
                    //返回正确
                    strValue = getSectionValue(UrReString, "<balance>", "</balance>");
                    // This parse is outside any try, so a missing or non-numeric balance throws
                    // and ends the thread before the broadcast.
                    UserInfo.balance = Float.parseFloat(strValue);
                    //获取绑定手机号
                    strValue = getSectionValue(UrReString, "<bindnumber>", "</bindnumber>");
                    UserInfo.bindnumber = strValue;
                    // The four integers are parsed in order. On the first failure the rest keep
                    // their old values, and acctype and status are then forced to 1 and 0 even if
                    // they parsed. For example, a missing acc_level sets score, acctype and
                    // status, and then acctype and status are overwritten.
                    try {
                        //账户积分
                        strValue = getSectionValue(UrReString, "<acc_score>", "</acc_score>");
                        UserInfo.score = Integer.parseInt(strValue);
                        //账号类型
                        strValue = getSectionValue(UrReString, "<acctype>", "</acctype>");
                        UserInfo.acctype = Integer.parseInt(strValue);
                        //账号状态
                        strValue = getSectionValue(UrReString, "<status>", "</status>");
                        UserInfo.status = Integer.parseInt(strValue);
                        //用户等级
                        strValue = getSectionValue(UrReString, "<acc_level>", "</acc_level>");
                        UserInfo.level = Integer.parseInt(strValue);
                    } catch (Exception ex) {
                        UserInfo.acctype = 1;
                        UserInfo.status = 0;
                    }
                    // The pattern is parsed in the device's default time zone. Both dates must
                    // parse or both fall back below.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        // 账号过期时间
                        strValue = getSectionValue(UrReString, "<expirationdate>", "</expirationdate>");
                        UserInfo.expiration_date = formatter.parse(strValue);
                        strValue = getSectionValue(UrReString, "<vipdate>", "</vipdate>");
                        UserInfo.vip_date = formatter.parse(strValue);
                    } catch (Exception ex) {
                        // On any date failure, both dates become one year from now; the zero-month
                        // and zero-day adds leave that unchanged.
                        Date dt = new Date(System.currentTimeMillis());
                        Calendar rightNow = Calendar.getInstance();
                        rightNow.setTime(dt);
                        rightNow.add(Calendar.YEAR,1);//增加一年
                        rightNow.add(Calendar.MONTH,0);
                        rightNow.add(Calendar.DAY_OF_YEAR,0);
                        UserInfo.expiration_date=rightNow.getTime();
                        UserInfo.vip_date=rightNow.getTime();
                    }
                    try {
                        // Saving through LocalData needs a live TabActivity; failures are ignored
                        // so the broadcast still goes out.
                        LocalData.getInstance(TabActivity.getInstance()).saveUserAccout(TabActivity.getInstance());
                    }catch (Exception ex){}
                }
                // Receivers of this action reread UserInfo. It is sent whether or not retval was
                // "0".
                Intent updateIntent = new Intent("UpdateBalance");
                try {
                    MyApplication.getApp().sendBroadcast(updateIntent);
                } catch (Exception ex11) {
                }
            }
        }.start();
    }

    /**
     * 获取本地IP
     *
     * @return
     */
    public static String getLocalIp() {
        String ip = "";
        try {
            WifiManager wifiManager = (WifiManager) TabActivity.getInstance().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            int i = wifiinfo.getIpAddress();
            ip = i == 0 ? "" : (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
        } catch (Exception ex) {
        }
        return ip;
    }
    /**
     * 获取设备识别码，GSM 设备获得IMEI，CDMA设备获得MEID
     * @return
     * IMEI (International Mobile Equipment Identity)是国际移动设备识别码的缩写，
     * 即区别移动设备的标志。
     * 所有IMEI都具有相同的格式,例如:
     * AAAAAA-BB-CCCCCC-D其中：
     * AAAAAA - 是TAC (批准型号码) (6位数)
     * BB - 是FAC (最后的装配代码，用来区分在同一地区接收同型号手机的厂家)(2位数)
     * CCCCCC - 提供设备序列号 (6位数)
     * D - 是校验码 (1位数)。
     */
    public static String getDeviceId()
    {
        String PhoneIMEI="";
        try {
            // Needs RegistActivity.instance to be set; a null instance or a refused permission
            // throws and leaves "".
            PhoneIMEI = ((TelephonyManager) RegistActivity.instance.getSystemService(RegistActivity.instance.TELEPHONY_SERVICE)).getDeviceId();
        }catch (Exception ex){}
        // A null from the platform is also turned into "", so callers never get null.
        if(PhoneIMEI==null)PhoneIMEI="";
        return PhoneIMEI;
    }
    /**
     * 获取SIM 卡获得ICCID
     * @return
     * ICCID (integrate circuit card identity)是集成电路卡识别码（固化在手机SIM 卡中）。
     * ICCID 为20 位数字，其编码格式为：XXXXXX 0MFSS YYGXX XXXX
     */
    public static String getSimId()
    {
        String IccIdNumber="";
        try {
            // Same pattern as getDeviceId: any exception or a null serial ends as "".
            IccIdNumber = ((TelephonyManager) RegistActivity.instance.getSystemService(RegistActivity.instance.TELEPHONY_SERVICE)).getSimSerialNumber();
        }catch (Exception ex){
        }
        if(IccIdNumber==null)IccIdNumber="";
        return IccIdNumber;
    }

    /**字符串转换成数字，顺便获得本地时间，然后进行对比时间
     * @param str 输入时间如2012-01-01 12:00:00
     * @return 返回时间如 昨天 12:00
     */
    public static String getTimes(String str,String timesdata){
        // str must begin "yyyy-MM-dd"; fixed offsets read year, month and day. This is outside the
        // try, so a short or malformed str throws to the caller.
        int year0  =Integer.parseInt(str.substring(0, 4));
        int yue0   =Integer.parseInt(str.substring(5, 7));
        int ri0    =Integer.parseInt(str.substring(8,10));
        int indexhour = timesdata.lastIndexOf(":");
        // Takes eight characters, from five before timesdata's last colon to three after it. For
        // "2012-01-01 12:00:00" the last colon is at 16, giving substring(11,19) = "12:00:00".
        String times = timesdata.substring(indexhour-5, indexhour+3);
        //获得本地时间
        Time tt=new Time();
        tt.setToNow(); // 取得系统时间。
        int year1=tt.year;
        int yue1=tt.month+1;
        int date1=tt.monthDay;
        StringBuffer sb=new StringBuffer();
        try{
            // Only the year is compared first, so any earlier year shows the full date without a
            // time, e.g. "2011年3月5日". A later year or month matches no branch, and str comes back
            // unchanged.
            if(year1-year0>0){
                sb.append(year0+"年"+yue0+"月"+ri0+"日");
                str = sb.toString();
            }else if(yue1-yue0>1){
                sb.append(yue0+"月"+ri0+"日 ").append(times);//表示显示格式为12月01日 17:03
                str = sb.toString();
            }//差值为1
            else if(yue1-yue0==1){
                switch(yue0){
                    //2月份按29天或28天计算
                    case 2:
                        if(ri0==29){
                            if(date1+29-ri0>2){
                                sb.append(yue0+"月"+ri0+"日 ").append(times);//表示显示格式为1月01日 08:05
                                str = sb.toString();
                            }else if(date1+29-ri0==2){
                                sb.append("前天").append(" ").append(times);//表示显示格式为前天 19:03
                            }else if(date1+29-ri0==1){
                                sb.append("昨天").append(" ").append(times);//表示显示格式为 昨天 20:00
                            }
                        }else{
                            if(date1+28-ri0>2){
                                sb.append(yue0+"月"+ri0+"日 ").append(times);//表示显示格式为1月01日 08:05
                                str = sb.toString();
                                break;
                            }else if(date1+28-ri0==2){
                                sb.append("前天").append(" ").append(times);//表示显示格式为前天 19:03
                                break;
                            }else if(date1+28-ri0==1){
                                sb.append("昨天").append(" ").append(times);//表示显示格式为 昨天 20:00
                                break;
                            }
                        }
                        break;
                    case 4:
                    case 6:
                    case 9:
                    case 11://差值为1 且为这几个月的话按30天计算
                        if(date1+30-ri0>2){
                            sb.append(yue0+"月"+ri0+"日 ").append(times);//表示显示格式为2月01日 09:05
                            str = sb.toString();
                            break;
                        }else if(date1+30-ri0==2){
                            sb.append("前天").append(" ").append(times);//表示显示格式为前天 08:58
                            break;
                        }else if(date1+30-ri0==1){
                            sb.append("昨天").append(" ").append(times);//表示显示格式为 昨天 02:50
                            break;
                        }
                        break;
                    default://差值为1 且为其余月份的话按31天计算
                        if(date1+31-ri0>2){
                            sb.append(yue0+"月"+ri0+"日 ").append(times);//表示显示格式为9月11日 10:00
                            str = sb.toString();
                            break;
                        }else if(date1+31-ri0==2){
                            sb.append("前天").append(" ").append(times);//表示显示格式为前天 15:08
                            break;
                        }else if(date1+31-ri0==1){
                            sb.append("昨天").append(" ").append(times);//表示显示格式为 昨天 02:50
                            break;
                        }
                        break;
                }
                // The 前天 and 昨天 branches only fill sb, so this copy is what puts them into str.
                str = sb.toString();
            }else if(yue1-yue0==0){//差值为0
                if(date1-ri0>2){
                    sb.append(yue0+"月"+ri0+"日 ").append(times);//表示显示格式为6月13日 07:08
                    str = sb.toString();
                }else if(date1-ri0==2){
                    sb.append("前天").append(" ").append(times);//表示显示格式为前天 07:08
                }else if(date1-ri0==1){
                    sb.append("昨天").append(" ").append(times);//表示显示格式为昨天 07:08
                }else{
                    sb.append("今天").append(" ").append(times);//表示显示格式为今天 07:08
                }
                str = sb.toString();
            }
        }catch (Exception ex){
            // After an exception, str keeps whatever was last assigned, which is the input if
            // nothing was.
            ex.printStackTrace();
        }
        return str;
    }

    /**
     * Opens the system insert-or-edit contact screen prefilled with the name, a mobile-type phone
     * and an empty work email; nothing is saved until the user confirms there.
     */
    public static void addContact(Activity srcClass,String name,String phone){
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType("vnd.android.cursor.item/person");
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, "");
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        srcClass.startActivity(intent);
    }

    /**
     * 获取手机板子
     * @return
     */
    public static String getBoardModel() {
        // Uses MODEL, or BOARD when MODEL is empty, with spaces and hyphens removed: "Abc 7-Pro"
        // becomes "Abc7Pro".
        StringBuilder sb = new StringBuilder();
        String strModel="";
        try{
            strModel = Build.MODEL;
            if((strModel==null)||("".equals(strModel)))strModel=Build.BOARD;
            strModel = strModel.replace(" ","").replace("-","");
            sb.append(strModel);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        String sturl = sb.toString();
        if(sturl.indexOf(" ")>-1)sturl= StrReplace(sturl," ","");
        return sturl;
    }


    /**
     * 获取手机信息
     * @return
     */
    public static String getModel() {
        // Builds MANUFACTURER-DEVICE-MODEL-DISPLAY. Empty DEVICE or MODEL fall back to BOARD, and
        // an empty DISPLAY falls back to ID. Hyphens are stripped from the last three parts so
        // they add no extra separators: "Acme", "d-1", "M 2", "b 5" gives "Acme-d1-M2-b5".
        StringBuilder sb = new StringBuilder();
        try{
            sb.append(Build.MANUFACTURER.replace(" ",""));
            String strModel = Build.DEVICE;
            if((strModel==null)||("".equals(strModel)))strModel=Build.BOARD;
            strModel = strModel.replace(" ","");
            sb.append("-").append(strModel.replace("-",""));
            strModel = Build.MODEL;
            if((strModel==null)||("".equals(strModel)))strModel=Build.BOARD;
            strModel = strModel.replace(" ","");
            sb.append("-").append(strModel.replace("-",""));
            strModel = Build.DISPLAY;
            if((strModel==null)||("".equals(strModel)))strModel=Build.ID;
            strModel = strModel.replace(" ","");
            sb.append("-").append(strModel.replace("-",""));
        }catch (Exception ex){
            ex.printStackTrace();
        }
        String sturl = sb.toString();
        if(sturl.indexOf(" ")>-1)sturl= StrReplace(sturl," ","");
        return sturl;
    }

    /**
     * MD5摘要
     * @param
     * @return
     */
    public static String MD5(String str) {
        // Hashes the UTF-8 bytes of str and returns 32 hex characters; if MD5 or UTF-8 is
        // unavailable it returns "". A null str throws.
        MessageDigest messageDigest = null;
        String strResult = "";
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            return strResult;
        } catch (UnsupportedEncodingException e) {
            return strResult;
        }

        byte[] byteArray = messageDigest.digest();
        StringBuffer md5StrBuff = new StringBuffer();
        // Each byte becomes exactly two hex digits, padded with 0 when needed: 0x0A becomes "0a".
        // Without the padding, hashes would vary in length.
        for (int i = 0; i < byteArray.length; i++) {
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }
        strResult = md5StrBuff.toString().toLowerCase();
        return strResult;
    }

    /**
     * 功能:字符替换函数
     * @param bufferStr 输入字符串
     * @param sourceStr 要替换内容
     * @param subStr 新的字符串
     * @return 返回值
     */
    public static String StrReplace(String bufferStr ,String sourceStr ,String subStr ){
        try {
            if (bufferStr.length() <= 0) {
                bufferStr = "";
            } else if (bufferStr.indexOf(sourceStr) != -1) {
                int position = 0;
                Vector<String> split = new Vector ();
                do {
                    position = bufferStr.indexOf(sourceStr);
                    if (position == -1) break;
                    split.addElement(bufferStr.substring(0, position));
                    split.addElement(subStr);
                    bufferStr = bufferStr.substring(sourceStr.length()
                            + position, bufferStr.length());
                } while (true);
                if (!bufferStr.equals("")) {
                    split.addElement(bufferStr);
                }
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < split.size(); i++) {
                    Object Element = split.elementAt(i);
                    buffer.append(Element.toString().trim());
                }
                bufferStr = buffer.toString();
            }
        } catch (Exception e) {
        }
        return bufferStr;
    }

    /**
     * 检测是否是手机号码
     * @param number 输入手机号
     * @return 是否是手机号码
     */
    public static boolean isMobilePhoneNumber(String number) {
        // Trims, drops hyphens, strips a leading "86" or "0086", then needs 11 characters starting
        // 13, 14, 15, 17 or 18. The remaining characters are not checked for digits.
        // "86-13800000000" becomes "13800000000" and returns true.
        boolean ret = false;
        if (number == null) {
            ret = false;
        } else {
            number = number.trim();
            number = number.replace("-", "");
            //去掉86开头
            String s2=number;
            if(number.startsWith("86"))s2=number.substring(2);
            else if(number.startsWith("0086"))s2=number.substring(4);
            if(s2.length() == 11){
                if(s2.startsWith("13") ||  s2.startsWith("15") || s2.startsWith("17") || s2.startsWith("18")||s2.startsWith("14")){
                    ret = true;
                }else{
                    ret = false;
                }
            }else{
                ret = false;
            }
        }
        return ret;
    }

    /**
     * 检测网络是否是移动网路
     * @return
     */
    public static boolean IsMobileConnected(Context context) {
        // Only the active network is checked; with no active network the result is false.
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo n = manager.getActiveNetworkInfo();
        if (n != null && n.getType() == ConnectivityManager.TYPE_MOBILE)
        {
            return true;
        }
        return false;
    }

    /**
     * 检测网络是否是无线网路
     * @return
     */
    public static boolean IsWifiConnected(Context context) {
        // Same check as IsMobileConnected, against the Wi-Fi type.
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo n = manager.getActiveNetworkInfo();
        if (n != null && n.getType() == ConnectivityManager.TYPE_WIFI)
        {
            return true;
        }
        return false;
    }

    /**
     * 取得本地时间。
     *
     * @return
     *
     * 显示格式为 8月12日 20:00
     */
    public static String getDataTimes(){
        // Minutes are zero-padded but hours are not: 8:05 on 12 August gives "8月12日 8:05".
        StringBuffer sb=new StringBuffer();
        try{
            Time t=new Time();
            t.setToNow(); // 取得系统时间。
            sb.append((t.month+1)+"月");
            sb.append(t.monthDay+"日 ");
            sb.append(t.hour+":");
            if(t.minute<10)sb.append("0");
            sb.append(t.minute);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Static, so one popup reference is shared process-wide.
     */
    public static PopupWindow mPopupWindow=null;
    /**
     * With no focused view, getCurrentFocus returns null; the resulting exception is caught and
     * printed, and the keyboard stays open.
     */
    public static void closeKeyboard(Activity context){
        if(context==null)return;
        try{
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 功能：检测字符串是否为数字
     * 返回：是否为数字
     */
    public static boolean isNumeric(String str){
        // Character.isDigit also accepts non-ASCII digits such as full-width ones, unlike
        // isCorrectNumber's byte check. null or "" gives false.
        if ((str==null)||"".equals(str))return false;
        int i=str.length();
        while(--i >= 0){
            if (!Character.isDigit(str.charAt(i))){
                return false;
            }
        }
        return true;
    }
    /**
     * 判断字符串中是否含有汉字
     * @param aa
     * @return
     */
    public static boolean hasChineseWord(String aa){
        // Tests each character against the CJK ideograph range U+4E00 to U+9FA5 and returns true
        // on the first hit. A null argument throws.
        for(int i = 0 ; i < aa.length() ; i++){
            String bb = aa.substring(i, i+1) ;
            boolean cc = Pattern.matches("[\u4E00-\u9FA5]", bb) ;
            if(cc) return true ;
        }
        return false ;
    }

    /**
     * strError is an out-parameter whose first slot gets the message; it must be non-null with at
     * least one element. The rules run in order: empty, length 6 to 20, CJK, forbidden characters.
     * The first rule that fails sets the message and returns false.
     */
    public static boolean isCorrectPassWord(String passWord,String[] strError){
        if (("".equals(passWord))||(passWord==null)){
            strError[0]="密码不能为空";
            return false;
        }
        if((passWord.length()<6)||(passWord.length()>20)){
            strError[0]="密码长度为6-20";
            return false;
        }
        if(hasChineseWord(passWord)){
            strError[0]="密码不能包含中文";
            return false ;
        }
        //密码不能含有下列特殊字符
        String strError_ = ":*&^%$#@!~+-=|)(?><'\"";
        // The same forbidden set is appended to the message so the user sees which characters are
        // refused.
        char disc[] = strError_.toCharArray();
        for (char c : disc) {
            if (passWord.indexOf(c) >= 0) {
                strError[0]="密码不能含以下任何字符之一\r\n "+strError_;
                return false;
            }
        }
        return true;
    }

    /**
     * Same rules as isCorrectPassWord, except the length is 4 to 32 and strError may be null,
     * which skips the message.
     */
    public static boolean isCorrectUserName(String strName,String[] strError){
        if (("".equals(strName))||(strName==null)){
            if(strError!=null)strError[0]="账号不能为空，建议使用QQ号，手机号";
            return false;
        }
        if((strName.length()<4)||(strName.length()>32)){
            if(strError!=null)strError[0]="账号长度为4-32个字符";
            return false;
        }
        if(hasChineseWord(strName)){
            if(strError!=null)strError[0]="账号名不能包含中文";
            return false ;
        }
        //账号不能含有下列特殊字符
        String strError_ = ":*&^%$#@!~+-=|)(?><'\"";
        char disc[] = strError_.toCharArray();
        for (char c : disc) {
            if (strName.indexOf(c) >= 0) {
                if(strError!=null)strError[0]="账号不能含以下任何字符之一\r\n "+strError_;
                return false;
            }
        }
        return true;
    }
    /**
     * 检查是否只有数字组成
     * @param number
     * @return boolean
     */
    public static boolean isCorrectNumber(String number) {
        // Compares bytes against ASCII '0' to '9'; an empty string passes with true.
        if(null == number) return false;
        int l=number.length();
        byte buffer[] = number.getBytes();
        for (int idx = 0; idx < l; ++idx) {
            if (buffer[idx] < '0' || buffer[idx] > '9')
                return false;
        }
        return true;
    }

    /**
     * 是否是正确的终端号码
     * @param number
     * @return
     */
    public static boolean isCorrectPhoneNumber(String number) {
        // "8001" and "8002" pass as four-digit specials; other numbers must be 6 to 20 characters.
        // An 11-character number starting with '1' needs 3, 4, 5, 7 or 8 next. Other numbers
        // starting "400" or "800" pass without a digit check. For the rest the first character is
        // not checked, so "+8613800000000" passes.
        if(null == number) return false;
        //第一位不做数字检查
        int l=number.length();
        boolean bMobile=false;

        if(("8001".equals(number))||("8002".equals(number)))return true;//特殊处理香港的2个号码是4位的
        if(l>=6 && l<=20){
            byte buffer[] = number.getBytes();
            if((l==11)&&(buffer[0]=='1')){//为手机号
                if((buffer[1]!='3')&&(buffer[1]!='4')&&(buffer[1]!='5')&&(buffer[1]!='7')&&(buffer[1]!='8'))return false;
                bMobile=true;
            }
            if(!bMobile){
                //若为400开头或者为800开头的电话号
                String temp=number.substring(0, 3);
                if(("400".equals(temp))||("800".equals(temp))){
                    return true;
                }
            }
            for (int idx = 1; idx < l; ++idx) {
                if (buffer[idx] < '0' || buffer[idx] > '9')
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 功能：规范化电话号码
     * 返回：规范化后的号码，不合法时返回空字符串
     */
    public static String regulatePhoneNumber(String strPhoneNumber){
        //去掉符号和空格
        String phone=strPhoneNumber.replace("+", "").replace("-", "").replace("(", "").replace(")", "")
                .replace(".", "").replace(",", "").replace(":", "").replace("：", "")
                .replace("（", "").replace("）", "").replace(" ", "").replace("　", "");
        // If only formatting characters were present, the empty string comes back here.
        if("".equals(phone))return phone;
        //86开头的补上00
        if("86".equals(phone.substring(0, 2))){
            phone="00"+phone;
        }
        //去掉12593等前缀
        if(phone.startsWith("12593")){
            phone = phone.substring(5);
        }else if(phone.startsWith("17951")){
            phone = phone.substring(5);
        }else if(phone.startsWith("17901")){
            phone = phone.substring(5);
        }else if(phone.startsWith("17909")){
            phone = phone.substring(5);
        }else if(phone.startsWith("17951")){
            phone = phone.substring(5);
        }
        //首先检测中间的字符是否均为数字
        int len = phone.length();
        // Any character that is not a digit rejects the whole number with "".
        for(int i=0; i < len; i++){
            if(phone.getBytes()[i]<'0' || phone.getBytes()[i] > '9'){
                return "";
            }
        }
        //若长度小于4
        if(len < 4){
            return "";
        }
        //若长度大于5，且不为区域码
        if(len > 5){
            int z=0;
            for(int i=0; i < len; i++){
                if (phone.getBytes()[i] == '0' ) {
                    z++;
                } else
                    break;
            }
            if(z>2){
                phone=phone.substring(z - 2);
            }
            if(z==0){
                phone="0086"+phone;
            }else if(z==1){
                phone=phone.substring(1);
                phone="0086"+phone;
            }else{
                if(phone.length()<7)return "";
                if(phone.getBytes()[2]=='8'&&phone.getBytes()[3]=='6'&&phone.getBytes()[4]=='0'){
                    phone="0086"+phone.substring(5);
                }
            }

        }
        return phone;
    }
    /**
     * 处理电话号码，转换成正常格式
     * 去掉国家代码、拨号前缀及手机号前的0
     * @param p
     * @return
     */

    public static String trimPhoneNumber(String p) {
        String p1;
        if(p==null||p.equals("")){
            return "";
        }
        p1 = p.replace("-","").replace("(","").replace(")", "")
                .replace(".", "").replace(",", "").replace(":", "").replace("：","")
                .replace("（", "").replace("）", "").replace(" ", "").replace("　", "");
        if(p1.startsWith("+86")){
            p1 = p1.substring(3, p1.length());
        }else if(p1.startsWith("+")){
            if(p1.startsWith("+0")){
                p1 = "0" + p1.substring(1, p1.length());
            }
            else{
                p1 = "00" + p1.substring(1, p1.length());
            }
        }else if(p1.startsWith("0086")){
            p1 = p1.substring(4, p1.length());
        }else if(p1.startsWith("86")){
            p1 = p1.substring(2);
        }else if(p1.startsWith("12593")){
            p1 = p1.substring(5);
        }else if(p1.startsWith("17951")){
            p1 = p1.substring(5);
        }else if(p1.startsWith("17901")){
            p1 = p1.substring(5);
        }else if(p1.startsWith("17909")){
            p1 = p1.substring(5);
        }else if(p1.startsWith("17951")){
            p1 = p1.substring(5);
        }else if(p1.startsWith("013") || p1.startsWith("015") || p1.startsWith("018") || p1.startsWith("014")){
            p1 = p1.substring(1);
        }
        return p1;
    }

    //检测sim卡是否存在
    public static boolean isSimOk(Context context){
        // Only SIM_STATE_READY counts; absent, locked or unknown states all return false.
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyManager != null && mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY){
            return true;
        }
        return false;
    }


    /**
     * 判断是否是主要的大城市区号
     * @param phone
     * @return
     */
    public static boolean isBigCityCode(String phone){
        // Ten prefixes: 010, 020 to 025, and 027 to 029. getPhoneAddress looks these up by three
        // digits and other 0-prefixed numbers by four.
        if(!phone.startsWith("0") || phone.length() < 3){
            return false;
        }
        return  (phone.startsWith("010") || phone.startsWith("020") || phone.startsWith("021") || phone.startsWith("022") || phone.startsWith("023")
                || phone.startsWith("024") || phone.startsWith("025") || phone.startsWith("027") || phone.startsWith("028") || phone.startsWith("029"));
    }
    /**
     * 秒变时分秒
     * @param seconds
     * @return
     */
    public static String secondsToStr2(int seconds){
        // Zero units are left out: 3661 gives "1小时1分1秒", 60 gives "1分", and 0 gives "".
        int h = seconds/3600;
        int temp = seconds%3600;
        int m=temp/60;
        temp = temp%60;
        String s="";
        //小时
        if(h>0){
            s+=h;
            s +="小时";
        }
        //分钟
        if(m>0){
            s += m;
            s +="分";
        }
        //秒
        if(temp>0){
            s+=temp;
            s += "秒";
        }
        return s;
    }


    /**
     * 秒变00:00:08
     * @param seconds
     * @return
     */
    public static String secondsToStr(int seconds){
        // Hours appear only when nonzero, while minutes and seconds are always two digits: 8 gives
        // "00:08" and 3725 gives "01:02:05".
        int h = seconds/3600;
        int temp = seconds%3600;
        int m=temp/60;
        temp = temp%60;
        String s="";
        //小时
        if(h>0){
            if(h<10)s+="0";
            s+=h;
            s +=":";
        }
        //分钟
        if(m<10)s+="0";
        s += m;
        s +=":";
        //秒
        if(temp<10)s+="0";
        s+=temp;
        return s;
    }


    /**
     * 获取字母字符串转化的字母集合
     * @param str
     * @return 拼音集合
     */
    public static ArrayList<ArrayList<Integer>> getStringToCharArray(String str){
        // After uppercasing, any character outside A to Z returns null. Otherwise each character
        // becomes a one-element list holding its uppercase code, the same shape
        // getNumberToCharArray produces: "ab" becomes [[65],[66]].
        int l=str.length();
        ArrayList<ArrayList<Integer>> numCharLetter=null;
        String s=str.toUpperCase();
        for(int i=0; i < l; i++) {
            if(s.charAt(i)>'Z'||s.charAt(i)<'A')return numCharLetter;
        }
        numCharLetter=new ArrayList<ArrayList<Integer>>(l);

        for(int i=0; i<l; i++){
            char c=s.charAt(i);
            ArrayList<Integer> itemList = new ArrayList<Integer>(1);
            itemList.add((int)(c+'A'-'A'));
            numCharLetter.add(itemList);
        }
        System.out.println("## getStringToCharArray=" + numCharLetter);
        return numCharLetter;
    }

    /**
     * 获取数字转化字母拼音集合
     * @param inputNumber
     * @return 拼音集合
     */
    public static ArrayList<ArrayList<Integer>> getNumberToCharArray(String inputNumber){
        // Returns null for any non-digit; otherwise each digit becomes the list of keypad letter
        // codes for that key. Keys 0 and 1 give empty lists.
        int l=inputNumber.length();
        for(int i=0; i < l; i++) {
            if(inputNumber.charAt(i)>'9'||inputNumber.charAt(i)<'0')return null;
        }
        char[] numChar = inputNumber.toCharArray();
        ArrayList<ArrayList<Integer>> numCharLetter = new ArrayList<ArrayList<Integer>>(inputNumber.length());
        for(int i=0; i<numChar.length; i++){
            ArrayList<Integer> itemList = new ArrayList<Integer>(3);
            // For keys 2 to 6 the letter is 'A' + (key-2)*3 + j-1, skipping j=4 because these keys
            // have three letters. Key '5' gives 74, 75, 76 (J, K, L). Keys 7 and 9 take four
            // letters from 'P' and 'W', and key 8 takes three from 'T'.
            for(int j=1; j<5; j++){
                switch(numChar[i]){
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                        if(j==4)continue;
                        itemList.add(Integer.valueOf(j+'A'-1+ (numChar[i]-'0'-2)*3));
                        break;
                    case '7':
                        itemList.add(Integer.valueOf(j + 'P' -1));
                        break;
                    case '8':
                        if(j==4)continue;
                        itemList.add(Integer.valueOf(j + 'T' - 1));
                        break;
                    case '9':
                        itemList.add(Integer.valueOf(j + 'W' - 1));
                        break;
                    default:
                        break;
                }
            }
            numCharLetter.add(itemList);
        }
        return numCharLetter;
    }

    /**
     * 判断拼音集合是否存在如集合条件
     * @param Piny 拼音
     * @param letterList 条件
     * @return index[0]为匹配状态，index[1]为匹配的下标集合；不匹配时返回null
     */
    public static Object[] getPinyOnLetterIndex(String Piny, ArrayList<ArrayList<Integer>> letterList){
        // Piny is syllables separated by newlines, and letterList has one set of allowed codes per
        // typed key. The result is {status, indices of matched syllables}, or null when nothing
        // matches. Status 0 means the keys match the initials of every syllable, and 1 means they
        // match leading initials or whole syllables. Status 2 means whole syllables followed by a
        // partial one, and 3 means the match starts with a partial syllable.
        int IndexStatus=-1;
        String[] list = Piny.split("\\n");
        ArrayList<Integer> indexList=new ArrayList<Integer>();
        boolean IsOK=false;

        // The initials pass needs at least as many syllables as keys. For "ZHANG\nSAN" with keys Z
        // and S, both initials match, giving {0,[0,1]}; with only Z it gives {1,[0]}.
        if(list.length>=letterList.size()){
        //先按首字母匹配
            for(int i=0;i<letterList.size();i++){
                if(!(letterList.get(i)).contains((int)list[i].charAt(0))){
                    IsOK=false;
                    break;
                }else{
                    indexList.add(i);
                    IsOK=true;
                }
            }
            if(!IsOK)indexList.clear();
            else{
                IsOK=true;
                if(indexList.size()==list.length){
                    IndexStatus=0;IsOK=true;
                }else IndexStatus=1;
            }
        }
        // The fallback pass consumes keys through consecutive letters inside each syllable in
        // turn. With keys "ZHANGS", all of "ZHANG" matches (status 1), then S partly matches "SAN"
        // (status 2), giving {2,[0,1]}.
        if(!IsOK){
            boolean IsComperLetter = false;
            int LetterIndex=0;
            for (int j=0;j<=list.length;j++) {
                // Running out of syllables while keys remain means no match.
                if(j==list.length&&j>0){
                    if(LetterIndex<letterList.size()){IndexStatus=-1;IsOK=false;}
                    break;
                }
                String PinyChar = list[j];
                int tempLetteIndex=LetterIndex;
                int okLength=0;
                for (int j_j = 0; j_j < PinyChar.length(); j_j++) {
                    for (int i = tempLetteIndex; (i < letterList.size())&&(tempLetteIndex>-1) &&j_j<PinyChar.length(); j_j++, i++) {
                        if ((letterList.get(i)).contains((int)PinyChar.charAt(j_j))) {
                            okLength++;
                            tempLetteIndex++;
                        } else {
                            j_j=PinyChar.length()+1;
                            break;
                        }
                    }
                    if (okLength != PinyChar.length()) {
                        // A syllable whose first letter misses ends the search and clears
                        // IsComperLetter, so the result is null even if earlier syllables matched.
                        if (okLength == 0) {
                            j=list.length+1;
                            okLength=0;
                            IsComperLetter=false;
                            IndexStatus=-1;
                        } else {
                            j_j=PinyChar.length()+1;
                            IsComperLetter = true;
                            if(IndexStatus==-1)IndexStatus=3;
                            if(IndexStatus==1)IndexStatus=2;
                            // If a partial match used up the last key, the search ends with
                            // success; for keys "ZHA" against "ZHANG\nSAN" this gives {3,[0]}.
                            if(tempLetteIndex==letterList.size()){
                                indexList.add(j);
                                j=list.length+1;
                            }else{
                                // If keys remain after a partial match, only one key is counted as
                                // consumed, so the next syllable is compared from the key after
                                // this syllable's first letter.
                                okLength=1;
                                indexList.add(j);
                            }
                        }
                    } else {
                        IsComperLetter = true;
                        if(IndexStatus==-1)IndexStatus=1;
                        indexList.add(j);
                    }
                }
                if(IsComperLetter){
                    IsOK=true;
                    LetterIndex+=okLength;
                    if(LetterIndex<letterList.size())continue;
                }else {
                    IsOK=false;
                    indexList.clear();
                }

                break;
            }
        }
        if((!IsOK)||(indexList==null)||(indexList.size()<=0)){
            return null;
        }else{
            return new Object[]{IndexStatus,indexList};
        }
    }


    /**
     * 检测是否属于运营商
     * @param ss
     * @return
     */
    public static String getPhoneProvider(String ss){
        // Compares the first three digits against three fixed prefix tables and returns the label
        // of the first table that matches, or "" if none do.
        String string = "";
        if (ss.startsWith("133") || ss.startsWith("142") || ss.startsWith("144") || ss.startsWith("146") ||
                ss.startsWith("148") || ss.startsWith("149") || ss.startsWith("153") || ss.startsWith("180") ||
                ss.startsWith("181") || ss.startsWith("189")){
                string = "中国电信";
        }else if (ss.startsWith("130") || ss.startsWith("131") || ss.startsWith("132") || ss.startsWith("141") ||
                ss.startsWith("143") || ss.startsWith("145") || ss.startsWith("155") || ss.startsWith("156") ||
                ss.startsWith("185") || ss.startsWith("186")){
                string = "中国联通";
        }else if (ss.startsWith("134") || ss.startsWith("135") || ss.startsWith("136") || ss.startsWith("137") ||
                ss.startsWith("138") || ss.startsWith("139") || ss.startsWith("140") || ss.startsWith("147") ||
                ss.startsWith("151") || ss.startsWith("152") || ss.startsWith("157") || ss.startsWith("158") ||
                ss.startsWith("159") || ss.startsWith("182") || ss.startsWith("183") || ss.startsWith("187") ||
                ss.startsWith("188")){
                string = "中国移动";
        }
        return string;
    }

    /**
     * 获取归属地
    * @param phone 手机号
    * @return
     */
    public static String getPhoneAddress(String phone){
        // null or empty gives the fixed 未知 label, and the two four-digit specials get a fixed
        // region label. Other numbers are looked up through PhoneCodeArea: four digits for
        // 0-prefixed numbers outside isBigCityCode (the whole number if three or fewer), three
        // digits for big-city codes, and the whole number otherwise.
        if(phone==null||"".equals(phone))return "未知";
        String s;
        String yys;
        if(phone.length()==4&&"8002".equals(phone)){
            return "香港";
        }else if(phone.length()==4&&"8001".equals(phone)){
            return "香港";
        }else{
            PhoneCodeArea.PhoneAreaCallback c;
            if(phone.startsWith("0")&&!isBigCityCode(phone)){
                if(phone.length()>3)c=PhoneCodeArea.QueryPhoneArea(phone.substring(0,4));
                else c=PhoneCodeArea.QueryPhoneArea(phone);
            }else if(phone.startsWith("0")&&isBigCityCode(phone)){
                c=PhoneCodeArea.QueryPhoneArea(phone.substring(0,3));
            }else {
                c=PhoneCodeArea.QueryPhoneArea(phone);
            }
            yys = c.proninceName;
            // An unknown province gives a fixed label for three service numbers and "" for
            // anything else. A known province returns province, area and card name joined
            // together.
            if("未知".equals(yys)){
                //运营商客服号码单独提示
                if("10086".equals(phone))return "中国移动客服";
                if("10010".equals(phone))return "中国联通客服";
                if("10000".equals(phone))return "中国电信客服";
                return "";
            }
            s=c.areaName;
            String sq = c.cardName;
            s=yys+s+sq;
        }
        return s;
    }

    /**
     * 弹出对话框
     * @param context 上下文
     * @param showContent 显示文本
     * @param titleText title文本
     * @param okCallBack 回调事件
     */
    public static void showMessageBoxOk(Activity context, String showContent, String titleText, final ICallBack okCallBack){
         // The dialog uses the custom MessageBox style with no title bar and ignores outside
         // touches. The title view keeps its layout text when titleText is null.
         final Dialog dialog = new Dialog(context, R.style.MessageBox);
         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         dialog.setCanceledOnTouchOutside(false);
         View view= LayoutInflater.from(context).inflate(R.layout.messagebox_ok,null,false);
         Button btnOk=(Button)view.findViewById(R.id.btnOk);
         TextView centerTextView=(TextView)view.findViewById(R.id.textMsg);
         centerTextView.setText(showContent);
         TextView toptitleView=(TextView)view.findViewById(R.id.textTitle);
         if(titleText!=null)toptitleView.setText(titleText);
         btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                // The dialog is cancelled before the callback runs, so the callback can safely
                // open another dialog. The back key cancels without calling okCallBack.
                if(okCallBack!=null)okCallBack.callback(1,null);
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * The left button reports 1 and the right reports 2, so one ICallBack can be passed for both
     * and tell them apart by that code.
     */
    public static void showMessageBoxOkCancel(Activity context,String leftButtonText,String rightButtonText, String showContent, String titleText, final ICallBack leftCallBack,final ICallBack rightCallBack){
        final Dialog twoButtonDialog = new Dialog(context, R.style.MessageBox);
        twoButtonDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        twoButtonDialog.setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(context).inflate(R.layout.messagebox_okcancel, null, false);
        Button LeftButton = (Button) view.findViewById(R.id.btnOk);
        LeftButton.setText(leftButtonText);
        Button RightButton = (Button) view.findViewById(R.id.btnCancel);
        RightButton.setText(rightButtonText);

        TextView centerTextView = (TextView) view.findViewById(R.id.textMsg);
        centerTextView.setText(showContent);
        TextView toptitleView = (TextView) view.findViewById(R.id.textTitle);
        if(titleText!=null)toptitleView.setText(titleText);
        LeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                twoButtonDialog.cancel();
                if(leftCallBack!=null)leftCallBack.callback(1,null);
            }
        });
        RightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                twoButtonDialog.cancel();
                if(rightCallBack!=null)rightCallBack.callback(2,null);
            }
        });
        twoButtonDialog.setContentView(view);
        twoButtonDialog.show();
    }
    /**
     * 功能：找到两个字段之间的值
     * @param src 原字符
     * @param str1 起始字段
     * @param str2 结束字段
     * @return
     *
     */
    public static String getSectionValue(String src,String str1,String str2){
        // Finds the first start tag, then the first end tag after it, and returns the text between
        // them. It returns "" for a null src or a missing tag: ("<a>5</a>","<a>","</a>") gives "5"
        // and "<a></a>" gives "". Later repeats of the tag are ignored.
        if(src==null)return "";
        int p1=src.indexOf(str1);
        int l=str1.length();
        if(p1>-1){
            int p2=src.indexOf(str2,p1+l);
            if(p2>p1){
                return src.substring(p1+l,p2);
            }
        }

        return "";
    }

    /**
     * photo_id is a row _ID in the contacts Data table. The method returns null when the id is
     * null, when the row or blob is missing, or when decoding fails.
     */
    public static Bitmap getContactPhoto(Context context, String photo_id)
    {
        if( photo_id == null )
        {
            return null;
        }
        Bitmap photo = null;
        try
        {
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO};
            String contact_columns = ContactsContract.Data._ID + " = ?";
            Cursor cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
                    contact_columns, new String[]{photo_id}, null);
            if( cur != null )
            {
                // On an empty cursor, getBlob throws. The finally still closes the cursor and the
                // outer catch returns null.
                cur.moveToFirst();
                byte[] contactIcon;
                try {
                    contactIcon = cur.getBlob(0);
                } finally {
                    cur.close();
                }
                if( contactIcon == null )
                {
                    return null;
                }
                photo = BitmapFactory.decodeByteArray(contactIcon, 0, contactIcon.length);
            }
        }
        catch(Exception ex){}
        return photo;
    }
    /******获得url的域名******/
    public static String getDomain(String strUrl){
        String strUrlHead="://";
        int p1=strUrl.indexOf(strUrlHead)+strUrlHead.length();
        int p2=strUrl.indexOf("/", p1);
        if(p2<0)p2=strUrl.length();
        return strUrl.substring(p1, p2);
    }


}
