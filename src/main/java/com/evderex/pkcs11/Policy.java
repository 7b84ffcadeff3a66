package com.evderex.pkcs11;

/**
 * The attributes a new object is given: where it is stored and what the key may be used for.
 * A new policy makes a token object that may do every job of its class: encrypt, decrypt, sign,
 * verify, wrap, unwrap and derive. It is not private, not trusted, not sensitive and extractable,
 * so its value can be read and the key wrapped.
 */
public final class Policy
{
	public boolean cka_token = true;
	public boolean cka_private = false;
	public boolean cka_sensitive = false;
	public boolean cka_extractable = true;
	public boolean cka_encrypt = true;
	public boolean cka_decrypt = true;
	public boolean cka_sign = true;
	public boolean cka_verify = true;
	public boolean cka_wrap = true;
	public boolean cka_unwrap = true;
	public boolean cka_derive = true;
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
