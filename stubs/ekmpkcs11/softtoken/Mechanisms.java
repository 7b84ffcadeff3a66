/*
 * Part of the stand-in software token for tests and the example (see Token); not an HSM. The
 * standard mechanisms are computed with the JDK's providers, and with BouncyCastle where the JDK
 * has none (secp256k1, CCM, CMAC).
 */
package softtoken;

import static softtoken.Token.*;

import com.evderex.pkcs11.CK_CCM_PARAMS;
import com.evderex.pkcs11.CK_ECDH1_DERIVE_PARAMS;
import com.evderex.pkcs11.CK_GCM_PARAMS;
import com.evderex.pkcs11.CK_RSA_PKCS_OAEP_PARAMS;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.math.ec.ECPoint;

/**
 * The token's mechanisms: operations, key generation, wrapping and derivation.
 */
final class Mechanisms
{
	/** CKF_ENCRYPT | CKF_DECRYPT, CKF_DIGEST, CKF_SIGN | CKF_VERIFY, CKF_GENERATE, CKF_GENERATE_KEY_PAIR, CKF_WRAP | CKF_UNWRAP, CKF_DERIVE */
	private static final int CRYPT = 0x300, DIGEST_F = 0x400, SIGN_F = 0x2800, GEN = 0x8000, PAIR = 0x10000, WRAP = 0x60000, DERIVE = 0x80000;

	/** Every mechanism of the token with its flags */
	static final int[][] LIST = {
		{0x0, PAIR}, {0x1040, PAIR}, {0x80007E52, PAIR}, {0x80007E82, PAIR},
		{0x131, GEN}, {0x350, GEN}, {0x1080, GEN}, {0x80007E02, GEN}, {0x80007E42, GEN}, {0x80007E12, GEN}, {0x80007E22, GEN},
		{0x1, CRYPT | SIGN_F | WRAP}, {0x3, CRYPT | WRAP}, {0x9, CRYPT | WRAP},
		{0x6, SIGN_F}, {0x40, SIGN_F}, {0x41, SIGN_F}, {0x42, SIGN_F},
		{0x1041, SIGN_F}, {0x1042, SIGN_F}, {0x1044, SIGN_F}, {0x1045, SIGN_F}, {0x1046, SIGN_F}, {0x80007E90, SIGN_F},
		{0x1050, DERIVE}, {0x80007E11, DERIVE}, {0x80007E81, SIGN_F}, {0x80007E51, CRYPT},
		{0x1081, CRYPT | WRAP}, {0x1082, CRYPT | WRAP}, {0x1085, CRYPT | WRAP}, {0x1086, CRYPT}, {0x1087, CRYPT}, {0x1088, CRYPT},
		{0x2104, CRYPT}, {0x2107, CRYPT}, {0x2109, CRYPT | WRAP}, {0x210A, CRYPT | WRAP}, {0x108A, SIGN_F}, {0x108E, SIGN_F},
		{0x80007E01, CRYPT | WRAP}, {0x80007E41, CRYPT},
		{0x132, CRYPT | WRAP}, {0x133, CRYPT | WRAP}, {0x136, CRYPT | WRAP}, {0x150, CRYPT}, {0x152, CRYPT},
		{0x221, SIGN_F}, {0x251, SIGN_F}, {0x261, SIGN_F}, {0x271, SIGN_F},
		{0x220, DIGEST_F}, {0x250, DIGEST_F}, {0x260, DIGEST_F}, {0x270, DIGEST_F},
		{0x80007E13, CRYPT}, {0x80007E14, CRYPT}, {0x80007E15, CRYPT}, {0x80007E21, CRYPT | SIGN_F},
	};

	/** Secret key generation: {mechanism, key type, class, default length} */
	private static final int[][] KEY_GEN = {
		{0x1080, 0x1F, CKO_SECRET_KEY, 32}, {0x131, 0x15, CKO_SECRET_KEY, 24}, {0x350, 0x10, CKO_SECRET_KEY, 32},
		{0x80007E02, 0x80007104, CKO_SECRET_KEY, 64}, {0x80007E42, 0x80007105, CKO_SECRET_KEY, 64},
		{0x80007E12, 0x80007103, CKO_PRIVATE_KEY, 32}, {0x80007E22, 0x80007101, CKO_PRIVATE_KEY, 32},
	};

