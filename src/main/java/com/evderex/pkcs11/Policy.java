package com.evderex.pkcs11;

/**
 * The attributes a new object is given: where it is stored and what the key may be used for.
 * A new policy makes a token object that may encrypt and decrypt and nothing else.
 */
public final class Policy
{
	public boolean cka_token = true;
	public boolean cka_private = false;
	public boolean cka_sensitive = false;
	public boolean cka_extractable = false;
	public boolean cka_encrypt = true;
	public boolean cka_decrypt = true;
	public boolean cka_sign = false;
	public boolean cka_verify = false;
	public boolean cka_wrap = false;
	public boolean cka_unwrap = false;
	public boolean cka_derive = false;
	public boolean cka_trusted = false;

	public Policy setToken(boolean token)
	{
		cka_token = token;
		return this;
	}

	public Policy setDerive(boolean derive)
	{
		cka_derive = derive;
		return this;
	}

	public Policy setTrusted(boolean trusted)
	{
		cka_trusted = trusted;
		return this;
	}

	public boolean getDecrypt()
	{
		return cka_decrypt;
	}
}
