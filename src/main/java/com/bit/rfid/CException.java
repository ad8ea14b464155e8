/*
 * Turns negative status codes from the native reader library into typed exceptions. throwException
 * first loads the native libraries, once, and then returns for any code at or above zero. A
 * negative code is checked against the static code sets in a fixed order, and the exception type
 * of the first set holding it is thrown, with text from the native picc_strerror. A negative code
 * in no set becomes UndefinedException. The sets are built in the static block, except
 * UndefinedErrorSet, which gets its two codes only when an instance is constructed.
 */
package com.bit.rfid;

import android.os.Build;

import com.bit.rfid.SubExceptions.ArgumentException;
import com.bit.rfid.SubExceptions.COMException;
import com.bit.rfid.SubExceptions.FormatException;
import com.bit.rfid.SubExceptions.IOException;
import com.bit.rfid.SubExceptions.JNIException;
import com.bit.rfid.SubExceptions.MemoryException;
import com.bit.rfid.SubExceptions.NoSuchCommandException;
import com.bit.rfid.SubExceptions.PCDException;
import com.bit.rfid.SubExceptions.PCMException;
import com.bit.rfid.SubExceptions.PICCException;
import com.bit.rfid.SubExceptions.ThreadException;
import com.bit.rfid.SubExceptions.UndefinedException;

import java.util.HashSet;
import java.util.Set;

public class CException {

    /**
     * Every other constant here is negative; throwException treats SUCCESS and any positive value
     * as no error.
     */
    public static final int SUCCESS = 0;		// 没有错误
    /**
     * EUNKNOWN is in no static set, so it ends as UndefinedException either way: through
     * UndefinedErrorSet after an instance exists, or through the final else.
     */
    public static final int EUNKNOWN = -99;	// 未知错误

    // 通信错误
    public static final int ECOMOPEN = -10;
    /**
     * These communication codes go to COMException, except ECOMREQ, which sits in PCDExceptionSet.
     */
    public static final int ECOMCLOSE = -11;
    public static final int ECOMREQ = -12;
    public static final int ECOMWR = -13;
    public static final int ECOMRD = -14;

    // 参数错误
    public static final int EARG = -24;

    /**
     * ECMD goes to PCDException, while ENCMD is the only member of NoSuchCommandExceptionSet.
     * EGENERA, like EUNKNOWN, is only reachable as UndefinedException. ECTYPE goes to
     * PICCException.
     */
    public static final int ECMD = -23;	// 不支持的命令
    public static final int ENCMD= -22;	// 无效命令
    public static final int EGENERA = -21;	// 一般错误
    public static final int ECTYPE = -20;	// 无效的卡类型
    /**
     * Both timeouts go to IOException.
     */
    public static final int EFTIMEOUT = -17;	// 操作位于阻塞模式中的文件超时
    public static final int EITIMEOUT = -18;	// 等待中断超时
    /**
     * ERDEEPROM and ECHCARRI go to PCDException.
     */
    public static final int ERDEEPROM = -58;
    public static final int ECHCARRI = -59;
    /**
     * EJNI is the only code in JNIExceptionSet. The same type is also thrown when a library fails
     * to load, carrying the loader's message instead.
     */
    public static final int EJNI = -60;
    public static final int EMESGLEN = -63;//length error

    /**
     * These codes are spread over four sets. EDECREASE, ECPURSP, EANTICOLL and the three ECPU
     * codes from ECPUTIME on go to PICCException. ECPUDATA, EGETVER and EMICACCESS go to
     * IOException. ERS485ADDR and EAPIVER go to ArgumentException.
     */
    public static final int EDECREASE = -64;
    public static final int ECPUDATA = -65;
    public static final int ECPURSP = -68;
    public static final int ERS485ADDR = -66;
    public static final int EGETVER = -67;
    public static final int EAPIVER = -61;
    public static final int EANTICOLL = -62;
    public static final int EMICACCESS = -72;
    public static final int ECPUTIME = -69;
    public static final int ECPUVERIFY = -70;
    public static final int ECPUPROCH = -71;

