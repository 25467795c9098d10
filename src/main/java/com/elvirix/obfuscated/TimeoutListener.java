package com.elvirix.obfuscated;

/**
 * The same role as {@link WatchdogListener}, under the name the client socket uses.
 */
public interface TimeoutListener extends WatchdogListener {
}
