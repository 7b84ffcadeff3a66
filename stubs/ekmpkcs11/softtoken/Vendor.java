/*
 * Part of the stand-in software token for tests and the example (see Token); not an HSM. The
 * vendor mechanisms no package offers get the plainest algorithm that keeps what the callers rely
 * on: FPE keeps digits, letters and other characters in their class (or text in the caller's
 * alphabet within it), OPE sorts as its input and adds 4 bytes, SPE changes only the low bits, PRF
 * derivation is deterministic, and each decrypt restores what its encrypt took. They are
 * stand-ins, not the vendor's algorithms.
 */
package softtoken;

import static softtoken.Token.*;

import com.evderex.pkcs11.DYCK_AES_SIV_PARAMS;
import com.evderex.pkcs11.DYCK_FPE_PARAMS;
import com.evderex.pkcs11.DYCK_PRF_PARAMS;
import com.evderex.pkcs11.DYCK_SPE_PARAMS;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcECContentSignerBuilder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;

final class Vendor
{
	/** secp256k1, the only curve of Schnorr signatures */
	private static final String SECP256K1 = "1.3.132.0.10";
	/** Length of the X.509 encoding of an X25519 public key */
	private static final int X25519_PUBLIC = 44;

	private Vendor()
	{
	}

	/** Encryption and decryption of the vendor mechanisms */
	static Mechanisms.Fn cipher(boolean encrypt, Mechanisms.Mech m, Obj key)
	{
		switch (m.type)
		{
			case 0x80007E41: // AES-XTS, the tweak in the parameter
				return in -> xts(key.bytes(CKA_VALUE), m.param, in, encrypt);
			case 0x80007E01: // AES-SIV
			{
				byte[][] headers = m.struct == null ? null : m.struct(DYCK_AES_SIV_PARAMS.class).headers;
				return in -> siv(key.bytes(CKA_VALUE), headers == null ? new byte[0][] : headers, in, encrypt);
			}
			case 0x80007E13: // SPE
			{
				int bits = m.struct(DYCK_SPE_PARAMS.class).bits;
				return in -> spe(key.bytes(CKA_VALUE), bits, in, encrypt);
			}
			case 0x80007E14: // FPE
			{
				DYCK_FPE_PARAMS fpe = m.struct(DYCK_FPE_PARAMS.class);
				return in -> fpe(key.bytes(CKA_VALUE), fpe.mode, fpe.format, in, encrypt);
			}
			case 0x80007E15: // OPE
				return in -> ope(key.bytes(CKA_VALUE), in, encrypt);
			case 0x80007E51: // LIMA
				return in -> encrypt ? limaEncrypt(key.bytes(CKA_LIMA_PUBLIC), in) : limaDecrypt(key.bytes(CKA_VALUE), in);
			case 0x80007E21: // password: a verifier, salt and HMAC, that only verify reads
				if (!encrypt)
					throw new Fail(CKR_MECHANISM_INVALID);
				return in -> {
					byte[] salt = new byte[16];
					RANDOM.nextBytes(salt);
					return Mechanisms.concat(salt, hmac(key.bytes(CKA_VALUE), salt, in));
				};
			default:
				throw new Fail(CKR_MECHANISM_INVALID);
		}
	}

	/** Signatures of the vendor mechanisms */
	static Mechanisms.Op sign(Mechanisms.Mech m, Obj key)
	{
		switch (m.type)
		{
			case 0x80007E21: // password: verifies what encrypt made
				return Mechanisms.signature(in -> {
					throw new Fail(CKR_MECHANISM_INVALID);
				}, (in, verifier) -> verifier.length == 48
					&& MessageDigest.isEqual(hmac(key.bytes(CKA_VALUE), Arrays.copyOf(verifier, 16), in), Arrays.copyOfRange(verifier, 16, 48)));
			case 0x80007E90: // Schnorr on secp256k1
				if (!ASN1ObjectIdentifier.getInstance(key.bytes(CKA_EC_PARAMS)).getId().equals(SECP256K1))
					throw new Fail(CKR_KEY_TYPE_INCONSISTENT);
				return Mechanisms.signature(in -> schnorrSign(Mechanisms.ecPrivate(key), in), (in, signature) -> schnorrVerify(Mechanisms.ecPublic(key), in, signature));
			default:
				throw new Fail(CKR_MECHANISM_INVALID);
		}
	}

