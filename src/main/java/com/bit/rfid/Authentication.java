/*
 * Reads identity data from a card through an RFIDReader and, on the networked path, a Thrift
 * samboxsvr server. getIDInfoString() connects the reader, takes its serial and a reader random,
 * and opens a server session in which server and reader authenticate each other. Card and server
 * then run internal and external authentication, after which card files are read and the server
 * returns the decoded info. getIDInfoString(String) with a non-empty argument uses only the local
 * reader: it reads text/photo data, then a Mifare S50 UID. Fields carry results from earlier steps
 * to later ones, so the private steps work only in the order the public methods call them.
 */
package com.bit.rfid;

import android.content.Context;
import android.util.Log;

import com.bit.listener.ReadListener;
import com.bit.rfid.SubExceptions.COMException;
import com.bit.sambox.create_req;
import com.bit.sambox.create_rsp;
import com.bit.sambox.decrypt_req;
import com.bit.sambox.decrypt_rsp;
import com.bit.sambox.echo_req;
import com.bit.sambox.echo_rsp;
import com.bit.sambox.encrypt_req;
import com.bit.sambox.encrypt_rsp;
import com.bit.sambox.samboxsvr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

/**
 * 软证载体ID卡的读写过程
 */
public class Authentication {
    private Context context;
    /**
     * Current reader connection, set by ReaderInit or LocalIDReaderInit. Most step methods set it
     * to null after a COMException, so the steps that follow return null or false.
     */
    private RFIDReader reader = null;
    /**
     * Passed to RFIDReader.getInstance and also sent as the bytes of the CONNECT request; the
     * value "bluetooth" adds an extra command in LocalIDReaderInit.
     */
    private String comType;
    /**
     * Host of the samboxsvr server; ServerConnect fixes the port.
     */
    private String ipAddr;
    /**
     * Set by CardGetInfo to the four card files joined with "&", then sent as the data of the
     * stage-0 decrypt request.
     */
    private String filedata;
    private create_req creq = null;
    /**
     * Last create response. Its statMachId identifies the server session in every encrypt and
     * decrypt request, so ServerAuthWithReader must succeed before any of them.
     */
    private create_rsp crsp = null;
    /**
     * Built at stage 0 by ServerGetIAuthRnd and reused at stage 1 by ServerAuth, which keeps its
     * statMachId and certificate.
     */
    private encrypt_req enreq = null;
    /**
     * Built by ServerGetIAuthRnd when it is called with stage 1, and completed by
     * ServerGetCardInfo.
     */
    private decrypt_req dreq = null;
    private decrypt_rsp drsp = null;
    /**
     * Thrift client created by ServerConnect; getIDInfoString() closes its transport after the
     * second authentication loop.
     */
    private samboxsvr.Client client = null;
    private String encryptedUserSn = null;
    /**
     * Reader serial decoded with byte2String during reader initialisation; sent to the server as
     * the serial when a session is created.
     */
    private String sn;
    /**
     * Hex text of the reader's reply to the 090f command in ReaderInit; every session creation
     * sends it as the reader random.
     */
    private String rand;
    /**
     * Timestamp of the last TimePrint call, so each log line gives the duration of one step.
     */
    long time = 0;
    /**
     * Content of card file 6002 read by CardInit; both kinds of server request for an internal
     * random send it as the certificate.
     */
    private String file6002;
    /**
     * Card reply to the external-random command. It is appended to the internal-auth result and
     * later sent as decrypt data at stage 1.
     */
    private String erand;
    private int cardOpenTimeout;
    /**
     * Attempt count for every retry loop. Zero or less skips the loops, and in getIDInfoString()
     * that leaves irand_encrypted null, so the method throws.
     */
    private int authRetryCnt;
    private ReadListener readListener;

    /**
     * Copies the settings from para; no reader or server connection is made until a read method
     * runs.
     */
    public Authentication(Context context, AuthenPara para) {
        this.context = context;
        this.comType = para.comType;
        this.ipAddr = para.ipAddr;
        this.cardOpenTimeout = para.cardOpenTimeout;
        this.authRetryCnt = para.authRetryCnt;
    }

