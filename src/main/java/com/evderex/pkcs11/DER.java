/*
 * Builds and parses minimal DER tag-length-value blocks. cat concatenates arrays, and encode
 * prefixes content with a tag and a short or long form length. decode checks the tag and the
 * declared length before returning the content bytes. ECCurve uses these to wrap and unwrap EC
 * points as octet strings.
 */
package com.evderex.pkcs11;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

public final class DER
{
    public static final byte TAG_SEQUENCE = 0x30;
    public static final byte TAG_INTEGER = 0x2;
    public static final byte TAG_OCTETSTRING = 0x4;

    public static byte[] cat(byte[]... args)
    {
        int size = 0;

        for(byte[] b: args)
            size += b.length;

        byte[] out = new byte[size];
        
        for (int i = 0, j = 0; i < args.length; i++)
        {
            System.arraycopy(args[i], 0, out, j, args[i].length);
            j += args[i].length;
        }

        return out;
    }

    public static byte[] encode(byte tag, byte[] content) 
    {
        // [tag 1 byte][length 1-3 bytes][content]

        int headerLen = 2;
        // The header size follows the length form: 100 bytes give 2 (tag, length), 133 bytes give
        // 3 (tag, 0x81, 133), and 300 bytes give 4 (tag, 0x82, 0x01, 0x2C).
        if (content.length > 127) 
            headerLen++;
        if (content.length >= 256) 
            headerLen++;

        byte[] out = new byte[headerLen + content.length];
        
        // TAG
        out[0] = tag;

        // LEN
        if (content.length <= 127)
            out[1] = (byte) content.length;
        else if (content.length < 256) 
        {
            out[1] = (byte) 0x81;
            out[2] = (byte) content.length;
        } 
        else 
        {
            out[1] = (byte) 0x82;
            out[2] = (byte) (content.length >> 8);
            out[3] = (byte) (content.length);
        }

        System.arraycopy(content, 0, out, out.length - content.length, content.length);
        
        return out;
    }

    public static byte[] encode(BigInteger integer) 
    {
        // toByteArray gives two's-complement bytes, so a positive value whose top bit is set gains
        // a leading zero byte, as DER INTEGER expects.
        return encode(TAG_INTEGER, integer.toByteArray());
    }

    public static byte[] decode(byte tag, byte[] in) throws IOException 
    {
        int inLen = in.length;
        int inPos = 0;

        if (inLen == 0 || in[inPos++]!= tag) 
            throw new IOException("DER format error");

        inLen--;

        if (inLen == 0) 
            throw new IOException("DER format error");

        int remain = in[inPos++] & 0xff;
        inLen--;

        // A set high bit means long form: the low seven bits count the length bytes that follow,
        // read big-endian, so 0x81 0x85 gives 133.
        if ((remain & 0x80) != 0) 
        {
            int length = remain & 0x7f;
            if (inLen < length) 
                throw new IOException("DER format error");
            inLen -= length;

            remain = 0;
            for (int i = 0; i < length; i++) 
                remain = (remain << 8) | (in[inPos++] & 0xFF);
        }

        // The declared length must equal exactly the bytes left, so both trailing data and a short
        // input are rejected.
        if (inLen != remain) 
            throw new IOException("DER format error");

        return Arrays.copyOfRange(in, inPos, in.length);
    }
}