    // 设备初始化错误
    public static final int EVOLUME = -82;
    /**
     * EVOLUME, EMICMUTE and ETRACKINIT go to IOException; EDEVBUSY and EGETUM go to COMException.
     */
    public static final int EMICMUTE = -83;
    public static final int ETRACKINIT = -84;
    public static final int EDEVBUSY = -85;
    public static final int EGETUM = -86;
    // <summary>
    // error when read file
    // </summary>
    public static final int EMESG = -16;	// 读取错误（文件读写错误）
    /**
     * EFORMAT goes to IOException, not FormatExceptionSet, which holds only EFILE.
     */
    public static final int EFORMAT = -15;

    // 电源/时钟/射频管理错误
    public static final int ESEARCH = -30;  // 未检测到卡
    /**
     * ESEARCH, EAUTH, ECREAD, ECWRITE and ESEL go to PICCException; EDEV, EREQ, ERST and EANTENNA
     * go to PCDException.
     */
    public static final int EDEV = -31;   // 打开发送/接收设备失败
    public static final int EREQ = -32;   // 寻卡失败
    public static final int ERST = -33;   // 复位失败
    public static final int EAUTH = -34;   // 验证密码失败
    public static final int ECREAD = -35;   // 卡读失败
    public static final int ECWRITE = -36;   // 卡写失败
    public static final int ESEL = -37;   // 选定失败
    /**
     * EATYPE goes to COMException despite its place in this group.
     */
    public static final int EATYPE = -78;   // 属性失败
    public static final int EANTENNA = -38;   // 置天线失败
    /**
     * EKTYPE goes to ArgumentException.
     */
    public static final int EKTYPE = -39;   // 卡类型错误

    // 内存数据操作错误
    public static final int EMEM = -40;   //写入的数据与内存中相同
    /**
     * EFILE is the only member of FormatExceptionSet; ETHREAD is the only member of
     * ThreadExceptionSet.
     */
    public static final int EFILE = -41;   // 访问文件错误	
    public static final int ETHREAD = -42;   // 多线程错误

    // PCM错误
    public static final int EPCM = -43;
    /**
     * EFREE joins EMEM in MemoryExceptionSet; EPCM, EPCMREAD and EPCMWRITE go to PCMException.
     */
    public static final int EFREE = -44;
    public static final int EPCMREAD = -45;
    public static final int EPCMWRITE = -46;


    // Mifare M1 流程错误
    public static final int ENSCARD = -47;   // 访问非法空间 
    /**
     * ENSCARD and EBADBLK go to PICCException; ECOMCLOSED goes to COMException.
     */
    public static final int EBADBLK = -48;   // 块不存在
    public static final int ECOMCLOSED = -49;   // 通讯口被关闭	        

    // Mifare METATE 流程错误
    public static final int EMODE = -51;   // 操作模式错误
    /**
     * ELEVEL goes to PCMException and EMODE to ArgumentException; EDLPW and EAUTHEP go to
     * PCDException.
     */
    public static final int ELEVEL = -50;   // 密码级别错误    
    public static final int EDLPW = -56;
    public static final int EAUTHEP = -57;//auth error pwd

    // Sid  流程错误
    public static final int ESETPAGE = -53;   // SetPage 
    /**
     * ESETPAGE and ECHPW go to PICCException; EWRID and EWRSN go to PCDException.
     */
    public static final int ECHPW = -52;   // 修改口令 
    public static final int EWRID = -54;   // 写IDM
    public static final int EWRSN = -55;   // 写出厂号

    // Other错误
    public static final int ENPPE = -74;
    /**
     * All four of these go to ArgumentException.
     */
    public static final int ENSVC = -75;
    public static final int EMAXPPE = -76;
    public static final int EMAXSVC = -77;

    // Device错误
    public static final int EDEVOPEN = -79;
    /**
     * All three device codes go to COMException.
     */
    public static final int EDEVINVAL = -80;
    public static final int EDEVDOWN = -81;

    /**
     * EJACK goes to IOException.
     */
    public static final int EJACK = -73;
    
    /**
     * EUSBENUM through EUSBEP go to COMException; EUSBWR and EUSBRD go to IOException.
     */
    public static final int EUSBENUM = -87;
    public static final int EUSBACCESS = -88;
	 
