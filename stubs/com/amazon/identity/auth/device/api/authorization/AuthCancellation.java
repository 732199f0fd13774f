// Stand-in for Login with Amazon's AuthCancellation: the user closed the sign-in.
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {
}
