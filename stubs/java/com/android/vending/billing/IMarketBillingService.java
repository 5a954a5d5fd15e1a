/*
 * Stand-in for the Android Market in-app billing service interface (the IMarketBillingService
 * AIDL of billing API version 1). No Market app is reached: Stub.asInterface hands out a local
 * service that answers unpaid. Billing counts as supported, but a purchase request gets no buy
 * page (no PURCHASE_INTENT) and RESULT_USER_CANCELED, restores find no orders, and confirmations
 * are accepted. So no purchase is ever granted.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

	Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {

		private static final int RESULT_OK = 0;
		private static final int RESULT_USER_CANCELED = 1;
		private static final int RESULT_DEVELOPER_ERROR = 5;

		/**
		 * Whatever binder the bind gave, the local unpaid service answers.
		 */
		public static IMarketBillingService asInterface(IBinder obj) {
			return new Unpaid();
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static final class Unpaid extends Stub {
			@Override
			public Bundle sendBillingRequest(Bundle request) {
				String method = request.getString("BILLING_REQUEST");
				Bundle response = new Bundle();
				if ("CHECK_BILLING_SUPPORTED".equals(method)) {
					response.putInt("RESPONSE_CODE", RESULT_OK);
				} else if ("REQUEST_PURCHASE".equals(method)) {
					response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
				} else if ("RESTORE_TRANSACTIONS".equals(method)
						|| "CONFIRM_NOTIFICATIONS".equals(method)
						|| "GET_PURCHASE_INFORMATION".equals(method)) {
					response.putInt("RESPONSE_CODE", RESULT_OK);
				} else {
					response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
				}
				return response;
			}
		}
	}
}