	/** MODULUS, PUBLIC_EXPONENT, PRIVATE_EXPONENT, PRIME_1, PRIME_2, EXPONENT_1, EXPONENT_2, COEFFICIENT */
	private static final int[] RSA_PARTS = {CKA_MODULUS, CKA_PUBLIC_EXPONENT, 0x123, 0x124, 0x125, 0x126, 0x127, 0x128};

	private static final Map<Integer, String> CIPHERS = new HashMap<Integer, String>();
	private static final Map<Integer, String> DIGESTS = new HashMap<Integer, String>();
	private static final Map<Integer, String> SIGNATURES = new HashMap<Integer, String>();

	static
	{
		CIPHERS.put(0x1081, "AES/ECB/NoPadding");
		CIPHERS.put(0x1082, "AES/CBC/NoPadding");
		CIPHERS.put(0x1085, "AES/CBC/PKCS5Padding");
		CIPHERS.put(0x1086, "AES/CTR/NoPadding");
		CIPHERS.put(0x2104, "AES/OFB/NoPadding");
		CIPHERS.put(0x2107, "AES/CFB/NoPadding");
		CIPHERS.put(0x2109, "AES/KW/NoPadding");
		CIPHERS.put(0x210A, "AES/KWP/NoPadding");
		CIPHERS.put(0x132, "DESede/ECB/NoPadding");
		CIPHERS.put(0x133, "DESede/CBC/NoPadding");
		CIPHERS.put(0x136, "DESede/CBC/PKCS5Padding");
		CIPHERS.put(0x150, "DESede/OFB/NoPadding");
		CIPHERS.put(0x152, "DESede/CFB/NoPadding");
		CIPHERS.put(0x1, "RSA/ECB/PKCS1Padding");
		CIPHERS.put(0x3, "RSA/ECB/NoPadding");
		CIPHERS.put(0x9, "RSA/ECB/OAEPPadding");

		DIGESTS.put(0x220, "SHA-1");
		DIGESTS.put(0x250, "SHA-256");
		DIGESTS.put(0x260, "SHA-384");
		DIGESTS.put(0x270, "SHA-512");
		// HMAC mechanisms and the ECDSA ones with a digest
		DIGESTS.put(0x221, "HmacSHA1");
		DIGESTS.put(0x251, "HmacSHA256");
		DIGESTS.put(0x261, "HmacSHA384");
		DIGESTS.put(0x271, "HmacSHA512");
		DIGESTS.put(0x1042, "SHA-1");
		DIGESTS.put(0x1044, "SHA-256");
		DIGESTS.put(0x1045, "SHA-384");
		DIGESTS.put(0x1046, "SHA-512");

		SIGNATURES.put(0x1, "NONEwithRSA");
		SIGNATURES.put(0x6, "SHA1withRSA");
		SIGNATURES.put(0x40, "SHA256withRSA");
		SIGNATURES.put(0x41, "SHA384withRSA");
		SIGNATURES.put(0x42, "SHA512withRSA");
		SIGNATURES.put(0x80007E81, "Ed25519");
	}

	/**
	 * A mechanism as the token reads it: its type, its byte parameter, and the parameter
	 * structure a pkcs11 mechanism subclass carries (the mechanism object itself).
	 */
	static final class Mech
	{
		final int type;
		final byte[] param;
		final Object struct;

		Mech(int type, byte[] param, Object struct)
		{
			this.type = type;
			this.param = param;
			this.struct = struct;
		}

		<T> T struct(Class<T> c)
		{
			if (!c.isInstance(struct))
				throw new Fail(CKR_MECHANISM_PARAM_INVALID);
			return c.cast(struct);
		}
	}

