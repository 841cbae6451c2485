package app.media;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Hidden file names: "0" followed by the UTF-8 bytes of the original name in lower-case Base32
 * (a-z, 2-7, no padding). Only those characters are used, so the name is valid on ext4, vfat and
 * through SAF, and two names never differ by case alone. Each byte takes 1.6 characters: names of
 * up to 156 bytes fit in 255 bytes with ".hf".
 */
public final class FileNameCodec {
    private static final String PREFIX = "0";
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz234567";

    private FileNameCodec() {
    }

    public static String encodeName(String name) {
        StringBuilder sb = new StringBuilder(PREFIX);
        int buffer = 0;
        int bits = 0;
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                sb.append(ALPHABET.charAt((buffer >> bits) & 31));
            }
            buffer &= (1 << bits) - 1;
        }
        if (bits > 0) {
            sb.append(ALPHABET.charAt((buffer << (5 - bits)) & 31));
        }
        return sb.toString();
    }

    /**
     * A name that is not exactly what encodeName writes (in either case) is returned unchanged.
     */
    public static String decodeName(String name) {
        String s = name.toLowerCase(Locale.ROOT);
        if (!s.startsWith(PREFIX)) {
            return name;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (int i = PREFIX.length(); i < s.length(); i++) {
            int value = ALPHABET.indexOf(s.charAt(i));
            if (value < 0) {
                return name;
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.write(buffer >> bits);
                buffer &= (1 << bits) - 1;
            }
        }
        // encodeName leaves fewer than 5 padding bits, all zero.
        if (bits >= 5 || buffer != 0) {
            return name;
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(out.toByteArray())).toString();
        } catch (CharacterCodingException e) {
            return name;
        }
    }
}
