package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.audio.DecodingPlayer;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

/**
 * Audio factory that creates neither player nor recorder: both create methods always return null,
 * and tones are never played.
 */
public final class SilentAudioFactory implements PTTAudioFactory
{

	@Override
    public DecodingPlayer createPlayer(final PTTCodec codec, final String alias,
		final byte[] audioHints1, final byte[] audioHints2) throws IOException
	{
	    return null;
	}

	@Override
    public EncodingRecorder createRecorder() throws IOException
	{
	    return null;
	}

	@Override
    public int getCapabilities()
	{
	    return 3;
	}

	@Override
    public void playTone(final byte[] tonesEncoded, final boolean suppressSpeaker)
	{
		// do nothing
	}

}
