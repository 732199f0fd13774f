// Stand-in for Login with Amazon's Scope: the name of a permission asked for.
package com.amazon.identity.auth.device.api.authorization;

public interface Scope {
    String getName();
}