	/** PRF derivation: the same key, type and tweak give the same value */
	static byte[] derive(Mechanisms.Mech m, Obj base) throws Exception
	{
		if (m.type != 0x80007E11)
			throw new Fail(CKR_MECHANISM_INVALID);
		DYCK_PRF_PARAMS prf = m.struct(DYCK_PRF_PARAMS.class);
		byte[] tweak = prf.tweak == null ? EMPTY : prf.tweak;
		return expand(base.bytes(CKA_VALUE), prf.lenBytes, "PRF".getBytes(), ByteBuffer.allocate(4).putInt(prf.prfType).array(), tweak);
	}

	static byte[] hmac(byte[] key, byte[]... parts) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		for (byte[] part : parts)
			mac.update(part);
		return mac.doFinal();
	}

	/** length bytes of HMAC-SHA256 in counter mode over the parts */
	static byte[] expand(byte[] key, int length, byte[]... parts) throws Exception
	{
		byte[] out = new byte[length];
		for (int i = 0; i * 32 < length; i++)
		{
			byte[] block = hmac(key, ByteBuffer.allocate(4).putInt(i).array(), Mechanisms.concat(parts));
			System.arraycopy(block, 0, out, i * 32, Math.min(32, length - i * 32));
		}
		return out;
	}

	private static BigInteger number(byte[] key, int bits, String... parts) throws Exception
	{
		return new BigInteger(1, expand(key, (bits + 7) / 8 + 8, String.join(" ", parts).getBytes()));
	}

	// AES-XTS (IEEE 1619) on whole blocks: the key is the data key and the tweak key

	static byte[] xts(byte[] key, byte[] iv, byte[] data, boolean encrypt) throws Exception
	{
		if (data.length == 0 || data.length % 16 != 0)
			throw new Fail(encrypt ? CKR_DATA_LEN_RANGE : CKR_ENCRYPTED_DATA_LEN_RANGE);
		if (iv == null || iv.length != 16)
			throw new Fail(CKR_MECHANISM_PARAM_INVALID);
		int half = key.length / 2;
		Cipher blocks = Cipher.getInstance("AES/ECB/NoPadding");
		blocks.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, half, "AES"));
		Cipher tweaks = Cipher.getInstance("AES/ECB/NoPadding");
		tweaks.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, half, half, "AES"));
		byte[] t = tweaks.doFinal(iv);
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += 16)
		{
			byte[] block = new byte[16];
			for (int j = 0; j < 16; j++)
				block[j] = (byte)(data[i + j] ^ t[j]);
			block = blocks.doFinal(block);
			for (int j = 0; j < 16; j++)
				out[i + j] = (byte)(block[j] ^ t[j]);
			// t times alpha in GF(2^128), little-endian
			int carry = (t[15] & 0x80) != 0 ? 0x87 : 0;
			for (int j = 15; j > 0; j--)
				t[j] = (byte)((t[j] << 1) | ((t[j - 1] & 0xFF) >>> 7));
			t[0] = (byte)((t[0] << 1) ^ carry);
		}
		return out;
	}

	// AES-SIV (RFC 5297): the key is the S2V key and the CTR key; the output is V and the ciphertext

	static byte[] siv(byte[] key, byte[][] headers, byte[] data, boolean encrypt) throws Exception
	{
		int half = key.length / 2;
		byte[] macKey = Arrays.copyOf(key, half);
		byte[] ctrKey = Arrays.copyOfRange(key, half, key.length);
		if (encrypt)
		{
			byte[] v = s2v(macKey, headers, data);
			return Mechanisms.concat(v, ctr(ctrKey, v, data));
		}
		if (data.length < 16)
			throw new Fail(CKR_ENCRYPTED_DATA_LEN_RANGE);
		byte[] v = Arrays.copyOf(data, 16);
		byte[] plain = ctr(ctrKey, v, Arrays.copyOfRange(data, 16, data.length));
		if (!MessageDigest.isEqual(v, s2v(macKey, headers, plain)))
			throw new Fail(CKR_ENCRYPTED_DATA_INVALID);
		return plain;
	}

	private static byte[] cmac(byte[] key, byte[] data)
	{
		CMac mac = new CMac(AESEngine.newInstance());
		mac.init(new KeyParameter(key));
		mac.update(data, 0, data.length);
		byte[] out = new byte[16];
		mac.doFinal(out, 0);
		return out;
	}

	private static byte[] dbl(byte[] block)
	{
		byte[] out = new byte[16];
		for (int i = 0; i < 16; i++)
			out[i] = (byte)((block[i] << 1) | (i < 15 ? (block[i + 1] & 0xFF) >>> 7 : 0));
		if ((block[0] & 0x80) != 0)
			out[15] ^= (byte)0x87;
		return out;
	}

	private static void xor(byte[] into, int offset, byte[] block)
	{
		for (int i = 0; i < block.length; i++)
			into[offset + i] ^= block[i];
	}

	private static byte[] s2v(byte[] key, byte[][] headers, byte[] data)
	{
		byte[] d = cmac(key, new byte[16]);
		for (byte[] header : headers)
		{
			d = dbl(d);
			xor(d, 0, cmac(key, header));
		}
		byte[] t;
		if (data.length >= 16)
		{
			t = data.clone();
			xor(t, t.length - 16, d);
		}
		else
		{
			t = Arrays.copyOf(data, 16);
			t[data.length] = (byte)0x80;
			xor(t, 0, dbl(d));
		}
		return cmac(key, t);
	}

	private static byte[] ctr(byte[] key, byte[] v, byte[] data) throws Exception
	{
		byte[] q = v.clone();
		q[8] &= 0x7F;
		q[12] &= 0x7F;
		Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(q));
		return c.doFinal(data);
	}

	// SPE: a Feistel network over the low bits of the little-endian value; the rest stays

	static byte[] spe(byte[] key, int bits, byte[] data, boolean encrypt) throws Exception
	{
		if (bits < 1 || bits > data.length * 8)
			throw new Fail(CKR_MECHANISM_PARAM_INVALID);
		byte[] le = data.clone();
		reverse(le);
		BigInteger value = new BigInteger(1, le);
		int leftBits = bits / 2, rightBits = bits - leftBits;
		BigInteger left = value.shiftRight(rightBits).and(mask(leftBits));
		BigInteger right = value.and(mask(rightBits));
		for (int i = 0; i < 8; i++)
		{
			int round = encrypt ? i : 7 - i;
			// each round changes one half by a function of the other, so it undoes itself
			if (round % 2 == 0)
				left = left.xor(number(key, leftBits, "SPE", "" + round, "" + bits, right.toString()).and(mask(leftBits)));
			else
				right = right.xor(number(key, rightBits, "SPE", "" + round, "" + bits, left.toString()).and(mask(rightBits)));
		}
		value = value.andNot(mask(bits)).or(left.shiftLeft(rightBits)).or(right);
		byte[] out = Mechanisms.unsigned(value, data.length);
		reverse(out);
		return out;
	}

	private static BigInteger mask(int bits)
	{
		return BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE);
	}

	private static void reverse(byte[] data)
	{
		for (int i = 0, j = data.length - 1; i < j; i++, j--)
		{
			byte b = data[i];
			data[i] = data[j];
			data[j] = b;
		}
	}

	// FPE: each digit and letter moves within its class by a key stream that follows the text
	// before it; every other character stays. Modes 1 to 4 carry UTF-8 text, mode 5 UTF-16BE; in
	// mode 5, text drawn wholly from the alphabet (the characters of format) moves within it.

	private static final String[] CLASSES = {"0123456789", "abcdefghijklmnopqrstuvwxyz", "ABCDEFGHIJKLMNOPQRSTUVWXYZ"};

	static byte[] fpe(byte[] key, int mode, char[] format, byte[] data, boolean encrypt) throws Exception
	{
		if (mode < 1 || mode > 5)
			throw new Fail(CKR_MECHANISM_PARAM_INVALID);
		Charset charset = mode == 5 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8;
		char[] in = new String(data, charset).toCharArray();
		char[] out = new char[in.length];
		// the plain text, which decryption recovers as it goes
		char[] plain = encrypt ? in : out;
		String tweak = mode + " " + (format == null ? "" : new String(format));
		String alphabet = mode != 5 || format == null ? ""
			: new String(format).chars().distinct().mapToObj(c -> String.valueOf((char)c)).collect(Collectors.joining());
		boolean within = !alphabet.isEmpty() && new String(in).chars().allMatch(c -> alphabet.indexOf(c) >= 0);
		for (int i = 0; i < in.length; i++)
		{
			char c = in[i];
			String set = within ? alphabet : null;
			for (String s : CLASSES)
				if (set == null && s.indexOf(c) >= 0)
					set = s;
			out[i] = c;
			if (set == null)
				continue;
			int radix = set.length();
			int shift = number(key, 32, "FPE", tweak, new String(plain, 0, i)).mod(BigInteger.valueOf(radix)).intValue();
			out[i] = set.charAt((set.indexOf(c) + (encrypt ? shift : radix - shift)) % radix);
		}
		return new String(out).getBytes(charset);
	}

	// OPE: the input's numbers are split in halves and mapped to keyed splits of a range 2^32
	// times larger, so order is kept

	static byte[] ope(byte[] key, byte[] data, boolean encrypt) throws Exception
	{
		int n = encrypt ? data.length : data.length - 4;
		if (n < 1)
			throw new Fail(encrypt ? CKR_DATA_LEN_RANGE : CKR_ENCRYPTED_DATA_LEN_RANGE);
		BigInteger given = new BigInteger(1, data);
		BigInteger dlo = BigInteger.ZERO, dhi = mask(8 * n), rlo = BigInteger.ZERO, rhi = mask(8 * n + 32);
		while (dhi.compareTo(dlo) > 0)
		{
			BigInteger count = dhi.subtract(dlo).add(BigInteger.ONE);
			BigInteger range = rhi.subtract(rlo).add(BigInteger.ONE);
			BigInteger left = count.shiftRight(1);
			BigInteger dmid = dlo.add(left);
			BigInteger span = range.subtract(count).add(BigInteger.ONE);
			BigInteger rmid = rlo.add(left).subtract(BigInteger.ONE)
				.add(number(key, span.bitLength(), "OPE", "" + n, dlo.toString(), dhi.toString(), rlo.toString(), rhi.toString()).mod(span));
			if (encrypt ? given.compareTo(dmid) < 0 : given.compareTo(rmid) <= 0)
			{
				dhi = dmid.subtract(BigInteger.ONE);
				rhi = rmid;
			}
			else
			{
				dlo = dmid;
				rlo = rmid.add(BigInteger.ONE);
			}
		}
		BigInteger range = rhi.subtract(rlo).add(BigInteger.ONE);
		BigInteger point = rlo.add(number(key, range.bitLength(), "OPE", "" + n, dlo.toString()).mod(range));
		if (encrypt)
			return Mechanisms.unsigned(point, n + 4);
		if (!point.equals(given))
			throw new Fail(CKR_ENCRYPTED_DATA_INVALID);
		return Mechanisms.unsigned(dlo, n);
	}

	// LIMA stand-in: an X25519 key agreement with a fresh key and AES-GCM, padded to LIMA's
	// ciphertext size for the message length (N = 1024, a 32-byte seed, at most 96 bytes)

	static int limaSize(int messageLength)
	{
		return ((messageLength + 32) * 8 + 1024) * 3 + 3;
	}

	private static Cipher limaCipher(int mode, PublicKey ephemeral, java.security.Key own, PublicKey peer) throws Exception
	{
		KeyAgreement agreement = KeyAgreement.getInstance("X25519");
		agreement.init(own);
		agreement.doPhase(peer, true);
		byte[] key = MessageDigest.getInstance("SHA-256").digest(Mechanisms.concat(agreement.generateSecret(), ephemeral.getEncoded()));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		// each message has its own key, so a fixed nonce is safe
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, new byte[12]));
		return c;
	}

	static byte[] limaEncrypt(byte[] publicKey, byte[] message) throws Exception
	{
		if (message.length > 96)
			throw new Fail(CKR_DATA_LEN_RANGE);
		KeyFactory factory = KeyFactory.getInstance("X25519");
		KeyPair ephemeral = KeyPairGenerator.getInstance("X25519").generateKeyPair();
		byte[] sealed = limaCipher(Cipher.ENCRYPT_MODE, ephemeral.getPublic(), ephemeral.getPrivate(),
			factory.generatePublic(new X509EncodedKeySpec(publicKey))).doFinal(message);
		byte[] out = new byte[limaSize(message.length)];
		System.arraycopy(ephemeral.getPublic().getEncoded(), 0, out, 0, X25519_PUBLIC);
		System.arraycopy(sealed, 0, out, X25519_PUBLIC, sealed.length);
		return out;
	}

	static byte[] limaDecrypt(byte[] privateKey, byte[] encrypted) throws Exception
	{
		int length = ((encrypted.length - 3) / 3 - 1024) / 8 - 32;
		if (length < 0 || limaSize(length) != encrypted.length)
			throw new Fail(CKR_ENCRYPTED_DATA_LEN_RANGE);
		KeyFactory factory = KeyFactory.getInstance("X25519");
		PublicKey ephemeral = factory.generatePublic(new X509EncodedKeySpec(Arrays.copyOf(encrypted, X25519_PUBLIC)));
		return limaCipher(Cipher.DECRYPT_MODE, ephemeral, factory.generatePrivate(new PKCS8EncodedKeySpec(privateKey)), ephemeral)
			.doFinal(encrypted, X25519_PUBLIC, length + 16);
	}

	// Schnorr on secp256k1: R.x || s with s = k + e d, e = SHA-256(R.x || P || message)

	private static BigInteger challenge(ECDomainParameters domain, byte[] rx, ECPoint p, byte[] message) throws Exception
	{
		byte[] e = MessageDigest.getInstance("SHA-256").digest(Mechanisms.concat(rx, p.getEncoded(true), message));
		return new BigInteger(1, e).mod(domain.getN());
	}

	static byte[] schnorrSign(ECPrivateKeyParameters key, byte[] message) throws Exception
	{
		ECDomainParameters domain = key.getParameters();
		BigInteger k = new BigInteger(1, hmac(Mechanisms.unsigned(key.getD(), 32), message)).mod(domain.getN().subtract(BigInteger.ONE)).add(BigInteger.ONE);
		byte[] rx = Mechanisms.unsigned(domain.getG().multiply(k).normalize().getAffineXCoord().toBigInteger(), 32);
		BigInteger e = challenge(domain, rx, domain.getG().multiply(key.getD()).normalize(), message);
		return Mechanisms.concat(rx, Mechanisms.unsigned(k.add(e.multiply(key.getD())).mod(domain.getN()), 32));
	}

	static boolean schnorrVerify(ECPublicKeyParameters key, byte[] message, byte[] signature) throws Exception
	{
		if (signature.length != 64)
			return false;
		ECDomainParameters domain = key.getParameters();
		byte[] rx = Arrays.copyOf(signature, 32);
		BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
		BigInteger e = challenge(domain, rx, key.getQ().normalize(), message);
		ECPoint r = domain.getG().multiply(s).subtract(key.getQ().multiply(e)).normalize();
		return !r.isInfinity() && Arrays.equals(rx, Mechanisms.unsigned(r.getAffineXCoord().toBigInteger(), 32));
	}

	// DYC_SelfSignX509: a certificate of the key's public key, signed by the key

	static byte[] selfSign(Obj key, int validityDays, String label, byte[] subject) throws Exception
	{
		X500Name name = subject.length > 0 ? X500Name.getInstance(subject) : new X500Name("CN=" + label);
		AsymmetricKeyParameter privateKey;
		SubjectPublicKeyInfo publicKey;
		String algorithm;
		if (key.num(CKA_KEY_TYPE) == CKK_RSA)
		{
			privateKey = PrivateKeyFactory.createKey(Mechanisms.rsaPrivate(key).getEncoded());
			publicKey = SubjectPublicKeyInfo.getInstance(Mechanisms.rsaPublic(key).getEncoded());
			algorithm = "SHA256withRSA";
		}
		else if (key.num(CKA_KEY_TYPE) == CKK_EC)
		{
			privateKey = Mechanisms.ecPrivate(key);
			publicKey = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(Mechanisms.ecPublic(key));
			algorithm = "SHA256withECDSA";
		}
		else
			throw new Fail(CKR_KEY_TYPE_INCONSISTENT);
		AlgorithmIdentifier signatureAlgorithm = new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm);
		AlgorithmIdentifier digestAlgorithm = new DefaultDigestAlgorithmIdentifierFinder().find(signatureAlgorithm);
		ContentSigner signer = key.num(CKA_KEY_TYPE) == CKK_RSA
			? new BcRSAContentSignerBuilder(signatureAlgorithm, digestAlgorithm).build(privateKey)
			: new BcECContentSignerBuilder(signatureAlgorithm, digestAlgorithm).build(privateKey);
		Date now = new Date();
		Date end = new Date(now.getTime() + validityDays * 86400000L);
		return new X509v3CertificateBuilder(name, new BigInteger(64, RANDOM), now, end, name, publicKey).build(signer).getEncoded();
	}
}