	interface Fn
	{
		byte[] apply(byte[] in) throws Exception;
	}

	interface Check
	{
		boolean test(byte[] data, byte[] signature) throws Exception;
	}

	/**
	 * An operation of a session: update feeds input and gives what output is ready, doFinal feeds
	 * the last input and gives the rest. A verify operation is fed by update and ends in verify.
	 */
	abstract static class Op
	{
		abstract byte[] update(byte[] in) throws Exception;

		abstract byte[] doFinal(byte[] in) throws Exception;

		/**
		 * A length that suffices for what update (last false) or doFinal would give for in,
		 * leaving the operation as it was.
		 */
		abstract int size(boolean last, byte[] in);

		boolean verify(byte[] signature) throws Exception
		{
			throw new Fail(CKR_OPERATION_NOT_INITIALIZED);
		}
	}

	/** A JCE cipher, giving output as it goes */
	private static final class CipherOp extends Op
	{
		private final Cipher cipher;
		private final boolean encrypt;

		CipherOp(Cipher cipher, boolean encrypt)
		{
			this.cipher = cipher;
			this.encrypt = encrypt;
		}

		@Override
		byte[] update(byte[] in)
		{
			byte[] out = cipher.update(in);
			return out == null ? EMPTY : out;
		}

		@Override
		byte[] doFinal(byte[] in) throws Exception
		{
			try
			{
				return cipher.doFinal(in);
			}
			catch (BadPaddingException e)
			{
				throw new Fail(encrypt ? CKR_DATA_INVALID : CKR_ENCRYPTED_DATA_INVALID);
			}
			catch (IllegalBlockSizeException e)
			{
				throw new Fail(encrypt ? CKR_DATA_LEN_RANGE : CKR_ENCRYPTED_DATA_LEN_RANGE);
			}
		}

		@Override
		int size(boolean last, byte[] in)
		{
			return cipher.getOutputSize(in.length);
		}
	}

	/** An operation on all its input at once: fn gives the output, check verifies a signature */
	private static final class BufferOp extends Op
	{
		private final ByteArrayOutputStream data = new ByteArrayOutputStream();
		private final Fn fn;
		private final Check check;

		BufferOp(Fn fn, Check check)
		{
			this.fn = fn;
			this.check = check;
		}

		@Override
		byte[] update(byte[] in)
		{
			data.writeBytes(in);
			return EMPTY;
		}

		@Override
		byte[] doFinal(byte[] in) throws Exception
		{
			return fn.apply(concat(data.toByteArray(), in));
		}

		@Override
		int size(boolean last, byte[] in)
		{
			if (!last)
				return 0;
			byte[] all = concat(data.toByteArray(), in);
			try
			{
				return fn.apply(all).length;
			}
			catch (Exception e)
			{
				// Input the mechanism refuses, such as ciphertext that does not authenticate, is
				// ciphertext: its plaintext is never longer.
				return all.length;
			}
		}

		@Override
		boolean verify(byte[] signature) throws Exception
		{
			try
			{
				return check.test(data.toByteArray(), signature);
			}
			catch (SignatureException | IllegalArgumentException e)
			{
				return false;
			}
		}
	}

	private Mechanisms()
	{
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.writeBytes(part);
		return out.toByteArray();
	}

	/** The unsigned big-endian bytes of value, left-padded with zeros to size when size > 0 */
	static byte[] unsigned(BigInteger value, int size)
	{
		byte[] bytes = value.toByteArray();
		if (bytes.length > 1 && bytes[0] == 0)
			bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
		if (size <= bytes.length)
			return bytes;
		byte[] sized = new byte[size];
		System.arraycopy(bytes, 0, sized, size - bytes.length, bytes.length);
		return sized;
	}

