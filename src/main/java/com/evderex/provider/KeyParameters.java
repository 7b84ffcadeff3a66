package com.evderex.provider;

import com.evderex.pkcs11.Policy;

/**
 * The caller's policy for a key the provider makes on the token.
 */
public final class KeyParameters
{
	private final Policy policy;

	public KeyParameters(Policy policy)
	{
		this.policy = policy;
	}

	/**
	 * @return the policy of params, or the default policy when params is null
	 */
	static Policy toPolicy(KeyParameters params)
	{
		return (params == null || params.policy == null) ? new Policy() : params.policy;
	}
}