    /**
     * Logs the milliseconds since time was last set under the timeFlag tag, then restarts the
     * clock.
     */
    private void TimePrint(String str) {
        long newTime = System.currentTimeMillis();
        long timeComsuming = newTime - time;
        LogUtil.d("timeFlag", str + ": " + timeComsuming);
        time = System.currentTimeMillis();
    }

    /**
     * 读取用户ID卡数据
     *
     * @return 用户身份证信息
     * @throws Exception 错误信息
     */
    public String getIDInfoString(String str) throws Exception {
        // A null or empty argument switches to the server-authenticated read instead of this
        // local-reader read.
        if (str == null || str.equals("")) {
            return getIDInfoString();
        }
        sendReadInfo(1);
        String userData = null;
        String errorStep = "";
        time = System.currentTimeMillis();
        // Captured once and appended to the failure message only.
        long error6020Time = System.currentTimeMillis();

        // Connects, stores the field sn and opens the id_sam card type; any failure ends the read
        // with an exception.
        if (!LocalIDReaderInit()) {
            throw new Exception("读写器连接错误");
        }

        TimePrint("ReaderInit");
        // This local sn is the serial as hex text; it hides the field sn that LocalIDReaderInit
        // set through byte2String.
        String sn = ReaderGetMsn();
        if (sn == null) {
            throw new Exception("读写器序列号读取错误");
        }
        sendReadMsn(sn);
        TimePrint("ReaderGetMsn");

        // ReaderGetPower returns -1 when no reader exists, which is rejected here.
        int powerValue = ReaderGetPower();
        if (powerValue < 0) {
            throw new Exception("读写器读取电量值错误");
        }
        sendReadPower(powerValue);
        TimePrint("ReaderGetPower");

        errorStep = "";
        // Retries the text/photo read up to authRetryCnt times and stops at the first non-null
        // result; errorStep records that every attempt failed.
        for (int i = 0; i < authRetryCnt; i++) {
            userData = LocalIDReaderReadCard();
            TimePrint("LocalIDReaderReadCard");
            if (userData == null) {
                errorStep = "LocalIDReaderReadCard";
            } else {
                break;
            }
        }

        // 读取 Mifare S50 卡 UID
        try {
            LogUtil.w("", "open mifare_s50");
            // When open succeeds, getUidS overwrites userData, replacing the loop's result. If
            // open throws, the loop's value is kept.
            reader.open(CardType.mifare_s50);
            userData = reader.getUidS();
            LogUtil.w("", "open mifare_s50 ok" + userData);
        } catch (COMException e) {
            LogUtil.w("", "connect reader Exception" + e.getMessage());
            e.printStackTrace();
            try {
                reader.control(ReaderExtra.DISCONNECT);
            } catch (Exception e1) {
                LogUtil.w("", "disconnect reader Exception" + e1.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Disconnects on every path before the result is checked, so the reader is released even
        // when the read fails.
        try {
            reader.control(ReaderExtra.DISCONNECT);
        } catch (Exception e1) {
            LogUtil.w("", "disconnect reader Exception" + e1.getMessage());
        }
        if (userData == null) {
            throw new Exception("读身份证信息出错:" + errorStep + error6020Time);
        }

        return userData;

    }

    /**
     * Sends raw bytes via EXEC_BYTES and returns the reply, or null on failure. A COMException
     * also disconnects and drops reader, so later calls hit the null reader and return null
     * through the general catch.
     */
    byte[] localReaderApdu(byte[] bAPDU) {
        byte[] bReturn = null;
        ByteArrayInputStream input = new ByteArrayInputStream(bAPDU);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {

            reader.control(ReaderExtra.EXEC_BYTES, input, output);
            bReturn = output.toByteArray();

        } catch (COMException e) {
            LogUtil.w("", "connect reader Exception" + e.getMessage());
            e.printStackTrace();
            try {
                reader.control(ReaderExtra.DISCONNECT);
            } catch (Exception e1) {
                LogUtil.w("", "disconnect reader Exception" + e1.getMessage());
            }
            reader = null;
            return null;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return bReturn;
    }

    /**
     * Strips spaces before sending via EXEC_STRING, so "12 34" is sent as "1234". The reply is
     * decoded by ByteArrayOutputStream.toString with the default charset. Failures are handled as
     * in the byte version.
     */
    String localReaderApdu(String strAPDU) {
        String strReturn = null;
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(strAPDU.replace(" ", "").getBytes());
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            reader.control(ReaderExtra.EXEC_STRING, input, output);

            strReturn = output.toString();

        } catch (COMException e) {
            LogUtil.w("", "connect reader Exception" + e.getMessage());
            e.printStackTrace();
            try {
                reader.control(ReaderExtra.DISCONNECT);
            } catch (Exception e1) {
                LogUtil.w("", "disconnect reader Exception" + e1.getMessage());
            }

            reader = null;
            return null;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return strReturn;
    }

    /**
     * Requests ID_READ_TEXT_PHOTO and returns the output as hex text. Any exception gives null,
     * which the caller's retry loop counts as a failed attempt.
     */
    private String LocalIDReaderReadCard() {
        String userData = null;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            reader.control(ReaderExtra.ID_READ_TEXT_PHOTO, output);
            userData = Ulitily.byteArrayToHexString(output.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return userData;
    }

    /**
     * Gets the reader for comType, connects, stores the serial in sn and opens the id_sam card
     * type. Returns false on any failure; a COMException also triggers a disconnect, but reader is
     * not cleared.
     */
    private boolean LocalIDReaderInit() {
        try {
            byte[] bluetoothCommand;
            reader = RFIDReader.getInstance(context, comType);

            ByteArrayInputStream inCom = new ByteArrayInputStream(comType.getBytes());
            reader.control(ReaderExtra.CONNECT, inCom);
            ByteArrayOutputStream msnOutStream = new ByteArrayOutputStream();
            reader.control(ReaderExtra.GET_READER_SN, msnOutStream);
            sn = Ulitily.byte2String(msnOutStream.toByteArray());
            System.out.println("sn:" + sn);

            reader.open("id_sam");

            // Only for Bluetooth readers. The command has its own try block, so a failure leaves
            // initialisation successful.
            if (comType.equals("bluetooth")) {
                bluetoothCommand = new byte[]{0x01, 0x01, (byte) 0x80, 0x1E};

                ByteArrayInputStream request = new ByteArrayInputStream(bluetoothCommand);
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                // 蓝牙读写器额外发送一条控制指令，失败不影响初始化
                try {
                    reader.control(ReaderExtra.EXEC_BYTES, request, response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (COMException e) {
            LogUtil.w("", "connect reader Exception" + e.getMessage());
            e.printStackTrace();
            try {
                reader.control(ReaderExtra.DISCONNECT);
            } catch (Exception e1) {
                LogUtil.w("", "disconnect reader Exception" + e1.getMessage());
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 读取用户ID卡数据
     *
     * @return 用户身份证信息
     * @throws Exception 错误信息
     */
    public String getIDInfoString() throws Exception {

        // Order: reader init, server session, card select, file 6002, mutual authentication, card
        // files, then a second session that decrypts the info. Each failure throws a message, and
        // progress codes 1, 4 and 5 go to the listener.
        sendReadInfo(1);

        time = System.currentTimeMillis();
        // Reused as a stopwatch around CardGetEAuthRnd and CardIAuth. Failure messages show the
        // last measured duration, or the start timestamp if nothing was measured.
        long error6002Time = System.currentTimeMillis();
        if (!ReaderInit()) {
            throw new Exception("读写器连接错误");
        }
        TimePrint("ReaderInit");
        if (!ServerConnect()) {
            throw new Exception("服务器连接出错，请确认是否连接到互联网");
        }
        TimePrint("ServerConnect");

        // Uses sn and rand from ReaderInit; this must succeed first, because every later encrypt
        // and decrypt request carries crsp.statMachId.
        if (!ServerAuthWithReader(sn, rand, 0)) {
            throw new Exception("服务器认证出错");
        }
        TimePrint("ServerAuthWithReader");

        sendReadInfo(4);
        if (!CardConnect()) {
            throw new Exception("寻卡出错，请确认卡放在读写器上");
        }
        TimePrint("CardConnect");
        sendReadInfo(5);

        // CardInit stores file 6002 in file6002, which the server requests below send as the
        // certificate.
        if (CardInit() == null) {
            throw new Exception("读卡基本信息出错");
        }
        TimePrint("CardRead6002");

        String irand_encrypted = null;
        String errorStep = "";
        // Each attempt runs server internal random, card reply, card external random, server
        // stage-1 encrypt, then card external auth. A null at any step starts the next attempt
        // from the beginning, with errorStep naming the failed step.
        for (int i = 0; i < authRetryCnt; i++) {
            // 获取irand
            irand_encrypted = ServerGetIAuthRnd(file6002, 0);
            TimePrint("ServerGetIAuthRnd");
            if (irand_encrypted == null) {
                errorStep = "ServerGetIAuthRnd";
            } else {
                // 内部认证
                irand_encrypted = CardIAuth(irand_encrypted);
                TimePrint("CardIAuth");
                if (irand_encrypted == null) {
                    errorStep = "CardIAuth";
                } else {
                    error6002Time = System.currentTimeMillis();
                    // 获取erand
                    String erand = CardGetEAuthRnd();
                    error6002Time = System.currentTimeMillis() - error6002Time;
                    TimePrint("CardGetEAuthRnd");
                    if (erand == null) {
                        errorStep = "CardGetEAuthRnd+" + error6002Time;
                    } else {
                        // ServerAuth splits this joined text at fixed offsets: a 22-character card
                        // reply plus a 22-character erand gives 44 characters, the minimum it
                        // accepts.
                        irand_encrypted += erand;

                        // 认证
                        irand_encrypted = ServerAuth(irand_encrypted);
                        TimePrint("ServerAuth");
                        if (irand_encrypted == null) {
                            errorStep = "ServerAuth";
                        } else {
                            if (CardEAuth(irand_encrypted)) {
                                TimePrint("CardEAuth");
                                LogUtil.println("eauth ok...");
                                break;
                            } else {
                                TimePrint("CardEAuth");
                                errorStep = "CardEAuth";
                                // Cleared so that a rejected external auth on the last attempt is
                                // reported as a failure after the loop.
                                irand_encrypted = null;
                            }
                        }
                    }
                }
            }
        }
        if (irand_encrypted == null) {
            throw new Exception("解析卡内容出错1:" + errorStep + error6002Time);
        }

        // Also stores the joined files in filedata, which the stage-0 decrypt request below sends.
        String userData = CardGetInfo();
        TimePrint("CardGetInfo");
        if (userData == null) {
            throw new Exception("读身份证文件出错");
        }

        // Each attempt creates a new server session with the same sn and rand. It then sends a
        // stage-0 decrypt with file6002 and filedata, runs card internal auth, and sends a stage-1
        // decrypt whose result is returned.
        for (int i = 0; i < authRetryCnt; i++) {
            LogUtil.println("~~~~~~~~~~~file6002" + file6002);
            if (!ServerAuthWithReader(sn, rand, 0)) {
                errorStep = "ServerAuthWithReader";
            } else {
                // 获取irand
                userData = ServerGetIAuthRnd(file6002, 1);
                TimePrint("ServerAuthInit");
                if (userData == null) {
                    errorStep = "ServerAuthInit";
                } else {
                    // 内部认证
                    error6002Time = System.currentTimeMillis();
                    userData = CardIAuth(userData);
                    error6002Time = System.currentTimeMillis() - error6002Time;
                    TimePrint("CardIAuth");
                    if (userData == null) {
                        errorStep = "CardIAuth";
                    } else {
                        userData = ServerGetCardInfo(userData);
                        TimePrint("ServerGetCardInfo");
                        if (userData == null) {
                            errorStep = "ServerGetCardInfo";
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        // Runs only when the method reaches this point; an exception thrown earlier skips it.
        client.getInputProtocol().getTransport().close();
        if (userData == null) {
            throw new Exception("解析卡内容出错2:" + errorStep + error6002Time);
        }

        return userData;
    }

    /**
     * Connects like LocalIDReaderInit but opens no card type. After storing sn it sends the bytes
     * of hex 090f via EXEC_BYTES and keeps the reply as hex in rand for session creation.
     */
    private Boolean ReaderInit() {
        try {
            reader = RFIDReader.getInstance(context, comType);

            ByteArrayInputStream inCom = new ByteArrayInputStream(comType.getBytes());
            reader.control(ReaderExtra.CONNECT, inCom);
            ByteArrayOutputStream msnOutStream = new ByteArrayOutputStream();
            reader.control(ReaderExtra.GET_READER_SN, msnOutStream);
            sn = Ulitily.byte2String(msnOutStream.toByteArray());

            byte[] randomRequest = Ulitily.hexStringToByteArray("090f");
            ByteArrayInputStream APDUinput = new ByteArrayInputStream(randomRequest);
            ByteArrayOutputStream APDUoutput = new ByteArrayOutputStream();

            reader.control(ReaderExtra.EXEC_BYTES, APDUinput, APDUoutput);
            LogUtil.i("", "cmd 1 return:" + Ulitily.byteArrayToHexString(APDUoutput.toByteArray()));
            rand = Ulitily.byteArrayToHexString(APDUoutput.toByteArray());

        } catch (COMException e) {
            LogUtil.w("", "connect reader Exception" + e.getMessage());
            e.printStackTrace();
            try {
                reader.control(ReaderExtra.DISCONNECT);
            } catch (Exception e1) {
                LogUtil.w("", "disconnect reader Exception" + e1.getMessage());
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Reads the serial as hex text rather than through byte2String. Returns null when no reader
     * exists or on error, and a COMException also drops reader.
     */
    private String ReaderGetMsn() {
        String sn = null;
        if (reader == null) {
            return sn;
        }
        try {

            ByteArrayOutputStream msnOutStream = new ByteArrayOutputStream();
            reader.control(ReaderExtra.GET_READER_SN, msnOutStream);
            Log.i("TAG", "reader'sn:" + Ulitily.byteArrayToHexString(msnOutStream.toByteArray()));
            sn = Ulitily.byteArrayToHexString(msnOutStream.toByteArray());
        } catch (COMException e) {
            LogUtil.w("", "connect reader Exception" + e.getMessage());
            e.printStackTrace();
            try {
                reader.control(ReaderExtra.DISCONNECT);
            } catch (Exception e1) {
                LogUtil.w("", "disconnect reader Exception" + e1.getMessage());
            }
            reader = null;
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return sn;
    }

    /**
     * Returns the reader's GET_POWER value, or -1 when no reader exists.
     */
    private int ReaderGetPower() {
        if (reader == null) {
            return -1;
        }
        try {

            int powerValue = reader.control(ReaderExtra.GET_POWER);
            Log.i("", "power: " + powerValue);
            return powerValue;
        } catch (Exception e) {
            return 0;
        }


    }

    /**
     * Opens the cid_card type. Returns false on failure; a COMException also disconnects and drops
     * reader, so the following card steps return null.
     */
    private Boolean CardConnect() {
        if (reader == null) {
            return false;
        }

        try {
            reader.open("cid_card");

        } catch (COMException e) {
            LogUtil.w("", "connect reader Exception" + e.getMessage());
            e.printStackTrace();
            try {
                reader.control(ReaderExtra.DISCONNECT);
            } catch (Exception e1) {
                LogUtil.w("", "disconnect reader Exception" + e1.getMessage());
            }
            reader = null;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Sends the file index text, such as "6002", via GET_CID_INFO and decodes the reply with
     * byte2String. A COMException gives null; other exceptions reach the caller.
     */
    private String CardReadFile(String indexHex) throws Exception {
        if (reader == null) {
            return null;
        }
        String cardFile = null;
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(indexHex.getBytes());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            reader.control(ReaderExtra.GET_CID_INFO, input, output);
            cardFile = Ulitily.byte2String(output.toByteArray());
        } catch (COMException e) {
            LogUtil.w("", "connect reader Exception" + e.getMessage());
            e.printStackTrace();
            try {
                reader.control(ReaderExtra.DISCONNECT);
            } catch (Exception e1) {
                LogUtil.w("", "disconnect reader Exception" + e1.getMessage());
            }
            reader = null;
            return null;
        }

        return cardFile;
    }

    /**
     * Stores file 6002 in file6002 and returns it; an exception from the read becomes null, which
     * the caller reports as a failed basic read.
     */
    private String CardInit() {
        try {
            file6002 = CardReadFile("6002");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file6002;
    }

    /**
     * Passes the server's text to the card via APDU_STRING and returns the card's reply, or null
     * when the reader is gone.
     */
    private String CardIAuth(String rand) throws Exception {
        String rand_encrypted = null;
        if (reader == null) {
            return null;
        }
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(rand.getBytes());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            reader.control(ReaderExtra.APDU_STRING, input, output);
            rand_encrypted = Ulitily.byte2String(output.toByteArray());
            LogUtil.println("encrypted irand: " + rand_encrypted);
        } catch (COMException e) {
            LogUtil.w("", "connect reader Exception" + e.getMessage());
            e.printStackTrace();
            try {
                reader.control(ReaderExtra.DISCONNECT);
            } catch (Exception e1) {
                LogUtil.w("", "disconnect reader Exception" + e1.getMessage());
            }
            reader = null;
            return null;
        }

        return rand_encrypted;
    }

    /**
     * Sends the fixed command text 0084000008 and keeps the reply in erand. ServerGetCardInfo
     * later reuses erand, so it must stay unchanged between the two loops.
     */
    private String CardGetEAuthRnd() throws Exception {
        if (reader == null) {
            return null;
        }
        try {
            String rand = "0084000008";
            ByteArrayInputStream input = new ByteArrayInputStream(rand.getBytes());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            reader.control(ReaderExtra.APDU_STRING, input, output);
            erand = Ulitily.byte2String(output.toByteArray());
            LogUtil.println("external random: " + erand);
        } catch (COMException e) {
            LogUtil.w("", "connect reader Exception" + e.getMessage());
            e.printStackTrace();
            try {
                reader.control(ReaderExtra.DISCONNECT);
            } catch (Exception e1) {
                LogUtil.w("", "disconnect reader Exception" + e1.getMessage());
            }
            reader = null;
            return null;
        }

        return erand;
    }

    /**
     * Prefixes the reordered server random with 0403 and sends it via EXEC_STRING; the reader's
     * text reply goes back to the server at stage 1.
     */
    private String ReaderAuth(String eauth) throws Exception {
        if (reader == null) {
            return null;
        }
        try {
            eauth = "0403" + eauth;
            ByteArrayInputStream input = new ByteArrayInputStream(eauth.getBytes());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            reader.control(ReaderExtra.EXEC_STRING, input, output);
            eauth = output.toString();
        } catch (COMException e) {
            LogUtil.w("", "connect reader Exception" + e.getMessage());
            e.printStackTrace();
            try {
                reader.control(ReaderExtra.DISCONNECT);
            } catch (Exception e1) {
                LogUtil.w("", "disconnect reader Exception" + e1.getMessage());
            }
            reader = null;
            return null;
        }

        return eauth;
    }

    /**
     * Reads files 6011, 6012, 6013 and 6021 in that order. Any null reply returns null and leaves
     * filedata unchanged; replies A, B, C and D give "A&B&C&D".
     */
    private String CardGetInfo() throws Exception {
        String name = CardReadFile("6011");
        String sex = CardReadFile("6012");
        String separator = "&";
        String nation = CardReadFile("6013");
        String validity = CardReadFile("6021");
        if (name == null || sex == null || nation == null || validity == null) {
            return null;
        }

        filedata = name + separator + sex + separator + nation + separator + validity;
        LogUtil.println("file6011 6012 6013 6021:" + filedata);

        return filedata;
    }

    /**
     * Sends the server's stage-1 result to the card. Succeeds only when the reply text contains
     * 9000 anywhere; any other reply, or a COMException, returns false.
     */
    private Boolean CardEAuth(String rand) throws Exception {
        if (rand == null) {
            LogUtil.println("ServerGetIAuthRnd invalid parameter");
            return false;
        }
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(rand.getBytes());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            reader.control(ReaderExtra.APDU_STRING, input, output);
            rand = Ulitily.byte2String(output.toByteArray());
            LogUtil.println("eauthResult:" + rand);
            if (!rand.contains("9000")) {
                LogUtil.println("fail to do extern auth for card...");
                return false;
            }
        } catch (COMException e) {
            LogUtil.w("", "connect reader Exception" + e.getMessage());
            e.printStackTrace();
            try {
                reader.control(ReaderExtra.DISCONNECT);
            } catch (Exception e1) {
                LogUtil.w("", "disconnect reader Exception" + e1.getMessage());
            }
            reader = null;
            return false;
        }

        return true;
    }

    /**
     * Builds a Thrift binary-protocol client on a socket to ipAddr port 8101 and opens it. Returns
     * false on any exception.
     */
    private Boolean ServerConnect() {
        try {
            TTransport m_certServer = new TSocket(ipAddr, 8101);
            TBinaryProtocol m_certProtocol = new TBinaryProtocol(m_certServer);
            client = new samboxsvr.Client(m_certProtocol);

            m_certServer.open();
        } catch (Exception ex) {
            LogUtil.println("exception:" + ex.getMessage());
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Two-stage session creation. Stage 0 sends the serial and reader random; the server's random
     * is byte-reordered and passed to the reader, and the reader's reply goes back at stage 1. An
     * echo request then confirms the session.
     */
    private Boolean ServerAuthWithReader(String sn, String readerRand, int nFun) {
        boolean succeededCode = false;
        if (sn == null || readerRand == null) {
            return succeededCode;
        }
        try {
            create_req creq = new create_req();
            creq.serial = sn;
            creq.random = readerRand;
            creq.stage = 0;

            creq.isSetSerial();
            creq.isSetRandom();

            crsp = client.create(creq);
            if (crsp.state < 0) {
                LogUtil.println("fail to create state machine...");
                return succeededCode;
            }

            LogUtil.println("++++crsp.smid is " + crsp.statMachId);
            LogUtil.println("++++ crsp.rand is " + crsp.random);

            // With 34 characters the swap loop covers eight full 4-character groups and leaves a
            // final pair. Lengths where length minus 2 is not a multiple of 4 make subSequence run
            // past the end, and the catch below returns false.
            if (crsp.random.length() < 34) {
                LogUtil.println("invalid data length");
                return succeededCode;
            }

            String rand = "";
            int i;// 高字节低字节换个顺
            // Swaps the two characters pairs in each group of four, so "AABBCCDD…" becomes
            // "BBAADDCC…". The loop ends with i at length minus 2, and that last pair is appended
            // unchanged.
            for (i = 0; i < crsp.random.length() - 2; i += 4) {
                rand += crsp.random.subSequence(i + 2, i + 4);
                rand += crsp.random.subSequence(i, i + 2);
            }
            rand += crsp.random.substring(i, i + 2);
            String randResult = ReaderAuth(rand);
            if (randResult == null) {
                LogUtil.println("ReaderAuth fail");
                return succeededCode;
            }
            LogUtil.println("++++randResult is " + randResult);

            // A reader reply shorter than 5 characters counts as rejection, and no stage-1 request
            // is sent.
            if (randResult.length() < 5) {
                LogUtil.println("fail to auth server...");
                return succeededCode;
            }

            // Reuses the same request with stage 1, the same serial and the reader's reply as the
            // random.
            creq.stage = 1;
            creq.random = randResult;
            creq.isSetRandom();
            crsp = client.create(creq);
            if (crsp.state < 0) {
                LogUtil.println("fail to auth reader...");
                return succeededCode;
            }
            LogUtil.println("create machine successfully...");

            // The echo only confirms that the server accepts requests on the new statMachId; its
            // content is just logged.
            echo_req ereq = new echo_req();
            ereq.statMachId = crsp.statMachId;
            ereq.content = "hello samboxsvr...";
            echo_rsp ersp = client.echo(ereq);
            if (ersp.state < 0) {
                LogUtil.println("fail to echo...");
                return succeededCode;
            }
            LogUtil.println("server echo: " + ersp.content);

            succeededCode = true;
        } catch (Exception ex) {
            LogUtil.println("exception:" + ex.getMessage());
            ex.printStackTrace();
            return succeededCode;
        }

        return succeededCode;
    }

    /**
     * Stage 0 starts an encrypt exchange with the certificate and returns the server's internal
     * random. Stage 1 starts a decrypt exchange with the certificate and filedata. Any other value
     * gives null. The request is kept in a field for the stage-1 call that follows.
     */
    private String ServerGetIAuthRnd(String data, int stage) throws Exception {
        if (data == null) {
            LogUtil.println("ServerGetIAuthRnd invalid parameter");
            return null;
        }
        if (stage == 0) {
            LogUtil.println("~~~~~~~~~~~file6002" + data);
            enreq = new encrypt_req();
            enreq.statMachId = crsp.statMachId;
            enreq.stage = 0;
            enreq.certificate = data;
            enreq.isSetCertificate();
            LogUtil.println("~~~~~~~~~~~length:" + enreq.certificate.length());
            encrypt_rsp enrsp = client.encrypt(enreq);
            if (enrsp.state < 0) {
                LogUtil.println("fail to encrypt, stage 0...");
                return null;
            }
            LogUtil.println("success to encrypt, stage 0...");
            LogUtil.println(" rand:" + enrsp.internRandom);
            return enrsp.internRandom;
        } else if (stage == 1) {
            dreq = new decrypt_req();
            dreq.statMachId = crsp.statMachId;
            // The request's own stage is 0 even though this branch is chosen by stage == 1.
            dreq.stage = 0;
            dreq.certificate = data;
            dreq.data = filedata;
            dreq.isSetCertificate();
            dreq.isSetData();
            decrypt_rsp drsp = client.decrypt(dreq);
            if (drsp.state < 0) {
                LogUtil.println("fail to decrypt, stage 0...");
                return null;
            }
            LogUtil.println("success to decrypt, stage 0...");
            LogUtil.println("rand:" + drsp.internRandom);
            return drsp.internRandom;
        } else {
            return null;
        }
    }

    /**
     * Needs at least 44 characters: characters 0–21 become internRandom and 22–43 externRandom,
     * and any extra is ignored. Reuses enreq, so a stage-0 ServerGetIAuthRnd must come first.
     */
    private String ServerAuth(String data) throws Exception {
        if (data == null || data.length() < 44) {
            LogUtil.println("ServerAuth invalid parameter");
            return null;
        }
        enreq.stage = 1;
        enreq.externRandom = data.substring(22, 44);
        enreq.internRandom = data.substring(0, 22);
        encrypt_rsp enrsp = client.encrypt(enreq);
        if (enrsp.state < 0) {
            LogUtil.println("fail to encrypt, stage 1...");
            return null;
        }
        LogUtil.println("success to encrypt, stage 1...");
        LogUtil.println("result: " + enrsp.result);
        return enrsp.result;
    }

    /**
     * Completes the decrypt exchange begun by ServerGetIAuthRnd with stage 1. Sends the card's
     * reply as internRandom and erand as data; the server's result is the returned card info.
     */
    private String ServerGetCardInfo(String data) throws Exception {
        dreq.internRandom = data;
        dreq.data = erand;
        dreq.stage = 1;
        drsp = client.decrypt(dreq);
        if (drsp.state < 0) {
            LogUtil.println("fail to decrypt, stage 1...");
            return null;
        }
        LogUtil.println("success to decrypt, stage 1...");
        LogUtil.println("result: " + drsp.result);
        return drsp.result;
    }

    /**
     * Optional; with no listener set, the send methods do nothing.
     */
    public void setReadListener(ReadListener readListener) {

        this.readListener = readListener;
    }

    /**
     * Progress codes: getIDInfoString() sends 1, 4 and 5, and the local read sends 1.
     */
    public void sendReadInfo(int readValue) {
        if (readListener != null)
            readListener.readStatus(readValue);
    }

    /**
     * Forwards the power value read in getIDInfoString(String).
     */
    public void sendReadPower(int readValue) {
        if (readListener != null)
            readListener.readPoverNum(readValue);
    }

    /**
     * Forwards the hex serial read in getIDInfoString(String).
     */
    public void sendReadMsn(String readValue) {
        if (readListener != null)
            readListener.readMsn(readValue);
    }
}