	static Fail fail(Exception e)
	{
		if (e instanceof Fail)
			return (Fail)e;
		if (e instanceof InvalidKeyException || e instanceof InvalidKeySpecException)
			return new Fail(CKR_KEY_TYPE_INCONSISTENT);
		if (e instanceof InvalidAlgorithmParameterException || e instanceof IllegalArgumentException)
			return new Fail(CKR_MECHANISM_PARAM_INVALID);
		if (e instanceof BadPaddingException || e instanceof InvalidCipherTextException)
			return new Fail(CKR_ENCRYPTED_DATA_INVALID);
		if (e instanceof IllegalBlockSizeException || e instanceof DataLengthException)
			return new Fail(CKR_DATA_LEN_RANGE);
		return new Fail(CKR_GENERAL_ERROR);
	}

	// Operations

	static Op op(int kind, Mech m, Obj key)
	{
		try
		{
			switch (kind)
			{
				case ENCRYPT:
				case DECRYPT:
					return cipher(kind == ENCRYPT, m, key);
				case DIGEST:
					String digest = DIGESTS.get(m.type);
					if (digest == null || !digest.startsWith("SHA"))
						throw new Fail(CKR_MECHANISM_INVALID);
					return new BufferOp(in -> MessageDigest.getInstance(digest).digest(in), null);
				default:
					return sign(m, key);
			}
		}
		catch (Exception e)
		{
			throw fail(e);
		}
	}

	private static Op cipher(boolean encrypt, Mech m, Obj key) throws Exception
	{
		int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		String transformation = CIPHERS.get(m.type);
		if (transformation != null && transformation.startsWith("RSA"))
		{
			Cipher c = Cipher.getInstance(transformation);
			c.init(mode, encrypt ? rsaPublic(key) : rsaPrivate(key), m.struct == null ? null : oaep(m.struct(CK_RSA_PKCS_OAEP_PARAMS.class)));
			return new CipherOp(c, encrypt);
		}
		if (transformation != null)
		{
			Cipher c = Cipher.getInstance(transformation);
			String alg = transformation.substring(0, transformation.indexOf('/'));
			boolean iv = m.param != null && m.param.length > 0;
			c.init(mode, new SecretKeySpec(key.bytes(CKA_VALUE), alg), iv ? new IvParameterSpec(m.param) : null);
			return new CipherOp(c, encrypt);
		}
		byte[] value = key.attrs.get(CKA_VALUE) instanceof byte[] ? key.bytes(CKA_VALUE) : null;
		switch (m.type)
		{
			case 0x1087: // CKM_AES_GCM
			{
				CK_GCM_PARAMS gcm = m.struct(CK_GCM_PARAMS.class);
				Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
				c.init(mode, new SecretKeySpec(value, "AES"), new GCMParameterSpec(gcm.tagBits, gcm.iv));
				if (gcm.authData != null)
					c.updateAAD(gcm.authData);
				return new CipherOp(c, encrypt);
			}
			case 0x1088: // CKM_AES_CCM
			{
				CK_CCM_PARAMS ccm = m.struct(CK_CCM_PARAMS.class);
				return new BufferOp(in -> {
					CCMBlockCipher c = new CCMBlockCipher(AESEngine.newInstance());
					c.init(encrypt, new AEADParameters(new KeyParameter(value), ccm.macLen * 8, ccm.nonce, ccm.aad));
					return c.processPacket(in, 0, in.length);
				}, null);
			}
			default:
				return new BufferOp(Vendor.cipher(encrypt, m, key), null);
		}
	}

	private static OAEPParameterSpec oaep(CK_RSA_PKCS_OAEP_PARAMS params)
	{
		String digest = DIGESTS.get(params.hashAlg);
		MGF1ParameterSpec[] mgfs = {MGF1ParameterSpec.SHA1, MGF1ParameterSpec.SHA256, MGF1ParameterSpec.SHA384, MGF1ParameterSpec.SHA512};
		// Only MGF1 codes 1 to 4, for SHA-1, SHA-256, SHA-384 and SHA-512, are accepted. PKCS#11
		// also defines 5 for MGF1 with SHA-224, which this stub refuses with
		// CKR_MECHANISM_PARAM_INVALID.
		if (digest == null || params.mgf < 1 || params.mgf > mgfs.length)
			throw new Fail(CKR_MECHANISM_PARAM_INVALID);
		PSource source = params.source == null ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(params.source);
		return new OAEPParameterSpec(digest, "MGF1", mgfs[params.mgf - 1], source);
	}

