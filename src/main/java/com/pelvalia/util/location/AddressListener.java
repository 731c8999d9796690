/*
 * Single-method callback; each resolved Address arrives through onAddress.
 */
package com.pelvalia.util.location;

import android.location.Address;

/**
 * Receives each address that CountryLocator resolves by reverse geocoding.
 */
public interface AddressListener {
	public void onAddress(Address address);
}
