package com.zenletra.sdk.b;

/** Authenticator metadata. */
public class AuthenticatorInfo {
}
