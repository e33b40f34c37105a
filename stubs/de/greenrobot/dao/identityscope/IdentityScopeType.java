/*
 * Stand-in for greenDAO's IdentityScopeType (de.greenrobot.dao.identityscope): whether a session keeps
 * one object per key.
 */
package de.greenrobot.dao.identityscope;

public enum IdentityScopeType {
    Session, None
}
