package de.zaldevex.telco.util;

/**
 * Declares no members: implementing or extending it only marks a type whose names must stay as
 * they are.
 */
public interface NoObfuscate {
}
