package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

public interface PTTBuddyStatusConstants extends NoObfuscate {
}
