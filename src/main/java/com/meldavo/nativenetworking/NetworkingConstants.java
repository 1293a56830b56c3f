/*
 * Groups one result enum per networking request. Each enum lists Undefined first, then Succeeded,
 * then its failure outcomes, with RequestFailed last in every one.
 */
package com.meldavo.nativenetworking;

/**
 * Result values that the networking tasks send with their finish broadcasts (extra
 * BROADCAST_PARAM_RESULT) and that the screens switch on.
 */
public class NetworkingConstants {

	/**
	 * AlreadyActivated appears only in this enum; no other request reports it.
	 */
	public enum AccessCodeAuthenticationResult {
		Undefined,
		Succeeded,
		Failed,
		AlreadyActivated,
		RequestFailed
	}

	/**
	 * The two resend results have the same four values but remain separate types.
	 */
	public enum AccessCodeResendResult {
		Undefined,
		Succeeded,
		EmailNotFound,
		RequestFailed
	}

	public enum PasswordResendResult {
		Undefined,
		Succeeded,
		EmailNotFound,
		RequestFailed
	}

	public enum EmailAndPasswordResult {
		Undefined,
		Succeeded,
		Invalid,
		EmailTaken,
		RequestFailed
	}

	public enum XingAccessTokenResult {
		Undefined,
		Succeeded,
		Invalid,
		RequestFailed
	}

	public enum LinkedinAccessTokenResult {
		Undefined,
		Succeeded,
		Invalid,
		RequestFailed
	}

	public enum FacebookAccessTokenResult {
		Undefined,
		Succeeded,
		Invalid,
		RequestFailed
	}

	public enum AttendeeDetailsUpdateResult {
		Undefined,
		Succeeded,
		Invalid,
		RequestFailed
	}

	public enum AttendeeAvailableMeetingTimesUpdateResult {
		Undefined,
		Succeeded,
		Invalid,
		RequestFailed
	}
}
