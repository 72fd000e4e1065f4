/*
 * Looks up where a phone number belongs: province, city, area code, postal code and carrier. It
 * uses a binary database copied from a raw resource into the app's files directory, and falls back
 * to a table of international dialing prefixes. init must succeed before any lookup, because every
 * query needs that file to exist. Each query opens the file read-only and reads three table counts
 * from its end. From those counts it works out where three fixed-width tables sit back to back
 * from offset zero: number-prefix records, area records and area-code records. Mobile numbers are
 * binary-searched by prefix to an area id and carrier id, landline numbers by area code to an area
 * id, and both paths then read the area record for that id. QueryPhoneArea chooses the path; when
 * the result still carries the "-1" not-found marker, it retries the raw input against a country
 * list that is cached in a static map.
 */
package com.welvora.tool;

import android.content.res.AssetFileDescriptor;

import com.welvora.MyApplication;
import com.welvora.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PhoneCodeArea {

    /**
     * Name of the database file inside the app's files directory; init, GetAreaDBFile and
     * GetAssetFile all build their paths from it.
     */
    public static String LocationAreaDbName = "phoneaddress";//归属地数据库文件名称
    /**
     * Not-found marker (-1), compared against ids and numbers read from the file.
     */
    private static short SelectNullByte = -1;
    static int BlockCount = 3;
    /**
     * Padding character used in fixed-width text fields; getNoFillString strips it after decoding.
     */
    private static String FillString = "@"; //填充字符
    /**
     * Cache filled by getCounryList; it maps each dialing-prefix key to its description text.
     */
    static HashMap<String, String> CounryList = new HashMap<>();

    public PhoneCodeArea() {

    }

    /* 功能 :初始化电话归属地查询文件 */
    public static boolean init() {
        // Returns true when the database file already exists as a regular file, or when copying
        // the raw resource into place succeeds. If the copy throws, a message is printed and false
        // is returned.
        String s2 = MyApplication.getApp().getFilesDir().toString() + "/" + LocationAreaDbName;
        boolean IsSuccess = false;
        File ff = new File(MyApplication.getApp().getFilesDir().toString() + "/" + LocationAreaDbName);
        /* 如果文件不存在，那么从raw资源中获取 */
        if (ff.exists() && ff.isFile()) {
            IsSuccess = true;
        } else {
        /* 获取raw资源中的文件 */
            try {
                InputStream is = MyApplication.getApp().getResources().openRawResource(R.raw.phoneaddress);
                // CreateFile closes the resource stream, so it is not closed here.
                IsSuccess = CreateFile(MyApplication.getApp().getFilesDir().toString() + "/" + LocationAreaDbName, is);
            } catch (Exception e) {
                System.out.println(" ## phone code are init 2 error");
            }
        }
        return IsSuccess;
    }

    /* 功能 :从输入流创建文件 */
    private static boolean CreateFile(String SavePath, InputStream reader) {
        // A null stream returns false without creating any file.
        boolean IsSuccess = false;
        if (reader != null) {
            FileOutputStream fileStream = null;
            try {
                fileStream = new FileOutputStream(SavePath);
                byte[] inData = new byte[1024];
                int readBytes = 0;
                // Copies in 1024-byte chunks until read returns -1 (end of stream). A zero-length
                // read would also stop the loop.
                while ((readBytes = reader.read(inData, 0, inData.length)) > 0) {
                    fileStream.write(inData, 0, readBytes);
                }
                fileStream.flush();
                IsSuccess = true;
            } catch (Exception ex2) {

            } finally {
                try {
                    if (fileStream != null) {
                        fileStream.close();
                    }
                } catch (IOException ex) {
                }
                // A partial copy is deleted. Otherwise init would later find the file with
                // exists() and treat a truncated database as ready.
                if (!IsSuccess) {
                    new File(SavePath).delete();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ex) {
                }
            }
        }
        return IsSuccess;
    }

    /* 获取地址查询文件 */
    private static File GetAreaDBFile() {
        File ff = null;
        ff = new File(MyApplication.getApp().getFilesDir().toString() + "/" + LocationAreaDbName);
        // Returns null when the path is missing or is a directory; every query then returns the
        // default "-1" result.
        if (!ff.exists() || !ff.isFile()) {
            ff = null;
        }

        return ff;
    }

    /* 获取Assets目录下面的文件*/
    private static AssetFileDescriptor GetAssetFile() {
        AssetFileDescriptor ff = null;
        try {
            // Any IOException gives null instead of a descriptor.
            ff = MyApplication.getApp().getAssets().openNonAssetFd(LocationAreaDbName);
        } catch (IOException ex) {
            ff = null;
        }
        return ff;
    }

    /* 功能:获取版本基础信息 */
    public static String getVersion() {

        // "-1" is returned when the file is missing, cannot be opened, is 4 bytes or shorter, or
        // when the value read is not positive.
        String version = "-1";
        File ff = GetAreaDBFile();
        if (ff == null) {
            return version;
        }
        RandomAccessFile raf = null;
        try {
            try {
                raf = new RandomAccessFile(ff, "r");
            } catch (IOException ex) {
                version = "-1";
            }

            if (raf != null) {
                if (raf.length() > 4) {
                    // The version is the final 4 bytes of the file, converted by
                    // DataConverter.ToInt32.
                    raf.seek(raf.length() - 4);
                    byte[] versionBytes = new byte[4];
                    raf.read(versionBytes, 0, versionBytes.length);
                    int vs_num = DataConverter.ToInt32(versionBytes);
                    if (vs_num > 0) {
                        version = String.valueOf(vs_num);
                    }
                }
            }
        } catch (IOException ex) {
            version = "-1";
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return version;
    }

    /* /查询电话号码 */
    public static PhoneAreaCallback QueryPhoneArea(String PhoneNumber) {
        PhoneAreaCallback phoneCallBak = null;
        // A non-empty extraction means a mobile number. Otherwise inputs of up to 4 characters are
        // queried directly as area codes, and longer ones go through
        // SystemRegx.GetTeletePhoneNumber first.
        String TempPhoneNumber = SystemRegx.GetMobilePhoneNumber(PhoneNumber);
        if (TempPhoneNumber == null || TempPhoneNumber.equals("")) {
            if (PhoneNumber.length() <= 4) {
                phoneCallBak = QueryTeleteArea(PhoneNumber);
            } else {
                phoneCallBak = QueryTeleteArea(SystemRegx.GetTeletePhoneNumber(PhoneNumber));
            }
        } else {
            // false skips a second extraction, because TempPhoneNumber has already been extracted.
            phoneCallBak = QueryMobilePhonArea(TempPhoneNumber, false);
        }


        // "-1" is the marker set by CreateDefaultObject and is replaced only on a successful
        // lookup. A failed domestic lookup therefore falls through to matching the original input
        // against international prefixes.
        if (phoneCallBak.phoneNumber.equals("-1")) {
            phoneCallBak = QueryPhonCounryArea(PhoneNumber);
        }
        return phoneCallBak;
    }

    /* /查询手机区域 */
    private static PhoneAreaCallback QueryMobilePhonArea(String PhoneNumber) {
        // Convenience overload that first checks whether the input is really a landline number.
        return QueryMobilePhonArea(PhoneNumber, true);
    }

    /* /查询手机区域 */
    private static PhoneAreaCallback QueryMobilePhonArea(String PhoneNumber, Boolean CheckIsTeleteNumber) {
        PhoneNumber = PhoneNumber.trim();
        // When requested, a missing mobile extraction or one of 6 characters or fewer is sent to
        // the landline lookup.
        if (CheckIsTeleteNumber) {
            String TempPhoneNumber = SystemRegx.GetMobilePhoneNumber(PhoneNumber);
            if (TempPhoneNumber == null || TempPhoneNumber.equals("")) {
                return QueryTeleteArea(SystemRegx.GetTeletePhoneNumber(PhoneNumber));
            } else if (TempPhoneNumber.length() <= 6) {
                return QueryTeleteArea(SystemRegx.GetTeletePhoneNumber(PhoneNumber));
            }
            PhoneNumber = TempPhoneNumber; //手机号码
        }

        /* 如果手机号码大于7位,那么手机号码为7位 */
        if (PhoneNumber.length() > 7) {
            // Only the first 7 digits are searched, e.g. "13812345678" becomes "1381234". Shorter
            // input is kept whole.
            PhoneNumber = PhoneNumber.substring(0, 7);
        }
        /* 初始化对象 */
        PhoneAreaCallback pc = CreateDefaultObject();
        int iPhoneNumber = 0; //电话号码数字
        try {
            // Non-numeric input ends the lookup with the default object.
            iPhoneNumber = Integer.valueOf(PhoneNumber);
        } catch (Exception ex) {
            return pc;
        }

        /* 获取数据文件 */
        File ff = GetAreaDBFile();
        if (ff == null) {
            return pc;
        }

        /* 开始查询数据 */
        RandomAccessFile raf = null;
        try {
            try {
                raf = new RandomAccessFile(ff, "r");
            } catch (IOException ex) {
                ex.printStackTrace();
                return pc;
            }
            // A null table list means the file is too short or its trailer could not be read.
            DataBlock[] tableBock = getDataBaseDataBlock(raf);

            if (tableBock == null) {
                return pc;
            }
        /* 获取归属地索引位置 以及区域名称表 开始读取索引的位置 */
            int seekLength = 0;
            // The prefix table starts at offset 0 with 8-byte records, so it ends at 8 times the
            // first count. For example, 1000 records give 8000.
            seekLength += PhoneArea.getBlockTotalLength() * tableBock[0].dataCount;
            // Finds the record whose number equals the 7-digit prefix, or the closest record below
            // it.
            PhoneArea phoneA = getPhoneAreaIndexOffset(raf, 0, seekLength, iPhoneNumber);
            if (phoneA == null || phoneA.phoneNumber == SelectNullByte) {
                return pc;
            }
        /* 获取区域对象 */
            int seeklength2 = seekLength + (Area.getBlockTotalLength() * tableBock[1].dataCount);
            Area area = getAreaName(raf, seekLength, seeklength2, phoneA.areaid);
            if (area == null || area.Areaid == SelectNullByte) {
                return pc;
            }

            pc.areaName = area.AreaName;
            pc.qh = GetAreaCodeFullString(area.AreaCode);
            pc.zip = area.Zip;
            pc.proninceName = area.ProvinceName;
            // When province and city names are the same, the city is blanked so the name appears
            // only once.
            if (CheckProninceAreaCom(pc.proninceName, pc.areaName)) {
                pc.areaName = "";
            }
            // Carrier code from the prefix record, turned into a name by GetBreanName.
            pc.cardName = GetBreanName(phoneA.cardid);
            pc.phoneNumber = String.valueOf(iPhoneNumber);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return pc;
    }

    /* /查询固话 */
    private static PhoneAreaCallback QueryTeleteArea(String PhoneNumber) {
        /* 初始化对象 */
        PhoneAreaCallback pc = CreateDefaultObject();
        // Zero or less means no usable area code could be read from the input.
        int iPhoneNumber = GetFilterTeleteNumber(PhoneNumber);
        if (iPhoneNumber <= 0) {
            return pc;
        }
        /* 获取数据文件 */
        File ff = GetAreaDBFile();
        if (ff == null) {
            return pc;
        }
        /* 开始查询数据 */
        RandomAccessFile raf = null;
        try {
            try {
                raf = new RandomAccessFile(ff, "r");
            } catch (IOException ex) {
                ex.printStackTrace();
                return pc;
            }
            DataBlock[] tableBock = getDataBaseDataBlock(raf);
            if (tableBock == null) {
                return pc;
            }
            /* 获取归属地索引位置 以及区域名称表 开始读取索引的位置 */
            int seekLength = 0;
            // Offsets of the three tables. With counts 1000, 50 and 40: prefixes 0 to 8000, areas
            // 8000 to 9600, area codes 9600 to 9760.
            seekLength += PhoneArea.getBlockTotalLength() * tableBock[0].dataCount;
            int seeklength2 = seekLength;
            seeklength2 += (Area.getBlockTotalLength() * tableBock[1].dataCount);
            int seeklength3 = seeklength2;
            seeklength3 += (AreaCode.getBlockTotalLength() * tableBock[2].dataCount);

            // Exact match on the numeric area code (e.g. 10 for "010") within the area-code table.
            AreaCode areacode = getTeleteCodeArea(raf, seeklength2, seeklength3, iPhoneNumber);
            if (areacode == null || areacode.Areaid == SelectNullByte) {
                return pc;
            }

            // The second offset equals seeklength2; it is written out again here.
            Area area = getAreaName(raf, seekLength, seekLength + (Area.getBlockTotalLength() * tableBock[1].dataCount), areacode.Areaid);
            if (area == null || area.Areaid == SelectNullByte) {
                return pc;
            }
            pc.areaName = area.AreaName;
            pc.qh = GetAreaCodeFullString(area.AreaCode);
            pc.zip = area.Zip;
            pc.proninceName = area.ProvinceName;
            if (CheckProninceAreaCom(pc.proninceName, pc.areaName)) {
                pc.areaName = "";
            }
            // Code 0 always yields the landline label, because this path has no carrier.
            pc.cardName = GetBreanName((short) 0);
            // Keeps the caller's string, so QueryPhoneArea sees a value other than "-1" and skips
            // the country fallback.
            pc.phoneNumber = PhoneNumber;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return pc;
    }

    /**
     * Removes every padding '@' from a decoded fixed-width field.
     */
    private static String getNoFillString(String HaveString) {
        return HaveString.replace(FillString, "");
    }


    /* 功能: 获取一个带0的完整区号 */
    public static String GetAreaCodeFullString(int code) {
        // Area codes are stored without their leading zero, so 10 becomes "010" and 571 becomes
        // "0571". Zero gives just "0".
        return code == 0 ? "0" : ("0" + String.valueOf(code));
    }


    /* 获取默认值 */
    private static PhoneAreaCallback CreateDefaultObject() {
        PhoneAreaCallback pc = new PhoneAreaCallback();
        // "-1" in phoneNumber is the not-found marker that QueryPhoneArea checks; the text fields
        // default to the "unknown" label.
        pc.phoneNumber = "-1";
        pc.zip = "-1";
        pc.qh = "-1";
        pc.proninceName = "未知";
        pc.areaName = "未知";
        pc.cardName = "未知";
        return pc;
    }


    /* 获取运营商名称 */
    public static String GetBreanName(short code) {
        // Codes 1 to 3 map to carrier names and 0 to the landline label; any other code keeps the
        // "unknown" label.
        String name = "未知";
        switch (code) {
            case 0:
                name = "固话";
                break;
            case 1:
                name = "移动";
                break;
            case 2:
                name = "联通";
                break;
            case 3:
                name = "电信";
                break;
        }
        return name;
    }

    /* 获取过滤后的区号 */
    public static int GetFilterTeleteNumber(String PhoneNumber) {
        int iPhoneNumber = 0;
        try {
            // Null input, empty input or input shorter than 3 characters gives 0, which callers
            // treat as no match.
            if (PhoneNumber == null || PhoneNumber.equals("") || PhoneNumber.length() < 3) {
                return 0;
            }
            String LocalPhoneNumber = PhoneNumber.trim();
            String areaCodeNumber = LocalPhoneNumber.substring(0, 3);
            // Integer.valueOf drops the leading zero, so "010..." becomes 10. A parse failure
            // lands in the empty catch and 0 is returned.
            int areaCodeInt = Integer.valueOf(areaCodeNumber);
            switch (areaCodeInt) {
                case 10:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 27:
                case 28:
                case 29:
                    // The listed values are taken as complete area codes from the first 3
                    // characters, e.g. "02112345678" gives 21.
                    iPhoneNumber = areaCodeInt;
                    break;
                default:
                    // Other codes use 4 characters, e.g. "05711234567" gives "057", which is 57
                    // and not listed, so "0571" is read and gives 571. Exactly 3 characters are
                    // used whole.
                    if (LocalPhoneNumber.length() < 4) {
                        iPhoneNumber = Integer.valueOf(LocalPhoneNumber);
                    } else {
                        String areaCodeNumber4 = LocalPhoneNumber.substring(0, 4);
                        iPhoneNumber = Integer.valueOf(areaCodeNumber4);
                    }
                    break;
            }
        } catch (Exception ex) {

        }
        return iPhoneNumber;
    }

    /**
     * 功能 : 是否是省份本省区域
     */
    public static boolean CheckProninceAreaCom(String provinceName, String areaName) {
        // Plain string equality; a null provinceName would throw.
        return provinceName.equals(areaName);
    }

    // 获取数据库块列表
    private static DataBlock[] getDataBaseDataBlock(RandomAccessFile inputStream) {
        // Returns null when the file is not longer than three 12-byte entries plus 4 bytes (40
        // bytes in all), or when any read fails.
        DataBlock[] blocklist = null;
        try {
            if (inputStream != null && inputStream.length() > (DataBlock.getBlockTotalLength() * BlockCount) + 4) {
                blocklist = null;
                // The three entries are the last 36 bytes of the file.
                inputStream.seek(inputStream.length() - (DataBlock.getBlockTotalLength() * BlockCount));
                blocklist = new DataBlock[BlockCount];
                // Entries are read in file order. Index 0 holds the prefix-table count, 1 the
                // area-table count and 2 the area-code-table count, as the query methods use them.
                for (int i = 0; i < BlockCount; i++) {
                    blocklist[i] = new DataBlock();
                    byte[] tablename_byte = new byte[DataBlock.TableNameLength];
                    inputStream.read(tablename_byte, 0, tablename_byte.length);
                    blocklist[i].tablename = DataConverter.UnicodeToUTF8(tablename_byte);
                    byte[] datacount_byte = new byte[DataBaseReadLength.IntentBlockLength];
                    inputStream.read(datacount_byte, 0, datacount_byte.length);
                    blocklist[i].dataCount = DataConverter.ToInt32(datacount_byte);
                }
            }
        } catch (Exception ex) {
            blocklist = null;
        }
        return blocklist;
    }


    // 获取手机归属地
    private static PhoneArea getBlockPhoneArea(RandomAccessFile FileBinReader, long fo) {
        // Reads the 8-byte prefix record at position fo.
        PhoneArea pa = null;
        try {
            pa = new PhoneArea();
            FileBinReader.seek(fo);
            // 获取电话号码
            byte[] DownAreaNumber = new byte[DataBaseReadLength.IntentBlockLength];
            FileBinReader.read(DownAreaNumber, 0, DownAreaNumber.length);
            pa.phoneNumber = DataConverter.ToInt32(DownAreaNumber);

            // 获取区域标识
            DownAreaNumber = new byte[DataBaseReadLength.ShortBlockLength];
            FileBinReader.read(DownAreaNumber, 0, DownAreaNumber.length);
            pa.areaid = DataConverter.ToInt16(DownAreaNumber);

            // 获取运营商标识
            DownAreaNumber = new byte[DataBaseReadLength.ShortBlockLength];
            FileBinReader.read(DownAreaNumber, 0, DownAreaNumber.length);
            // The carrier id uses a different conversion than the 2-byte area id above.
            pa.cardid = DataConverter.ToIntByteShort(DownAreaNumber);
        } catch (Exception ex) {
            // On a read failure the record is returned with number -1, which QueryMobilePhonArea
            // rejects.
            pa.phoneNumber = SelectNullByte;
        }
        return pa;
    }

    // 获取手机归属地查询的数据索引号范围
    private static PhoneArea getPhoneAreaIndexOffset(RandomAccessFile FileBinReader, int fromOffset, int toOffset, int num) {
        // Binary search over 8-byte prefix records between fromOffset and toOffset, comparing only
        // each record's leading 4-byte number. The result is the exact match or the nearest lower
        // record, so a prefix resolves to the range it falls in.
        int byteLength = PhoneArea.getBlockTotalLength();
        // Indexes run from 1 to the record count.
        int left = 1, right = (toOffset - fromOffset) / byteLength;
        while (left <= right) {
            try {
                int iMiddle = (left + right) / 2;
                // Record index times 8 plus the table start.
                long BlockPosition = (iMiddle * byteLength + fromOffset);
                FileBinReader.seek(BlockPosition);
                // 获取电话号码
                byte[] phone_num = new byte[4];
                FileBinReader.read(phone_num, 0, phone_num.length);
                int ThisPhoneNumber = DataConverter.ToInt32(phone_num);

                if (num == ThisPhoneNumber) {
                    return getBlockPhoneArea(FileBinReader, BlockPosition);
                } else {
                    if (num > ThisPhoneNumber) {
                        // Stops if the next record would start past the table end.
                        if (((BlockPosition + byteLength) > toOffset)) {
                            return null;
                        }
                        phone_num = new byte[4];
                        BlockPosition = BlockPosition + byteLength;
                        FileBinReader.seek(BlockPosition);
                        FileBinReader.read(phone_num, 0, phone_num.length);
                        ThisPhoneNumber = DataConverter.ToInt32(phone_num);
                        // Peeks at the next record. With records 1300100 and 1300200 and num
                        // 1300150, the next value 1300200 is larger, so the 1300100 record is
                        // returned.
                        if (ThisPhoneNumber >= num) {
                            if (ThisPhoneNumber == num) {
                                return getBlockPhoneArea(FileBinReader, BlockPosition);
                            } else {
                                return getBlockPhoneArea(FileBinReader, BlockPosition - byteLength);
                            }
                        }

                        // When the right half has at most one index left, the peeked record is
                        // returned.
                        if (iMiddle + 1 + 1 > right) {
                            return getBlockPhoneArea(FileBinReader, BlockPosition);
                        } else {
                            left = iMiddle + 1;
                        }
                    } else {
                        // Stops if the previous record would start before the table start.
                        if (((BlockPosition - byteLength) < fromOffset)) {
                            return null;
                        }


                        phone_num = new byte[4];
                        BlockPosition = BlockPosition - byteLength;
                        FileBinReader.seek(BlockPosition);
                        FileBinReader.read(phone_num, 0, phone_num.length);
                        ThisPhoneNumber = DataConverter.ToInt32(phone_num);
                        // The previous record is at or below num, so it is the floor and is
                        // returned.
                        if (ThisPhoneNumber <= num) {
                            return getBlockPhoneArea(FileBinReader, BlockPosition);
                        }
                        // When the left half is too narrow to search further, the previous record
                        // is returned.
                        if (left > iMiddle - 2) {
                            return getBlockPhoneArea(FileBinReader, BlockPosition);
                        } else {
                            right = iMiddle - 1;
                        }
                    }
                }
            } catch (Exception ex) {
                break;
            }
        }
        return null;
    }

    // 获取省份城市区号的区域结果
    private static Area getAreaName(RandomAccessFile FileBinReader, int fromOffset, int toOffset, short num) {
        int byteLength = Area.getBlockTotalLength();
        // Classic binary search over 32-byte area records by their leading 2-byte id. Records must
        // be sorted by id ascending.
        int left = 0, right = (toOffset - fromOffset) / byteLength - 1;
        while (left <= right) {
            try {
                int iMiddle = (left + right) / 2;
                long tpostion = (iMiddle * byteLength + fromOffset);
                FileBinReader.seek(tpostion);
                // 获取区域ID
                byte[] DataByte = new byte[2];
                FileBinReader.read(DataByte, 0, DataByte.length);
                short ThisDataId = DataConverter.ToInt16(DataByte);
                if (num == ThisDataId) {
                    Area area = new Area();   //电话区域
                    area.Areaid = ThisDataId;
                    // 获取邮政编码
                    DataByte = new byte[Area.ZipLength];
                    FileBinReader.read(DataByte, 0, DataByte.length);
                    // Each text field is decoded by DataConverter.UnicodeToUTF8 and then has its
                    // '@' padding removed. Field order is: id, zip (12 bytes), province (6), name
                    // (10), area code (2).
                    area.Zip = getNoFillString(DataConverter.UnicodeToUTF8(DataByte));
                    // 获取省份名称
                    DataByte = new byte[Area.ProvinceNameLength];
                    FileBinReader.read(DataByte, 0, DataByte.length);
                    area.ProvinceName = getNoFillString(DataConverter.UnicodeToUTF8(DataByte));

                    // 获取城市地区名称
                    DataByte = new byte[Area.AreaNameLength];
                    FileBinReader.read(DataByte, 0, DataByte.length);
                    area.AreaName = getNoFillString(DataConverter.UnicodeToUTF8(DataByte));

                    // 获取城市区号
                    DataByte = new byte[2];
                    FileBinReader.read(DataByte, 0, DataByte.length);
                    area.AreaCode = DataConverter.ToInt16(DataByte);
                    return area;
                } else {
                    if (num > ThisDataId) {
                        left = iMiddle + 1;
                    } else {
                        right = iMiddle - 1;
                    }
                }
            } catch (Exception ex) {
                break;
            }
        }
        return null;
    }


    // 获取固话区域
    private static AreaCode getTeleteCodeArea(RandomAccessFile FileBinReader, int fromOffset, int toOffset, int num) {
        // Binary search over 4-byte records: a 2-byte area code followed by a 2-byte area id,
        // sorted by code.
        int byteLength = AreaCode.getBlockTotalLength();
        int left = 0, right = (toOffset - fromOffset) / byteLength - 1;
        while (left <= right) {
            try {
                int iMiddle = (left + right) / 2;
                FileBinReader.seek(iMiddle * byteLength + fromOffset);
                // 获取区号ID
                byte[] DataByte = new byte[2];
                FileBinReader.read(DataByte, 0, DataByte.length);
                short ThisDataId = DataConverter.ToInt16(DataByte);
                // The int num is compared with the short code, so only exact numeric matches
                // succeed.
                if (num == ThisDataId) {
                    AreaCode area = new AreaCode();   //电话地区
                    area.Codeid = ThisDataId;
                    // 获取区域ID
                    DataByte = new byte[2];
                    FileBinReader.read(DataByte, 0, DataByte.length);
                    area.Areaid = DataConverter.ToInt16(DataByte);
                    return area;
                } else {
                    if (num > ThisDataId) {
                        left = iMiddle + 1;
                    } else {
                        right = iMiddle - 1;
                    }
                }
            } catch (Exception ex) {
                break;
            }
        }
        return null;
    }


    /* 读取字节长度 */
    protected static class DataBaseReadLength {
        /* 短整形占用长度 */
        protected static final int ShortBlockLength = 2;
        /* 字节长度 */
        protected static final int ByteBlockLength = 2;
        /* int整形长度 */
        protected static final int IntentBlockLength = 4;
    }

    /* 数据块 */
    public static class DataBlock extends DataBaseReadLength {
        /* 数据表名称 */
        public String tablename;
        /* 表长度 */
        public int dataCount = 0;
        /**
         * An entry is 8 bytes of table name followed by a 4-byte record count.
         */
        public static final int TableNameLength = 8; //DataBlock表名称Byte长度

        public DataBlock() {

        }

        /**
         * 4 + 8 = 12 bytes for each trailer entry.
         */
        public static final int getBlockTotalLength() {
            return IntentBlockLength + TableNameLength;
        }
    }

    /* 电话归属地 */
    public static class PhoneArea extends DataBaseReadLength {
        public int phoneNumber;
        /* 区域ID */
        public short areaid;
        /* 运营商标识 */
        public short cardid;

        public PhoneArea() {

        }

        /**
         * 4-byte number + 2-byte area id + 2-byte carrier id = 8 bytes.
         */
        public static final int getBlockTotalLength() {
            return IntentBlockLength + ShortBlockLength + ShortBlockLength;
        }
    }

    /* 电话地区 */
    public static class Area extends DataBaseReadLength {
        /* 区域ID */
        public short Areaid = SelectNullByte;
        /* 邮政编码 */
        public String Zip;
        /* 省份名称 */
        public String ProvinceName;
        /* 城市地区名称 */
        public String AreaName;
        /* 城市区号 */
        public short AreaCode;

        /* 邮政编码Unicode长度 */
        public static final int ZipLength = 12;
        /* 省份名称Unicode长度 */
        public static final int ProvinceNameLength = 6;
        /* 城市地区名称Unicode长度 */
        public static final int AreaNameLength = 10;

        public Area() {

        }

        /**
         * 2 + 12 + 6 + 10 + 2 = 32 bytes for each area record.
         */
        public static final int getBlockTotalLength() {
            return ShortBlockLength + ZipLength + ProvinceNameLength + AreaNameLength + ShortBlockLength;
        }
    }

    // 国内区号
    public static class AreaCode extends DataBaseReadLength {
        /* 区域ID */
        public short Areaid;
        /* 区号ID */
        public short Codeid = SelectNullByte;

        /**
         * 2-byte code + 2-byte area id = 4 bytes.
         */
        public static final int getBlockTotalLength() {
            return ShortBlockLength + ShortBlockLength;
        }

    }

    /**
     * Result of any lookup; all fields are filled by CreateDefaultObject first and overwritten
     * only on a match.
     */
    public static class PhoneAreaCallback {
        public String areaName;
        /**
         * Area code with its leading zero, or "-1".
         */
        public String qh;
        public String zip;
        public String proninceName;
        public String cardName;
        /**
         * "-1" when nothing matched. Otherwise it holds the queried number, the 7-digit prefix, or
         * the matched international prefix key.
         */
        public String phoneNumber;
        /**
         * Set to true only by QueryPhonCounryArea on a prefix match.
         */
        public boolean IsCourryNumber = false;
    }

    // 获取国家代码列表
    public static HashMap<String, String> getCounryList() {
        synchronized (CounryList) {
            // Loads once, on first use or while the map is still empty, and then returns the
            // cached map.
            if (CounryList == null || CounryList.size() <= 0) {
                String[] countylist = MyApplication.getApp().getResources().getStringArray(R.array.counry_list);
                HashMap<String, String> citysArrayList = new HashMap<String, String>(countylist != null ? countylist.length : 0);
                if (countylist != null) {
                    for (String item : countylist) {
                        // Each item is split at its first space into key and value. Items with no
                        // space are skipped.
                        int iIndex = item.indexOf(" ");
                        if (iIndex > -1) {
                            String s1 = item.substring(iIndex).trim();
                            citysArrayList.put(item.substring(0, iIndex).trim(), s1);
                        }
                    }
                    CounryList = citysArrayList;
                }
            }
            return CounryList;
        }
    }

    // 查询号码的国家
    public static PhoneAreaCallback QueryPhonCounryArea(String phone) {
        // Makes sure the prefix map is loaded before it is scanned.
        getCounryList();
        PhoneAreaCallback call = CreateDefaultObject();
        if ("".equals(phone) || phone == null) {
            return call;
        }


        // A leading '+' is replaced with "00", e.g. "+8613800000000" becomes "008613800000000".
        if (phone.startsWith("+")) {
            if (phone.startsWith("00")) {
                phone = phone.substring(1);
            } else {
                phone = "00" + phone.substring(1);
            }
        }
        if (phone.startsWith("00")) {
            Iterator<Map.Entry<String, String>> iterator = CounryList.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> item = iterator.next();
                // The first key in HashMap iteration order that prefixes the number wins; that
                // order is not defined, so overlapping keys may match either one.
                if (phone.startsWith(item.getKey())) {
                    call.phoneNumber = item.getKey();
                    call.proninceName = "";
                    call.areaName = "";
                    // The carrier field gets the value text before its first '('. A value without
                    // '(' makes substring(0, -1) throw.
                    call.cardName = item.getValue().substring(0, item.getValue().indexOf("("));
                    call.IsCourryNumber = true;
                    break;
                }
            }
        }
        return call;
    }
}