    public static final int EUSBCONNECT = -89;
	 
    public static final int EUSBCLAIM = -90;
	 
    public static final int EUSBEP = -91;
	 
    public static final int EUSBWR = -92;
	 
    public static final int EUSBRD = -93;

    /**
     * CRCERR and TIMEOUTERR go to IOException. CMDTYPEERR and CMDLENGTHERR go to
     * ArgumentException. ADMINPWDERR through VERIFYSTSERR go to the SubExceptions
     * SecurityException. The last three go to PCDException.
     */
    public static final int CRCERR = -111;
    public static final int TIMEOUTERR = -112;
    public static final int CMDTYPEERR = -113;
    public static final int CMDLENGTHERR = -114;
    public static final int ADMINPWDERR = -115;
    public static final int VERIFYDATEERR = -116;
    public static final int VERIFYSFZERR = -117;
    public static final int VERIFYMPNERR = -118;
    public static final int VERIFYIMEIERR = -119;
    public static final int VERIFYCARDERR = -120;
    public static final int VERIFYSTSERR = -121;
    public static final int CARDVAIDERR = -122;
    public static final int CARDINVAIDERR = -123;
    public static final int USERFULLERR = -124;

    /**
     * Each set lists the codes thrown as one exception type. As filled, no code is in two sets, so
     * the check order in throwException does not change the result; a code added to two sets would
     * take the earlier check.
     */
    public static final Set<Integer> COMExceptionSet;
    public static final Set<Integer> IOExceptionSet;
    public static final Set<Integer> PCDExceptionSet;
    public static final Set<Integer> PICCExceptionSet;
    /**
     * Empty until a CException is constructed. Its codes reach UndefinedException even without it,
     * through the final else.
     */
    public static final Set<Integer> UndefinedErrorSet;
    public static final Set<Integer> NoSuchCommandExceptionSet;
    public static final Set<Integer> ArgumentExceptionSet;
    public static final Set<Integer> MemoryExceptionSet;
    public static final Set<Integer> FormatExceptionSet;
    public static final Set<Integer> PCMExceptionSet;
    public static final Set<Integer> JNIExceptionSet;
    /**
     * Its codes are thrown as com.bit.rfid.SubExceptions.SecurityException, written fully
     * qualified because the bare name would mean java.lang.SecurityException.
     */
    public static final Set<Integer> SecurityExceptionSet;
    public static final Set<Integer> ThreadExceptionSet;

