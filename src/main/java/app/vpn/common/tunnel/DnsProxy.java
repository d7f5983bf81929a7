package app.vpn.common.tunnel;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.dns.DnsHeaderWriter;
import app.dns.DnsMessage;
import app.dns.DnsQuestion;
import app.util.ByteUtils;

/**
 * Answers DNS queries inside the VPN: an A query gets a fake address from 10.111.0.0/16,
 * remembered with its name, so the TCP proxy can send the name to the server; other types get
 * an empty answer.
 */
public class DnsProxy {
    private static final int FAKE_NETWORK = 0x0A6F0000;
    private final Map<String, Integer> ipOfName = new ConcurrentHashMap<>();
    private final Map<Integer, String> nameOfIp = new ConcurrentHashMap<>();

    public String nameOf(int ip) {
        return nameOfIp.get(ip);
    }

    private synchronized int fakeIp(String name) {
        Integer ip = ipOfName.get(name);
        if (ip == null) {
            ip = FAKE_NETWORK | (ipOfName.size() + 1) & 0xFFFF;
            ipOfName.put(name, ip);
            nameOfIp.put(ip, name);
        }
        return ip;
    }

    /**
     * Turns the query at data[offset, offset + length) into its answer in place.
     * Returns the answer's length, or -1 for a message that is not a query it can read.
     */
    public int answer(byte[] data, int offset, int length) {
        DnsMessage message;
        try {
            message = DnsMessage.parse(ByteBuffer.wrap(data, offset, length).slice());
        } catch (RuntimeException e) {
            return -1;
        }
        if (message == null || message.questions.length == 0) {
            return -1;
        }
        DnsQuestion question = message.questions[0];
        int end = question.getStartOffset() + question.getLength();
        DnsHeaderWriter writer = new DnsHeaderWriter(data, offset);
        writer.setFlags((short) 0x8180);
        writer.setQuestionCount((short) 1);
        writer.setAdditionalCount((short) 0);
        if (question.type == 1) {
            writer.setAnswerCounts(1 << 16); // one answer, no authority
            ByteUtils.writeShort(data, end, (short) 0xC00C); // the name of the question at 12
            ByteUtils.writeInt(data, end + 2, 0x00010001); // type A, class IN
            ByteUtils.writeInt(data, end + 6, 60); // TTL
            ByteUtils.writeShort(data, end + 10, (short) 4);
            ByteUtils.writeInt(data, end + 12, fakeIp(question.name));
            end += 16;
        } else {
            writer.setAnswerCounts(0);
        }
        return end - offset;
    }
}