	private static Op sign(Mech m, Obj key) throws Exception
	{
		String algorithm = DIGESTS.getOrDefault(m.type, SIGNATURES.get(m.type));
		if (m.type == 0x221 || m.type == 0x251 || m.type == 0x261 || m.type == 0x271)
			return mac(in -> {
				Mac mac = Mac.getInstance(algorithm);
				mac.init(new SecretKeySpec(key.bytes(CKA_VALUE), algorithm));
				return mac.doFinal(in);
			});
		switch (m.type)
		{
			case 0x108A: // CKM_AES_CMAC
				return mac(in -> {
					CMac mac = new CMac(AESEngine.newInstance());
					mac.init(new KeyParameter(key.bytes(CKA_VALUE)));
					mac.update(in, 0, in.length);
					byte[] out = new byte[mac.getMacSize()];
					mac.doFinal(out, 0);
					return out;
				});
			case 0x108E: // CKM_AES_GMAC: GCM over associated data alone
				return mac(in -> {
					Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
					c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.bytes(CKA_VALUE), "AES"), new GCMParameterSpec(128, m.param));
					c.updateAAD(in);
					return c.doFinal();
				});
			case 0x1041:
			case 0x1042:
			case 0x1044:
			case 0x1045:
			case 0x1046:
				return ecdsa(algorithm, key);
			case 0x1:
			case 0x6:
			case 0x40:
			case 0x41:
			case 0x42:
			case 0x80007E81:
				return new BufferOp(in -> {
					Signature s = Signature.getInstance(algorithm);
					s.initSign(privateKey(key));
					s.update(in);
					return s.sign();
				}, (in, signature) -> {
					Signature s = Signature.getInstance(algorithm);
					s.initVerify(publicKey(key));
					s.update(in);
					return s.verify(signature);
				});
			default:
				return Vendor.sign(m, key);
		}
	}

	/** A MAC, verified by computing it again */
	static Op mac(Fn fn)
	{
		return new BufferOp(fn, (in, signature) -> MessageDigest.isEqual(fn.apply(in), signature));
	}

	/** A signature op of fn and check */
	static Op signature(Fn fn, Check check)
	{
		return new BufferOp(fn, check);
	}

	/** ECDSA with r and s each the curve's size, after the digest if there is one */
	private static Op ecdsa(String digest, Obj key)
	{
		return new BufferOp(in -> {
			ECPrivateKeyParameters prv = ecPrivate(key);
			ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA256Digest()));
			signer.init(true, prv);
			BigInteger[] rs = signer.generateSignature(digest == null ? in : MessageDigest.getInstance(digest).digest(in));
			int size = fieldSize(prv.getParameters());
			return concat(unsigned(rs[0], size), unsigned(rs[1], size));
		}, (in, signature) -> {
			ECPublicKeyParameters pub = ecPublic(key);
			int size = fieldSize(pub.getParameters());
			// A signature of the wrong length simply fails to verify here, whereas PKCS#11 has
			// C_Verify return CKR_SIGNATURE_LEN_RANGE in that case.
			if (signature.length != 2 * size)
				return false;
			ECDSASigner signer = new ECDSASigner();
			signer.init(false, pub);
			return signer.verifySignature(digest == null ? in : MessageDigest.getInstance(digest).digest(in),
				new BigInteger(1, Arrays.copyOf(signature, size)), new BigInteger(1, Arrays.copyOfRange(signature, size, 2 * size)));
		});
	}

	// Keys

	static RSAPrivateCrtKey rsaPrivate(Obj key) throws Exception
	{
		BigInteger[] v = new BigInteger[RSA_PARTS.length];
		for (int i = 0; i < RSA_PARTS.length; i++)
			v[i] = new BigInteger(1, key.bytes(RSA_PARTS[i]));
		return (RSAPrivateCrtKey)KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]));
	}

	static PublicKey rsaPublic(Obj key) throws Exception
	{
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, key.bytes(CKA_MODULUS)),
			new BigInteger(1, key.bytes(CKA_PUBLIC_EXPONENT))));
	}

	private static PrivateKey privateKey(Obj key) throws Exception
	{
		if (key.num(CKA_KEY_TYPE) == CKK_RSA)
			return rsaPrivate(key);
		return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(key.bytes(CKA_VALUE)));
	}

	private static PublicKey publicKey(Obj key) throws Exception
	{
		if (key.num(CKA_KEY_TYPE) == CKK_RSA)
			return rsaPublic(key);
		return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(key.bytes(CKA_EDDSA_PUBLIC)));
	}

	/**
	 * The UID of an RSA public key: the first 8 bytes of SHA-256 of its modulus, masked, so that a
	 * public key can be found from its modulus alone.
	 */
	static long rsaPublicUID(Obj key)
	{
		try
		{
			byte[] modulus = unsigned(new BigInteger(1, key.bytes(CKA_MODULUS)), 0);
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(modulus);
			return new BigInteger(1, Arrays.copyOf(digest, 8)).longValue() ^ 0x0F0F0F0F0F0F0F0FL;
		}
		catch (Exception e)
		{
			throw fail(e);
		}
	}

	static ECDomainParameters ecDomain(Obj key)
	{
		return ecDomain(key.bytes(CKA_EC_PARAMS));
	}

	/** The named curve of an EC_PARAMS value */
	static ECDomainParameters ecDomain(byte[] params)
	{
		ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(params);
		X9ECParameters curve = ECNamedCurveTable.getByOID(oid);
		if (curve == null)
			throw new Fail(CKR_KEY_TYPE_INCONSISTENT);
		return new ECNamedDomainParameters(oid, curve);
	}

	static int fieldSize(ECDomainParameters domain)
	{
		return (domain.getCurve().getFieldSize() + 7) / 8;
	}

	static ECPrivateKeyParameters ecPrivate(Obj key)
	{
		return new ECPrivateKeyParameters(new BigInteger(1, key.bytes(CKA_VALUE)), ecDomain(key));
	}

	static ECPublicKeyParameters ecPublic(Obj key)
	{
		ECDomainParameters domain = ecDomain(key);
		return new ECPublicKeyParameters(point(domain, key.bytes(CKA_EC_POINT)), domain);
	}

	/** A point given raw (04 X Y) or as a DER octet string holding that */
	static ECPoint point(ECDomainParameters domain, byte[] encoded)
	{
		if (encoded.length != 1 + 2 * fieldSize(domain))
			encoded = ASN1OctetString.getInstance(encoded).getOctets();
		return domain.getCurve().decodePoint(encoded);
	}

	private static byte[] derPoint(ECPoint point)
	{
		try
		{
			return new DEROctetString(point.normalize().getEncoded(false)).getEncoded();
		}
		catch (Exception e)
		{
			throw fail(e);
		}
	}

	/** The public point of an EC private key, DER-encoded */
	static byte[] ecPoint(Obj key)
	{
		ECPrivateKeyParameters prv = ecPrivate(key);
		return derPoint(prv.getParameters().getG().multiply(prv.getD()));
	}

	static Map<Integer, Object> generateKey(Mech m, Map<Integer, Object> template)
	{
		for (int[] gen : KEY_GEN)
			if (gen[0] == m.type)
			{
				Map<Integer, Object> attrs = new HashMap<Integer, Object>(template);
				attrs.putIfAbsent(CKA_CLASS, (long)gen[2]);
				attrs.putIfAbsent(CKA_KEY_TYPE, (long)gen[1]);
				// A missing CKA_VALUE_LEN falls back to the table's default here: 32 bytes for
				// 0x1080 and 0x350. PKCS#11 requires CKA_VALUE_LEN for AES and generic secret key
				// generation and fails without it with CKR_TEMPLATE_INCOMPLETE. For 0x131 the
				// length is always 24 bytes, whatever the template says.
				int length = gen[1] == 0x15 || !attrs.containsKey(CKA_VALUE_LEN) ? gen[3] : (int)(long)(Long)attrs.get(CKA_VALUE_LEN);
				byte[] value = new byte[length];
				RANDOM.nextBytes(value);
				attrs.put(CKA_VALUE, value);
				return attrs;
			}
		throw new Fail(CKR_MECHANISM_INVALID);
	}

	/**
	 * Fills both templates with the new key pair.
	 */
	static void generateKeyPair(Mech m, Map<Integer, Object> pub, Map<Integer, Object> prv) throws Exception
	{
		long keyType;
		switch (m.type)
		{
			case 0x0: // CKM_RSA_PKCS_KEY_PAIR_GEN
			{
				Object exponent = pub.get(CKA_PUBLIC_EXPONENT);
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
				g.initialize(new RSAKeyGenParameterSpec((int)(long)(Long)pub.get(CKA_MODULUS_BITS),
					exponent == null ? RSAKeyGenParameterSpec.F4 : new BigInteger(1, (byte[])exponent)));
				rsaAttributes(prv, (RSAPrivateCrtKey)g.generateKeyPair().getPrivate());
				pub.put(CKA_MODULUS, prv.get(CKA_MODULUS));
				pub.put(CKA_PUBLIC_EXPONENT, prv.get(CKA_PUBLIC_EXPONENT));
				keyType = CKK_RSA;
				break;
			}
			case 0x1040: // CKM_EC_KEY_PAIR_GEN
			{
				ECDomainParameters domain = ecDomain((byte[])pub.get(CKA_EC_PARAMS));
				ECKeyPairGenerator g = new ECKeyPairGenerator();
				g.init(new ECKeyGenerationParameters(domain, RANDOM));
				AsymmetricCipherKeyPair pair = g.generateKeyPair();
				ECPrivateKeyParameters privateKey = (ECPrivateKeyParameters)pair.getPrivate();
				prv.put(CKA_EC_PARAMS, pub.get(CKA_EC_PARAMS));
				prv.put(CKA_VALUE, unsigned(privateKey.getD(), fieldSize(domain)));
				prv.put(CKA_EC_POINT, derPoint(((ECPublicKeyParameters)pair.getPublic()).getQ()));
				pub.put(CKA_EC_POINT, prv.get(CKA_EC_POINT));
				keyType = CKK_EC;
				break;
			}
			case 0x80007E82: // EdDSA
			case 0x80007E52: // LIMA
			{
				boolean eddsa = m.type == 0x80007E82;
				KeyPair pair = KeyPairGenerator.getInstance(eddsa ? "Ed25519" : "X25519").generateKeyPair();
				int publicValue = eddsa ? CKA_EDDSA_PUBLIC : CKA_LIMA_PUBLIC;
				prv.put(CKA_VALUE, pair.getPrivate().getEncoded());
				prv.put(publicValue, pair.getPublic().getEncoded());
				pub.put(publicValue, pair.getPublic().getEncoded());
				keyType = eddsa ? 0x80007108 : 0x80007107;
				break;
			}
			default:
				throw new Fail(CKR_MECHANISM_INVALID);
		}
		pub.putIfAbsent(CKA_CLASS, (long)CKO_PUBLIC_KEY);
		prv.putIfAbsent(CKA_CLASS, (long)CKO_PRIVATE_KEY);
		pub.putIfAbsent(CKA_KEY_TYPE, keyType);
		prv.putIfAbsent(CKA_KEY_TYPE, keyType);
	}

	private static void rsaAttributes(Map<Integer, Object> attrs, RSAPrivateCrtKey k)
	{
		BigInteger[] v = {k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(),
			k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()};
		for (int i = 0; i < RSA_PARTS.length; i++)
			attrs.put(RSA_PARTS[i], unsigned(v[i], 0));
	}

	/** The bytes a key is wrapped as: a secret value, or a private key in PKCS#8 */
	private static byte[] material(Obj key) throws Exception
	{
		if (key.num(CKA_CLASS) == CKO_PRIVATE_KEY && key.num(CKA_KEY_TYPE) == CKK_RSA)
			return rsaPrivate(key).getEncoded();
		if (key.num(CKA_CLASS) == CKO_PRIVATE_KEY && key.num(CKA_KEY_TYPE) == CKK_EC)
			return PrivateKeyInfoFactory.createPrivateKeyInfo(ecPrivate(key)).getEncoded();
		return key.bytes(CKA_VALUE);
	}

	static byte[] wrap(Mech m, Obj wrapping, Obj key) throws Exception
	{
		return cipher(true, m, wrapping).doFinal(material(key));
	}

	static Map<Integer, Object> unwrap(Mech m, Obj unwrapping, byte[] wrapped, Map<Integer, Object> template) throws Exception
	{
		byte[] material;
		try
		{
			material = cipher(false, m, unwrapping).doFinal(wrapped);
		}
		catch (Fail e)
		{
			throw e.rv == CKR_ENCRYPTED_DATA_INVALID || e.rv == CKR_ENCRYPTED_DATA_LEN_RANGE ? new Fail(CKR_WRAPPED_KEY_INVALID) : e;
		}
		Map<Integer, Object> attrs = new HashMap<Integer, Object>(template);
		attrs.putIfAbsent(CKA_CLASS, (long)CKO_SECRET_KEY);
		boolean privateKey = (Long)attrs.get(CKA_CLASS) == CKO_PRIVATE_KEY;
		Object keyType = attrs.get(CKA_KEY_TYPE);
		if (privateKey && Long.valueOf(CKK_RSA).equals(keyType))
			rsaAttributes(attrs, (RSAPrivateCrtKey)KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(material)));
		else if (privateKey && Long.valueOf(CKK_EC).equals(keyType))
		{
			ECPrivateKeyParameters key = (ECPrivateKeyParameters)PrivateKeyFactory.createKey(material);
			attrs.put(CKA_EC_PARAMS, ((ECNamedDomainParameters)key.getParameters()).getName().getEncoded());
			attrs.put(CKA_VALUE, unsigned(key.getD(), fieldSize(key.getParameters())));
		}
		else
			attrs.put(CKA_VALUE, material);
		return attrs;
	}

	static Map<Integer, Object> derive(Mech m, Obj base, Map<Integer, Object> template) throws Exception
	{
		byte[] value;
		switch (m.type)
		{
			case 0x1050: // CKM_ECDH1_DERIVE, the peer's point in the parameters
			{
				// Only the peer's public data is read. The agreed x coordinate is used as it is,
				// as under CKD_NULL, whatever KDF is asked for, whereas PKCS#11 applies the KDF
				// named in CK_ECDH1_DERIVE_PARAMS.
				byte[] peer = m.struct == null ? m.param : m.struct(CK_ECDH1_DERIVE_PARAMS.class).publicData;
				ECPrivateKeyParameters prv = ecPrivate(base);
				ECDHBasicAgreement agreement = new ECDHBasicAgreement();
				agreement.init(prv);
				BigInteger z = agreement.calculateAgreement(new ECPublicKeyParameters(point(prv.getParameters(), peer), prv.getParameters()));
				value = unsigned(z, fieldSize(prv.getParameters()));
				break;
			}
			default:
				value = Vendor.derive(m, base);
		}
		Map<Integer, Object> attrs = new HashMap<Integer, Object>(template);
		if (attrs.containsKey(CKA_VALUE_LEN))
			value = Arrays.copyOf(value, (int)(long)(Long)attrs.get(CKA_VALUE_LEN));
		attrs.putIfAbsent(CKA_CLASS, (long)CKO_SECRET_KEY);
		attrs.putIfAbsent(CKA_KEY_TYPE, 0x10L);
		attrs.put(CKA_VALUE, value);
		return attrs;
	}
}
