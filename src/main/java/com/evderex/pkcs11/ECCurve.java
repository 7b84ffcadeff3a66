/*
 * Keeps a fixed table of four named curves, each with its bit size, the DER bytes of its object
 * identifier and a JDK ECParameterSpec resolved once when the class loads. The static find
 * overloads map a name, spec, bit count or OID encoding to a table entry and return null when none
 * matches. derEncodePoint and derDecodePoint convert between an ECPoint and the uncompressed point
 * format wrapped in a DER octet string, with each coordinate padded to the curve's byte size.
 */
package com.evderex.pkcs11;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;

public final class ECCurve
{
    private ECParameterSpec spec;
    private String name;
    private int bits;
    private byte[] oidBin;

    private static final ECCurve[] curves = {
        new ECCurve("secp256r1", 256, new byte[] { 6, 8, 42, (byte) 134, 72, (byte) 206, 61, 3, 1, 7 }),
        new ECCurve("secp384r1", 384, new byte[] { 6, 5, 43, (byte) 129, 4, 0, 0x22 }),
        new ECCurve("secp521r1", 521, new byte[] { 6, 5, 43, (byte) 129, 4, 0, 0x23 }),
        new ECCurve("secp256k1", 256, new byte[] { 6, 5, 43, (byte) 129, 4, 0, 10 })
    };

    private ECCurve(String name, int bits, byte[] oidBin)
    {
        this.name = name;
        this.bits = bits;
        this.oidBin = oidBin;

        // If the platform cannot resolve a curve name, the RuntimeException escapes the static
        // table initializer and the class fails to load.
        try
        {
            AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance("EC");
            algorithmParameters.init(new ECGenParameterSpec(name));
            this.spec = algorithmParameters.getParameterSpec(ECParameterSpec.class);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public byte[] getOidBin()
    {
        return oidBin;
    }

    public ECParameterSpec getSpec()
    {
        return spec;
    }

    public int getSize()
    {
        // Rounds up to whole bytes: 256 bits give 32, and 521 bits give 66.
        return (bits + 7) / 8;
    }

    public int getBits()
    {
        return bits;
    }

    public static ECCurve find(String name)
    {
        for (ECCurve curve : curves)
        {
            if (curve.name.equals(name))
                return curve;
        }

        return null;
    }

    public static ECCurve find(ECParameterSpec spec)
    {
        for (ECCurve curve : curves)
        {
            if (curve.spec.equals(spec))
                return curve;

            // Falls back to comparing group orders, so a spec from another provider that is not
            // equal() still matches.
            if (spec.getOrder().equals(curve.getSpec().getOrder()))
                return curve;
        }

        return null;
    }

    /**
     * Returns the first match in table order, so 256 yields secp256r1, never secp256k1.
     */
    public static ECCurve find(int bits)
    {
        for (ECCurve curve : curves)
        {
            if (curve.getBits() == bits)
                return curve;
        }

        return null;
    }


    public static ECCurve find(byte[] oidBin)
    {
        for (ECCurve curve : curves)
        {
            if (Arrays.equals(oidBin, curve.oidBin))
                return curve;
        }

        return null;
    }

    public ECPoint derDecodePoint(byte[] derEnc) throws IOException
    {
        byte[] val = DER.decode(DER.TAG_OCTETSTRING, derEnc);

        int size = getSize();
        // Expects one marker byte plus two coordinates; for secp521r1 that is 1 + 2 * 66 = 133
        // bytes.
        if (val.length != 1 + size * 2)
            throw new IOException("Point does not match field size");
        if (val[0] != 4)
            throw new IOException("Only uncompressed point format supported");

        byte[] xb = Arrays.copyOfRange(val, 1,        1 + size);
        byte[] yb = Arrays.copyOfRange(val, 1 + size, 1 + size * 2);

        return new ECPoint(new BigInteger(1, xb), new BigInteger(1, yb));
    }

    /**
     * Strips the sign byte and any other leading zeros that toByteArray produces, then
     * right-aligns the rest in reqLen bytes, so short coordinates get zero padding in front.
     */
    private static byte[] bigIntToByteArray(BigInteger bigInt,int reqLen)
    {
        // Remove extra 0 at the beginning
        byte[] b = bigInt.toByteArray();
        
        int i;
        for (i = 0; i < b.length; i++)
        {
            if (b[i] != 0)
                break;
        }
        
        int len = b.length - i;           
        byte[] b2 = new byte[reqLen];
        System.arraycopy(b, i, b2, reqLen - len, len);
        
        return b2;
    }

    public byte[] derEncodePoint(ECPoint point)
    {
        int size = getSize();

        // For 256-bit curves the 65-byte content fits the short length form; for secp521r1 the 133
        // bytes need the 0x81 form.
        return DER.encode(DER.TAG_OCTETSTRING, 
            DER.cat(new byte[] { 4 },
            bigIntToByteArray(point.getAffineX(), size), bigIntToByteArray(point.getAffineY(), size))
        );
    }
}
