package com.dorrazo.grocerylist.library;

import android.text.method.LinkMovementMethod;

/**
 * Moves through the links in coupon texts and opens the one that is touched.
 */
public class CouponLinkMovementMethod extends LinkMovementMethod {

	private static CouponLinkMovementMethod sInstance;

	public static CouponLinkMovementMethod getInstance() {
		if (sInstance == null)
			sInstance = new CouponLinkMovementMethod();

		return sInstance;
	}
}
