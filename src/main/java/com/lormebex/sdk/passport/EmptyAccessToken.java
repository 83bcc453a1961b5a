package com.lormebex.sdk.passport;

/**
 * The "no token" marker: saved, it clears its type's slot and cached entry.
 */
public class EmptyAccessToken extends AccessToken {

    public EmptyAccessToken(TokenType type) {
        super("", null);
        origin = type;
    }
}
