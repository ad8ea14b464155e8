/*
 * Stand-in for the sambox certification server that com.bit.rfid.Authentication signs in to
 * (Thrift, TBinaryProtocol over a plain socket, port 8101). It keeps one state machine per create:
 * create stage 0 answers a 17-byte challenge for the reader, stage 1 takes the reader's answer;
 * encrypt/decrypt stage 0 give an INTERNAL AUTHENTICATE command for the card, encrypt stage 1
 * answers the card's challenge with an EXTERNAL AUTHENTICATE command, decrypt stage 1 gives back
 * the card files it was sent. No keys: the answers come from what it is sent and fresh randoms.
 * Run: mvn -q compile exec:java -Dexec.mainClass=stubs.sambox.SamboxServer [-Dexec.args=PORT]
 */
package stubs.sambox;

import com.bit.sambox.*;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class SamboxServer implements samboxsvr.Iface {
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, String[]> machines = new HashMap<>(); // id -> serial, certificate, data
    private final Map<String, Integer> bySerial = new HashMap<>();
    private int nextId = 1;
    private TServer server;

    public static void main(String[] args) throws Exception {
        new SamboxServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8101).join();
    }

    public Thread start(int port) throws Exception {
        server = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(port))
                .processor(new samboxsvr.Processor<>(this)));
        Thread t = new Thread(server::serve, "sambox");
        t.start();
        while (!server.isServing()) Thread.sleep(10);
        return t;
    }

    public void stop() {
        server.stop();
    }

    private String hex(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return toHex(b);
    }

    private static String toHex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    @Override
    public synchronized create_rsp create(create_req req) {
        create_rsp rsp = new create_rsp();
        if (empty(req.serial) || empty(req.random)) {
            rsp.state = -1;
        } else if (req.stage == 0) {
            // 新状态机：给读写器一个挑战随机数
            rsp.statMachId = nextId++;
            rsp.random = hex(17);
            machines.put(rsp.statMachId, new String[]{req.serial, null, null});
            bySerial.put(req.serial, rsp.statMachId);
        } else {
            Integer id = bySerial.get(req.serial);
            rsp.state = id == null ? -1 : 0;
            rsp.statMachId = id == null ? 0 : id;
        }
        return rsp;
    }

    @Override
    public synchronized echo_rsp echo(echo_req req) {
        echo_rsp rsp = new echo_rsp();
        rsp.state = machines.containsKey(req.statMachId) ? 0 : -1;
        rsp.content = req.content;
        return rsp;
    }

    @Override
    public synchronized encrypt_rsp encrypt(encrypt_req req) throws org.apache.thrift.TException {
        encrypt_rsp rsp = new encrypt_rsp();
        String[] m = machines.get(req.statMachId);
        if (m == null || empty(req.certificate)) {
            rsp.state = -1;
        } else if (req.stage == 0) {
            m[1] = req.certificate;
            rsp.internRandom = "0088000008" + hex(8);
        } else if (empty(req.internRandom) || empty(req.externRandom)) {
            rsp.state = -1;
        } else {
            // 用卡的证书回答卡的外部认证随机数
            rsp.result = "0082000008" + digest(m[1] + req.externRandom);
        }
        return rsp;
    }

    @Override
    public synchronized decrypt_rsp decrypt(decrypt_req req) {
        decrypt_rsp rsp = new decrypt_rsp();
        String[] m = machines.get(req.statMachId);
        if (m == null || empty(req.certificate)) {
            rsp.state = -1;
        } else if (req.stage == 0) {
            m[1] = req.certificate;
            m[2] = req.data;
            rsp.internRandom = "0088000008" + hex(8);
        } else if (empty(req.internRandom) || m[2] == null) {
            rsp.state = -1;
        } else {
            rsp.result = m[2];
        }
        return rsp;
    }

    private static String digest(String s) throws org.apache.thrift.TException {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
            return toHex(d).substring(0, 16);
        } catch (Exception e) {
            throw new org.apache.thrift.TException(e);
        }
    }
}