    static {
        // Runs once when the class loads, so every set but UndefinedErrorSet is filled before
        // throwException can read it.
        COMExceptionSet = new HashSet<Integer>();
        COMExceptionSet.add(ECOMOPEN);
        COMExceptionSet.add(ECOMCLOSE);
        COMExceptionSet.add(ECOMCLOSED);
        COMExceptionSet.add(ECOMWR);
        COMExceptionSet.add(ECOMRD);
        COMExceptionSet.add(EDEVOPEN);
        COMExceptionSet.add(EDEVINVAL);
        COMExceptionSet.add(EDEVDOWN);
        COMExceptionSet.add(EDEVBUSY);
        COMExceptionSet.add(EGETUM);
        COMExceptionSet.add(EUSBENUM);
		COMExceptionSet.add(EUSBACCESS);
		COMExceptionSet.add(EUSBCONNECT);
		COMExceptionSet.add(EUSBCLAIM);
		 COMExceptionSet.add(EUSBEP);
		 COMExceptionSet.add(EATYPE);

        IOExceptionSet = new HashSet<Integer>();
        IOExceptionSet.add(EFORMAT);
        IOExceptionSet.add(EMESG);
        IOExceptionSet.add(EFTIMEOUT);
        IOExceptionSet.add(EITIMEOUT);
        IOExceptionSet.add(EMESGLEN);
        IOExceptionSet.add(ECPUDATA);
        IOExceptionSet.add(EGETVER);
        IOExceptionSet.add(CRCERR);
        IOExceptionSet.add(TIMEOUTERR);
        IOExceptionSet.add(EMICACCESS);	
        IOExceptionSet.add(EVOLUME);
        IOExceptionSet.add(EMICMUTE);
        IOExceptionSet.add(ETRACKINIT);
        IOExceptionSet.add(EJACK);
        IOExceptionSet.add(EUSBWR);
        IOExceptionSet.add(EUSBRD);

        PCDExceptionSet = new HashSet<Integer>();
        PCDExceptionSet.add(ECOMREQ);
        PCDExceptionSet.add(ECMD);
        PCDExceptionSet.add(EDEV);
        PCDExceptionSet.add(EREQ);
        PCDExceptionSet.add(ERST);
        PCDExceptionSet.add(EANTENNA);
        PCDExceptionSet.add(EWRID);
        PCDExceptionSet.add(EWRSN);
        PCDExceptionSet.add(EDLPW);
        PCDExceptionSet.add(EAUTHEP);
        PCDExceptionSet.add(ERDEEPROM);
        PCDExceptionSet.add(ECHCARRI);
        PCDExceptionSet.add(CARDINVAIDERR);
        PCDExceptionSet.add(CARDVAIDERR);
        PCDExceptionSet.add(USERFULLERR);

        PICCExceptionSet = new HashSet<Integer>();
        PICCExceptionSet.add(ENSCARD);
        PICCExceptionSet.add(ECTYPE);
        PICCExceptionSet.add(ESEARCH);
        PICCExceptionSet.add(EAUTH);
        PICCExceptionSet.add(ECREAD);
        PICCExceptionSet.add(ECWRITE);
        PICCExceptionSet.add(ESEL);
        PICCExceptionSet.add(EBADBLK);
        PICCExceptionSet.add(ECHPW);
        PICCExceptionSet.add(ESETPAGE);
        PICCExceptionSet.add(EANTICOLL);
        PICCExceptionSet.add(EDECREASE);
        
        PICCExceptionSet.add(ECPURSP);
        PICCExceptionSet.add(ECPUTIME);
        PICCExceptionSet.add(ECPUVERIFY);
        PICCExceptionSet.add(ECPUPROCH);

        // filled by the constructor
        UndefinedErrorSet = new HashSet<Integer>();

        NoSuchCommandExceptionSet = new HashSet<Integer>();
        NoSuchCommandExceptionSet.add(ENCMD);

        ArgumentExceptionSet = new HashSet<Integer>();
        ArgumentExceptionSet.add(EARG);
        ArgumentExceptionSet.add(EKTYPE);
        ArgumentExceptionSet.add(EMODE);
        ArgumentExceptionSet.add(EAPIVER);
        ArgumentExceptionSet.add(ERS485ADDR);
        ArgumentExceptionSet.add(CMDTYPEERR);
        ArgumentExceptionSet.add(CMDLENGTHERR);
        // A HashSet keeps one copy, so adding EARG a second time changes nothing; the same holds
        // for VERIFYDATEERR below.
        ArgumentExceptionSet.add(EARG);

        ArgumentExceptionSet.add(ENPPE);
        ArgumentExceptionSet.add(ENSVC);
        ArgumentExceptionSet.add(EMAXPPE);
        ArgumentExceptionSet.add(EMAXSVC);
        
        
        MemoryExceptionSet = new HashSet<Integer>();
        MemoryExceptionSet.add(EMEM);
        MemoryExceptionSet.add(EFREE);

        FormatExceptionSet = new HashSet<Integer>();
        FormatExceptionSet.add(EFILE);

        PCMExceptionSet = new HashSet<Integer>();
        PCMExceptionSet.add(EPCM);
        PCMExceptionSet.add(EPCMREAD);
        PCMExceptionSet.add(EPCMWRITE);
        PCMExceptionSet.add(ELEVEL);

        JNIExceptionSet = new HashSet<Integer>();
        JNIExceptionSet.add(EJNI);

        SecurityExceptionSet = new HashSet<Integer>();
        SecurityExceptionSet.add(ADMINPWDERR);
        SecurityExceptionSet.add(VERIFYDATEERR);
        SecurityExceptionSet.add(VERIFYSFZERR);
        SecurityExceptionSet.add(VERIFYMPNERR);
        SecurityExceptionSet.add(VERIFYIMEIERR);
        SecurityExceptionSet.add(VERIFYCARDERR);
        SecurityExceptionSet.add(VERIFYSTSERR);
        SecurityExceptionSet.add(VERIFYDATEERR);

        ThreadExceptionSet = new HashSet<Integer>();
        ThreadExceptionSet.add(ETHREAD);
    }

