/*
 * Imports a raw SecretKeySpec, optionally wrapped in a KeyFactorySpec that carries KeyParameters,
 * as the provider's own SecretKey, tagged with the key type its nested subclass passes to the
 * constructor. Provider keys pass through translation unchanged, and exporting a key back to a
 * spec is always refused.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKK;

import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public class SecretKeyFactory extends SecretKeyFactorySpi
{
  private final int keyType;

  SecretKeyFactory(int keyType)
  {
    this.keyType = keyType;
  }

  @Override
  protected javax.crypto.SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException
  {
    if(spec == null) throw new InvalidKeySpecException("keySpec == null");
    KeyParameters params = null;
    // Unwrapping lets callers attach import parameters; the inner spec must still be a
    // SecretKeySpec, and params stay null for a bare spec.
    if(spec instanceof KeyFactorySpec)
    {
      KeyFactorySpec specExt = (KeyFactorySpec)spec;
      spec = specExt.original;
      params = specExt.params;
    }
    if(spec instanceof SecretKeySpec)
    {
      try
      {
        return new SecretKey().initForImport(params, keyType, (SecretKeySpec)spec);
      }
      catch(KeyStoreException ex)
      {
        // Import failures from the key layer are rethrown as the checked exception this SPI method
        // declares.
        throw new InvalidKeySpecException(ex);
      }
    }
    else throw new InvalidKeySpecException("Must use SecretKeySpec or KeyFactorySpec; was " + spec.getClass().getName());
  }

  @Override
  protected KeySpec engineGetKeySpec(javax.crypto.SecretKey key, Class<?> keySpec) throws InvalidKeySpecException
  {
    // Fails for every key and spec class, so no key material leaves through this factory.
    throw new InvalidKeySpecException("Could not encode key");
  }

  @Override
  protected javax.crypto.SecretKey engineTranslateKey(javax.crypto.SecretKey key) throws InvalidKeyException
  {
    if(key == null) throw new InvalidKeyException("CKKey must not be null");
    // Keys already of the provider type are returned as they are; a bare SecretKeySpec is imported
    // with no parameters.
    if(key instanceof SecretKey) return key;
    if(key instanceof SecretKeySpec)
    {
      try
      {
        return new SecretKey().initForImport(null, keyType, (SecretKeySpec)key);
      }
      catch(KeyStoreException ex)
      {
        throw new InvalidKeyException(ex);
      }
    }
    throw new InvalidKeyException("CKKey must be instance of CKSecretKey or SecretKeySpec");
  }

  public static final class AES extends SecretKeyFactory
  {
    public AES()
    {
      super(CKK.AES);
    }
  }

  public static final class AESXTS extends SecretKeyFactory
  {
    public AESXTS()
    {
      // vendor-defined key type (0x80007105)
      super(-2147454715);
    }
  }

  public static final class AESSIV extends SecretKeyFactory
  {
    public AESSIV()
    {
      // vendor-defined key type (0x80007104)
      super(-2147454716);
    }
  }

  public static final class DES3 extends SecretKeyFactory
  {
    public DES3()
    {
      super(CKK.DES3);
    }
  }

  public static final class Hmac extends SecretKeyFactory
  {
    public Hmac()
    {
      // HMAC keys of any length are imported under the generic-secret type.
      super(CKK.GENERIC_SECRET);
    }
  }
}
