package de.zaldevex.telco.voip.protocol.rmi.interfaces;

/**
 * Remote editor handed out by J2SEClient; the client calls none of its methods.
 */
public interface CustomerEditor
{
}