    /**
     * Set only after every library load succeeds; after a failure it stays false, so the next call
     * tries the loads again.
     */
    private static boolean loaded = false;

    /**
     * Each construction adds the same two codes again, which the set ignores.
     */
    public CException() {
        UndefinedErrorSet.add(EGENERA);
        UndefinedErrorSet.add(EUNKNOWN);
    }

    /**
     * Example: errCode -34 (EAUTH) is in no earlier set, matches PICCExceptionSet and throws
     * PICCException; -200 matches no set and throws UndefinedException.
     */
    public static void throwException(int errCode) throws Exception {
        if(!loaded){
            try {
                // If any load throws UnsatisfiedLinkError, a negative code still throws, as a
                // JNIException without the library's message.
                System.loadLibrary("usb1.0");
                // usb1.0 is loaded first in both branches. Build.VERSION.SDK is a string, parsed
                // here to choose "reader" below API level 21 and "reader.art" from 21 up.
                if(Integer.parseInt(Build.VERSION.SDK) < 21 ) {
                    System.out.println("sysVersion: " + Integer.parseInt(Build.VERSION.SDK));
                    System.loadLibrary("reader");

                }else {
                    System.out.println("sysVersion: " + Integer.parseInt(Build.VERSION.SDK));
                    System.loadLibrary("reader.art");
                }
                // Reached only when both loads have returned without error.
                loaded = true;
            } catch (UnsatisfiedLinkError e) {
                // Shared library failed to load; picc_strerror can't give the message
                System.out.println("Could not load library in throwException");
                // A failed load treats success codes as on the normal path: the method returns
                // without throwing.
                if (errCode >= 0)
                    return;
                throw new JNIException(errCode, e.getMessage());
            }
        }

        // Printed on every call once the libraries are loaded, including success codes.
        System.out.println("errCode: "+errCode);
        if (errCode >= 0)
            return;

        // Each branch calls picc_strerror, which needs the reader library loaded above.
        if (COMExceptionSet.contains(errCode))
            throw new COMException(errCode, picc_strerror(errCode));
        else if (IOExceptionSet.contains(errCode))
            throw new IOException(errCode, picc_strerror(errCode));
        else if (PCDExceptionSet.contains(errCode))
            throw new PCDException(errCode, picc_strerror(errCode));
        else if (PICCExceptionSet.contains(errCode))
            throw new PICCException(errCode, picc_strerror(errCode));
        else if (UndefinedErrorSet.contains(errCode))
            throw new UndefinedException(errCode, picc_strerror(errCode));
        else if (NoSuchCommandExceptionSet.contains(errCode))
            throw new NoSuchCommandException(errCode, picc_strerror(errCode));
        else if (ArgumentExceptionSet.contains(errCode))
            throw new ArgumentException(errCode, picc_strerror(errCode));
        else if (MemoryExceptionSet.contains(errCode))
            throw new MemoryException(errCode, picc_strerror(errCode));
        else if (FormatExceptionSet.contains(errCode))
            throw new FormatException(errCode, picc_strerror(errCode));
        else if (PCMExceptionSet.contains(errCode))
            throw new PCMException(errCode, picc_strerror(errCode));
        else if (JNIExceptionSet.contains(errCode))
            throw new JNIException(errCode, picc_strerror(errCode));
        else if (SecurityExceptionSet.contains(errCode))
            throw new com.bit.rfid.SubExceptions.SecurityException(errCode, picc_strerror(errCode));
        else if (ThreadExceptionSet.contains(errCode))
            throw new ThreadException(errCode, picc_strerror(errCode));
        else {
            // Codes in no set, such as a new negative value, end here.
            System.out.println("UndefinedException: " + errCode);
            throw new UndefinedException(errCode, picc_strerror(errCode));
        }

    }

    /**
     * Resolved from the loaded reader library; calling it before that library is linked fails with
     * UnsatisfiedLinkError.
     */
    private static native String picc_strerror(int errno);
}
